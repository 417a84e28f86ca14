/*
 * Holds one HTTP call in final fields: target URI, method, header map, optional body and optional
 * basic credentials. An executor reads these fields when it builds the connection. equals and
 * hashCode both cover all five fields with null checks, so requests built from equal parts are
 * equal and hash alike.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Optional;

import java.net.URI;
import java.util.Map;

public final class HttpRequest {
    private final URI uri;
    private final HttpMethod2 method;
    private final Map<String, String> headers;
    private final Optional<String> body;
    private final Optional<Credentials> auth;

    public HttpRequest(
        final URI uri,
        final HttpMethod2 method,
        final Optional<Credentials> auth,
        final Map<String, String> headers,
        final Optional<String> body
    ) {
        this.uri = uri;
        this.method = method;
        this.auth = auth;
        this.headers = headers;
        this.body = body;
    }

    public URI getUri() {
        return uri;
    }

    public HttpMethod2 getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Optional<String> getBody() {
        return body;
    }

    public Optional<Credentials> getAuth() {
        return auth;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final HttpRequest that = (HttpRequest) o;

        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (auth != null ? !auth.equals(that.auth) : that.auth != null) return false;
        if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
        // The method is an enum constant, so comparing identity is enough.
        if (method != that.method) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the five fields with the usual multiplier of 31. A null field contributes 0,
        // matching the null handling in equals.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (auth != null ? auth.hashCode() : 0);
        return result;
    }

    /**
     * Username and password for basic auth. A null password fails in the constructor with a
     * NullPointerException whose message is "password".
     */
    public static class Credentials {
        private final String username;
        private final String password;

        public Credentials(final String username, final String password) {
            if (password == null) throw new NullPointerException("password");

            this.username = username;
            this.password = password;
        }

        public final String getUsername() {
            return username;
        }

        public final String getPassword() {
            return password;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Credentials that = (Credentials) o;

            if (!password.equals(that.password)) return false;
            if (!username.equals(that.username)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = username.hashCode();
            result = 31 * result + password.hashCode();
            return result;
        }
    }

    /**
     * HttpClient passes each constant's name straight to setRequestMethod, so every constant must
     * be named after a real HTTP method.
     */
    public enum HttpMethod2 {
        GET,
        POST,
        PUT,
        DELETE
    }
}
