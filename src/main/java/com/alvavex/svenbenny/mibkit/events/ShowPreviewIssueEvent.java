/*
 * Mutable holder of a showPreview int and a nullable support Fragment.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.support.v4.app.Fragment;

public class ShowPreviewIssueEvent {

    public int showPreview = 0;
    public Fragment fragment = null;

}
