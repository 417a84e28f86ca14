/*
 * Base for parcelable block items: each subclass builds its own view from a context, and all share
 * an optional Uri and an action hook that does nothing unless a subclass overrides it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * Class to handle common functionality for all block items.
 */
public abstract class AbstractBlockItem implements Parcelable {

  protected Uri mUri = null;

  protected AbstractBlockItem() {
  }

  public Uri getUri() {
    return mUri;
  }

  public void setUri(Uri mUri) {
    this.mUri = mUri;
  }

  public void handleAction(String actionData) {

  }

  public abstract View getView(Context context);
}
