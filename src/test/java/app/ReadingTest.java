/*
 * Drives the reader through the Device test helper like a user: each test writes an FB2 file,
 * opens it from the folders tab with menu keys, then turns pages by key or pointer and checks
 * positions, saved progress, painted pixels or line breaking. All tests use the one reader canvas,
 * so a test that changes a setting or screen size puts it back before ending.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.fb2.Fb2BookParser;

/** Pages of the open book: paging, pictures, the reading position, chapters and the layout settings. */
public class ReadingTest {

    /**
     * Shared by every test, so the book, source position and layout left by one test are what the
     * next test's open replaces.
     */
    private static final ReaderCanvas canvas = Device.canvas;

    /** Opens the file from the folders tab and paints its first page. */
    private static void open(String folder, String name) {
        Device.menu();
        Device.folder(folder);
        Device.select(name);
        Device.game(Canvas.FIRE);
        assertTrue(canvas.reading());
        // The page is painted before returning, so tests can read the page end and pixels of the
        // first page straight away.
        Device.paint();
    }

    @Test
    public void convertedBookPagesToItsEndAndBack() throws Exception {
        String path = Device.write("c/read/long.fb2", Device.fb2("Long", new String[] { "One", "Two", "Three" },
                "Съешь же ещё этих мягких французских булок да выпей чаю", 120));
        // Converts the FB2 into the .tcbook form, which is the file opened next instead of the
        // FB2.
        new Fb2BookParser(path, 1).extractDocument(true);
        open("c/read/", "long.tcbook");
        int total = canvas.source.getTotal();
        assertTrue(total > 40000);  // more than one segment

        // Holds the start position of every page visited, so paging back can be checked against
        // them in reverse order.
        java.util.Vector starts = new java.util.Vector();
        // A negative page end stops the loop, so the loop ends once no page is left to turn.
        while (Device.pageEnd() >= 0) {
            starts.addElement(new Integer(canvas.source.getPosition()));
            int end = Device.pageEnd();
            Device.game(Canvas.RIGHT);
            // Turning right must land exactly on the end of the page just painted, so no text is
            // skipped or repeated.
            assertEquals(end, canvas.source.getPosition());
            // Each turn is painted before the next page end is read.
            Device.paint();
            // Caps the loop at 500 pages so a reader that never reaches the end fails instead of
            // hanging.
            assertTrue(starts.size() < 500);
        }
        // Reaching the end marks the book complete and sets both progress values to the total
        // length.
        assertEquals("1", canvas.book.getProp("complete"));
        int[] progress = new int[2];
        LibraryEntry.readProgress(canvas.book.getId(), progress);
        assertEquals(total, progress[0]);
        assertEquals(total, progress[1]);

        // Going back from the last page must land on each recorded start in turn, ending at
        // position 0.
        for (int i = starts.size() - 1; i >= 0; i--) {
            Device.game(Canvas.LEFT);
            assertEquals(starts.elementAt(i), new Integer(canvas.source.getPosition()));
        }
        assertEquals(0, canvas.source.getPosition());
    }

    @Test
    public void pictureIsPaintedWhereTheBookHasIt() throws Exception {
        Device.write("c/pic/book.fb2", Device.fb2("Pictured", new String[] { "One" }, "Text", 2));
        open("c/pic/", "book.fb2");
        Image page = Device.paint();
        int[] rgb = new int[page.getWidth() * page.getHeight()];
        page.getRGB(rgb, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, so only pure red pixels count toward the expected 64.
            if ((rgb[i] & 0xFFFFFF) == 0xFF0000) {
                red++;
            }
        }
        assertEquals(64, red);
    }

    @Test
    public void positionIsKeptAndReadBack() throws Exception {
        Device.write("c/pos/book.fb2", Device.fb2("Kept", new String[] { "One" }, "Text of the book to read", 60));
        open("c/pos/", "book.fb2");
        String id = canvas.book.getId();
        canvas.pointerPressed(canvas.getWidth() - 2, canvas.getHeight() - 2);  // the right side turns the page
        Device.paint();
        Device.game(Canvas.RIGHT);
        Device.paint();
        int pos = canvas.source.getPosition();
        int end = Device.pageEnd();
        assertTrue(pos > 0);
        int[] progress = new int[2];
        LibraryEntry.readProgress(id, progress);
        // The second progress value is the end of the shown page, not its start.
        assertEquals(end, progress[1]);

        // leaving saves the library; the book opens again where it was left
        BookReaderMidlet.save();
        // Reads the library back from the record store written by save, so the reopened position
        // comes from storage.
        RecordStore rs = RecordStore.openRecordStore("library", false);
        LibraryEntry.load(rs.getRecord(1));
        rs.closeRecordStore();
        canvas.pointerPressed(canvas.getWidth() / 2, canvas.getHeight() / 2);  // the middle opens the menu
        assertFalse(canvas.reading());
        Device.tab('B');
        Device.select(id);
        Device.game(Canvas.FIRE);
        assertEquals(pos, canvas.source.getPosition());
    }

    @Test
    public void chapterIsChosenFromTheChaptersTab() throws Exception {
        Device.write("c/chap/book.fb2", Device.fb2("Chapters", new String[] { "One", "Two" }, "Paragraph", 40));
        open("c/chap/", "book.fb2");
        String chapter = canvas.book.getProp("s:chap.1");
        // The chapter property begins with the chapter's position before the colon; a non-number
        // gives -1.
        int pos = Numbers.parseInt(chapter.substring(0, chapter.indexOf(':')), -1);
        Device.key(Canvas.KEY_STAR);
        Device.tab('C');
        Device.select("" + pos);
        // The fifth field of the chosen row is the chapter title.
        assertEquals("Two", canvas.list.getFields()[4]);
        Device.game(Canvas.FIRE);
        assertTrue(canvas.reading());
        assertEquals(pos, canvas.source.getPosition());
        Device.game(Canvas.LEFT);  // back to where the chapter was chosen
        assertEquals(0, canvas.source.getPosition());
    }

    @Test
    public void rotatedScreenPutsTheStatusBarAtTheLeft() throws Exception {
        Device.write("c/rot/book.fb2", Device.fb2("Rotated", new String[] { "One" }, "Text", 5));
        open("c/rot/", "book.fb2");
        int w = canvas.getWidth(), h = canvas.getHeight();
        // Before rotation the gray status bar is at the bottom of the screen.
        assertEquals(0x808080, Device.pixel(Device.paint(), w / 2, h - 2));
        BookReaderMidlet.settings.setValue("scr_ori", "1");
        // The screen width is zeroed after each change of orientation so the next paint works from
        // the new setting.
        ScreenLayout.screenWidth = 0;
        try {
            Image page = Device.paint();
            // After rotation the bar is at the left edge and the bottom middle is white page.
            assertEquals(0x808080, Device.pixel(page, 1, h / 2));
            assertEquals(0xFFFFFF, Device.pixel(page, w / 2, h - 2));
        } finally {
            BookReaderMidlet.settings.setValue("scr_ori", null);
            ScreenLayout.screenWidth = 0;
            Device.paint();
        }
    }

    @Test
    public void longRunOfSpacesEndsTheLineAtItsWidth() {
        TextLayout layout = ScreenLayout.createListView();
        StringBuffer spaces = new StringBuffer();
        for (int i = 0; i < 600; i++) {
            spaces.append(' ');
        }
        layout.setText("word" + spaces + "end");
        // Six hundred spaces are far wider than 100 pixels, yet the first line must still fit that
        // width.
        int n = layout.layoutLine(100);
        assertTrue(layout.getStyle().font.charsWidth(layout.lineBuffer, 0, n) <= 100);
        // The rest of the spaces are dropped, so the second line holds only the last word.
        n = layout.layoutLine(100);
        assertEquals("end", new String(layout.lineBuffer, 0, n));
    }

    @Test
    public void syllableWrapHyphenatesRussianWords() {
        TextLayout layout = ScreenLayout.createListView();
        layout.setMode(3);
        layout.hyphenate = true;
        layout.setText("Электрификация");
        // The width fits "Электрифика", so the break must fall at the last syllable boundary that
        // fits with its hyphen.
        int width = layout.getStyle().font.stringWidth("Электрифика");
        int n = layout.layoutLine(width);
        String line = new String(layout.lineBuffer, 0, n);
        assertTrue(line, line.endsWith("-"));
        assertEquals("Электрифи-", line);  // between syllables, not after "Электрифик"
        // A wide line takes the rest; joining it to the first line without the hyphen rebuilds the
        // whole word.
        n = layout.layoutLine(1000);
        assertEquals("Электрификация", line.substring(0, line.length() - 1) + new String(layout.lineBuffer, 0, n));
    }
}
