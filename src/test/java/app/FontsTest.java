/*
 * Checks the bitmap font that the MIDlet lists as font.0, the font lines of the 'f' tab, and what
 * choosing or opening a font does. drawWord draws a word with the font in one orientation and
 * measures the box of its black pixels, so two orientations can be compared. The other tests drive
 * the shared Device canvas: choosing font 0 must lay out an open book again, and a font file
 * opened in a folder must be added to the font properties. The settings change is undone so that
 * later tests lay out with the native font.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The bitmap font resource, the font list and the fonts tab. */
public class FontsTest {

    private static final ReaderCanvas canvas = Device.canvas;

    /** Draws the windows-1251 word with font0 and returns the box of its dark pixels: x0, y0, x1, y1. */
    private static int[] drawWord(int orientation) throws Exception {
        BitmapFont font = new BitmapFont();
        // Loads font0 for code page 2251; indexes[0] then holds that code page.
        font.loadGlyphs(BookReaderMidlet.properties.getValue("font.0"), 0, 0xFFFFFF, 0, " 2251 ", 2251, orientation);
        assertEquals(2251, font.indexes[0]);
        Image img = Image.createImage(120, 120);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 120, 120);
        // The font is drawn by code-page byte values, so each windows-1251 byte becomes one char
        // from 0 to 255 rather than a Unicode letter.
        byte[] bytes = "Мир".getBytes("windows-1251");
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        int advance = font.drawChars(g, chars, 0, chars.length, 10, 10, 110, font.height, 0, 0);
        assertTrue(advance > 20);
        // The box starts inverted, so the first black pixel sets all four bounds; with no black
        // pixel it stays {120, 120, -1, -1}.
        int[] box = { 120, 120, -1, -1 };
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                if (Device.pixel(img, x, y) == 0) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    @Test
    public void font0DrawsAWordInTwoOrientations() throws Exception {
        int[] flat = drawWord(0);
        assertTrue(flat[2] - flat[0] > flat[3] - flat[1]);   // along x
        int[] turned = drawWord(1);
        assertTrue(turned[3] - turned[1] > turned[2] - turned[0]);  // along y
        // Orientation 1 turns the word by a quarter, so its length along x when flat equals its
        // length along y when turned.
        assertEquals(flat[2] - flat[0], turned[3] - turned[1]);
    }

    @Test
    public void fontListHasTheBitmapFontThenTheNativeOnes() {
        Device.menu();
        Device.tab('f');
        Device.select("0");
        // Field 4 of a font line is the font's name.
        assertEquals("DejaVu Sans 17", canvas.list.getFields()[4]);
        Device.select("1");
        assertEquals("Small font", canvas.list.getFields()[4]);
        Device.select("3");
        assertEquals("Large font", canvas.list.getFields()[4]);
    }

    @Test
    public void chosenFontLaysOutThePageAgain() throws Exception {
        Device.write("c/font/book.fb2", Device.fb2("Fonts", new String[] { "One" }, "Text", 30));
        Device.menu();
        Device.folder("c/font/");
        Device.select("book.fb2");
        Device.game(Canvas.FIRE);
        // The paint lays out the page, so pageEnd is read after it.
        Device.paint();
        int nativeEnd = Device.pageEnd();
        Device.key(Canvas.KEY_STAR);
        Device.tab('f');
        Device.select("0");
        Device.game(Canvas.FIRE);
        assertTrue(canvas.reading());
        Device.paint();
        // The page style now draws with the bitmap atlas and has no native font, and its end
        // offset differs from the native layout's.
        assertNull(canvas.page.getStyle().font);
        assertNotNull(canvas.page.getStyle().atlas);
        assertTrue(Device.pageEnd() != nativeEnd);
        // Clears the chosen font so that later tests lay out with the native font.
        BookReaderMidlet.settings.setValue("font", null);
    }

    /** The font with one more, empty, section after its glyph data. */
    private static byte[] withSectionAfterGlyphs(byte[] font) {
        // Bytes 4 and 5 hold, high byte first, the length of the block that starts at byte 10. The
        // bytes up to its end are copied, the rest are moved 4 bytes later, and the length is
        // raised by 4. With len 100, bytes 0 to 109 stay, byte 110 onward lands at 114, and the
        // length reads 104.
        int len = (font[4] & 0xFF) << 8 | font[5] & 0xFF;
        byte[] out = new byte[font.length + 4];
        System.arraycopy(font, 0, out, 0, 10 + len);
        System.arraycopy(font, 10 + len, out, 14 + len, font.length - 10 - len);
        out[4] = (byte) (len + 4 >> 8);
        out[5] = (byte) (len + 4);
        out[11]++;            // the section count
        out[11 + len] = 6;    // format 6, no entries
        return out;
    }

    @Test
    public void fontFileOpenedInAFolderIsRegistered() throws Exception {
        // The font0 resource with an extra empty section after its glyph data must still be taken
        // as a font.
        byte[] font = Numbers.readFully(Numbers.getResourceAsStream("/font0"), 2);
        Device.write("c/fonts/my.font", withSectionAfterGlyphs(font));
        Device.menu();
        Device.folder("c/fonts/");
        Device.select("my.font");
        Device.game(Canvas.FIRE);
        String meta = null;
        int i = 0;
        // The font.N properties run from 0 with no gap, so the loop ends at the first missing
        // index, and meta holds the last one, the font just added.
        for (String v; (v = BookReaderMidlet.properties.getValue("font." + i)) != null; i++) {
            meta = v;
        }
        assertTrue(meta, meta.indexOf("res=c/fonts/my.font") >= 0);
        // Opening the file must add one font, at the last index i - 1, and not a second copy.
        assertEquals(i - 1, BitmapFont.indexOfFont("c/fonts/my.font"));  // listed once, where it was added
        BitmapFont added = new BitmapFont();
        added.loadGlyphs(meta, 0, 0xFFFFFF, 0, " 2251 ", 2251, 0);
        assertNotNull(added.atlas);
        // DOWN closes the message shown after the font was added.
        Device.game(Canvas.DOWN);  // closes the message
        Device.tab('f');
        Device.select("" + (i - 1));
        // The added font is a copy of font0, so its line shows the same name as font 0.
        assertEquals("DejaVu Sans 17", canvas.list.getFields()[4]);
    }
}
