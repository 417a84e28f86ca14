/*
 * Downloads the set of archive entries listed for one vertical key of an issue, and reports
 * progress and the outcome back to the MIBDownloadService. It gets the issue directory and the
 * Pinch instance from the service, sums the entry sizes for progress, and fetches each entry into
 * the cache directory. It then copies that directory over the download directory, deletes the
 * cache and touches a .downloaded marker under verticals/<key>. Each return path reports one
 * result: onVerticalDownloaded on success, or onVerticalDownloadFailed with a numeric code.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class VerticalDownloadRunnable extends DownloadRunnable
{

    /**
     * Key into the issue directory's mVerticalAssets map; it also names the marker folder and is
     * passed back in every callback.
     */
    final String verticalKey;


    public VerticalDownloadRunnable( final MIBDownloadService service,
                                     final String url,
                                     final String userAgent,
                                     final String downloadDirectory,
                                     final String cacheDirectory,
                                     final String verticalKey,
                                     final boolean enablePreview,
                                     final boolean downloadRange,
                                     final boolean enableVertical,
                                     final int numPreviewPages )
    {
        super( service, url, userAgent, downloadDirectory, cacheDirectory, enablePreview, downloadRange,enableVertical, numPreviewPages);
        this.verticalKey = verticalKey;
    }


    @Override
    public void run()
    {


        final IssueDirectory issueDirectory = this.service.getIssueDirectory(this.url, this.userAgent);
        // Without a directory nothing can be looked up, so code 3 is reported.
        if( issueDirectory == null )
        {
            this.service.onVerticalDownloadFailed( this.url, this.verticalKey, 3 );
            return;
        }


        // A key missing from mVerticalAssets is logged and reported with code 5.
        if( !issueDirectory.mVerticalAssets.containsKey( this.verticalKey ) )
        {
            LogUtils.e( "VerticalDownloadRunnable", "Unable to find key: " + this.verticalKey );
            this.service.onVerticalDownloadFailed( this.url, this.verticalKey, 5 );
            return;
        }

        // Compute the download size
        long totalSize = 0;
        // Sums the entry sizes, and one unknown size (-1) makes the whole total -1: 100 and 200
        // give 300, but 100 and -1 give -1.
        for( final ExtendedZipEntry entry : issueDirectory.mVerticalAssets.get( this.verticalKey ) )
        {
            final long size = entry.getSize();
            if( size == -1 )
            {
                totalSize = -1;
                break;
            }
            else
            {
                totalSize += size;
            }

        }


        // The progress counters inherited from DownloadRunnable are reset before any bytes arrive,
        // so the reported progress covers only this key's entries.
        this.progress = 0;
        this.totalSize = totalSize;

        final Pinch pinch = this.service.getPinch( this.url, this.userAgent );
        if( pinch == null )
        {
            this.service.onVerticalDownloadFailed( this.url, this.verticalKey, 3 );
            return;
        }

        // The key is checked again just before downloading, with the same logging and code 5 on a
        // miss.
        if( !issueDirectory.mVerticalAssets.containsKey( this.verticalKey ) )
        {
            LogUtils.e( "VerticalDownloadRunnable", "Unable to find key: " + this.verticalKey );
            this.service.onVerticalDownloadFailed( this.url, this.verticalKey, 5 );
            return;
        }


        IOException error = null;
        try
        {
            // Download
            for( final ExtendedZipEntry asset : issueDirectory.mVerticalAssets.get( this.verticalKey ) )
            {
                // Each entry is written under cacheDirectory, and every size passed to the
                // listener is added to the running progress.
                pinch.downloadFile( asset, this.cacheDirectory, new Pinch.ProgressListener() {

                    @Override
                    public final void onProgress( final long size )
                    {
                        VerticalDownloadRunnable.this.progress += size;

                        final long now = System.currentTimeMillis();
                        // Progress goes to the service at most about once per 500 ms: after an
                        // update at 1000, a callback at 1400 stays silent and one at 1600 reports.
                        if (VerticalDownloadRunnable.this.lastProgressUpdate + 500 < now)
                        {
                            VerticalDownloadRunnable.this.lastProgressUpdate = now;
                            VerticalDownloadRunnable.this.service.onVerticalProgress(VerticalDownloadRunnable.this.url,VerticalDownloadRunnable.this.verticalKey,VerticalDownloadRunnable.this.progress,VerticalDownloadRunnable.this.totalSize);
                        }

                    }

                } );
            }


            // Move files from our temporary cache directory to the destination directory
            File outfile = new File( this.cacheDirectory );
            // The cache is copied over the download directory and then removed only after every
            // entry has downloaded; a failure in any entry skips both steps.
            FileUtils.copyDirectory( outfile, new File( this.downloadDirectory ) );
            FileUtils.deleteQuietly( outfile );


            // Touch the .downloaded file for the appropriate key
            try
            {
                // The marker path is downloadDirectory/verticals/<verticalKey>/.downloaded; a
                // failure to create it is ignored and the download still counts as a success.
                FileUtils.touch( new File( this.downloadDirectory + File.separator + "verticals" + File.separator + this.verticalKey + File.separator + ".downloaded" ) );
            }
            catch( final IOException ignore ) { }


        }
        catch( final InterruptedException canceled )
        {
            // Cancellation reports code 4 and returns at once, skipping the error handling below.
            LogUtils.w( "VerticalDownloadRunnable", "Vertical download interrupted", canceled );
            this.service.onVerticalDownloadFailed( this.url, this.verticalKey, 4 );
            return;
        }
        catch( final IOException e )
        {
            error = e;
        }

        if( error != null )
        {
            LogUtils.w( "VerticalDownloadRunnable", "Unable to download vertical", error );
            // IO failures are reported as code 2 when isNetworkError recognises them, and as code
            // 3 otherwise.
            this.service.onVerticalDownloadFailed( this.url, this.verticalKey, isNetworkError(error) ? 2 : 3 );
        }
        else
        {
            this.service.onVerticalDownloaded( this.url, this.verticalKey );
        }
    }

}
