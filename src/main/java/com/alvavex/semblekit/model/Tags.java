/*
 * Thin wrapper over a list of tag strings that forwards membership, size and indexed lookups to
 * whichever list it currently holds.
 */
package com.alvavex.semblekit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of tags assigned to a RSS feed, a page, etc.
 */
@SuppressWarnings("unused")
public class Tags {

    private List<String> mList;

    public Tags() {
        // Collections.emptyList() is immutable, so a Tags built this way cannot be added to
        // through getList().
        mList = Collections.emptyList();
    }

    @SuppressWarnings("UnusedDeclaration")
    public Tags(final String[] strings) {
        mList = new ArrayList<>(strings.length);
        Collections.addAll(mList, strings);
    }

    public Tags(List<String> list) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show through
        // here; with a null list, contains, getSize and get throw NullPointerException.
        mList = list;
    }

    public List<String> getList() {
        return mList;
    }

    public void setList(List<String> list) {
        mList = list;
    }

    public boolean contains(String tag) {
        return mList.contains(tag);
    }

    public int getSize() {
        return mList.size();
    }

    public String get(int i) {
        return mList.get(i);
    }
}
