/*
 * Carries a path and a position for a search jump, with the position defaulting to -1.
 */
package com.alvavex.svenbenny.mibkit.events;

public class SearchJumpEvent {
   public String    mPath = null;
   public int       mPosition = -1;
}
