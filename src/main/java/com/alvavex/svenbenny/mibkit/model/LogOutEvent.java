/*
 * Event object carrying one public flag, enable, which starts false.
 */
package com.alvavex.svenbenny.mibkit.model;

public class LogOutEvent {

    public boolean enable = false;

}
