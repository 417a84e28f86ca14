// Stand-in for Twitter Kit's OAuth 1.0a request signer (Twitter Kit is a sign-in service: stand-in): signs each request
// with HMAC-SHA1 from the app credentials and the user's token.
package com.twitter.sdk.android.core.internal.network;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OAuth1aInterceptor implements Interceptor {
    private final TwitterSession session;
    private final TwitterAuthConfig authConfig;

    public OAuth1aInterceptor(TwitterSession session, TwitterAuthConfig authConfig) {
        this.session = session;
        this.authConfig = authConfig;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", authConfig.getConsumerKey());
        params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_token", session.getAuthToken().token);
        params.put("oauth_version", "1.0");
        TreeMap<String, String> signed = new TreeMap<>(params);
        for (String name : url.queryParameterNames()) signed.put(enc(name), enc(url.queryParameter(name)));
        StringBuilder query = new StringBuilder();
        for (String key : signed.keySet()) query.append(query.length() > 0 ? "&" : "").append(key).append('=').append(enc(signed.get(key)));
        String base = request.method() + "&" + enc(url.newBuilder().query(null).build().toString()) + "&" + enc(query.toString());
        String key = enc(authConfig.getConsumerSecret()) + "&" + enc(session.getAuthToken().secret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            params.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        StringBuilder header = new StringBuilder("OAuth ");
        for (String name : params.keySet()) header.append(header.length() > 6 ? ", " : "").append(name).append("=\"").append(enc(params.get(name))).append('"');
        return chain.proceed(request.newBuilder().header("Authorization", header.toString()).build());
    }
}
