/*
 * Text block model that Gson fills from page JSON. The attributed string, background colour
 * string, fill flag and alignment name come from the JSON, while text size and colour keep fixed
 * defaults. Getters turn the stored strings into Android values, and both getView overloads build
 * a SembleTextView over this block.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleTextView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

public class TextBlock extends Block {

    // region Private Properties (mapped)
    @SerializedName(value = "attributedStringJSON")
    private String mAttributedStringJson;

    @SerializedName(value = "blockBackGroundColor")
    private String mTextBackgroundColor;

    @SerializedName(value = "doesfillrect")
    private Boolean mFillRect = false;

    @SerializedName(value = "text-alignment")
    private String mTextAlign = "left";

    // endregion

    // region Private Properties (non-mapped)

    private float mTextSize = 18;

    private Boolean mSimpleText;

    private int mTextColor = Color.BLACK;

    // endregion

    public String getAttributedStringJson() {
        return mAttributedStringJson;
    }

    public Boolean fillRect() {
        return mFillRect;
    }

    /**
     * Converts the stored colour string through SembleColor on every call; the result is not
     * cached.
     */
    public int getTextBackgroundColor() {
        return SembleColor.rgba(mTextBackgroundColor);
    }

    public Boolean isSimpleText() {
        return true;
    }

    public float getTextSize(){
        return mTextSize;
    }

    public int getTextColor(){
        return mTextColor;
    }

    /**
     * Maps the alignment name to a Gravity flag: right gives RIGHT, center gives
     * CENTER_HORIZONTAL, and any other name, including the default left, gives LEFT. Matching is
     * case-sensitive, so Center also gives LEFT.
     */
    public int getTextAlign(){
        int textAlign = Gravity.LEFT;
        switch (mTextAlign){
            case "right": textAlign = Gravity.RIGHT; break;
            case "center": textAlign = Gravity.CENTER_HORIZONTAL; break;
        }

        return textAlign;
    }

    @Override
    public BlockView getView(Context context, File folder) {
        return new SembleTextView(context, this);
    }

    @Override
    public BlockView getView(Context context, File folder, String data) {
        // The passed data replaces the mapped attributed string before the view is built, so the
        // view reads the new content.
        mAttributedStringJson = data;

        return getView(context, folder);
    }
}
