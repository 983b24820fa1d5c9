/*
 * Defines the shared contract for book extractors: subclasses read text into a caller's byte
 * buffer, extract whole documents into properties, and load images. fillImages gives subclasses a
 * common loop that fetches each missing image through loadImage.
 */
package app.fb2;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.LibraryEntry;
import app.TextProperties;

public abstract class BaseExtractor {
    protected String source;
    public Object data;

    public BaseExtractor(String pathOrId, int mode) {
        this.source = pathOrId;
    }

    public abstract int extract(int format, byte[] buffer, int startPos, int offset,
                                 int maxChars, int imageMode, LibraryEntry entry)
            throws IOException;

    public abstract TextProperties extractDocument(boolean writeTc)
            throws IOException;

    public abstract void loadImages(Image[] dest, String[] refs, Object ctx, LibraryEntry entry);

    protected final void fillImages(
            Image[] dest, String[] refs, Object ctx, LibraryEntry entry) {
        // With no context there is nothing to load from, so every slot stays as it is.
        if (ctx == null) {
            return;
        }

        for (int i = 0; i < refs.length; i++) {
            // Filled slots and null references are skipped, and dest must be at least as long as
            // refs.
            if (dest[i] == null && refs[i] != null) {
                dest[i] = this.loadImage(ctx, i, entry);
            }
        }
    }

    protected abstract Image loadImage(Object ctx, int index, LibraryEntry entry);
}
