/*
 * Carries a path and a vertical position, with the position defaulting to -1.
 */
package com.alvavex.svenbenny.mibkit.events;

public class JumpEvent {
   public String    mPath = null;
   public int       mVerticalPosition = -1;
}
