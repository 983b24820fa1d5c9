package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
  The MIDlet: loads the settings, the library and the folder index from the
  record stores, the resources and the font list, shows the reader canvas and
  saves them all again when it is left.
*/
public final class BookReaderMidlet extends MIDlet {

    /** The user's settings; a JAD or manifest property of the same name sets a key on start. */
    public static final TextProperties settings = new TextProperties();
    /** What the program found on start, such as the font list. */
    public static final TextProperties properties = new TextProperties();
    static ReaderCanvas canvas;

    private static final String[] SETTING_KEYS = { "scr_ori", "wrap", "hyphenate", "justify", "minchars",
        "indent", "linespacing", "parspacing", "textcolor", "bgcolor", "font",
        "showmargins", "mgleft", "mgright", "mgtop", "mgbottom" };

    protected void startApp() {
        if (canvas == null) {
            try {
                byte[] data = readRecord("settings");
                settings.text = data == null ? "\n" : new String(data, "UTF-8");
            } catch (Exception e) {
                settings.text = "\n";
            }
            for (int i = 0; i < SETTING_KEYS.length; i++) {
                String value = getAppProperty(SETTING_KEYS[i]);
                if (value != null) {
                    settings.setValue(SETTING_KEYS[i], value.trim());
                }
            }
            LibraryEntry.load(readRecord("library"));
            ResourceIndex.instance.load(readRecord("index"));
            ScreenLayout.loadResources();
            StringBuffer fonts = new StringBuffer("\n");
            BitmapFont.appendFontList(fonts);
            properties.text = fonts.toString();
            canvas = new ReaderCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        save();
    }

    /** Saves everything and leaves. */
    final void quit() {
        save();
        notifyDestroyed();
    }

    static void save() {
        try {
            writeRecord("settings", settings.text.getBytes("UTF-8"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            LibraryEntry.save(new DataOutputStream(bytes));
            writeRecord("library", bytes.toByteArray());
            bytes.reset();
            ResourceIndex.instance.save(new DataOutputStream(bytes));
            writeRecord("index", bytes.toByteArray());
        } catch (Exception e) {
            // nothing more can be done on the way out
        }
    }

    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows how far a conversion or a load has come; label null for the
     * default text, max 0 when it is over.
     */
    public static void setProgress(Object label, int value, int max) {
        if (canvas != null) {
            canvas.setProgress(label, value, max);
        }
    }
}
