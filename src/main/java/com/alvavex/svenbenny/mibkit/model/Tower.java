/*
 * Holds an ordered list of blocks and carries it through a Parcel by writing the list and reading
 * it back with Block's class loader; the list is the only state.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A collection of blocks.
 */
public class Tower implements Parcelable
{

    private ArrayList<Block> mBlockList;

    public Tower()
    {
        mBlockList = new ArrayList<>();
    }

    /**
     * Returns the live list; setBlockList stores the given list without copying it, so later
     * changes by the caller show up here.
     */
    public ArrayList<Block> getBlockList()
    {
        return mBlockList;
    }

    public void setBlockList(ArrayList<Block> blockList)
    {
        mBlockList = blockList;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(mBlockList);
    }

    public static final Parcelable.Creator<Tower> CREATOR = new Parcelable.Creator<Tower>() {
        @Override
        public Tower createFromParcel(Parcel in) {
            return new Tower(in);
        }

        @Override
        public Tower[] newArray(int size) {
            return new Tower[size];
        }
    };

    /**
     * Rebuilds the list from the Parcel; the list is the only field, so the read order matches
     * writeToParcel.
     */
    private Tower(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mBlockList = in.readArrayList(Block.class.getClassLoader());
    }
}
