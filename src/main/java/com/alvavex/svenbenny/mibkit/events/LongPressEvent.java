/*
 * Carries one boolean, isPdfImageLongPress, which stays false unless the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

public class LongPressEvent {
    public boolean   isPdfImageLongPress = false;
}
