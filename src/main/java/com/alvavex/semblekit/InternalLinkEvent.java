package com.alvavex.semblekit;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Use this type of event to command the application to navigate to another page
 * using internal identifiers instead of Remote url
 */
public class InternalLinkEvent {
  /**
   * Reference to the activity that originated the event
   * this is used to make the transition between pages more fluid
   */
  public final WeakReference<? extends Activity> activity;
  /**
   * The Page id defined by the user as a unique identifier for the page
   */
  public final String pageTag;
  /**
   * The transition type defined by the user to navigate
   * between pages
   */
  public final int transition;
  /**
   * Used only in toString. Navigation resolves the target page from pageTag alone.
   */
  private final String sourcePageId;

  /**
   * With no source activity the weak reference holds null, so the page is started from the
   * application context and the toast is shown.
   */
  public InternalLinkEvent(String pageTag, int transition) {
    this(pageTag, transition, null, null);
  }

  public InternalLinkEvent(String pageTag, int transition, String sourcePageId, Activity sourceActivity) {
    this.pageTag = pageTag;
    this.transition = transition;
    this.sourcePageId = sourcePageId;
    activity = new WeakReference<Activity>(sourceActivity);
  }

  @Override
  public String toString() {
    return "InternalLinkEvent{" +
            "pageTag='" + pageTag + '\'' +
            ", transition=" + transition +
            ", sourcePageId='" + sourcePageId + '\'' +
            ", activity=" + activity +
            '}';
  }
}
