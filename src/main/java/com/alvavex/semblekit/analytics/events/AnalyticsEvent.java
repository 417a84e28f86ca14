package com.alvavex.semblekit.analytics.events;

/**
 * Base class of all analytics events.
 */
public abstract class AnalyticsEvent {
}
