/*
 * Holds one process-wide map from issue ID to an int, created on first use, plus an int flag for
 * the archive button that starts at 0.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;

// Singleton class to track that download manager to be cancel 
public class CancelDownloadSingleton {

    private static CancelDownloadSingleton mInstance = null;
    /**
     * Adding the same issue ID again replaces its earlier value, and getArray returns this live
     * map rather than a copy.
     */
    private HashMap<String, Integer> list = null;
    private int mShowArchiveButton = 0;

    private CancelDownloadSingleton(){
        list = new HashMap<>();
    }


    public static CancelDownloadSingleton getInstance(){
        if(mInstance == null){
            mInstance = new CancelDownloadSingleton();
        }
        return mInstance;
    }


    public HashMap<String, Integer> getArray(){
        return list;
    }

    public void addToArray(String issueID, int mPreviewDataBooleanValue){
        list.put(issueID, mPreviewDataBooleanValue );
    }

    public void setArrayEmpty() {
        // Nothing is done when the map is already empty.
        if(list != null && list.size() > 0){
            list.clear();
        }
    }

    public int getShowArchiveButton() {
        return mShowArchiveButton;
    }

    public void setShowArchiveButton(int booleanValue) {
        this.mShowArchiveButton = booleanValue;
    }
}
