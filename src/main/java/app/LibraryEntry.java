/*
 * Keeps one shared list of entries, each pairing a public property text with a secret one that
 * holds the "s:" keys. load and save read and write the list as a count followed by two UTF
 * strings per entry, and writeLibrary and loadLibrary wrap that same layout in a file that begins
 * with a "tcbrlib" header and a version int. An entry's id is the "id" line that addLibrary puts
 * at the start of its property text, where getId and find look for it by prefix. loadLibrary adds
 * to the current list, skipping entries whose "file" value is already present.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class LibraryEntry {

  private final static Vector entries = new Vector();

  private TextProperties props;
  private TextProperties secretProps;

  private LibraryEntry(String props, String secretProps) {
    this.props = new TextProperties(props);
    this.secretProps = new TextProperties(secretProps);
  }

  public static void load(byte[] data) {
    // The list is emptied first; with null data it stays empty, and a read failure keeps whatever
    // entries were read before it.
    entries.removeAllElements();
    try {
      if (data != null) {
        DataInputStream in = new DataInputStream
          (new ByteArrayInputStream(data));
        int n = in.readInt();
        while (n-- > 0) {
          String propStr = in.readUTF();
          String secretPropStr = in.readUTF();
          entries.addElement(new LibraryEntry(propStr, secretPropStr));
        }
      }
    }
    catch (Exception e) {
      // ignore
    }
  }

  public static void save(DataOutputStream out) throws IOException {
    // The order must match load and loadLibrary: the count, then for each entry the public text
    // followed by the secret text.
    out.writeInt(entries.size());
    for (int i=0; i<entries.size(); ++i) {
      LibraryEntry entry = (LibraryEntry) entries.elementAt(i);
      out.writeUTF(entry.props.text);
      out.writeUTF(entry.secretProps.text);
    }
  }

  public static Vector getEntries() {
    return entries;
  }

  public static void readProgress(Object idOrEntry, int[] progress) {
    // -1 in both slots means no progress is known; slot 0 is the total, and slot 1 is the
    // position, which equals the total once "complete" is set.
    progress[1] = -1;
    progress[0] = -1;
    if (idOrEntry == null)
      return;
    LibraryEntry entry = idOrEntry instanceof String
      ? LibraryEntry.find((String)idOrEntry, false)
      : (LibraryEntry)idOrEntry;
    if (entry != null) {
      progress[0] = entry.props.getInt("total", -1);
      if (progress[0] > -1) {
        if (entry.props.getValue("complete") != null) {
          progress[1] = progress[0];
        }
        else {
          progress[1] = entry.props.getInt("maxpos", -1); 
        }
      }
    }
  }

  public static String writeLibrary(String filePath) {
    ResourceFile file = null;
    try {
      file = ResourceFile.open(filePath, true);
      DataOutputStream out = new DataOutputStream(file.openOutput());
      out.write("tcbrlib".getBytes());
      // The major version sits in the upper 16 bits with the lower bits zero, which is what
      // loadLibrary compares.
      out.writeInt(131072);
      save(out);
      if (ResourceIndex.enabled)
        ResourceIndex.instance.addPath(filePath);
    }
    catch (Exception e) {
      // Failures come back as text instead of being thrown; a null return means the write
      // succeeded.
      return e.toString();
    }
    finally {
      ResourceFile.closeQuietly(file);
    }
    return null;
  }

  public static int loadLibrary(String filePath) throws IOException {
    ResourceFile file = null;
    int count = 0;
    try {
      file = ResourceFile.open(filePath, false);
      DataInputStream in = new DataInputStream(file.openInput());
      byte[] magic = new byte["tcbrlib".length()];
      in.read(magic);
      if (!new String(magic).equals("tcbrlib")) {
        throw new BookException(CharCodec.format(70, new Object[]{filePath, "library"}), null, null);
      }
      int version = in.readInt();
      // only the major version (upper 16 bits) has to match
      if ((version & ~0xffff) != 131072) {
        throw new BookException(CharCodec.getText(71), null, null);
      }
      int n = in.readInt();
      // Existing entries are keyed by file path; imported entries with no "file" value or a path
      // already present are skipped, and count holds only the added ones.
      TextProperties existing = collectFiles();
      while (n-- > 0) {
        TextProperties tp = new TextProperties(in.readUTF());
        TextProperties stp = new TextProperties(in.readUTF());
        String file2 = tp.getValue("file");
        if (file2 != null && existing.getValue(file2) == null) {
          entries.addElement(new LibraryEntry(tp.text, stp.text));
          ++count;
        }
      }
    }
    finally {
      ResourceFile.closeQuietly(file);
    }
    return count;
  }

  public static TextProperties collectFiles() {
    TextProperties existing = new TextProperties();
    for (int i=0; i<entries.size(); ++i) {
      LibraryEntry entry = (LibraryEntry)entries.elementAt(i);
      String file = entry.props.getValue("file");
      if (file != null)
        existing.setValue(file, entry.getId());
    }
    return existing;
  }

  public static String addLibrary(TextProperties entry) {
    String id = ""+System.currentTimeMillis();
    // Any old id is removed and the new one is placed at the very start of the text, because getId
    // and find match only a leading id line.
    entry.setValue("id", null);
    entry.text = "\nid="+id + entry.text;

    entry.setValue("created", ""+System.currentTimeMillis());

    String label = entry.getValue("label");
    if (label == null || label.length() == 0) {
      String file = entry.getValue("file");
      // The label is the bare file name: "/books/tale.txt" gives p1=6 and p0=11, so "tale"; a name
      // without a dot runs to its end.
      int p0 = file.lastIndexOf('.');
      int p1 = file.lastIndexOf('/');
      label = file.substring(p1+1, p0 == -1 ? file.length() : p0);
      entry.setValue("label", label);
    }

    TextProperties secrets = new TextProperties();
    // Each key found is copied into secrets and then cleared from entry, so the next findKey call
    // moves on to another key.
    for (String key; (key = entry.findKey("s:")) != null; ) {
      secrets.setValue(key, entry.getValue(key));
      entry.setValue(key, null);
    }

    entries.addElement(new LibraryEntry(entry.text, secrets.text));
    return id;
  }

  public static void removeLibrary(String id) {
    LibraryEntry entry = LibraryEntry.find(id, false);
    if (entry != null)
      entries.removeElement(entry);
  }

  public final String getId() {
    if (props.text.startsWith("\nid=")) {
      // The id runs up to the next newline after the leading one; the 4 skips the "\nid=" prefix.
      int endIdx = props.text.indexOf('\n', 1);
      return props.text.substring(4, endIdx);
    }
    return null;
  }

  public final TextProperties getProps() {
    return props;
  }

  public final String getProp(String name) {
    // Names starting with "s:" are read from secretProps, while setProp and setInt write only to
    // props.
    return (name.startsWith("s:") ? secretProps:props).getValue(name);
  }

  public final int getInt(String name, int defaultValue) {
    return Numbers.parseInt(getProp(name), defaultValue);
  }

  public final void setProp(String name, String value) {
    props.setValue(name, value);
  }

  public final void setInt(String name, int value) {
    props.setInt(name, value);
  }

  public static LibraryEntry find(String id, boolean moveToFront) {
    if (id != null) {
      // Wrapping the id in newlines makes the match exact, so id "12" does not match an entry
      // starting "\nid=123\n".
      id = "\nid="+id+"\n";
      for (int i=0; i<entries.size(); ++i) {
        LibraryEntry entry = (LibraryEntry) entries.elementAt(i);
        if (entry.props.text.startsWith(id)) {
          // Moving a found entry to index 0 also makes save write it first.
          if (moveToFront && i != 0) {
            entries.removeElementAt(i);
            entries.insertElementAt(entry, 0);
          }
          return entry;
        }
      }
    }
    return null;
  }
}
