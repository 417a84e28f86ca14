// Stand-in for the support library's ExifInterface (Picasso reads a file's orientation with it), on the platform's.
package android.support.media;

import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
