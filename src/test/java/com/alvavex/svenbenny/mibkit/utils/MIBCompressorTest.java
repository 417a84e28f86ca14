package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MIBCompressorTest {

    public static class Done {
        final CountDownLatch compressed = new CountDownLatch(1);
        final CountDownLatch decompressed = new CountDownLatch(1);
        boolean compressResult;
        boolean decompressResult;

        public void onEvent(CompressEvent event) {
            if (event.isDone) {
                compressResult = event.result;
                compressed.countDown();
            }
        }

        public void onEvent(DecompressEvent event) {
            if (event.isDone) {
                decompressResult = event.result;
                decompressed.countDown();
            }
        }
    }

    private final Done done = new Done();

    @After
    public void unregister() {
        EventBus.getDefault().unregister(done);
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 400 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(25, TimeUnit.MILLISECONDS);
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void compressedIssueFolderIsRestoredByTheDecompressor() throws Exception {
        EventBus.getDefault().register(done);
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getFilesDir(), "issues/2002");
        write(new File(source, "issue.xml"), "<issue><verticals><vertical link=\"cover\"/></verticals></issue>");
        write(new File(source, "verticals/cover/vertical.xml"), "<vertical vertical-id=\"cover\"><tower/></vertical>");
        write(new File(source, "verticals/cover/assets/cover.jpg"), "jpeg bytes");
        File mib = new File(context.getCacheDir(), "export-2002.mib");

        new MIBCompressor(context).compressFolderToMIB(source.getPath(), mib.getPath());
        await(done.compressed);
        assertTrue(done.compressResult);

        File restored = new File(context.getFilesDir(), "restored/2002");
        new MIBDecompressor(context).extractMibToFolder(mib.getPath(), restored.getPath());
        await(done.decompressed);

        assertTrue(done.decompressResult);
        for (String name : new String[]{"issue.xml", "verticals/cover/vertical.xml", "verticals/cover/assets/cover.jpg"}) {
            assertArrayEquals(Files.readAllBytes(new File(source, name).toPath()),
                    Files.readAllBytes(new File(restored, name).toPath()));
        }
        assertFalse(mib.exists());
    }
}
