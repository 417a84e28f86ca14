/*
 * Downloads an issue's metadata into a cache directory, moves it into the download directory, and
 * reports the outcome to MIBDownloadService. run takes one of two paths: if a single metadata zip
 * exists, it is downloaded, extracted and removed. Otherwise issue.xml, the vertical XMLs, the
 * thumbnails and the per-vertical assets are fetched one by one. Failures report code 2 for
 * network IOExceptions, 3 for other IOExceptions or a missing directory or Pinch, 4 for
 * interruption and 5 for extraction errors.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;

/**
 * Download Runnable for metadata.zip downloads.
 */
class MetadataDownloadRunnable extends DownloadRunnable {
    /**
     * Constructor for metadata.zip downloader.
     */
    public MetadataDownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory, String cacheDirectory, boolean previewEnabled, boolean productPreviewEnabled, boolean isProductEntitled, int productPreviewIndex) {
       super(service, url, userAgent, downloadDirectory, cacheDirectory, previewEnabled, productPreviewEnabled, isProductEntitled, productPreviewIndex);
    }

    @Override
    public void run() {
        IssueDirectory issueDirectory = service.getIssueDirectory(url, userAgent);
        // A null issue directory or Pinch reports code 3 and ends the run before anything is
        // downloaded.
        if(issueDirectory == null) {
            service.onMetadataDownloadFailed(url, 3);
            return;
        }
        final Pinch pinch = service.getPinch(url, userAgent);
        if (pinch == null) {
            service.onMetadataDownloadFailed(url, 3);
            return;
        }

        // One listener serves every download in this run: it adds each chunk to progress and
        // reports once more than 500 ms have passed since the last report. lastProgressUpdate
        // starts at 0, so the first chunk reports. After a report at 1000 ms, a chunk at 1400 ms
        // is only counted, and one at 1501 ms reports.
        Pinch.ProgressListener progressUpdater = new Pinch.ProgressListener() {
            @Override
            public final void onProgress(long count) {
                progress += count;
                long now = System.currentTimeMillis();
                if (lastProgressUpdate + 500 < now) {
                    lastProgressUpdate = now;
                    service.onMetadataProgress(url, progress, totalSize);
                }
            }
        };

        try {

            if (issueDirectory.mMetadataZip != null) {
                // Resets progress from its initial -1 so the listener's byte counts start at zero;
                // totalSize is the zip entry's own size.
                progress = 0;
                //Using monolithic metadata.zip rather than individual assets
                totalSize = issueDirectory.mMetadataZip.getSize();
                pinch.downloadFile(issueDirectory.mMetadataZip, cacheDirectory, progressUpdater);
                File metadataFile = new File(cacheDirectory + File.separator + issueDirectory.mMetadataZip.getName());
                // Unpacks into the same cache directory with the preview settings, then removes
                // the zip so it is not copied to the download directory.
                ArchiveExtractor.extract(metadataFile, cacheDirectory, service.getApplicationContext(),
                        previewEnabled, productPreviewEnabled, isProductEntitled, productPreviewIndex);
                org.apache.commons.io.FileUtils.deleteQuietly(metadataFile);

                final List<String> verticalLinks = MIBDownloadService.getMetadataVerticalLinks(new
                        File(cacheDirectory, "issue.xml"));

                // Marks only those subdirectories of verticals whose name is one of the links read
                // from the extracted issue.xml.
                MIBDownloadService.createVerticalDownloadMarkers(
                        new File(cacheDirectory, "verticals").listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isDirectory() && verticalLinks.contains(pathname.getName());
                            }
                        }
                        )
                );

                File from = new File(cacheDirectory);
                File dest = new File(downloadDirectory);
                // Files reach downloadDirectory only after every step above has returned, and the
                // cache directory is then removed.
                org.apache.commons.io.FileUtils.copyDirectory(from, dest);
                org.apache.commons.io.FileUtils.deleteQuietly(from);
                service.onMetadataDownloaded(url);
            } else {
                //Using individual metadata assets rather than monolithic metadata.zip
                pinch.downloadFile(issueDirectory.mIssueXml, cacheDirectory);

                // The asset set is every vertical XML, every thumbnail, then the assets of each
                // vertical named in issue.xml; links with no entry in mVerticalAssets add nothing.
                Collection<ExtendedZipEntry> downloadAssets = new ArrayList<>();
                downloadAssets.addAll(issueDirectory.mVerticalXmls.values());
                downloadAssets.addAll(issueDirectory.mThumbnails);

                File issueXmlFile = new File(cacheDirectory + File.separator + issueDirectory.mIssueXml.getName());

                List<String> verticalLinks = MIBDownloadService.getMetadataVerticalLinks(issueXmlFile);

                for (String verticalLink : verticalLinks) {
                    Collection<ExtendedZipEntry> vAssets = issueDirectory.mVerticalAssets.get(verticalLink);
                    if (vAssets != null) {
                        downloadAssets.addAll(vAssets);
                    }
                }

                long newTotalSize = -1;

                // The preview limit applies only when preview and product preview are both on, the
                // product is not entitled and the preview index is positive. Then only entries
                // whose vertical passes IssueXmlParser.issueXmlParse are counted. Each such check
                // reparses issue.xml and, on success, appends the link to the parser's shared
                // list.
                if (previewEnabled && productPreviewEnabled && !isProductEntitled && productPreviewIndex > 0) {
                    long totalDownloadSize = 0;
                    for (ExtendedZipEntry entry : downloadAssets) {
                        String name = entry.getName();
                        // The vertical link is the entry name's second path segment; for example,
                        // a/b/c.png gives b.
                        String strippedFileName = name.substring(entry.getName().indexOf("/") + 1);
                        if (IssueXmlParser.issueXmlParse(issueXmlFile, strippedFileName.substring(0, strippedFileName.indexOf("/")), productPreviewIndex)) {
                            long size = entry.getSize();
                            // One entry of unknown size, reported as -1, makes the whole total -1
                            // instead of a partial sum.
                            if (size == -1) {
                                totalDownloadSize = -1;
                                break;
                            }
                            totalDownloadSize += size;
                        }
                    }
                    newTotalSize = totalDownloadSize;
                } else {
                    long totalDownloadSize = 0;
                    for (ExtendedZipEntry entry : downloadAssets) {
                        long size = entry.getSize();
                        if (size == -1) {
                            totalDownloadSize = -1;
                            break;
                        }
                        totalDownloadSize += size;
                    }
                    newTotalSize = totalDownloadSize;
                }

                progress = 0;
                // totalSize is set only after summing, so the listener's reports carry the new
                // total.
                totalSize = newTotalSize;

                // Uses the same filter as the sizing loop, so the downloaded entries match those
                // counted in totalSize.
                if (previewEnabled && productPreviewEnabled && !isProductEntitled && productPreviewIndex > 0) {
                    for (ExtendedZipEntry entry : downloadAssets) {
                        String name = entry.getName();
                        String strippedFileName = name.substring(entry.getName().indexOf("/") + 1);
                        if (IssueXmlParser.issueXmlParse(issueXmlFile, strippedFileName.substring(0, strippedFileName.indexOf("/")), productPreviewIndex)) {
                            pinch.downloadFile(entry, cacheDirectory, progressUpdater);
                        }
                    }
                } else {
                    for (ExtendedZipEntry asset : downloadAssets) {
                        pinch.downloadFile(asset, cacheDirectory, progressUpdater);
                    }
                }

                File from = new File(cacheDirectory);
                File dest = new File(downloadDirectory);
                org.apache.commons.io.FileUtils.copyDirectory(from, dest);
                org.apache.commons.io.FileUtils.deleteQuietly(from);

                service.onMetadataDownloaded(url);
            }
        } catch (IOException e) {
            LogUtils.w("MetadataDownloadRunnable", "Error pinching file", e);
            // Socket and unknown-host errors report 2; any other IOException reports 3.
            service.onMetadataDownloadFailed(url, isNetworkError(e) ? 2 : 3);
        } catch (InterruptedException e) {
            LogUtils.w("MetadataDownloadRunnable", "Download was canceled", e);
            service.onMetadataDownloadFailed(url, 4);
        } catch (ArchiveException e) {
            LogUtils.w("MetadataDownloadRunnable", "Unable to extract metadata.zip", e);
            service.onMetadataDownloadFailed(url, 5);
        }
    }

}
