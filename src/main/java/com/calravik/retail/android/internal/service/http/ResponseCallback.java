/*
 * Receives an HTTP outcome: onResponse on success, or onFailure with whichever of response and
 * error exists.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Optional;

public interface ResponseCallback {
    void onResponse(final HttpResponse response);
    void onFailure(final Optional<HttpResponse> response, Optional<Exception> error);
}
