/*
 * Process-wide holder for an ordered map of file names to paths, two lists of block positions and
 * block ids, and a current position index. getInstance lazily creates the one shared instance, and
 * callers fill it through the add methods or by changing the live collections the getters return.
 * clearAll empties the three collections but leaves the position as it is.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * This class represents a singleton instance
 * that stores url list and block id list
 */

public class AlvaVexSingletonManager
{

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AlvaVexSingletonManager manager;
    private LinkedHashMap<String,String> urlList = null;
    private LinkedList<Integer> blockPositionList = null;
    private LinkedList<String> blockIdList =null;
    /**
     * Starts at -1, meaning no position has been set yet.
     */
    private int position = -1;


    private AlvaVexSingletonManager()
    {
        urlList = new LinkedHashMap<>();
        blockPositionList = new LinkedList<>();
        blockIdList =new LinkedList<>();
        position=-1;
    }

    public static AlvaVexSingletonManager getInstance()
    {
        if(manager == null)
        {
            manager = new AlvaVexSingletonManager();
        }
        return manager;
    }

    /**
     * Returns the live map, so changes made by the caller are seen by every other user of the
     * singleton.
     */
    public LinkedHashMap<String, String> getUrlList() {
        return urlList;
    }

    /**
     * Keeps insertion order; adding an existing file name replaces its path but keeps its original
     * place in the order.
     */
    public void addToUrlList(String fileName,String filePath) {
        this.urlList.put(fileName,filePath);
    }

    public LinkedList<Integer> getBlockPositionList() {
        return blockPositionList;
    }

    public void addToBlockPositionList(Integer position) {
        this.blockPositionList.add(position);
    }

    public LinkedList<String> getBlockIdList() {
        return blockIdList;
    }

    public void addToBlockIdList(String blockId) {
        this.blockIdList.add(blockId);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * position is not reset here; call setPosition to clear it as well.
     */
    public void clearAll()
    {
        if(!urlList.isEmpty()) urlList.clear();
        if(!blockPositionList.isEmpty()) blockPositionList.clear();
        if(!blockIdList.isEmpty()) blockIdList.clear();
    }
}
