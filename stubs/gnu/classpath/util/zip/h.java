// Stand-in for the zip entry of the original build, which can't be had.
package gnu.classpath.util.zip;

import java.util.zip.ZipEntry;

public class h {

    private final ZipEntry entry;

    h(ZipEntry entry) {
        this.entry = entry;
    }

    /** The entry's name. */
    public String a() {
        return entry.getName();
    }

    /** The entry's uncompressed size, -1 where the archive does not say. */
    public long b() {
        return entry.getSize();
    }
}
