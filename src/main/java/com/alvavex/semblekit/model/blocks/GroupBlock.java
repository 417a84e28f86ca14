/*
 * Block rendered as a GroupView that holds a list of integers; Gson fills it from the JSON key
 * "content" by field name, because the field has no @SerializedName.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.GroupView;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
public class GroupBlock extends Block {
    private List<Integer> content;

    @Override
    public BlockView getView(final Context context, final File contentDirectory) {
        return new GroupView(context, this);
    }

    public List<Integer> getContent() {
        return content;
    }
}
