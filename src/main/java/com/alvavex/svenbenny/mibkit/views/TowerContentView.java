/*
 * FrameLayout that only holds a Tower model through a getter and setter, adding no layout or
 * drawing of its own.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Tower;

public class TowerContentView extends FrameLayout {
    /**
     * Null until setTowerModel is called; this class never reads it itself.
     */
    private Tower mTowerModel;

    public TowerContentView(Context context) {
        this(context, null);
    }

    public TowerContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TowerContentView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public Tower getTowerModel() {
        return mTowerModel;
    }

    public void setTowerModel(Tower towerModel) {
        this.mTowerModel = towerModel;
    }
}
