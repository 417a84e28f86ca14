/*
 * Unpacks a ZIP archive into a destination directory, either in full or, in the vertical-cache
 * mode picked by the flags and orientation, keeping only issue.xml, entries with no sub-folder
 * under the top folder, and entries whose folder IssueXmlParser accepts for the orientation. Every
 * written path goes through resolveEntry, which refuses names that resolve outside the
 * destination, and copyEntry streams each entry to disk. After the archive is closed, UnzipPdfData
 * is run over the destination directory, so it sees the extracted files.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

final class ArchiveExtractor
{

    /**
     * Scratch values for the entry being filtered in vertical-cache mode; they are static, so
     * every call shares them.
     */
    private static String issueFolder;
    private static String entryPath;


    static void extract( final File archive, final String destinationDirectory,
                         Context mContext , boolean VerticalEnable, boolean enablePreview, boolean enableVertical, int orientation) throws IOException, ArchiveException, InterruptedException
    {
        final ZipFile zipFile = new ZipFile(archive);

        // Vertical-cache mode needs all four conditions at once; if any one fails, for example an
        // orientation of 0, every entry is extracted.
        if (!(VerticalEnable && enablePreview && !enableVertical && orientation > 0)) {
            for( final ZipArchiveEntry entry : Collections.list( zipFile.getEntries() ) )
            {
                copyEntry(zipFile, entry, destinationDirectory);
            }
        }
        else{ //Vertical Cache
            for( final ZipArchiveEntry entry : Collections.list( zipFile.getEntries() ) )
            {
                if (entry.getName().equals("issue.xml")) {
                    copyEntry(zipFile, entry, destinationDirectory);
                }
                else {
                    // An entry other than issue.xml is only considered once issue.xml is on disk,
                    // so entries that come before it in the archive's order are skipped unless an
                    // earlier run left the file there.
                    File issueXmlFile = new File(destinationDirectory, "issue.xml");
                    if (issueXmlFile.exists()) {
                        // Drops the first path segment: "root/pages/p1.jpg" gives "pages/p1.jpg";
                        // a name with no slash is kept whole, because indexOf returns -1 and -1 +
                        // 1 is 0.
                        entryPath = entry.getName().substring(entry.getName().indexOf("/") + 1);
                        int slash = entryPath.indexOf("/");
                        // With no remaining slash, as in "cover.jpg", the entry sits directly in
                        // the top folder and is always copied.
                        if (slash < 0) {
                            copyEntry(zipFile, entry, destinationDirectory);
                            continue;
                        }
                        // For "pages/p1.jpg" the folder passed to the parser is "pages".
                        issueFolder = entryPath.substring(0, slash);
                        boolean verticalCache = IssueXmlParser.issueXmlParse(issueXmlFile, issueFolder, orientation);
                        if (verticalCache) {
                            copyEntry(zipFile, entry, destinationDirectory);
                        }
                    }
                }
            }
        }

        // The archive is closed before the PDF step runs, and any close error is swallowed.
        IOUtils.closeQuietly( zipFile );

        UnzipPdfData.UnzipPdfData(mContext, destinationDirectory);
    }



    /**
     * Directory entries become directories; file entries get their parent folders created first,
     * then their bytes are copied through buffered streams.
     */
    private static void copyEntry(ZipFile zipFile, ZipArchiveEntry entry, String destinationDirectory) throws IOException {
        if (entry.isDirectory()) {
            FileUtils.forceMkdir(resolveEntry( destinationDirectory, entry ));
        }
        else
        {
            File fr = resolveEntry( destinationDirectory, entry );


            FileUtils.forceMkdir( fr.getParentFile() );

            BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fr));

            try
            {
                IOUtils.copy( bis, bos );
            }
            finally
            {
                // Both branches close the input and output streams; on API 19 and later close
                // errors are swallowed, and below that they propagate as IOException.
                if (android.os.Build.VERSION.SDK_INT >= 19) {
                    IOUtils.closeQuietly( bis );
                    IOUtils.closeQuietly( bos );
                }
                else
                {
                    bis.close();
                    bos.close();
                }
            }

        }
    }


    private static File resolveEntry(String destinationDirectory, ZipArchiveEntry entry) throws IOException {
        // Compares canonical paths, which resolve ".." and symbolic links: with destination /d,
        // the entry "a/b.jpg" gives /d/a/b.jpg and passes, while "../x" gives /x and throws.
        final String basePath = new File( destinationDirectory, "" ).getCanonicalPath();
        // The trailing separator keeps a sibling such as /dx from passing a check against /d.
        final String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        final File target = new File( destinationDirectory, entry.getName() );
        final String targetPath = target.getCanonicalPath();
        if (!targetPath.equals( basePath ) && !targetPath.startsWith( prefix )) {
            throw new IOException( "Archive entry is outside of the target directory: " + entry.getName() );
        }
        return target;
    }

}
