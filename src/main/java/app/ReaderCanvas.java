/*
 * Switches one full-screen canvas between a tabbed menu list and the pages of the open book. Keys
 * and pointer events go to turnPage while a book is shown and otherwise to the list, whose action
 * codes act passes on to choose or command. Opening a book builds a TextSource and only then sets
 * book and source. paintPage applies the settings to the shared TextLayout on every paint and
 * writes the reading position back into the library entry. A conversion runs on the worker thread,
 * input is ignored while worker is set, and a timer polls the list every 250 ms; every entry point
 * that changes state synchronizes on the canvas.
 */
package app;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.fb2.BaseExtractor;
import app.fb2.Fb2BookParser;
import app.fb2.ResourceBookSource;

/**
 * The screen of the reader: the menu list with its tabs (library, folders,
 * chapters, fonts) and the pages of the open book.
 */
final class ReaderCanvas extends Canvas {

    /**
     * One char per tab: B library, F folders, C chapters, f fonts. fill, refill and choose
     * dispatch on these chars.
     */
    private static final String TABS = "BFCf";
    /**
     * Indexed by the number of native entries that come before the chosen one in the font list;
     * see loadFont.
     */
    private static final int[] NATIVE_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    /**
     * Parallel to FILE_ICONS: the first suffix that matches gives the icon. Callers compare the
     * returned icons with == against literals, which works only because every icon string is an
     * interned literal.
     */
    private static final String[] FILE_TYPES = { ".fb2.zip", ".fb2", ".html", ".htm", ".tcbook", ".tcbrlib", ".font", ".txt" };
    private static final String[] FILE_ICONS = { "20", "20", "22", "22", "23", "24", "24", "19" };

    private final BookReaderMidlet midlet;
    final EditableList list;
    final TextLayout page = new TextLayout();
    private final BitmapFont pageFont = new BitmapFont();
    /**
     * Its thread is cancelled only in act, just before the midlet quits.
     */
    private final Timer timer = new Timer();
    private boolean menuShown = true;
    private boolean details;
    private String folder;       // shown in the folders tab; null for the roots
    LibraryEntry book;          // the open book
    TextSource source;
    private final Vector history = new Vector();  // page starts to go back to
    private String fontSpec;     // what the page font was made for
    Thread worker;               // a running conversion
    private String progressLabel;
    private int progressValue;
    private int progressMax;

    ReaderCanvas(BookReaderMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        list = new EditableList(ScreenLayout.createListView());
        list.open(0, TABS, EditableList.noKey, 16);
        fill();
        // act is synchronized, so actions raised from the timer thread are serialized with paint
        // and the key and pointer handlers.
        timer.schedule(new TimerTask() {
            public void run() {
                int action = menuShown ? list.pollHold() : -1;
                if (action >= 0) {
                    act(action);
                }
            }
        }, 250, 250);
    }

    protected synchronized void paint(Graphics g) {
        // Without an open book the menu is shown even when menuShown is false.
        if (menuShown || book == null) {
            ScreenLayout.layout(this, 0, 0);
            list.paint(g, book != null);
        } else {
            paintPage(g);
        }
        // The progress bar overlays either view while a conversion has reported a nonzero max.
        if (progressMax > 0) {
            ScreenLayout.layout(this, 64 | 8, 0);
            ScreenLayout.resetClip(g);
            ScreenLayout.drawProgressBar(g, 8, progressLabel, progressValue, progressMax);
        }
    }

    private void paintPage(Graphics g) {
        ScreenLayout.layout(this, 32 | 8, 1);
        TextProperties s = BookReaderMidlet.settings;
        // Settings are read again on every paint, so a changed setting takes effect on the next
        // page paint without a reload.
        page.setMode(s.getInt("wrap", 2));
        page.hyphenate = s.getValue("hyphenate") != null;
        page.keepSpaces = s.getValue("justify") != null;
        page.minChars = s.getInt("minchars", 2);
        page.indentUnits = s.getInt("indent", 20);
        page.extraLeading = s.getInt("linespacing", 0);
        page.leadingPercent = s.getInt("parspacing", 0);
        page.textColor = s.getInt("textcolor", 0);
        page.backColor = s.getInt("bgcolor", 16777215);
        loadFont(s.getInt("font", nativeFont(1)));

        ScreenLayout.resetClip(g);
        g.setColor(page.backColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        page.setText(source);
        // rotateRect leaves its result in the shared ScreenLayout.clipRect, so r has to be read
        // before any other call that rotates.
        ScreenLayout.rotateRect(ScreenLayout.padLeft, ScreenLayout.padTop, ScreenLayout.viewWidth, ScreenLayout.viewHeight, true);
        int[] r = ScreenLayout.clipRect;
        page.paintText(g, r[0], r[1], r[2], r[3], ScreenLayout.screenRotation);
        ScreenLayout.resetClip(g);

        // keep the reading position and how far the book was read
        int total = source.getTotal();
        int end = page.endOffset;
        // A negative end offset together with a segment that reaches the total means the page
        // showed the end of the book, so the book is marked complete.
        if (end < 0 && source.getSegmentEnd() >= total) {
            end = total;
            book.setProp("complete", "1");
        }
        // maxpos only grows, so paging back never lowers how far the book counts as read.
        if (end > book.getInt("maxpos", 0)) {
            book.setInt("maxpos", end);
        }
        book.setInt("pos", source.getPosition());
        // The status bar shows a percentage, e.g. end 2500 of total 10000 gives "25%"; the
        // position is used where there is no end offset.
        ScreenLayout.drawStatusBar(g, 8, book.getProp("label") + "  " + Numbers.format(end < 0 ? source.getPosition() : end, total));
    }

    /** Makes the page font: font.N of the font list, in the book's encoding and the screen's rotation. */
    private void loadFont(int index) {
        int enc = source.getEncoding();
        // Any change of font index, encoding, colours or rotation changes the key and rebuilds the
        // glyphs. openEntry and a font choice reset fontSpec to force a rebuild.
        String spec = index + "/" + enc + "/" + page.textColor + "/" + page.backColor + "/" + ScreenLayout.screenRotation;
        if (spec.equals(fontSpec)) {
            return;
        }
        fontSpec = spec;
        String meta = BookReaderMidlet.properties.getValue("font." + index);
        // An empty font.N value marks a native font entry, and a non-empty one holds the metadata
        // of a bitmap font.
        if (meta != null && meta.length() > 0) {
            try {
                pageFont.loadGlyphs(meta, page.textColor, page.backColor, 0,
                        CharCodec.isUnicode(enc) ? "all" : " " + enc + " ", enc, ScreenLayout.screenRotation);
                page.setStyle(pageFont);
                return;
            } catch (IOException e) {
                // After a failure the medium native font is used. fontSpec is already set, so the
                // load is not retried until the key changes.
                list.showMessage(message(e), false);
                index = nativeFont(1);
            }
        }
        // k counts the native entries before index. With font.0="", font.1=meta and font.2="",
        // index 2 gives k=1 and SIZE_MEDIUM; k of 3 or more also falls back to medium.
        int k = 0;
        for (int i = 0; i < index; i++) {
            if ("".equals(BookReaderMidlet.properties.getValue("font." + i))) {
                k++;
            }
        }
        pageFont.setup("0:0:" + NATIVE_SIZES[k < 3 ? k : 1], source.getCharMap(), ScreenLayout.screenRotation);
        page.setStyle(pageFont);
    }

    /** The index in the font list of native font k (small, medium, large). */
    private static int nativeFont(int k) {
        String v;
        // The loop stops at the first missing font.N. For entries "", "x", "" and k=1 it returns
        // 2; it returns 0 when there are too few native entries.
        for (int i = 0; (v = BookReaderMidlet.properties.getValue("font." + i)) != null; i++) {
            if (v.length() == 0 && k-- == 0) {
                return i;
            }
        }
        return 0;
    }

    /** Fills the tab under the list's cursor. */
    private void fill() {
        // Cleared so that a later select or back is not taken as leaving the details view.
        details = false;
        char tab = (char) list.getCursorChar();
        String v;
        if (tab == 'B') {
            list.setCursorLineState(1 | 4 | 8 | 16);
            Vector entries = LibraryEntry.getEntries();
            int[] progress = new int[2];
            for (int i = 0; i < entries.size(); i++) {
                LibraryEntry e = (LibraryEntry) entries.elementAt(i);
                LibraryEntry.readProgress(e, progress);
                // The last argument marks the line of the open book.
                list.appendLine(e.getId(), e.getProp("label"), "1", "" + progress[1], "" + progress[0], e == book);
            }
        } else if (tab == 'F') {
            list.setCursorLineState(1 | 16);
            String[] names;
            // At the top level the storage roots are listed; inside a folder a ".." line comes
            // first.
            if (folder == null) {
                names = ResourceFile.listRoots();
            } else {
                list.appendLine("..", "..", "18", null, null, false);
                names = ResourceIndex.instance.listFolder(folder);
                // A folder that is not yet in the index is listed from storage, stored in the
                // index and read again. If listing fails, only ".." is shown.
                if (names == null) {
                    try {
                        ResourceIndex.instance.updateFolder(folder, ResourceFile.listDir(folder), true);
                        names = ResourceIndex.instance.listFolder(folder);
                    } catch (IOException e) {
                        list.showMessage(message(e), false);
                    }
                }
            }
            for (int i = 0; names != null && i < names.length; i++) {
                list.appendLine(names[i], names[i], iconOf(names[i]), null, null, false);
            }
        } else if (tab == 'C') {
            list.setCursorLineState(1 | 16);
            // Chapters are stored as "s:chap.N" = "position:title", and the first missing N ends
            // the list. The position becomes the line id that choose parses.
            for (int i = 0; book != null && (v = book.getProp("s:chap." + i)) != null; i++) {
                int colon = v.indexOf(':');
                list.appendLine(v.substring(0, colon), v.substring(colon + 1), "3", null, null, false);
            }
        } else if (tab == 'f') {
            list.setCursorLineState(1 | 16);
            int current = BookReaderMidlet.settings.getInt("font", nativeFont(1));
            // Native entries take successive UI texts starting at number 15. Bitmap entries show
            // the label from their metadata, where '\0' separates the lines.
            for (int i = 0, k = 15; (v = BookReaderMidlet.properties.getValue("font." + i)) != null; i++) {
                String label = v.length() == 0 ? CharCodec.getText(k++)
                        : new TextProperties(v.replace('\0', '\n')).getValue("label");
                list.appendLine("" + i, label, "10", null, null, i == current);
            }
        }
    }

    /** Marks a tab to be filled again when it is shown; fills it now where it is shown. */
    private void refill(char tab) {
        if (list.getCursorChar() == tab) {
            fill();
        } else {
            // State flag 64 marks the tab to be filled again when it is next shown.
            list.setLineState(tab, true, 64);
        }
    }

    private static String iconOf(String name) {
        // Names that end in "/" are folders; unknown file types get icon 21.
        if (name.endsWith("/")) {
            return "17";
        }
        String lower = name.toLowerCase();
        for (int i = 0; i < FILE_TYPES.length; i++) {
            if (lower.endsWith(FILE_TYPES[i])) {
                return FILE_ICONS[i];
            }
        }
        return "21";
    }

    private static String message(Exception e) {
        // BookException's toString adds the path and cause; other exceptions give their message,
        // or toString when they have none.
        return CharCodec.format(20, new Object[] { e instanceof BookException || e.getMessage() == null ? e.toString() : e.getMessage() });
    }

    /** Carries out an action of the list. */
    final synchronized void act(int action) {
        String[] fields = list.getFields();
        // fields is null when no line is under the cursor.
        String name = fields == null ? null : fields[0];
        char tab = (char) list.getCursorChar();
        // While details are shown, select or back only restores the list.
        if (details && (action == 1 || action == 2)) {
            fill();
        } else if (action == 1 && name != null) {
            choose(tab, name);
        } else if (action == 2 || action == 7) {
            if (book != null) {
                menuShown = false;
            } else {
                timer.cancel();
                midlet.quit();
            }
        } else if (action == 4) {
            fill();
        } else if (action == 5) {
            if (tab == 'B' && name != null) {
                list.addCommand("CMD_DELETE", null, null, null);
                list.addCommand("CMD_SHOWDETAILS", null, null, null);
            }
            if (tab == 'B') {
                list.addCommand("CMD_EXPORT", CharCodec.getText(12), null, null);
            } else if (tab == 'F' && folder != null) {
                list.addCommand("CMD_REFRESH", null, null, null);
                if (name != null && !name.endsWith("/") && !name.equals("..")) {
                    list.addCommand("CMD_DELETE", null, null, null);
                    if (iconOf(name) == "20" || iconOf(name) == "22") {
                        list.addCommand("CMD_CONVERT", CharCodec.getText(11), null, null);
                    }
                }
            }
        } else if (action == 6) {
            command(list.command, tab, name);
        }
        // Every action repaints, including action -1 from a release that hit nothing.
        repaint();
    }

    private void choose(char tab, String name) {
        if (tab == 'B') {
            openEntry(LibraryEntry.find(name, true));
        } else if (tab == 'C') {
            // The current position is pushed so that the back key returns from the chapter.
            history.addElement(new Integer(source.getPosition()));
            moveTo(Numbers.parseInt(name, 0));
        } else if (tab == 'f') {
            BookReaderMidlet.settings.setValue("font", name);
            fontSpec = null;
            fill();
            // Choosing a font goes back to the page when a book is open.
            menuShown = book == null;
        } else if (name.equals("..")) {
            // Folders keep their trailing slash, so the search starts before it. "a/b/" becomes
            // "a/", and "a/" becomes null, the roots.
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            folder = slash < 0 ? null : folder.substring(0, slash + 1);
            fill();
        } else if (name.endsWith("/")) {
            folder = folder == null ? name : folder + name;
            fill();
        } else {
            String path = folder + name;
            String icon = iconOf(name);
            try {
                // .tcbrlib files are checked before the icon, so icon 24 below is left for .font
                // files.
                if (name.toLowerCase().endsWith(".tcbrlib")) {
                    int count = LibraryEntry.loadLibrary(path);
                    refill('B');
                    list.showMessage(CharCodec.format(14, new Object[] { "" + count }), true);
                } else if (icon == "24") {
                    BitmapFont.indexOfFont(path);
                    refill('f');
                    list.showMessage(CharCodec.format(19, new Object[] { name }), true);
                } else if (icon == "20" || icon == "22" || icon == "23") {
                    // collectFiles maps file paths to entry ids, so a file already in the library
                    // reopens its entry. Otherwise only metadata is extracted (false) and a new
                    // entry is added.
                    String id = LibraryEntry.collectFiles().getValue(path);
                    if (id == null) {
                        TextProperties meta = extractorFor(path).extractDocument(false);
                        meta.setValue("file", path);
                        id = LibraryEntry.addLibrary(meta);
                    }
                    openEntry(LibraryEntry.find(id, true));
                }
            } catch (IOException e) {
                list.showMessage(message(e), false);
            }
        }
    }

    private void command(String cmd, char tab, String name) {
        try {
            if ("CMD_DELETE".equals(cmd)) {
                if (tab == 'B') {
                    LibraryEntry.removeLibrary(name);
                    // Deleting the open book also drops book and source, so paint falls back to
                    // the menu.
                    if (book != null && name.equals(book.getId())) {
                        book = null;
                        source = null;
                    }
                } else {
                    // The file is removed both from storage and from the folder index, so fill
                    // does not list it again.
                    ResourceFile.deleteFile(folder + name);
                    ResourceIndex.instance.removePath(folder + name);
                }
                list.removeLine();
            } else if ("CMD_SHOWDETAILS".equals(cmd)) {
                // details makes the next select or back refill the tab instead of choosing.
                list.setLineText(LibraryEntry.find(name, false).getProps().text.trim());
                details = true;
            } else if ("CMD_EXPORT".equals(cmd)) {
                // Exports to the shown folder, or to the first root when the folders tab is at the
                // top.
                String path = (folder != null ? folder : ResourceFile.listRoots()[0]) + "library.tcbrlib";
                // writeLibrary returns an error text, or null on success.
                String error = LibraryEntry.writeLibrary(path);
                refill('F');
                list.showMessage(error != null ? CharCodec.format(20, new Object[] { error })
                        : CharCodec.format(13, new Object[] { path }), error == null);
            } else if ("CMD_REFRESH".equals(cmd)) {
                ResourceIndex.instance.updateFolder(folder, ResourceFile.listDir(folder), true);
                fill();
            } else if ("CMD_CONVERT".equals(cmd)) {
                convert(folder + name);
            }
        } catch (IOException e) {
            list.showMessage(message(e), false);
        }
    }

    private static BaseExtractor extractorFor(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".tcbook")) {
            return new ResourceBookSource(path, 0);
        }
        // .tcbook files are read by ResourceBookSource; the others by Fb2BookParser, with mode 0
        // for html and 1 otherwise.
        return new Fb2BookParser(path, lower.endsWith(".html") || lower.endsWith(".htm") ? 0 : 1);
    }

    /** Converts the book file to a tcbook in a thread of its own, then opens it. */
    private void convert(final String path) {
        // The label is set before the thread starts. progressMax stays 0, so no bar shows until
        // the first setProgress.
        progressLabel = CharCodec.getText(18);
        worker = new Thread() {
            public void run() {
                try {
                    // Extraction runs outside the canvas lock, so painting goes on while input is
                    // blocked by worker being set.
                    TextProperties meta = extractorFor(path).extractDocument(true);
                    // Results are applied under the same lock the event handlers hold.
                    synchronized (ReaderCanvas.this) {
                        finishConversion(path, meta);
                    }
                } catch (IOException e) {
                    synchronized (ReaderCanvas.this) {
                        worker = null;
                        progressMax = 0;
                        list.showMessage(message(e), false);
                    }
                }
                repaint();
            }
        };
        worker.start();
    }

    /** Puts the converted book in the library in place of its source, and opens it. */
    private void finishConversion(String path, TextProperties meta) throws IOException {
        // The converted metadata's "file" is the new tcbook. The entries of both the source file
        // and any earlier tcbook are removed, so the library keeps only one.
        String tcbook = meta.getValue("file");
        TextProperties files = LibraryEntry.collectFiles();
        LibraryEntry.removeLibrary(files.getValue(path));
        LibraryEntry.removeLibrary(files.getValue(tcbook));
        ResourceIndex.instance.addPath(tcbook);
        LibraryEntry entry = LibraryEntry.find(LibraryEntry.addLibrary(meta), true);
        // Clearing worker lets keys and pointer input through again.
        worker = null;
        progressMax = 0;
        openEntry(entry);
    }

    /** Shows the progress of the running conversion. */
    final void setProgress(Object label, int value, int max) {
        if (worker != null) {
            // Repaints only when the whole percentage changes, with -1 when there is no max.
            // 150/1000 to 155/1000 stays at 15% with no repaint, while 160/1000 repaints.
            int before = progressMax > 0 ? (int) ((long) progressValue * 100 / progressMax) : -1;
            progressValue = value;
            progressMax = max;
            if (label != null) {
                progressLabel = label.toString();
            }
            if (before != (max > 0 ? (int) ((long) value * 100 / max) : -1)) {
                repaint();
            }
        }
    }

    private void openEntry(LibraryEntry entry) {
        if (entry == null) {
            return;
        }
        String file = entry.getProp("file");
        try {
            // The source is built and positioned before book and source are replaced, so a failure
            // leaves the previous book open.
            TextSource s = new TextSource(file, extractorFor(file), entry);
            s.setPosition(entry.getInt("pos", 0));
            book = entry;
            source = s;
            // History positions belong to the previous book.
            history.removeAllElements();
            fontSpec = null;
            menuShown = false;
        } catch (IOException e) {
            list.showMessage(message(e), false);
        }
    }

    private void moveTo(int pos) {
        try {
            source.setPosition(pos);
            menuShown = false;
        } catch (IOException e) {
            // If the position cannot be reached, the menu comes back with the error.
            showMenu();
            list.showMessage(message(e), false);
        }
    }

    private void showMenu() {
        BookReaderMidlet.save();  // the host may end without destroyApp
        // The library, chapters and folders tabs are refilled so they reflect the reading done.
        refill('B');
        refill('C');
        refill('F');
        menuShown = true;
    }

    private void turnPage(int key) {
        // Star and pound show the menu. Up, left and digits 1, 2, 4 and 7 go back; any other key
        // goes forward.
        if (key == 10 || key == 11) {
            showMenu();
        } else if (key == 14 || key == 15 || key == 1 || key == 2 || key == 4 || key == 7) {
            int pos = source.getPosition();
            if (history.size() > 0) {
                pos = ((Integer) history.lastElement()).intValue();
                history.removeElementAt(history.size() - 1);
            } else {
                // Without history it steps back one page length, or 1000 chars when there is no
                // end offset. Position 5000 with end offset 5800 moves to 4200.
                pos -= page.endOffset > pos ? page.endOffset - pos : 1000;
            }
            moveTo(pos);
        } else if (page.endOffset > source.getPosition()) {
            history.addElement(new Integer(source.getPosition()));
            moveTo(page.endOffset);
        }
        repaint();
    }

    boolean reading() {
        return !menuShown && book != null;
    }

    protected synchronized void keyPressed(int keyCode) {
        if (worker != null) {
            return;
        }
        int key = -1;
        // Keys map as 0-9 to digits, star 10, pound 11, fire 12, right 13, up 14, left 15 and down
        // 16; other codes are ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            key = 10;
        } else if (keyCode == KEY_POUND) {
            key = 11;
        } else {
            try {
                // getGameAction throws IllegalArgumentException for an invalid key code, which
                // leaves key at -1.
                int game = getGameAction(keyCode);
                key = game == FIRE ? 12 : game == RIGHT ? 13 : game == UP ? 14 : game == LEFT ? 15 : game == DOWN ? 16 : -1;
            } catch (IllegalArgumentException e) {
            }
        }
        if (key < 0) {
            return;
        }
        if (reading()) {
            turnPage(key);
        } else {
            act(list.handleKey(key));
        }
    }

    /** The point on the screen in the coordinates of the rotated screen. */
    private static int[] orient(int x, int y) {
        // The result is the shared clipRect, so callers must read it before the next rotate.
        ScreenLayout.rotateRect(x, y, 1, 1, false);
        return ScreenLayout.clipRect;
    }

    protected synchronized void pointerPressed(int x, int y) {
        if (worker != null) {
            return;
        }
        int[] p = orient(x, y);
        if (reading()) {
            int cell = ScreenLayout.getGridCell(p[0], p[1], false);
            // Grid cell 4 shows the menu, lower cells go back and higher cells go forward.
            turnPage(cell == 4 ? 10 : cell < 4 ? 14 : 13);
        } else if (list.pointerPressed(p[0], p[1])) {
            repaint();
        }
    }

    protected synchronized void pointerDragged(int x, int y) {
        int[] p = orient(x, y);
        // Drags and releases are ignored while reading or during a conversion.
        if (!reading() && worker == null && list.pointerDragged(p[0], p[1])) {
            repaint();
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        int[] p = orient(x, y);
        if (!reading() && worker == null) {
            act(list.pointerReleased(p[0], p[1]));
        }
    }
}
