/*
 * Holds an integer parsed from an itag string or given directly. Equality compares only that
 * integer.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

final class Quality {
    int value;

    public Quality(String itag) {
        // Only the text before the first slash is parsed, so "22/x" gives 22. Text that is not
        // numeric throws NumberFormatException.
        value = Integer.parseInt(itag.split("/")[0]);
    }

    public Quality(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Quality && ((Quality) obj).value == value;
    }
}
