/*
 * Shape block holding fill and stroke colours, stroke width, corner radius, a parts code and a
 * shape code; getView picks a ShapeView subclass from the shape code and ignores the content path.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.CircleView;
import com.alvavex.semblekit.blockviews.OvalView;
import com.alvavex.semblekit.blockviews.RectView;
import com.alvavex.semblekit.blockviews.ShapeView;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.File;

@SuppressWarnings("unused")
public class ShapeBlock extends Block {

    @SerializedName("fillcolor")
    private String mFillColor;

    @SerializedName("strokecolor")
    private String mStrokeColor;

    @SerializedName("strokewidth")
    private double mStrokeWidth = 0;

    @SerializedName("corner")
    private double mRoundCornerRadius = 0;

    /**
     * Defaults are Fill for the parts and Rect for the shape when the JSON omits them; Rect here
     * is Block's int code 0, not the Rect class.
     */
    @SerializedName("parts")
    private int mBlockPart = Fill;

    @SerializedName("shape")
    private int mShape = Rect;

    @Override
    public BlockView getView(final Context context, final File contentPath) {
        final ShapeView view;
        // Circle (2) gives a CircleView and Oval (3) an OvalView; Rect (0), RoundCornerRect (1)
        // and any other code, such as 7, all give a RectView.
        switch (getShape()) {
            case Circle:
                view = new CircleView(context, this);
                break;
            case Oval:
                view = new OvalView(context, this);
                break;
            case Rect:
                view = new RectView(context, this);
                break;
            case RoundCornerRect:
                view = new RectView(context, this);
                break;
            default:
                view = new RectView(context, this);
                break;
        }
        return view;
    }

    public int getFillColor() {
        return SembleColor.rgba(mFillColor);
    }

    public int getStrokeColor() {
        return SembleColor.rgba(mStrokeColor);
    }

    public double getStrokeWidth() {
        return mStrokeWidth;
    }

    public double getRoundCornerRadius() {
        return mRoundCornerRadius;
    }

    public int getBlockPart() {
        return mBlockPart;
    }

    public int getShape() {
        return mShape;
    }

}
