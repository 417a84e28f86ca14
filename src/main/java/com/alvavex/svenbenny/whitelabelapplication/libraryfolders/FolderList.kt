/*
 * Keeps a list of arbitrary items and notifies registered DataSetObservers about it. Changes take
 * mDataLock, but they never notify; callers must call notifyDataSetChanged or
 * notifyDataSetInvalidated themselves. getData and iterator return the backing list itself,
 * without locking.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.database.DataSetObservable
import android.database.DataSetObserver

import java.util.ArrayList

class FolderList : Iterable<Any> {
    private val mData = ArrayList<Any>()
    private val mDataLock = Any()
    private val mDataSetObservable = DataSetObservable()

    fun getData(): List<Any> {
        return mData
    }

    fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer)
    }

    fun add(p: Any): Boolean {
        synchronized(mDataLock) {
            return mData.add(p)
        }
    }

    fun addAll(products: List<Any>?): Boolean {
        synchronized(mDataLock) {
            // A null list throws NullPointerException here, while the lock is held.
            return mData.addAll(products!!)
        }
    }

    fun remove(p: Any): Boolean {
        synchronized(mDataLock) {
            return mData.remove(p)
        }
    }

    fun removeAll(products: List<Any>): Boolean {
        synchronized(mDataLock) {
            return mData.removeAll(products)
        }
    }

    /**
     * Moves an existing item to the end instead of duplicating it: [a, b, c] put a gives [b, c,
     * a]. Returns false only if the removal fails.
     */
    fun put(p: Any): Boolean {
        synchronized(mDataLock) {
            return if (mData.contains(p)) {
                if (!mData.remove(p)) {
                    return false
                }
                mData.add(p)
            } else {
                mData.add(p)
            }
        }
    }

    fun clear() {
        // The emptiness check runs outside the lock; only the clear itself is synchronized.
        if (!mData.isEmpty()) {
            synchronized(mDataLock) {
                mData.clear()
            }
        }
    }

    fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged()
    }

    fun notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated()
    }

    override operator fun iterator(): Iterator<Any> {
        return mData.iterator()
    }

}
