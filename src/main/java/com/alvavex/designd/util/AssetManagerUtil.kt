/*
 * Copies one asset into a directory, creating that directory first.
 */
package com.alvavex.designd.util

import android.content.res.AssetManager
import android.os.Build
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Throws(IOException::class)
fun AssetManager.copyFile(sourceFile: String, destinationDirectory: File) {
    var input: InputStream? = null
    var output: OutputStream? = null
    try {
        input = open(sourceFile)
        // Only the last path segment is kept, so "fonts/a.ttf" lands at
        // destinationDirectory/a.ttf.
        val toFile = File(destinationDirectory, File(sourceFile).name)
        FileUtils.forceMkdir(toFile.parentFile)

        output = FileOutputStream(toFile)
        IOUtils.copy(input, output)
    } catch (e: IOException) {
        throw e
    } finally {
        // Below KITKAT the streams are closed directly, so a failure to close propagates as
        // IOException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IOUtils.closeQuietly(input)
            IOUtils.closeQuietly(output)
        } else {
            input?.close()
            output?.close()
        }
    }
}
