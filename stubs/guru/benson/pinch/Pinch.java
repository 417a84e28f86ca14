// Stand-in for Pinch (guru.benson.pinch): reads a remote zip's central directory and single entries with HTTP range requests.
package guru.benson.pinch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

public class Pinch {

    public interface ProgressListener {
        void onProgress(long delta);
    }

    private final URL mUrl;
    private final String mUserAgent;

    public Pinch(URL url, String userAgent) {
        mUrl = url;
        mUserAgent = userAgent;
    }

    private HttpURLConnection open(String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) mUrl.openConnection();
        if (mUserAgent != null) c.setRequestProperty("User-Agent", mUserAgent);
        c.setRequestProperty("Range", "bytes=" + range);
        if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            c.disconnect();
            throw new IOException("Range request refused: " + c.getResponseCode());
        }
        return c;
    }

    private byte[] read(String range) throws IOException {
        HttpURLConnection c = open(range);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    public ArrayList<ExtendedZipEntry> parseCentralDirectory() {
        try {
            byte[] t = read("-" + (0xFFFF + 22));
            int e = t.length - 22;
            while (e >= 0 && u32(t, e) != 0x06054b50L) e--;
            if (e < 0) return null;
            long offset = u32(t, e + 16);
            byte[] cd = read(offset + "-" + (offset + u32(t, e + 12) - 1));
            ArrayList<ExtendedZipEntry> entries = new ArrayList<>();
            for (int i = 0, p = 0, count = u16(t, e + 10); i < count; i++) {
                int nameLen = u16(cd, p + 28);
                ExtendedZipEntry entry = new ExtendedZipEntry(
                        new String(cd, p + 46, nameLen, StandardCharsets.UTF_8), u32(cd, p + 42));
                entry.setMethod(u16(cd, p + 10));
                entry.setCompressedSize(u32(cd, p + 20));
                entry.setSize(u32(cd, p + 24));
                entries.add(entry);
                p += 46 + nameLen + u16(cd, p + 30) + u16(cd, p + 32);
            }
            return entries;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public void downloadFile(ExtendedZipEntry entry, String dir) throws IOException, InterruptedException {
        downloadFile(entry, dir, null);
    }

    public void downloadFile(ExtendedZipEntry entry, String dir, ProgressListener listener)
            throws IOException, InterruptedException {
        byte[] header = read(entry.offset + "-" + (entry.offset + 29));
        long start = entry.offset + 30 + u16(header, 26) + u16(header, 28);
        File target = new File(dir, entry.getName());
        target.getParentFile().mkdirs();
        if (entry.isDirectory()) return;
        InputStream in = entry.getCompressedSize() == 0 ? new ByteArrayInputStream(new byte[0])
                : open(start + "-" + (start + entry.getCompressedSize() - 1)).getInputStream();
        if (entry.getMethod() == ZipEntry.DEFLATED) in = new InflaterInputStream(in, new Inflater(true));
        try (InputStream src = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = src.read(buf)) != -1; ) {
                if (Thread.interrupted()) throw new InterruptedException();
                out.write(buf, 0, n);
                if (listener != null) listener.onProgress(n);
            }
        }
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static long u32(byte[] b, int i) {
        return (u16(b, i) | (long) u16(b, i + 2) << 16);
    }
}
