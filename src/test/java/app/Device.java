/*
 * Starts BookReaderMidlet once for all test classes, in a headless MicroEmulator device whose file
 * roots c and e lie in a fresh temporary folder, and keeps its canvas. The static initializer sets
 * user.home to that folder, builds an EmulatorContext with no UI, then waits for the MIDlet to
 * publish its canvas. The helpers write files under the roots and build the zips, PNG pictures and
 * FB2 books that the tests open. Others drive the one shared canvas with key presses, paint it off
 * screen and walk its list. Because the canvas, the library and the written files outlive each
 * test, later tests see what earlier ones left behind.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the MIDlet once in MicroEmulator's headless device, with its file roots in a fresh folder. */
final class Device {

    static final File HOME;
    static final ReaderCanvas canvas;

    static {
        try {
            HOME = Files.createTempDirectory("bookreader").toFile();
            new File(HOME, ".microemulator/filesystem/c").mkdirs();
            new File(HOME, ".microemulator/filesystem/e").mkdirs();
            // Set before the emulator starts, so that the file system it opens is the one under
            // HOME made above.
            System.setProperty("user.home", HOME.getPath());
            org.microemu.log.Logger.removeAllAppenders();
            final org.microemu.EmulatorContext[] ctx = new org.microemu.EmulatorContext[1];
            ctx[0] = new org.microemu.EmulatorContext() {
                private final NoUiDisplayComponent display = new NoUiDisplayComponent();
                private final J2SEInputMethod input = new J2SEInputMethod();
                private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final J2SEFontManager fonts = new J2SEFontManager();
                public org.microemu.DisplayComponent getDisplayComponent() { return display; }
                public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
                public org.microemu.device.DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            Common common = new Common(ctx[0]);
            // The record store is kept in memory, the MIDlet class comes from the test class path,
            // and the FileSystem implementation serves the file roots.
            common.initParams(new java.util.ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "app.BookReaderMidlet" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
            common.initMIDlet(true);
            // Polls at most 200 times, 50 ms apart, about 10 seconds in all; when the canvas never
            // appears it stays null, and the test classes' own checks fail.
            for (int i = 0; i < 200 && BookReaderMidlet.canvas == null; i++) {
                Thread.sleep(50);
            }
            canvas = BookReaderMidlet.canvas;
        } catch (Exception e) {
            // Any failure while starting makes Device's class, and every test that uses it, fail
            // to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Writes a file under the file roots ("c/books/a.fb2"). */
    static String write(String path, byte[] data) throws IOException {
        // The path is relative to the file roots: "c/books/a.fb2" lies in root c, as the MIDlet
        // sees it.
        File f = new File(HOME, ".microemulator/filesystem/" + path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return path;
    }

    static File file(String path) {
        return new File(HOME, ".microemulator/filesystem/" + path);
    }

    /**
     * Builds an archive in memory with the one entry name holding the data.
     */
    static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    /** A PNG of a red square. */
    static byte[] picture(int size) throws IOException {
        // Every pixel is set to 0xFF0000, so the PNG is the same for the same size.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, 0xFF0000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * An FB2 book: its title, then one section a chapter, each with its title and
     * paragraphs; the first holds a link to a note and a picture.
     */
    static byte[] fb2(String title, String[] chapters, String paragraph, int paragraphs) throws IOException {
        // The xlink namespace is bound to the prefix l, so the link and the image carry l:href,
        // which the book parsers read under any prefix. Paragraph i reads "paragraph i", so the
        // first one of a chapter is "Body of the book 0" in BookFilesTest.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
            + "<description><title-info><book-title>" + title + "</book-title></title-info></description><body>");
        for (int c = 0; c < chapters.length; c++) {
            sb.append("<section><title><p>").append(chapters[c]).append("</p></title>");
            if (c == 0) {
                sb.append("<p>See <a l:href=\"#n1\">the note</a>.</p><image l:href=\"#pic\"/>");
            }
            for (int i = 0; i < paragraphs; i++) {
                sb.append("<p>").append(paragraph).append(' ').append(i).append("</p>");
            }
            sb.append("</section>");
        }
        // The notes body holds the section n1 that the link points to, and the binary pic holds
        // the 8-pixel PNG in Base64 for the image in chapter 0.
        sb.append("</body><body name=\"notes\"><section id=\"n1\"><p>A note.</p></section></body>")
            .append("<binary id=\"pic\" content-type=\"image/png\">")
            .append(java.util.Base64.getEncoder().encodeToString(picture(8)))
            .append("</binary></FictionBook>");
        return sb.toString().getBytes("UTF-8");
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    static void game(int action) {
        // Game actions are sent as the key code that the canvas maps them to, so tests do not
        // depend on the device's keypad.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    /** Where the last painted page ends; read under the canvas's lock, as the host paints too. */
    static int pageEnd() {
        synchronized (canvas) {
            return canvas.page.endOffset;
        }
    }

    /** Paints the canvas into an image of the screen's size. */
    static Image paint() {
        // Painting on the test thread lays out the page, so tests call this before reading
        // pageEnd.
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = img.getGraphics();
        canvas.paint(g);
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so a black pixel compares as 0.
        return rgb[0] & 0xFFFFFF;
    }

    /** Moves the list's selection down to the line whose first field is name. */
    static void select(String name) {
        if (!trySelect(name)) {
            // The message names the tab by its cursor char.
            throw new AssertionError("no line " + name + " in tab " + (char) canvas.list.getCursorChar());
        }
    }

    private static boolean trySelect(String name) {
        // Checks the current line before each press, so a line that is already selected needs no
        // move; it only moves down, at most 50 times.
        for (int i = 0; i < 50; i++) {
            String[] f = canvas.list.getFields();
            if (f != null && name.equals(f[0])) {
                return true;
            }
            game(Canvas.DOWN);
        }
        return false;
    }

    /** Leaves the open book for the menu list. */
    static void menu() {
        // Star is pressed only while a book is open; on the list screen it opens the menu instead.
        if (canvas.reading()) {
            key(Canvas.KEY_STAR);
        }
    }

    /** Shows the tab of the menu list. */
    static void tab(char c) {
        // At most 5 presses of RIGHT; if the tab is never reached, the list stays on whichever tab
        // it got to.
        for (int i = 0; i < 5 && canvas.list.getCursorChar() != c; i++) {
            game(Canvas.RIGHT);
        }
    }

    /** Opens a folder of the folders tab, from the roots, and lists it anew. */
    static void folder(String path) {
        tab('F');
        // Goes up by ".." until there is none, which leaves the list at the roots.
        while (trySelect("..")) {
            game(Canvas.FIRE);
        }
        int start = 0;
        // Each part of the path, with its slash, is selected and opened in turn; "c/font/" opens
        // "c/" and then "font/".
        for (int slash; (slash = path.indexOf('/', start)) >= 0; start = slash + 1) {
            select(path.substring(start, slash + 1));
            game(Canvas.FIRE);
            key(Canvas.KEY_STAR);
            key(Canvas.KEY_NUM1);  // Refresh: the listing may be cached from before
        }
    }

    /**
     * Only static helpers; the class is not instantiated.
     */
    private Device() {
    }
}
