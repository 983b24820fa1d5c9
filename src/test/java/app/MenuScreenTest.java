/*
 * Drives the list screen the way a user would, through the canvas's key and pointer methods on
 * files that each test writes into a folder of its own. It covers the tab bar and the folder
 * listing and its cache, and opening an FB2 book, which adds it to the library, and converting it.
 * It also checks that deleting asks first, the library's details, export and import, and the
 * message for a damaged file. The canvas is shared with the other test classes and keeps its
 * state, so each test first calls Device.menu to leave any open book.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The list screen driven through the canvas's key and pointer methods, on files the tests write. */
public class MenuScreenTest {

    private static final ReaderCanvas canvas = Device.canvas;

    private static String[] fields() {
        String[] f = canvas.list.getFields();
        return f == null ? null : (String[]) f.clone();
    }

    @Test
    public void foldersTabListsRootsFoldersAndFileIcons() throws Exception {
        Device.write("c/menu/a.fb2", new byte[1]);
        Device.write("c/menu/page.html", new byte[1]);
        Device.write("c/menu/sub/x.txt", new byte[1]);
        Device.menu();
        Device.paint();
        // a tap on the tab bar shows the folders tab
        Device.tab('B');
        // x is worked out from the tab bar's layout on the top row; with star 30 and a width of
        // 240 it is 30 + 150 / 4 * 3 / 2 = 30 + 55 = 85. The press and release there must move
        // from tab B to the folders tab F.
        int star = 16 + Font.getFont(0, 0, 0).stringWidth("* ");
        int x = star + (canvas.getWidth() - 3 * star) / 4 * 3 / 2;
        canvas.pointerPressed(x, 1);
        canvas.pointerReleased(x, 1);
        assertEquals('F', canvas.list.getCursorChar());

        Device.folder("c/");
        Device.select("menu/");
        // Field 1 holds the number shown for the line's kind, and a folder, an .fb2 book and an
        // .html page are each expected to show a different one.
        assertEquals("17", fields()[1]);
        Device.game(Canvas.FIRE);
        assertEquals("..", fields()[0]);
        Device.select("a.fb2");
        assertEquals("20", fields()[1]);
        Device.select("page.html");
        assertEquals("22", fields()[1]);
        Device.select("sub/");

        // the listing comes from the folder index until it is refreshed
        Device.write("c/menu/b.fb2", new byte[1]);
        Device.game(Canvas.FIRE);
        Device.select("..");
        Device.game(Canvas.FIRE);
        try {
            Device.select("b.fb2");
            fail();
        } catch (AssertionError e) {
        }
        Device.key(Canvas.KEY_STAR);
        Device.key(Canvas.KEY_NUM1);  // Refresh
        Device.select("b.fb2");
        Device.select("..");
        Device.game(Canvas.FIRE);
        Device.select("menu/");
    }

    @Test
    public void fb2IsOpenedAddedToTheLibraryAndConverted() throws Exception {
        String path = Device.write("c/open/book.fb2", Device.fb2("Opened", new String[] { "One", "Two" }, "Text", 20));
        Device.menu();
        Device.folder("c/open/");
        Device.select("book.fb2");
        Device.game(Canvas.FIRE);
        // Opening the book makes it the canvas's current book, with the title as its label.
        assertEquals(path, canvas.book.getProp("file"));
        assertEquals("Opened", canvas.book.getProp("label"));
        // collectFiles maps a file path to its library id, so a non-null value means the book was
        // added.
        assertNotNull(LibraryEntry.collectFiles().getValue(path));

        Device.key(Canvas.KEY_STAR);
        Device.select("book.fb2");
        Device.key(Canvas.KEY_STAR);
        Device.key(Canvas.KEY_NUM3);  // Convert
        // After joining the worker for at most 20 seconds, the entry points to the new tcbook, the
        // old path is gone from the library, and the same id now belongs to the tcbook.
        Thread worker = canvas.worker;  // null where it is done already
        if (worker != null) {
            worker.join(20000);
        }
        assertEquals("c/open/book.tcbook", canvas.book.getProp("file"));
        assertTrue(Device.file("c/open/book.tcbook").length() > 0);
        assertTrue(Device.file("c/open/book.bin").length() > 0);
        assertNull(LibraryEntry.collectFiles().getValue(path));
        assertEquals(canvas.book.getId(), LibraryEntry.collectFiles().getValue("c/open/book.tcbook"));
        // The converted book is shown again from position 0.
        assertEquals(0, canvas.source.getPosition());

        // the library tab shows it first, with how far it was read
        Device.key(Canvas.KEY_STAR);
        Device.tab('B');
        String[] line = fields();
        // The line shows the entry's id in field 0, its total in field 3 and its label in field 4.
        assertEquals(canvas.book.getId(), line[0]);
        assertEquals("Opened", line[4]);
        assertEquals(canvas.book.getProp("total"), line[3]);
    }

    @Test
    public void deletingAFileOrABookAsksFirst() throws Exception {
        Device.write("c/del/x.fb2", new byte[1]);
        Device.menu();
        Device.folder("c/del/");
        Device.select("x.fb2");
        Device.key(Canvas.KEY_STAR);
        // The confirmation is answered with 1 to cancel, which keeps the file, and 2 to delete.
        Device.key(Canvas.KEY_NUM2);  // Delete
        Device.key(Canvas.KEY_NUM1);  // Cancel: back to the menu
        assertTrue(Device.file("c/del/x.fb2").exists());
        Device.key(Canvas.KEY_NUM2);  // Delete
        Device.key(Canvas.KEY_NUM2);  // Yes
        assertFalse(Device.file("c/del/x.fb2").exists());
        // After deleting, the listing is read again, with ".." as its first line.
        assertEquals("..", fields()[0]);

        String id = LibraryEntry.addLibrary(new TextProperties("\nlabel=Gone\nfile=c/del/gone.fb2\n"));
        Device.tab('B');
        canvas.act(4);
        Device.select(id);
        Device.key(Canvas.KEY_STAR);
        // In the library tab the menu's first item is Delete, and it also asks before removing the
        // entry.
        Device.key(Canvas.KEY_NUM1);  // Delete
        assertNotNull(LibraryEntry.find(id, false));
        Device.key(Canvas.KEY_NUM2);  // Yes
        assertNull(LibraryEntry.find(id, false));
    }

    @Test
    public void libraryShowsDetailsExportsAndImports() throws Exception {
        new java.io.File(Device.HOME, ".microemulator/filesystem/c/lib2").mkdirs();
        Device.menu();
        Device.folder("c/lib2/");
        String id = LibraryEntry.addLibrary(new TextProperties("\nlabel=Kept\nfile=c/lib2/kept.fb2\ntotal=10\n"));
        Device.tab('B');
        canvas.act(4);
        Device.select(id);
        Device.key(Canvas.KEY_STAR);
        // Details paints a screen of its own; FIRE returns to the list, still on a line with a
        // library id.
        Device.key(Canvas.KEY_NUM2);  // Details
        Device.paint();
        Device.game(Canvas.FIRE);
        assertNotNull(LibraryEntry.find(fields()[0], false));

        Device.key(Canvas.KEY_STAR);
        // Export writes library.tcbrlib into the folder that was last opened in the folders tab,
        // c/lib2.
        Device.key(Canvas.KEY_NUM3);  // Export
        assertTrue(Device.file("c/lib2/library.tcbrlib").length() > 0);
        Device.game(Canvas.DOWN);     // closes the message

        // With the entry removed, opening the library file in the folders tab imports it again
        // under the same id.
        LibraryEntry.removeLibrary(id);
        Device.tab('F');
        Device.select("library.tcbrlib");
        Device.game(Canvas.FIRE);
        assertEquals("Kept", LibraryEntry.find(id, false).getProp("label"));
    }

    @Test
    public void damagedFileShowsAMessage() throws Exception {
        String path = Device.write("c/dmg/bad.fb2", "<?xml version=\"1.0\"?><FictionBook><body><p>x</b>".getBytes());
        Device.write("c/dmg/z.txt", new byte[1]);
        Device.menu();
        Device.folder("c/dmg/");
        Device.select("bad.fb2");
        Device.game(Canvas.FIRE);
        // A book that fails to parse is not added to the library.
        assertNull(LibraryEntry.collectFiles().getValue(path));
        Device.paint();
        // The first DOWN only closes the message, leaving the cursor on bad.fb2; the next one
        // moves to z.txt.
        Device.game(Canvas.DOWN);  // closes the message and does nothing more
        assertEquals("bad.fb2", fields()[0]);
        Device.game(Canvas.DOWN);
        assertEquals("z.txt", fields()[0]);
    }
}
