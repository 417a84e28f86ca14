package com.alvavex.svenbenny.mibkit.eventsTracker;

import java.io.File;

public class IssueIdFromPath {

    public static String getIssueID(String path) {
        if (path == null) return null;
        return new File(path).getName();
    }
}
