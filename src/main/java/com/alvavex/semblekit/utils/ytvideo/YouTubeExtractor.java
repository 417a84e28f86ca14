package com.alvavex.semblekit.utils.ytvideo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a video's watch page and reports its streams (by itag) and its id and title.
 * On failure the streams are null.
 */
public abstract class YouTubeExtractor {
    private static final String TAG = "YouTubeExtractor";
    private static final Pattern PLAYER_RESPONSE =
            Pattern.compile("ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\});\\s*(?:var\\s|</script>)", Pattern.DOTALL);

    /** Address the watch page is read from. */
    public static String baseUrl = "https://www.youtube.com";

    private final Handler mHandler;

    public YouTubeExtractor(Context con) {
        mHandler = new Handler(con.getMainLooper());
    }

    /** @param youtubeLink a video link or id; the id is its last 11 characters */
    public void extract(String youtubeLink) {
        final String videoId = youtubeLink.substring(youtubeLink.length() - 11);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SparseArray<YtFile> files = null;
                VideoMeta meta = new VideoMeta(videoId, null);
                Request request = new Request.Builder().url(baseUrl + "/watch?v=" + videoId).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    Matcher matcher = PLAYER_RESPONSE.matcher(response.body().string());
                    if (matcher.find()) {
                        JSONObject player = new JSONObject(matcher.group(1));
                        JSONObject details = player.getJSONObject("videoDetails");
                        meta = new VideoMeta(details.getString("videoId"), details.optString("title"));
                        JSONObject streaming = player.getJSONObject("streamingData");
                        files = new SparseArray<>();
                        for (String key : new String[]{"formats", "adaptiveFormats"}) {
                            JSONArray formats = streaming.optJSONArray(key);
                            for (int i = 0; formats != null && i < formats.length(); i++) {
                                JSONObject format = formats.getJSONObject(i);
                                if (format.has("url")) {
                                    files.put(format.getInt("itag"), new YtFile(format.getString("url")));
                                }
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Unable to extract " + videoId, e);
                    files = null;
                }
                final SparseArray<YtFile> result = files;
                final VideoMeta resultMeta = meta;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onExtractionComplete(result, resultMeta);
                    }
                });
            }
        }).start();
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
