/*
 * Unpacks a MIB zip archive into a directory as an Observable that reports (done, total) entry
 * counts, and builds intents that open the issue or content readers. No extraction happens until
 * the Observable is subscribed, and every subscription extracts again. Any entry whose canonical
 * path falls outside the destination stops extraction with an IOException delivered through
 * onError. The finally block passes the destination path to UnzipPdfData after extraction, whether
 * it succeeded or failed.
 */
package com.alvavex.designd.util

import android.content.Context
import android.content.Intent
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import rx.Observable
import rx.exceptions.Exceptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

/**
 * Example: an archive with 3 entries emits (0,3), (1,3), (2,3), (3,3) and then onCompleted.
 */
fun extractMib(context: Context, mib: File, destination: File): Observable<Pair<Int, Int>> {
    return Observable.create<Pair<Int, Int>> { subscriber ->
        var zip: ZipFile? = null
        try {
            zip = ZipFile(mib)

            val entries = zip!!.entries
            // The entries are collected up front so the total is known before the first progress
            // event.
            val entryList = Collections.list(entries)
            val totalFiles = entryList.size
            var fileNumber = 0
            subscriber.onNext(Pair(fileNumber, totalFiles))

            for (entry in entryList) {
                fileNumber++

                // Reject entries that would escape the destination directory
                val root = destination.canonicalPath
                val target = File(destination, entry.name).canonicalPath
                // With destination /d, entry "../x" resolves to /x and is rejected, while "sub/f"
                // resolves to /d/sub/f and passes; the added separator keeps /d2 from matching the
                // /d prefix.
                if (target != root && !target.startsWith(root + File.separator)) {
                    throw IOException("Zip entry outside destination: " + entry.name)
                }

                if (entry.isDirectory) {
                    val dir = File(destination, entry.name)
                    FileUtils.forceMkdir(dir)
                } else {
                    val f = File(destination, entry.name)
                    // Parent directories are created here because a file entry may come before its
                    // directory entry, or have none.
                    f.parentFile.mkdirs()
                    val input = zip!!.getInputStream(entry)
                    val output = FileOutputStream(f)

                    try {
                        IOUtils.copy(input, output)
                    } catch (e: IOException) {
                        throw Exceptions.propagate(e)
                    } finally {
                        IOUtils.closeQuietly(input)
                        IOUtils.closeQuietly(output)
                    }
                }

                subscriber.onNext(Pair(fileNumber, totalFiles))
            }
        } catch (e: IOException) {
            subscriber.onError(e)
            // Returning here skips onCompleted, so an error ends the stream.
            return@create
        } finally {
            IOUtils.closeQuietly(zip)
            UnzipPdfData.UnzipPdfData(context, destination.toString())
        }

        subscriber.onCompleted()
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK allows starting the activity from a non-activity context; the path is
 * passed under "mib-path".
 */
fun createOpenIssueIntent(context: Context, issuePath: String): Intent {
    return Intent(context, MibReaderActivity::class.java)
            .putExtra("mib-path", issuePath)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/**
 * Passes the file location, name, page position and content type as extras, using the same flags
 * as the issue intent.
 */
fun createOpenContentIntent(context: Context, filePath: String, fileName: String, filePagePos: Int, contentType: String): Intent {
    return Intent(context, ContentReaderActivity::class.java)
            .putExtra("file_path", filePath)
            .putExtra("file_name", fileName)
            .putExtra("file_page_pos", filePagePos)
            .putExtra("content-type", contentType)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
