package com.calravik.retail.android.internal.service.push;

/**
 * Refreshes the push token.
 */
public interface TokenRefreshListener {

    /**
     * Refreshes the token and subscribes it to the topic of the given region.
     */
    public void refreshToken(String region);
}
