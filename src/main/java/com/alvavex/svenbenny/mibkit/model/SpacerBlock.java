/*
 * A block with no state that writes nothing to a Parcel and whose getView returns null, so callers
 * must handle a missing view.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

public class SpacerBlock extends AbstractBlockItem
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    @Override
    public View getView(Context context)
    {
        return null;
    }
}
