/*
 * Keeps one process-wide list of URL strings, created on the first getInstance call. getArray
 * hands out the live list, so all callers see and change the same contents, and duplicate URLs are
 * kept as separate entries.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;

// Singleton class to track that download manager to be cancel 
public class CancelDownloadManagerTask {

    private static CancelDownloadManagerTask mInstance = null;
    private ArrayList<String> list = null;

    private CancelDownloadManagerTask(){
        list = new ArrayList<>();
    }


    public static CancelDownloadManagerTask getInstance(){
        if(mInstance == null){
            mInstance = new CancelDownloadManagerTask();
        }
        return mInstance;
    }


    public ArrayList<String> getArray(){
        return list;
    }

    public void addToArray(String url){
        list.add(url);
    }

    public void setArrayEmpty() {
        // Clearing is skipped when the list is already empty.
        if(list != null && list.size() > 0){
            list.clear();
        }
    }
}
