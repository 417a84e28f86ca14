package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.pdf.PDFView;
import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The host fragment of the PDF reader, as the app's ShowPdfContentFragment is. */
    public static class PdfHostFragment extends Fragment {
        String path;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new PDFView(true).createPDFView(this, null, path, "Sample", 0);
        }
    }

    @Test
    public void pdfIssuePagesRenderToImages() throws Exception {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        File dir = tmp.newFolder("777");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 6; i++) document.addPage(new PDPage());
            document.save(new File(dir, "data"));
        }
        new PDFContentUnziper(dir + "/data", RuntimeEnvironment.getApplication()).unZipPDF(dir.getPath());
        assertTrue(new File(dir, "3").exists());
        assertFalse(new File(dir, "4").exists());
        assertEquals(6, new File(dir, "thumbnails").list().length);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PdfHostFragment host = new PdfHostFragment();
        host.path = dir.getPath();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commit();
        for (int i = 0; i < 100 && new File(dir, "data").exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(new File(dir, "4").exists());
        assertTrue(new File(dir, "5").exists());
        assertFalse(new File(dir, "data").exists());
        PdfViewPager pager = activity.findViewById(R.id.pdf_view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        RecyclerView scrubber = activity.findViewById(R.id.pdf_scrubber);
        assertEquals(6, ((ViewGroup) scrubber.getChildAt(0)).getChildCount());
    }
}
