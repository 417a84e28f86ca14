/*
 * Carries a popup name and an action string, both null by default.
 */
package com.alvavex.svenbenny.mibkit.events;

public class PopupEvent {
    public String        mPopup = null;
    public String        mAction = null;
}
