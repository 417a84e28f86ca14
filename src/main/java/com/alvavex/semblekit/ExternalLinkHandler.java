package com.alvavex.semblekit;

import android.content.Intent;

/**
 * Handles intents coming from outside the application
 */
public interface ExternalLinkHandler {

  /**
   * Returns true when the intent was handled here, or false to let the caller handle it.
   */
  boolean onExternalIntent(Intent intent);

}
