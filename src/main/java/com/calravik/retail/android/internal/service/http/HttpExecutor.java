/*
 * Contract for sending an HttpRequest and reporting through a ResponseCallback.
 */
package com.calravik.retail.android.internal.service.http;

public interface HttpExecutor {
    void execute(final HttpRequest request, final ResponseCallback callback);
}
