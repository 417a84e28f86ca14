/*
 * Reads and writes product and preview settings in the app-private SharedPreferences file
 * "product_prefs": product id, entitlement, preview flag, vertical index and whether preview is
 * enabled. Each getter opens the file afresh and returns 0 or false when its key has never been
 * written. Setters save asynchronously through apply, while clearProductPrefs wipes every key in
 * the file synchronously through commit.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreviewProductSharedPreferences {

    private Context context;
    /**
     * File name shared by every accessor; the other constants are the keys inside it.
     */
    public static final String PREFS_NAME = "product_prefs";
    public static final String PREFS_PRODUCT_ID = "product_id_prefs";
    public static final String PREFS_PRODUCT_ENTITLED = "product_entitled_prefs";
    public static final String PREFS_PRODUCT_PREVIEW = "product_preview_prefs";
    public static final String PREFS_PRODUCT_VERTICAL_INDEX = "product_vertical_index_prefs";
    public static final String PREFS_PREVIEW_ENABLED = "preview_enabled_prefs";

    public PreviewProductSharedPreferences(Context context) {
        this.context = context;
    }

    public long getProductId() {
        SharedPreferences preferences = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // The contains check gives the same result as the default argument alone, 0 when the key
        // is absent.
        if (preferences.contains(PREFS_PRODUCT_ID))
            return preferences.getLong(PREFS_PRODUCT_ID, 0);
        return 0;
    }

    public void setProductId(long productId) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_PRODUCT_ID, productId);
        // apply returns before the write reaches disk, but later reads through SharedPreferences
        // in this process already see the new value.
        editor.apply();
    }

    public boolean getProductEntitled() {
        SharedPreferences preferences = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences.contains(PREFS_PRODUCT_ENTITLED))
            return preferences.getBoolean(PREFS_PRODUCT_ENTITLED, false);
        return false;
    }

    public void setProductEntitled(boolean isEntitled) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PRODUCT_ENTITLED, isEntitled);
        editor.apply();
    }

    public boolean getProductPreview() {
        SharedPreferences preferences = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences.contains(PREFS_PRODUCT_PREVIEW))
            return preferences.getBoolean(PREFS_PRODUCT_PREVIEW, false);
        return false;
    }

    public void setProductPreview(boolean productPreview) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PRODUCT_PREVIEW, productPreview);
        editor.apply();
    }

    public int getProductVerticalIndex() {
        SharedPreferences preferences = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences.contains(PREFS_PRODUCT_VERTICAL_INDEX))
            return preferences.getInt(PREFS_PRODUCT_VERTICAL_INDEX, 0);
        return 0;
    }

    public void setProductVerticalIndex(int productVerticalIndex) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_PRODUCT_VERTICAL_INDEX, productVerticalIndex);
        editor.apply();
    }

    public boolean getPreviewEnabled() {
        SharedPreferences preferences = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences.contains(PREFS_PREVIEW_ENABLED))
            return preferences.getBoolean(PREFS_PREVIEW_ENABLED, false);
        return false;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PREVIEW_ENABLED, previewEnabled);
        editor.apply();
    }

    /**
     * Removes all keys in "product_prefs", so every getter then returns its 0 or false default.
     */
    public void clearProductPrefs() {
        SharedPreferences prefs = this.context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit blocks until the clear is written and reports success, unlike the apply calls in
        // the setters.
        editor.commit();
    }

}
