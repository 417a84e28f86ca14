/*
 * Plays a video fullscreen by writing HTML into a WebView, starting it at a position taken from
 * the intent. The first character of the "MYVIDEO_URL" extra selects an HTML5 video tag for "0" or
 * a YouTube embed for anything else, and the rest is the address. On large and xlarge screens the
 * WebView is paused and resumed through reflection in step with the activity and destroyed on
 * back.
 */
package com.alvavex.semblekit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavex.semblekit.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Plays a video fullscreen in a WebView.
 */
public class FullscreenActivity extends Activity {
    WebView webView;
    String video_url_type;
    String video_type;
    String video_url;
    String lYouTubeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        Intent intent = getIntent();
        // Value can be null.
        video_url_type = intent.getStringExtra("MYVIDEO_URL");
        // The extra must hold at least one character: "0clip.mp4" gives type "0" and address
        // "clip.mp4".
        video_type = video_url_type.charAt(0) + "";
        video_url = video_url_type.substring(1);

        int current_position = intent.getIntExtra("current_position", 0);
        // Integer division truncates, so 65500 becomes 65, which both players use as a start time
        // in seconds.
        current_position = current_position / 1000;
        webView = (WebView) findViewById(R.id.fullscreen_video);

        // Enable JavaScript.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        // Only "0" plays the address directly; the address is HTML-escaped before it goes into the
        // source attribute, and the script seeks once metadata has loaded.
        if (video_type.equals("0")) {
            // Create HTML that will be used to display video.
            String video = "<html>\n" +
                    "<body>\n" +
                    "<video id=\"vid1\" width=\"100%\" height=\"100%\" autobuffer controls >\n" +
                    "  <source src=\""+TextUtils.htmlEncode(video_url)+"\">\n" +
                    "  Your browser does not support the video\n" +
                    "</video>\n" +
                    " <script>\n" +
                    "  window.onload=function(){\n" +
                    "                  document.getElementById('vid1').addEventListener('loadedmetadata', function() {\n" +
                    "            this.currentTime = "+current_position+";\n" +
                    "            }, false  );\n" +
                    "\n" +
                    "       };\n" +
                    "\n" +
                    "$('video').bind('contextmenu', function(e) {\n" +
                    "    return false;\n" +
                    "});\n" +
                    "</script>\n" +
                    "</body> \n" +
                    "</html>\n";

            // The generated page is loaded as inline HTML with UTF-8 encoding.
            webView.loadData(video, "text/html" ,"utf-8");

        }
        else {
            // Takes the last 11 characters as the video id, so the address must be at least 11
            // characters long or substring throws.
            lYouTubeId = video_url.substring(video_url.length() - 11);
            // The id is URI-encoded into the embed path, and the query starts playback at the
            // given second with autoplay on.
            String video = "<html><body>" +
                    "<iframe width=\"100%\" height=\"100%\" scrolling=\"no\" frameborder=0  "
                    + "style=\"border:none;\"\n" +
                    "  src=\"https://www.youtube.com/embed/"
                    + Uri.encode(lYouTubeId) + "?start=" + current_position +
                    "&autoplay=1&showinfo=0&rel=0&modestbranding=1&fs=0\"" +
                    "></iframe>" +
                    "</body></html>";

            webView.loadData(video, "text/html", "utf-8");

        }
    }


    /**
     * Masks the screen size bits of screenLayout; 4 is the extra-large size value, so the result
     * is true for large and extra-large screens only.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Media is paused only on tablet-sized screens; on others the WebView is left running.
     */
    public void onPause(){
        if(isTablet(this))
            handleWebViewMedia();
        super.onPause();
    }

    /**
     * Resumes the WebView before the activity's own resume, again on tablet-sized screens only.
     */
    public void onResume(){
        if(isTablet(this))
            handleWebViewMediaResume();
        super.onResume();
    }

    /**
     * Destroys the WebView after the default back handling, only on tablet-sized screens.
     */
    public void onBackPressed (){
        super.onBackPressed ();
        if(isTablet(this))
            if( webView != null )
                webView.destroy();
    }

    // Pauses the WebView through reflection, ignoring any failure.
    private void handleWebViewMedia(){
        try{
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);

        } catch(ClassNotFoundException cnfe) {

        } catch(NoSuchMethodException nsme) {

        } catch(InvocationTargetException ite) {

        } catch (IllegalAccessException iae) {

        }catch(NullPointerException npe) {

        }
    }

    /**
     * Mirror of handleWebViewMedia that calls WebView.onResume, swallowing the same exceptions,
     * including a null webView.
     */
    private void handleWebViewMediaResume(){
        try{
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);

        } catch(ClassNotFoundException cnfe) {

        } catch(NoSuchMethodException nsme) {

        } catch(InvocationTargetException ite) {

        } catch (IllegalAccessException iae) {

        }catch(NullPointerException npe) {

        }
    }


}
