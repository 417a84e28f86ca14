/*
 * Downloads one file from the URL passed in the launching intent to a given local path, then shows
 * it either in the app's preview screen or in an external viewer. onCreate reads the extras and,
 * on first creation with a network present, calls downloadFile, which shows a blocking spinner and
 * locks the orientation. The Retrofit callback hands the response body to a background task that
 * streams it through saveToDevice into mFilePath. Every outcome (success, HTTP error, network
 * failure, bad URL) goes through closeProgressDialog, which also finishes this activity and
 * unlocks the orientation.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * This class represents how the application
 * downloads pdf files or any other file to the device
 */
@SuppressWarnings("all")
public class AlvaVexDownloadFile extends Activity
{

    private static final String LOG_TAG = AlvaVexDownloadFile.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    private String mFilePath = null;
    private String mDownloadedUrl = null;
    private boolean loadPDFExternally;

    /**
     * Intent extra keys shared by both createBundle overloads and read back in onCreate.
     */
    static final String DOWNLOADURL = "mDownloadUrl";

    static final String FILEPATH = "mFilePath";

    static final String LOADPDFEXTERNALLY = "loadPdfExt";

    /**
     * Without the flag, loadPDFExternally stays false, so a successful download opens the in-app
     * preview screen.
     */
    public static Bundle createBundle(String filePath, String downloadedUrl)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FILEPATH, filePath);
        bundle.putString(DOWNLOADURL, downloadedUrl);
        return bundle;
    }


    public static Bundle createBundle(String filePath, String downloadedUrl,boolean loadPdfExternally) {
        Bundle bundle = new Bundle();
        bundle.putString(FILEPATH, filePath);
        bundle.putString(DOWNLOADURL, downloadedUrl);
        bundle.putBoolean(LOADPDFEXTERNALLY,loadPdfExternally);
        return bundle;
    }

    public AlvaVexDownloadFile()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String fileName = extras.getString(FILEPATH);
        String downloadedUrl = extras.getString(DOWNLOADURL);

        // Read only when the extra is present, so the field's default of false applies otherwise.
        if(intent.hasExtra(LOADPDFEXTERNALLY)) {
            loadPDFExternally = extras.getBoolean(LOADPDFEXTERNALLY);
        }

        mFilePath= fileName;
        mDownloadedUrl = downloadedUrl;

        // A recreated activity has a non-null state bundle and does not start a second download.
        if(savedInstanceState == null)
        {
            if(isNetworkAvailable(getApplicationContext()))
            {
                downloadFile();
            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.pdf_check_internet_connection),Toast.LENGTH_LONG).show();
            }
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Initiate the network call to download the file from the server
     * and assign a callback to the asynctask
     */
    public void downloadFile()
    {
        // The dialog is opened before URL parsing, so the malformed-URL branch must close it
        // again.
        openProgressDialog();

        String url=null;
        String path=null;
        try {
            URL fileUrl = new URL(mDownloadedUrl);
            url=fileUrl.getProtocol()+"://"+fileUrl.getHost()+"/";
            path=fileUrl.getPath().substring(1);
         }catch (MalformedURLException e) {
            closeProgressDialog();
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.pdf_error_loading),Toast.LENGTH_LONG).show();
            LogUtils.e(LOG_TAG, e.getMessage());
            return;
        }

        OkHttpClient.Builder httpClient=new OkHttpClient.Builder();

        Retrofit retrofit=new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient.build())
                .build();

        DownloadInterface downloadFile=retrofit.create(DownloadInterface.class);
        final Call<ResponseBody> downloadCall = downloadFile.downloadFileByUrl(path);
        // enqueue runs the request off the main thread; Retrofit on Android delivers these
        // callbacks on the main thread, so the dialog and toasts can be touched here.
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if(response.isSuccessful()){

                    LogUtils.d(LOG_TAG, "Got the body for the file");

                    // The body is written on a background thread so the disk copy does not block
                    // the main thread; onPostExecute runs back on the main thread to start the
                    // next activity.
                    new AsyncTask<Void,Void,Boolean>(){
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            boolean writtenToDisk = saveToDevice(response.body());
                            return writtenToDisk;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            // closeProgressDialog finishes this activity, so the viewer started
                            // next replaces it rather than sitting on top of it.
                            if(aBoolean)
                            {
                                closeProgressDialog();

                                if(!loadPDFExternally){
                                    Intent i = new Intent(getApplicationContext(), AlvaVexSharePreviewActivity.class);
                                    i.putExtras(AlvaVexSharePreviewActivity.createBundle(mFilePath.toString(),mDownloadedUrl));
                                    // Required because the intent is started from the application
                                    // context rather than from an activity.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        File file = new File(mFilePath);

                                        Uri myPdfUri = FileProvider.getUriForFile(
                                                AlvaVexDownloadFile.this,
                                                getPackageName() + ".provider",
                                                file);
                                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                        newIntent.setData(myPdfUri);
                                        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        startActivity(newIntent);
                                    } else {
                                        // Older versions accept a plain file URI; the MIME type is
                                        // set explicitly so the chooser lists PDF viewers.
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.fromFile(new File(mFilePath)), "application/pdf");
                                        Intent newIntent = Intent.createChooser(i, "Open File");
                                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        startActivity(newIntent);
                                    }
                                }


                            }
                            else
                            {
                                closeProgressDialog();
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.pdf_error_loading),Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();

                }   else {
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.pdf_error_loading),Toast.LENGTH_LONG).show();

                    LogUtils.d(LOG_TAG,"Connection failed "+response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.pdf_error_loading),Toast.LENGTH_LONG).show();

                if(t.getMessage()!=null){
                    LogUtils.e(LOG_TAG,t.getMessage());
                }

            }
        });

    }

    /**
     * Set by saveToDevice on the background thread to the file it writes.
     */
    File destinationFile;

    /**
     * Returns true only when the whole stream was copied and flushed; false when the folder cannot
     * be created or any read, write or close fails.
     */
    private boolean saveToDevice(ResponseBody body)
    {
        boolean writtenToDisk = false;

        try
        {
            // Split the filePath to
            // check if file path exists
            // if not we make a file path

            String destinationFolderPath = mFilePath.substring(0,mFilePath.lastIndexOf('/'));


            File dir = new File(destinationFolderPath);
            if(!dir.exists())
            {
                // mkdir creates only the last folder level, so its parent must already exist or
                // the save fails.
                boolean success = dir.mkdir();
                if(!success)
                    return false;
            }


            destinationFile = new File(mFilePath);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try
            {
                // Copies in 4 KB chunks, so memory use stays fixed whatever the file size.
                byte[] fileData = new byte[4096];
                // OkHttp reports -1 when the server sends no length, so the logged progress ratio
                // is only meaningful when the length is known.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                LogUtils.d(LOG_TAG, "File Size=" + fileSize);

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(destinationFile);

                while(true)
                {
                    int read = inputStream.read(fileData);

                    // read returns -1 only at end of stream; a return of 0 just loops again.
                    if(read==-1)
                        break;

                    outputStream.write(fileData,0,read);

                    fileSizeDownloaded += read;

                    LogUtils.d(LOG_TAG, "Progress: " + fileSizeDownloaded + "/" + fileSize + " >>>> " + (float)fileSizeDownloaded/(float)fileSize);

                }

                outputStream.flush();
                LogUtils.d(LOG_TAG, "File saved successfully!");
                writtenToDisk = true;
            }
            catch (IOException e)
            {
                LogUtils.d(LOG_TAG,"Failed to save the file!");
                writtenToDisk = false;

            }
            finally
            {
                // Closing here can itself throw IOException, which the outer catch turns into a
                // false result.
                if(inputStream!=null)
                    inputStream.close();
                if(outputStream!=null)
                    outputStream.close();
            }


        }
        catch (IOException e){

            LogUtils.d(LOG_TAG,"Failed to save the file!");
            return false;
        }

        return writtenToDisk;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismiss the progress dialog to avoid window leaked
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Nulling the reference lets the later null check in closeProgressDialog skip the
        // dismissed dialog.
        mProgressDialog = null;
    }

    public void openProgressDialog() {
        // Pins the current orientation so a rotation does not recreate the activity while the
        // download is running.
        lockScreenOrientation();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading Pdf...");
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Not cancelable by touch or back, so the user waits until a callback closes it.
        mProgressDialog.setCancelable(false);
        // Show the progress bar
        mProgressDialog.show();
    }

    /**
     * Besides hiding the dialog, this ends the activity, so it is the single exit point for every
     * outcome.
     */
    public void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        finish();
        unlockScreenOrientation();

    }

    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, is locked as landscape.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void unlockScreenOrientation() {
        // Hands orientation back to the sensor, so rotation works again after the lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * True when an active network is connected or still connecting; false when there is no
     * connectivity service or no active network.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if(connectivityManager!=null){
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo!=null && activeNetworkInfo.isConnectedOrConnecting()){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
