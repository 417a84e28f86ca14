/*
 * Displays a PDF given by a path, a name and a start page, which newInstance packs into the
 * arguments and onCreate reads back. onCreateView builds a PDFView, telling it whether its
 * scrubber was open before recreation, and lets it create the view for either a
 * ContentReaderActivity or an AlvaVexActivity host. The fragment limits the options menu to
 * bookmarks and share and saves the current page to shared preferences on stop. On destroy it
 * tears down the PDFView and deletes the screenshots folder inside the PDF path.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.pdf.PDFView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShowPdfContentFragment : BaseFragment() {
    lateinit var pdfView: PDFView
    internal var pdfName: String? = null
    internal var pdfPath: String? = null
    internal var pagePos: Int = 0

    /**
     * Requires the arguments bundle that newInstance sets; without it the forced non-null access
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //retrive extra info
        val arguments = arguments!!
        pdfPath = arguments.getString(PDF_PATH)
        pdfName = arguments.getString(PDF_NAME)
        pagePos = arguments.getInt(PAGE_POSITION)
        // Needed so that onPrepareOptionsMenu is called to adjust the menu items.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        disableTitle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The flag is absent on first creation, so the scrubber starts closed; after recreation it
        // takes the flag that onSaveInstanceState stored.
        var isScrubberOpened = savedInstanceState?.getBoolean(IS_SCRUBBER_OPENED) ?: false
        pdfView = PDFView(isScrubberOpened)
        // The host is checked for ContentReaderActivity first; any other host is cast to
        // AlvaVexActivity, and the cast throws if it is neither.
        return when (activity) {
            is ContentReaderActivity ->
                pdfView.createPDFView(this, activity as ContentReaderActivity, pdfPath, pdfName, pagePos)
            else ->
                pdfView.createPDFView(this, activity as AlvaVexActivity, pdfPath, pdfName, pagePos)
        }
    }

    override fun onResume() {
        super.onResume()
        showPullToRefresh(false)
    }

    /**
     * Only an AlvaVexActivity host is told; onResume passes false, so pull-to-refresh stays off
     * while the PDF is shown.
     */
    override fun showPullToRefresh(enabled: Boolean) {
        when (activity) {
            is AlvaVexActivity -> (activity as AlvaVexActivity).enablePullTORefresh(enabled)
            is ContentReaderActivity -> return
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        pdfView.destroyPDFView()
        // For a pdfPath of a/b, the folder removed is a/b/screenshots.
        pdfPath?.let {
            deleteScreenShotsFolder(File(pdfPath + File.separator + "screenshots"))
        }

    }

    /**
     * Deletes recursively: the children of a directory are removed depth-first, so the directory
     * is empty when its own delete runs; a plain file is deleted directly.
     */
    private fun deleteScreenShotsFolder(file: File) {
        if (file.exists() && file.isDirectory) {
            for (child in file.listFiles())
                deleteScreenShotsFolder(child)
        }
        file.delete()
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 into path and names the file after the number, so
     * 3 gives 3.jpg. The File is returned even when the bitmap is null or writing fails.
     */
    fun saveScreenShotToShare(image: Bitmap?, path: File, fileName: Int): File {
        val myFile = File(path.toString(), "$fileName.jpg")
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(myFile)
            // set the jpeg quality to 70%
            image?.compress(Bitmap.CompressFormat.JPEG, 70, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
        }

        return myFile
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Each item may be absent from the host's menu, hence the null checks; only bookmarks and
        // share are shown and the rest are hidden.
        val bookmarksMenuItem = menu!!.findItem(R.id.bookmarksActionItem)
        val tocMenuItem = menu.findItem(R.id.tocActionItem)
        val playlistMenuItem = menu.findItem(R.id.playlistActionItem)
        val logOutMenuItem = menu.findItem(R.id.logoutActionItem)
        val refreshMenuItem = menu.findItem(R.id.refresh)
        val searchMenuItem = menu.findItem(R.id.search)
        val searchActionItem = menu.findItem(R.id.searchActionItem)
        bookmarksMenuItem?.let { bookmarksMenuItem.isVisible = true }
        val share = menu.findItem(R.id.shareActionItem)
        share?.let { share.isVisible = true }
        tocMenuItem?.let { tocMenuItem.isVisible = false }
        playlistMenuItem?.let { playlistMenuItem.isVisible = false }
        logOutMenuItem?.let { logOutMenuItem.isVisible = false }
        refreshMenuItem?.let { refreshMenuItem.isVisible = false }
        searchMenuItem?.let { searchMenuItem.isVisible = false }
        searchActionItem?.let { searchActionItem.isVisible = false }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // onCreateView reads back only this scrubber flag. The page saved here is the start page
        // from the arguments; the live position goes to shared preferences in onStop.
        outState.putBoolean(IS_SCRUBBER_OPENED, pdfView.isScrubberOpen())
        outState.putString(ContentFragment.ISSUE_KEY, pdfPath)
        outState.putString(ContentFragment.ISSUE_NAME, pdfName)
        outState.putInt(ContentFragment.VERTICAL_KEY, pagePos)
        super.onSaveInstanceState(outState)
    }

    /**
     * for restoring the position we will use the shared preferences instead of onSaveInstanceState
     * because onSaveInstanceState tries to serialize everything and here we have a pdfDocument
     */
    override fun onStop() {
        super.onStop()

        val sharedPreferences: SharedPreferences? = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        sharedPreferences?.let {
            // Saving is skipped when there is no view, since pdfItemPosition comes from the
            // PDFView built along with it.
            view?.let {
                val preferencesEditor = sharedPreferences.edit()
                preferencesEditor.putString(ContentFragment.ISSUE_KEY, pdfPath)
                preferencesEditor.putString(ContentFragment.ISSUE_NAME, pdfName)
                // Stores the current page rather than pagePos, so the saved position reflects
                // scrolling.
                preferencesEditor.putInt(ContentFragment.VERTICAL_KEY, (pdfView.pdfItemPosition))
                preferencesEditor.apply()
            }

        }
    }


    companion object {
        val IS_SCRUBBER_OPENED = "is_scrubber_opened"
        val PDF_PATH = "pdf_path"
        val PDF_NAME = "pdf_name"
        val PAGE_POSITION = "page_position"
        val TAG = ShowPdfContentFragment::class.java.simpleName

        fun newInstance(contentPath: String?, contentName: String?, pagePosition: Int): ShowPdfContentFragment {
            val showPdfFragment = ShowPdfContentFragment()
            val arguments = Bundle()
            arguments.putString(PDF_PATH, contentPath)
            arguments.putString(PDF_NAME, contentName)
            arguments.putInt(PAGE_POSITION, pagePosition)
            showPdfFragment.arguments = arguments
            return showPdfFragment
        }
    }
}
