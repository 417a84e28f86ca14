/*
 * Sends HttpRequest values over HttpURLConnection and reports each outcome through a
 * ResponseCallback. execute posts to the main looper, which creates and starts an AsyncTask whose
 * background step calls performRequest. performRequest opens the connection, sets the method,
 * timeouts, headers, basic auth and a JSON body, then reads the status and body into an
 * HttpResult. onPostExecute runs on the main thread and calls onResponse for a 2xx status. It
 * calls onFailure for every other status and for every exception.
 */
package com.calravik.retail.android.internal.service.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.util.AsyncExecutor;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Fields are only final strings and constant timeouts, so each execute call works on its own
 * connection and shares no mutable state with other calls.
 */
public final class HttpClient implements HttpExecutor {

    private final String sdkVersion;
    private final String appName;

    /**
     * Both timeouts are in seconds and are multiplied by 1000 when set, so each limit is 30000 ms.
     */
    private final int readTimeoutSeconds = 30;
    private final int connectTimeoutSeconds = 30;

    public HttpClient(final String sdkVersion, final String appName) {
        this.sdkVersion = sdkVersion;
        this.appName = appName;
    }

    /**
     * Never throws. If the connection cannot be opened, the result has no response and holds the
     * exception, and any later exception is handled the same way. A non-2xx status still counts as
     * a response, so success is false while response is present.
     */
    private HttpResult performRequest(final HttpRequest request) {
        final HttpURLConnection connection;

        try {
            connection = (HttpURLConnection) request.getUri().toURL().openConnection();
        } catch (IOException e) {
            // Returns before the second try, so its finally never calls disconnect on a connection
            // that was never obtained.
            return new HttpResult(false, Optionals.empty(), new Present<>(e));
        }


        try {
            connection.setRequestMethod(request.getMethod().toString());
            connection.setReadTimeout(readTimeoutSeconds * 1000);
            connection.setConnectTimeout(connectTimeoutSeconds * 1000);

            // The user agent combines both constructor values; appName "Shop" with sdkVersion
            // "1.2" gives "Shop (1.2)".
            connection.setRequestProperty("user-agent", appName + " (" + sdkVersion + ")");
            connection.setRequestProperty("x-plot-version", sdkVersion);

            // Caller headers are set after the two defaults, and setRequestProperty replaces any
            // earlier value, so a caller header with the same name wins.
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Username and password are joined with a colon, encoded as UTF-8 bytes, then
            // Base64-encoded with NO_WRAP so the header value has no line breaks.
            if (!request.getAuth().isEmpty()) {
                HttpRequest.Credentials credentials = request.getAuth().get();
                String usernameAndPassword = credentials.getUsername() + ":" + credentials.getPassword();
                String header = "Basic " +
                    Base64.encodeToString(usernameAndPassword.getBytes("UTF-8"), Base64.NO_WRAP);
                // Set after the caller headers, so it overrides any Authorization entry in the
                // request's header map.
                connection.setRequestProperty("Authorization", header);
            }

            if (!request.getBody().isEmpty()) {
                // setDoOutput must come before getOutputStream, which would otherwise refuse to
                // open for writing.
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-type", "application/json");
                connection.getOutputStream().write(request.getBody().get().getBytes("UTF-8"));
            }

            // getResponseCode sends the request if that has not yet happened and blocks until the
            // status arrives, bounded by the timeouts above.
            final int statusCode = connection.getResponseCode();
            final Map<String, List<String>> headers = connection.getHeaderFields();

            // getInputStream throws for error statuses, so the error stream is read for anything
            // outside 200 to 299; that stream can be null when the server sends no body.
            final InputStream inputStream = statusCode >= 200 && statusCode < 300 ?
                connection.getInputStream() :
                connection.getErrorStream();

            // Starts empty so that a missing stream yields an empty body rather than null.
            String body = "";

            if (inputStream != null) {
                body = StreamUtils.readString(inputStream);

                inputStream.close();
            }

            final HttpResponse response = new HttpResponse(statusCode, body, headers);
            // Only 200 through 299 count as success; a 304 or 404 takes the failure branch with
            // the response attached.
            if (statusCode >= 200 && statusCode < 300) {
                return new HttpResult(true, new Present<>(response), Optionals.<Exception>empty());
            } else {
                return new HttpResult(false, new Present<>(response), Optionals.<Exception>empty());
            }
        } catch (Exception e) {
            // Catches encoding, write, read and status errors; any status that was already read is
            // dropped, and only the exception is kept.
            return new HttpResult(false, Optionals.empty(), new Present<>(e));
        } finally {
            // Runs after either return inside the try, so the connection is released on success
            // and on failure alike.
            connection.disconnect();
        }
    }

    @Override
    public void execute(final HttpRequest request, final ResponseCallback callback) {
        // Posting to the main looper means the AsyncTask is created and started on the main
        // thread, whichever thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
                    @Override
                    protected HttpResult doInBackground(final Void[] objects) {
                        return performRequest(request);
                    }

                    @Override
                    protected void onPostExecute(final HttpResult result) {
                        // performRequest sets success only together with a present response, so
                        // get() here has a value. On failure both optionals are passed on
                        // unchanged.
                        if (result.success) {
                            callback.onResponse(result.response.get());
                        } else {
                            callback.onFailure(result.response, result.error);
                        }
                    }
                };

                AsyncExecutor.execute(task, new Void[0]);

                // cleanup
                handler.removeCallbacks(Looper.getMainLooper().getThread());
            }
        });
    }

    /**
     * Carries the outcome from the background step to onPostExecute. Every instance built by
     * performRequest has exactly one of response or error present.
     */
    protected static class HttpResult {
        public final boolean success;
        public final Optional<HttpResponse> response;
        public final Optional<Exception> error;

        private HttpResult(
            final boolean success,
            final Optional<HttpResponse> response,
            final Optional<Exception> error
        ) {
            this.success = success;
            this.response = response;
            this.error = error;
        }
    }

}
