// Stand-in for the zip reader of the original build, which can't be had:
// the entries of a zip stream, read with java.util.zip.
package gnu.classpath.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class j extends ZipInputStream {

    public j(InputStream in) {
        super(in);
    }

    /** The next entry, positioned at its data; null after the last one. */
    public h a() throws IOException {
        ZipEntry e = getNextEntry();
        return e == null ? null : new h(e);
    }
}
