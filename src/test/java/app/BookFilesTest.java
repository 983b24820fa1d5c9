/*
 * Exercises book conversion and reading, the text decoders, the library store and the folder index
 * by calling the program's classes directly rather than through the list screen. The static block
 * makes Device start the emulator and the MIDlet, with file roots under a fresh temporary folder,
 * before any test touches a file. convertAndReadBack is shared by the plain and zipped FB2 tests.
 * It converts the book, reads the tcbook back, adds it to the library, then loads its first
 * segment through TextSource to check chapter, link and picture records against the decoded text.
 * Each test writes its files under a folder of its own.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import app.fb2.Fb2BookParser;
import app.fb2.ResourceBookSource;

/** Books read and converted, the library and the folder index, through the program's own classes. */
public class BookFilesTest {

    static {
        // Reading Device.canvas runs Device's static initializer once for the JVM; the assertion
        // stops this class when the MIDlet did not create its canvas in time.
        assertNotNull(Device.canvas);
    }

    /**
     * Reads the bytes as 16-bit units, low byte first, as the tcbook segment holds them: bytes
     * 0x41, 0x00 give 'A'. The i + 1 < to bound drops a last odd byte, so char index n stands for
     * byte offset 2n.
     */
    private static String text(byte[] content, int from, int to) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i + 1 < to; i += 2) {
            sb.append((char) ((content[i] & 0xFF) | (content[i + 1] & 0xFF) << 8));
        }
        return sb.toString();
    }

    /** Converts the book and reads it back: text, chapters, link, picture bytes. */
    private static void convertAndReadBack(String path) throws Exception {
        // With true the parser also writes the converted book: the result names the new .tcbook as
        // its "file", and the embedded picture is stored in book.bin beside it, byte for byte the
        // 8-pixel PNG that Device.fb2 put into the book.
        TextProperties meta = new Fb2BookParser(path, 1).extractDocument(true);
        assertEquals("Title", meta.getValue("label"));
        String tcbook = meta.getValue("file");
        assertEquals("c/conv/book.tcbook", tcbook);
        assertArrayEquals(Device.picture(8), java.nio.file.Files.readAllBytes(Device.file("c/conv/book.bin").toPath()));

        // Reading the tcbook again, without converting, must give the same text property that the
        // conversion produced.
        TextProperties back = new ResourceBookSource(tcbook, 0).extractDocument(false);
        assertEquals(meta.text, back.text);
        String id = LibraryEntry.addLibrary(back);
        LibraryEntry entry = LibraryEntry.find(id, false);
        assertTrue(entry.getProp("s:chap.0").endsWith(":One"));
        assertTrue(entry.getProp("s:chap.1").endsWith(":Two"));
        // s:rtf is a run of 8-hex-digit words taken in pairs, position then type and value.
        // Characters 8 and 9 are the top byte of the first pair's second word, and 02 is the link
        // type, so the first record is the link; its position word, parsed from hex, keys the
        // s:hreflabel property holding the anchor text.
        String rtf = entry.getProp("s:rtf");
        assertEquals("02", rtf.substring(8, 10));
        assertEquals("the note", entry.getProp("s:hreflabel." + Integer.parseInt(rtf.substring(0, 8), 16)));

        // The ResourceBookSource serves as the extractor. setPosition(0) loads a segment starting
        // at byte 0, because the start is clamped at 0.
        TextSource source = new TextSource(tcbook, new ResourceBookSource(tcbook, 0), entry);
        source.setPosition(0);
        String text = text((byte[]) source.content, 0, source.getSegmentEnd());
        // The book is shorter than one 16000-byte segment, so Math.min(SEGMENT, total - 0) asks
        // for all of it, and the segment end reaches total.
        assertEquals(entry.getInt("total", 0), source.getSegmentEnd());
        assertTrue(text, text.indexOf("Two") > text.indexOf("Body of the book 0"));
        // A chapter record is "offset:title" with the offset in bytes; halving it gives the char
        // index in the decoded text, where the second chapter's title must begin.
        int chapter = Numbers.parseInt(entry.getProp("s:chap.1").substring(0, entry.getProp("s:chap.1").indexOf(':')), -1);
        assertTrue(text.substring(chapter / 2).trim().startsWith("Two"));
        // img is a char index, and findImageIndex compares byte positions, hence img * 2; the
        // first picture record has value 0, and getImage(0) must give the 8-pixel picture.
        int img = text.indexOf("[img 1]");
        assertEquals(0, source.findImageIndex(img * 2));
        assertEquals(8, source.getImage(0).getWidth());
        LibraryEntry.removeLibrary(id);
    }

    @Test
    public void fb2IsConvertedToTcbookAndReadBack() throws Exception {
        // Device.write returns the path it was given, so the same string names the file for the
        // parser.
        convertAndReadBack(Device.write("c/conv/book.fb2",
                Device.fb2("Title", new String[] { "One", "Two" }, "Body of the book", 3)));
    }

    @Test
    public void zippedFb2IsReadFromItsEntry() throws Exception {
        // The book sits under a folder inside the archive; the parser must still find it as the
        // archive's .fb2 entry.
        convertAndReadBack(Device.write("c/conv/book.fb2.zip", Device.zip("inner/book.fb2",
                Device.fb2("Title", new String[] { "One", "Two" }, "Body of the book", 3))));
    }

    @Test
    public void archiveIsOpenedByItsInnerExtensionInAnyCase() throws Exception {
        byte[] book = Device.fb2("Zipped", new String[] { "One" }, "Text", 1);
        // The upper-case ".FB2.zip" name must still open the inner book.
        String upper = Device.write("c/zip/Book.FB2.zip", Device.zip("inner/book.fb2", book));
        assertEquals("Zipped", new Fb2BookParser(upper, 1).extractDocument(false).getValue("label"));
        // Neither archive gives a book: the first holds only a .txt entry, and the second has no
        // inner extension in its own name. Each must throw an IOException whose message ends with
        // the archive's path.
        String[] noBook = { Device.write("c/zip/notes.fb2.zip", Device.zip("notes.txt", book)),
                Device.write("c/zip/plain.zip", Device.zip("book.fb2", book)) };
        for (int i = 0; i < noBook.length; i++) {
            try {
                new Fb2BookParser(noBook[i], 1).extractDocument(false);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("' in archive " + noBook[i]));
            }
        }
    }

    /**
     * Reads the stream one char at a time until read returns a negative value; the encoding is
     * given as the program's code, -3 in these tests together with UTF-8 bytes.
     */
    private static String readAll(byte[] bytes, int encoding) throws IOException {
        CharsetReader reader = new CharsetReader(new ByteArrayInputStream(bytes), encoding, 0);
        StringBuffer sb = new StringBuffer();
        for (int c; (c = reader.read()) >= 0; ) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Test
    public void decodersReadTheWholeRangeAndCountPositionsInBytes() throws Exception {
        StringBuffer sb = new StringBuffer();
        // The first check feeds a long run of single-byte characters and expects every one back.
        // The second feeds a character outside the Basic Multilingual Plane, four UTF-8 bytes,
        // which must come back as its two surrogate chars between 'a' and 'b'.
        for (int i = 0; i < 11998; i++) {
            sb.append('x');
        }
        String text = sb.toString();
        assertEquals(text, readAll(text.getBytes("UTF-8"), -3));
        assertEquals("a\uD83D\uDE00b", readAll("a\uD83D\uDE00b".getBytes("UTF-8"), -3));

        // With encoding 0 each byte gives one char, so reading 10000 chars must leave the position
        // at 10000 bytes.
        CharsetReader reader = new CharsetReader(new ByteArrayInputStream(new byte[30000]), 0, 0);
        reader.read(new char[10000], 0, 10000);
        assertEquals(10000, reader.getPosition());

        char[] data = "xxQUJDRA==yy".toCharArray();
        // decode takes the range from index 2 up to 10, so the "xx" before and the "yy" after are
        // left out.
        assertArrayEquals("ABCD".getBytes(), Base64.decode(data, 2, 10));
    }

    @Test
    public void htmlInWindows1251IsDecodedByItsMetaTag() throws Exception {
        // The charset named in the meta tag has to be found before the body can be decoded; the
        // title gives the label and the h2 gives the first chapter.
        String page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">"
                + "<title>Страница</title></head><body><h2>Глава</h2><p>Привет, мир.</p></body></html>";
        String path = Device.write("c/html/page.html", page.getBytes("windows-1251"));
        TextProperties meta = new Fb2BookParser(path, 0).extractDocument(false);
        assertEquals("Страница", meta.getValue("label"));
        assertEquals("2251", meta.getValue("enc_mib"));
        assertTrue(meta.getValue("s:chap.0").endsWith(":Глава"));
        // The entry needs a "file" for TextSource and the library; here it is the HTML page
        // itself, read in place without conversion.
        meta.setValue("file", path);
        LibraryEntry entry = LibraryEntry.find(LibraryEntry.addLibrary(meta), false);
        TextSource source = new TextSource(path, new Fb2BookParser(path, 0), entry);
        source.setPosition(0);
        byte[] content = (byte[]) source.content;
        // The segment holds the page's own windows-1251 bytes, one byte a char, so a char index of
        // the decoded text is also a byte index into content.
        String text = new String(content, 0, source.getSegmentEnd(), "windows-1251");
        assertTrue(text, text.indexOf("Привет, мир.") > 0);
        // The char map that TextSource built from enc_mib must turn that byte into the same letter
        // that Java's windows-1251 decoder gives.
        assertEquals('П', source.getCharMap()[content[text.indexOf("Привет")] & 0xFF]);
        LibraryEntry.removeLibrary(entry.getId());
    }

    @Test
    public void librarySavesLoadsExportsAndImports() throws Exception {
        // load(null) is used here to start from an empty library.
        LibraryEntry.load(null);
        // The text is key=value lines; chapter 0 is at offset 0 and titled One.
        TextProperties book = new TextProperties("\nlabel=A book\nfile=c/lib/a.fb2\ntotal=100\nmaxpos=40\ns:chap.0=0:One\n");
        String id = LibraryEntry.addLibrary(book);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LibraryEntry.save(new DataOutputStream(bytes));
        LibraryEntry.load(bytes.toByteArray());
        int[] progress = new int[2];
        // readProgress fills the array with the book's total and its maxpos.
        LibraryEntry.readProgress(id, progress);
        assertEquals(100, progress[0]);
        assertEquals(40, progress[1]);
        assertEquals("0:One", LibraryEntry.find(id, false).getProp("s:chap.0"));

        // writeLibrary gets a folder that exists and must return null.
        new java.io.File(Device.HOME, ".microemulator/filesystem/c/lib").mkdirs();
        assertNull(LibraryEntry.writeLibrary("c/lib/books.tcbrlib"));
        LibraryEntry.load(null);
        assertEquals(1, LibraryEntry.loadLibrary("c/lib/books.tcbrlib"));
        // Importing the same file again adds nothing, as its entry's id is in the library already.
        assertEquals(0, LibraryEntry.loadLibrary("c/lib/books.tcbrlib"));  // already there
        assertEquals("A book", LibraryEntry.find(id, false).getProp("label"));

        // A file without a library header must throw a BookException whose message starts with the
        // file's path.
        Device.write("c/lib/other.tcbrlib", "notalibrary".getBytes());
        try {
            LibraryEntry.loadLibrary("c/lib/other.tcbrlib");
            fail();
        } catch (BookException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("c/lib/other.tcbrlib is not a library file"));
        }
        // Empties the library again so that later tests do not see these entries.
        LibraryEntry.load(null);
    }

    @Test
    public void folderIndexCachesListingsAndForgetsFolders() throws Exception {
        Device.write("c/idx/a.fb2", new byte[1]);
        Device.write("c/idx/sub/b.fb2", new byte[1]);
        ResourceIndex index = new ResourceIndex();
        index.load(null);
        // A folder has no listing until updateFolder stores one.
        assertNull(index.listFolder("c/idx/"));
        index.updateFolder("c/idx/", ResourceFile.listDir("c/idx/"), true);
        // The listing is sorted, and folders keep their trailing slash.
        assertArrayEquals(new String[] { "a.fb2", "sub/" }, index.listFolder("c/idx/"));
        index.addPath("c/idx/new.tcbook");
        // addPath puts the new file into the stored listing in sorted order, without reading the
        // disk again.
        assertArrayEquals(new String[] { "a.fb2", "new.tcbook", "sub/" }, index.listFolder("c/idx/"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        index.save(new DataOutputStream(bytes));
        ResourceIndex copy = new ResourceIndex();
        copy.load(bytes.toByteArray());
        assertArrayEquals(index.listFolder("c/idx/"), copy.listFolder("c/idx/"));

        // After removeFolder the copy has no listing for the folder, as before its first update.
        copy.removeFolder("c/idx/", true);
        assertNull(copy.listFolder("c/idx/"));
    }

    @Test
    public void damagedFilesGiveBookException() throws Exception {
        // The </b> closes a tag that was never opened, so parsing must fail with a BookException
        // that names the file.
        String fb2 = Device.write("c/bad/broken.fb2", "<?xml version=\"1.0\"?><FictionBook><body><p>text</b></body>".getBytes());
        try {
            new Fb2BookParser(fb2, 1).extractDocument(false);
            fail();
        } catch (BookException e) {
            assertEquals(fb2, e.path);
        }
        // A tcbook header followed by text cut off short must also fail with a BookException that
        // names the file.
        String tc = Device.write("c/bad/broken.tcbook", "tcbook\0\0\0\0 text that was cut off after its header".getBytes());
        try {
            new ResourceBookSource(tc, 0).extractDocument(false);
            fail();
        } catch (BookException e) {
            assertEquals(tc, e.path);
        }
    }
}
