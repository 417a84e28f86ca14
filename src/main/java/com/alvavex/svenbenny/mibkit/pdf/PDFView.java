package com.alvavex.svenbenny.mibkit.pdf;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter;
import com.alvavex.svenbenny.mibkit.adapters.PdfScrubberViewPagerAdapter;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;

import java.io.File;
import java.io.IOException;

/**
 * Reader of a downloaded PDF issue: a pager of page images (rendered from {@code <dir>/data} when
 * missing) and a scrubber of page thumbnails.
 */
public class PDFView {
    private static final String LOG_TAG = PDFView.class.getSimpleName();
    private final boolean mScrubberOpened;
    private PDFViewAdapter mAdapter;
    private RecyclerView mScrubber;
    private int mPosition;

    public PDFView(boolean isScrubberOpened) {
        mScrubberOpened = isScrubberOpened;
    }

    public View createPDFView(Fragment fragment, FavoriteCallbacks favoriteCallbacks, String pdfPath, String pdfName, int pagePos) {
        Context context = fragment.getContext();
        View view = fragment.getLayoutInflater(null).inflate(R.layout.pdf_view, null);
        PdfViewPager pager = (PdfViewPager) view.findViewById(R.id.pdf_view_pager);
        mScrubber = (RecyclerView) view.findViewById(R.id.pdf_scrubber);
        mScrubber.setVisibility(mScrubberOpened ? View.VISIBLE : View.GONE);

        PdfRenderer renderer = null;
        ParcelFileDescriptor descriptor = null;
        File data = new File(pdfPath, "data");
        if (data.exists()) {
            try {
                descriptor = ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(descriptor);
            } catch (IOException e) {
                LogUtils.e(LOG_TAG, "Unable to open " + data, e);
            }
        }
        mAdapter = new PDFViewAdapter(context, pdfPath, mScrubber, pdfName, favoriteCallbacks, renderer, null, descriptor);
        final PdfScrubberViewPagerAdapter scrubberAdapter = new PdfScrubberViewPagerAdapter(context, pdfPath, pager,
                IssueIdFromPath.getIssueID(pdfPath));
        pager.setAdapter(mAdapter);
        mScrubber.setAdapter(scrubberAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                scrubberAdapter.setCurrentItemPosition(position);
                mScrubber.scrollToPosition(position);
            }
        });
        pager.setCurrentItem(pagePos);
        return view;
    }

    public void destroyPDFView() {
        if (mAdapter != null) mAdapter.destroy();
    }

    public boolean isScrubberOpen() {
        return mScrubber != null && mScrubber.getVisibility() == View.VISIBLE;
    }

    public int getPdfItemPosition() {
        return mPosition;
    }
}
