package app;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.fb2.BaseExtractor;

/**
  The text of an open book for TextLayout: one segment of its bytes at a time,
  fetched through the book's extractor, with the encoding, char map and
  pictures that the library entry of the book names.
*/
public final class TextSource {

    private static final int SEGMENT = 16000;
    // a page must fit between the position and the end of the segment
    private static final int LOOKAHEAD = 6000;

    public Object content;
    public int lineTerminator;
    public boolean atEnd;

    private final String name;
    private final BaseExtractor extractor;
    private final LibraryEntry entry;
    private final int encoding;
    private final char[] charMap;
    private final int total;
    private int position;
    private int segmentStart;
    private int segmentEnd;
    // s:rtf records: position, then type in the top byte and value below it
    private int[] items;
    private String[] imageIds;
    private Image[] images;

    public TextSource(String name, BaseExtractor extractor, LibraryEntry entry) {
        this.name = name;
        this.extractor = extractor;
        this.entry = entry;
        encoding = entry.getInt("enc_mib", -1);
        lineTerminator = entry.getInt("eol", 10);
        total = entry.getInt("total", 0);
        if (CharCodec.isUnicode(encoding)) {
            charMap = null;
        } else {
            charMap = new char[256];
            CharCodec.fillCodePage(new Integer(encoding == 0 ? CharCodec.platformEncoding : encoding), charMap);
        }
        String rtf = entry.getProp("s:rtf");
        items = new int[rtf == null ? 0 : rtf.length() / 8];
        for (int i = 0; i < items.length; i++) {
            items[i] = (int) Long.parseLong(rtf.substring(i * 8, i * 8 + 8), 16);
        }
        int count = entry.getInt("s:imgidcount", 0);
        if (count > 0) {
            imageIds = new String[count];
            images = new Image[count];
            for (int i = 0; i < count; i++) {
                imageIds[i] = entry.getProp("s:imgid." + i);
            }
        }
    }

    public final String getName() {
        return name;
    }

    public final int getEncoding() {
        return encoding;
    }

    public final char[] getCharMap() {
        return charMap;
    }

    public final int getTotal() {
        return total;
    }

    public final int getPosition() {
        return position;
    }

    public final int getSegmentStart() {
        return segmentStart;
    }

    public final int getSegmentEnd() {
        return segmentEnd;
    }

    /**
     * Moves to the position, loading the segment around it where the current
     * one does not hold a page from there.
     */
    public final void setPosition(int pos) throws IOException {
        if (pos < 0) {
            pos = 0;
        }
        boolean unicode = CharCodec.isUnicode(encoding);
        if (unicode) {
            pos &= ~1;
        }
        if (content == null || pos < segmentStart
                || pos + LOOKAHEAD > segmentEnd && segmentEnd < total) {
            int start = pos - (SEGMENT - LOOKAHEAD) / 2;
            if (start < 0) {
                start = 0;
            }
            if (unicode) {
                start &= ~1;
            }
            byte[] buffer = new byte[SEGMENT];
            boolean loadImages = images != null && extractor.data == null;
            // a tcbook's properties follow its text
            int count = extractor.extract(entry.getInt("src_enc_mib", -4), buffer, start, 0,
                    Math.min(SEGMENT, total - start), loadImages ? 2 : 0, entry);
            if (loadImages) {
                extractor.loadImages(images, imageIds, extractor.data, entry);
            }
            content = buffer;
            segmentStart = start;
            segmentEnd = start + count;
        }
        position = pos;
        atEnd = false;
    }

    /** Whether a record of the type (1 picture, 2 link) stands at pos or after it. */
    public final boolean hasItems(int type, int pos) {
        for (int i = 0; i < items.length; i += 2) {
            if (items[i + 1] >>> 24 == type && items[i] >= pos) {
                return true;
            }
        }
        return false;
    }

    /** The index of the picture at pos, or -1. */
    public final int findImageIndex(int pos) {
        for (int i = 0; i < items.length; i += 2) {
            if (items[i] == pos && items[i + 1] >>> 24 == 1) {
                return items[i + 1] & 0xFFFFFF;
            }
        }
        return -1;
    }

    public final Image getImage(int index) {
        return images == null || index >= images.length ? null : images[index];
    }
}
