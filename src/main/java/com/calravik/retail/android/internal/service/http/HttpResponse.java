/*
 * Holds a reply's status code, body text and header fields. It is built for error statuses as well
 * as 2xx, so having a response does not mean the request succeeded.
 */
package com.calravik.retail.android.internal.service.http;

import java.util.List;
import java.util.Map;

public final class HttpResponse {
    private final int statusCode;
    private final String body;
    private final Map<String, List<String>> headers;

    public HttpResponse(
        final int statusCode,
        final String body,
        final Map<String, List<String>> headers
    ) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
