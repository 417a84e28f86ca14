/*
 * Previews one local file passed in the intent extras, choosing a PDF, image, audio or video panel
 * from the MIME type that the path's extension suggests, or a "no preview" text when none matches.
 * onCreate runs the isXxxFile checks in the order PDF, image, audio, video; each check also stores
 * its result in a boolean field. Those fields later decide how the share menu builds its intent
 * and which player onSaveInstanceState and onRestoreInstanceState work on. Audio uses a
 * MediaPlayer whose position a Handler runnable reads every 100 ms to move a seek bar and a
 * remaining-time label; video uses a VideoView with a MediaController. When a sharing URL was
 * supplied, leaving with back removes the file's directory.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AlvaVexSharePreviewActivity extends Activity {
    /**
     * Extra keys: FILEPATH and SHARINGURL are read in onCreate, and MEDIA_POSITION and
     * IS_MEDIA_PLAYING carry playback state across instance-state saves.
     */
    static final String FILEPATH = "mFilePath";
    static final String SHARINGURL = "mSharingUrl";
    static final String MEDIA_POSITION = "MediaPosition";
    static final String IS_MEDIA_PLAYING = "mediaPlaying";
    private final static String LOG_TAG = AlvaVexSharePreviewActivity.class
            .getSimpleName();
    private RelativeLayout pdfLayout;
    private LinearLayout audioLayout;
    private FrameLayout videoLayout;
    private RelativeLayout imageLayout;
    private VideoView myVideoView;
    private File mFile;
    private Uri mShareUri;
    private ProgressDialog progressDialog;
    /**
     * Set as a side effect of the isXxxFile methods. Because onCreate's else-if chain stops at the
     * first check that returns true, at most one of these flags is true.
     */
    boolean isAudioFile, isImageFile, isVideoFile, isPdfFile;
    private ImageView imageView;
    private WebView pdf_viewer_webView;
    public TextView noPreviewTxt, songName, duration;
    String preview = "Preview";

    private MediaPlayer mediaPlayer;
    /**
     * Both values are milliseconds from the MediaPlayer, held as doubles and cast to int for the
     * seek bar.
     */
    private double timeElapsed = 0, finalTime = 0;
    private int forwardTime = 2000, backwardTime = 2000;
    private Handler durationHandler = new Handler();
    private SeekBar seekbar;
    private MediaController mediaControls;
    ImageButton playAudioBtn, pauseAudioBtn;
    /**
     * Playback offset in ms restored from saved state; the video's prepared listener seeks to it.
     */
    private int position = 0;
    private String mShareUrl, mTitle;

    /**
     * Builds the extras this activity expects. A null sharingUrl leaves mShareUrl null, which
     * makes a PDF share send the file instead of a link and skips the directory removal on back.
     */
    public static Bundle createBundle(String filePath, String sharingUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(FILEPATH, filePath);
        bundle.putString(SHARINGURL, sharingUrl);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.share_preview_activity);
        // The extras and their FILEPATH string must be non-null, since both are dereferenced right
        // away.
        Bundle data = getIntent().getExtras();
        String filePath = data.getString(FILEPATH);
        String shareUrl = data.getString(SHARINGURL);
        // Takes the text after the last slash, e.g. "/sdcard/docs/a.pdf" gives "a.pdf"; with no
        // slash, lastIndexOf gives -1, so the whole string is kept.
        mTitle = filePath.substring(filePath.lastIndexOf("/") + 1);
        setTitle(preview);
        if (shareUrl != null) {
            mShareUrl = shareUrl;
        }
        mFile = new File(filePath);

        mShareUri = Uri.fromFile(mFile);

        pdfLayout = (RelativeLayout) findViewById(R.id.pdf_viewer);
        audioLayout = (LinearLayout) findViewById(R.id.audio_viewer);
        videoLayout = (FrameLayout) findViewById(R.id.video_viewer);
        imageLayout = (RelativeLayout) findViewById(R.id.image_viewer);
        noPreviewTxt = findViewById(R.id.no_preview_txt);

        // Order matters: the first matching type wins and the later checks never run, so their
        // flags stay false. For example, a ".pdf" path never reaches isImageFile.
        if (isPdfFile(filePath)) {
            initializePdfView();
        } else if (isImageFile(filePath)) {
            initializeImageView();
        } else if (isAudioFile(filePath)) {
            initializeAudioView();
        } else if (isVideoFile(filePath)) {
            initializeVideoView();
        } else {
            // Only the PDF panel is hidden here; the other panels keep whatever visibility the
            // layout gives them.
            pdfLayout.setVisibility(View.GONE);
            noPreviewTxt.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops before the player is released, because the runnable calls
        // getCurrentPosition on mediaPlayer.
        durationHandler.removeCallbacks(updateSeekBarTime);
        if (mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mShareUrl != null) {
            // Builds a File from the directory part of the shared file's path. If it exists,
            // deleteDirectory removes it along with its contents; a plain delete cannot remove a
            // non-empty directory.
            String path = FilenameUtils.getPath(mShareUri.getPath());
            File deleteFile = new File(path);
            if (deleteFile.exists() && deleteFile.exists()) {
                deleteFile.delete();
                try {
                    FileUtils.deleteDirectory(deleteFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtils.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mymenuinflater = getMenuInflater();
        // The share item's id is the one onOptionsItemSelected matches; returning true shows the
        // menu.
        mymenuinflater.inflate(R.menu.base_pdf_share_menu, menu);
        MenuItem gPopupItem = menu.findItem(R.id.pdfShareActionItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button goes through onBackPressed, so the same cleanup runs.
            onBackPressed();
        }  else if (item.getItemId() == R.id.pdfShareActionItem) {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);

            // The read grant lets the receiving app open the content URI that getFileUri returns
            // on newer platforms.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (isPdfFile) {
                if (mShareUrl != null) {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mShareUrl);
                    startActivity(Intent.createChooser(shareIntent, "Share URL using..."));
                } else {
                    shareIntent.setType("application/pdf");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri());
                    startActivity(Intent.createChooser(shareIntent, "Share Pdf using..."));
                }
            } else if (isVideoFile) {
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(shareIntent, "Share Video using..."));
            } else if (isAudioFile) {
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(shareIntent, "Share Audio using..."));
            } else if (isImageFile) {
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(shareIntent, "Share Image using..."));
            } else {
                shareIntent.setType("file/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri());
                startActivity(Intent.createChooser(shareIntent, "Share File using..."));
            }
        }
        // Every item, share included, is still passed to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private Uri getFileUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this,
                    this.getPackageName() + ".provider", mFile);
        } else {
            return mShareUri;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the position and whether playback was running, then pauses. The flags pick the
        // player, and the matching init method has already created it.
        if (isVideoFile) {
            outState.putInt(MEDIA_POSITION, myVideoView.getCurrentPosition());
            outState.putBoolean(IS_MEDIA_PLAYING, myVideoView.isPlaying());
            myVideoView.pause();
        } else if (isAudioFile) {
            outState.putInt(MEDIA_POSITION, mediaPlayer.getCurrentPosition());
            outState.putBoolean(IS_MEDIA_PLAYING, mediaPlayer.isPlaying());
            pause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the view or player already exists. For video the offset is also
        // kept in position, so the prepared listener seeks there too.
        if (isVideoFile) {
            position = savedInstanceState.getInt(MEDIA_POSITION);
            myVideoView.seekTo(position);
            if (savedInstanceState.getBoolean(IS_MEDIA_PLAYING)) myVideoView.start();
        } else if (isAudioFile) {
            position = savedInstanceState.getInt(MEDIA_POSITION);
            mediaPlayer.seekTo(position);
            if (savedInstanceState.getBoolean(IS_MEDIA_PLAYING)) {
                play();
            }
        }
    }

    /**
     * ***************** Pdf View **********************
     */
    //Initialize Pdf View
    public void initializePdfView() {
        // The PDF is drawn by the pdf.js viewer bundled in assets, which receives the file path
        // through its "file" query parameter.
        pdf_viewer_webView = (WebView) findViewById(R.id.pdf_viewer_webView);

        WebSettings webSettings = pdf_viewer_webView.getSettings();
        // Need this line to get the webview to render pdfjs(javascript).
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);

        // Access to file source url from pdfjs/web/viewer.js
        if (Build.VERSION.SDK_INT >= 16) {
            // File-URL access is needed for the viewer page to read the local PDF, while universal
            // access from file URLs stays off.
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Uri.encode with "/" allowed keeps the slashes but escapes other characters, e.g.
        // "/sdcard/My Doc.pdf" becomes "/sdcard/My%20Doc.pdf".
        pdf_viewer_webView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + Uri.encode(mFile.getAbsolutePath(), "/"));
    }

    /**
     * ******************Audio views and functions
     **********************/
    //Initialize Audio View
    public void initializeAudioView() {
        // Shows only the audio panel.
        imageLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.VISIBLE);

        songName = findViewById(R.id.audio_name);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // prepare() is synchronous, so getDuration below reads the loaded duration. An
            // IOException is only printed, and the code then carries on.
            mediaPlayer.setDataSource(getApplicationContext(), mShareUri);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finalTime = mediaPlayer.getDuration();
        duration = findViewById(R.id.audio_duration);
        seekbar = findViewById(R.id.seekBar);
        playAudioBtn = findViewById(R.id.media_play);
        pauseAudioBtn = findViewById(R.id.media_pause);
        playAudioBtn.setOnClickListener(view -> play());
        pauseAudioBtn.setOnClickListener(view -> pause());
        seekbar = findViewById(R.id.seekBar);
        songName.setText(mFile.getName());
        // The duration in ms becomes the seek bar maximum, so one progress unit equals one
        // millisecond of audio.
        seekbar.setMax((int) finalTime);
        seekbar.setClickable(false);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // A seek happens only when the user lifts the thumb, not on each progress change,
            // which also fires when the runnable sets progress.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        });

        // At the end, playback rewinds to 0 and the play button reappears; polling keeps running.
        mediaPlayer.setOnCompletionListener(mp -> {
            seekbar.setMax((int) finalTime);
            mediaPlayer.seekTo(0);
            pauseAudioBtn.setVisibility(View.INVISIBLE);
            playAudioBtn.setVisibility(View.VISIBLE);
        });
        // Polling starts before play is pressed, so the label shows the full remaining time at
        // once.
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    /**
     * Each call posts another instance of updateSeekBarTime; pause and onDestroy remove all queued
     * instances with removeCallbacks.
     */
    public void play() {
        pauseAudioBtn.setVisibility(View.VISIBLE);
        playAudioBtn.setVisibility(View.INVISIBLE);
        mediaPlayer.start();
        timeElapsed = mediaPlayer.getCurrentPosition();
        seekbar.setProgress((int) timeElapsed);
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    public void pause() {
        durationHandler.removeCallbacks(updateSeekBarTime);
        playAudioBtn.setVisibility(View.VISIBLE);
        pauseAudioBtn.setVisibility(View.INVISIBLE);
        mediaPlayer.pause();
    }

    //handler to change seekBarTime
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            timeElapsed = mediaPlayer.getCurrentPosition();
            //set seekbar progress
            seekbar.setProgress((int) timeElapsed);
            //set time remaining
            double timeRemaining = finalTime - timeElapsed;
            duration.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining),
                    TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining)))
            );
            //repeat yourself that again in 100 milliseconds
            durationHandler.postDelayed(this, 100);
        }
    };


    /**
     * ******************Video Functions **********************
     */
    //Initialize Video View
    public void initializeVideoView() {
        // The controller is created only once and reused if this method runs again.
        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }
        imageLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        audioLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        myVideoView = (VideoView) findViewById(R.id.video_view);

        // The dialog stays up until the prepared listener dismisses it; being cancelable lets the
        // user close it sooner.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        try {
            myVideoView.setMediaController(mediaControls);
            myVideoView.setVideoURI(Uri.fromFile(mFile));
        } catch (Exception e) {
            LogUtils.e("Error", e.getMessage());
            e.printStackTrace();
        }
        myVideoView.requestFocus();

        // Seeks to position, which is 0 on a fresh start or the restored offset. A non-zero offset
        // leaves the video paused there.
        myVideoView.setOnPreparedListener(mp -> {
            progressDialog.dismiss();
            myVideoView.seekTo(position);
            if (position != 0) {
                //Pause my Video
                myVideoView.pause();
            }
        });
    }

    /**
     * ******************Image Functions **********************
     */
    //Initialize Image View
    public void initializeImageView() {
        imageView = findViewById(R.id.image_preview);
        imageLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
        // Both listener methods return false, so Glide goes on with its own handling, setting the
        // image or the error result.
        Glide.with(this).load(mShareUri).listener(new com.bumptech.glide.request.RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }

    //Image type preview
    public boolean isImageFile(String uri) {
        // The type is guessed from the name's extension only; an unknown extension gives null and
        // the flag becomes false.
        String mimeType = URLConnection.guessContentTypeFromName(uri);
        isImageFile = mimeType != null && mimeType.startsWith("image");
        return isImageFile;
    }

    //video type preview
    public boolean isVideoFile(String uri) {
        String mimeType = URLConnection.guessContentTypeFromName(uri);
        isVideoFile = mimeType != null && mimeType.startsWith("video");
        return isVideoFile;
    }

    //Audio type preview
    public boolean isAudioFile(String uri) {
        String mimeType = URLConnection.guessContentTypeFromName(uri);
        isAudioFile = mimeType != null && mimeType.startsWith("audio");
        return isAudioFile;
    }

    //Pdf type preview
    public boolean isPdfFile(String uri) {
        String mimeType = URLConnection.guessContentTypeFromName(uri);
        // Matches a type such as "application/pdf" by its ending, not its prefix.
        isPdfFile = mimeType != null && mimeType.endsWith("pdf");
        return isPdfFile;
    }

}
