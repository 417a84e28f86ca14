// Stand-in for Pinch's guru.benson.pinch.ExtendedZipEntry: a central-directory entry with its local header offset.
package guru.benson.pinch;

import java.util.zip.ZipEntry;

public class ExtendedZipEntry extends ZipEntry {
    final long offset;

    ExtendedZipEntry(String name, long offset) {
        super(name);
        this.offset = offset;
    }
}
