/*
 * Wraps a file connection from the JSR-75 file API, plus the input or output stream opened on it,
 * so callers read, write, size and close a file through one object; names ending in ".zip" are
 * read through a matching archive entry instead. open creates the connection, creating or
 * truncating the file when writing, and openInput and openOutput each open one stream on first use
 * and cache it. closeAll and closeQuietly release the streams before the connection and swallow
 * errors. The static helpers open, use and close a file in a single call.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class ResourceFile
{

	private String name;
	private FileConnection connection;
	private InputStream input;
    private OutputStream output;
	/**
	 * The raw file stream under the ZipInputStream; non-null only while a zip entry is open, and
	 * getSize uses that to choose entrySize.
	 */
	private InputStream zipInput;
	/**
	 * Size reported by the matched ZipEntry, which is -1 when the archive does not record it.
	 */
	private long entrySize;

	public static String[] listRoots()
	{
		return toStringArray(FileSystemRegistry.listRoots());
	}

	private static String toFileUrl(String name)
	{
		return new StringBuffer().append("file:///").append(name).toString();
	}

    /**
    * Loads an image from a file; returns null if it cannot be read.
    */
	public static Image loadImage(String name)
	{
		Image img = null;
		ResourceFile rf = null;
		try {
			rf = open(name, false);
			// Any failure, including a missing file or undecodable data, yields null; the file is
			// closed in every case.
			img = Image.createImage(rf.openInput());
		} catch (Exception ex) {
		} finally {
			closeQuietly(rf);
		}
		return img;
	}

    private ResourceFile(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final int getSize() throws IOException
    {
        // For plain files, -1 means the file does not exist; readBytes treats any negative size as
        // missing.
        return (zipInput != null)
            ? ((int) entrySize)
            : (connection.exists() ? ((int) connection.fileSize()) : -1);
    }

    /**
     * Accepts null and objects of any other type, which it ignores, and swallows close errors, so
     * finally blocks can pass it any slot of a resource array.
     */
    public static void closeQuietly(Object x)
    {
        if (x != null) {
            try {
                if (x instanceof ResourceFile) {
                    ((ResourceFile)x).closeAll();
                } else if (x instanceof InputStream) {
                    ((InputStream)x).close();
                } else if (x instanceof OutputStream) {
                    ((OutputStream)x).close();
                } else if (x instanceof Connection) {
                    ((Connection)x).close();                
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void closeAll()
    {
        // Fields are reset to null, so a second closeAll does nothing and a later openInput would
        // try to reopen through a null connection.
        closeQuietly(input); input = null;
        closeQuietly(zipInput); zipInput = null;
        closeQuietly(output); output = null;
        closeQuietly(connection); connection = null;
    }

    public final InputStream openInput() throws IOException
    {
        if (input == null) {
            if (!name.toLowerCase().endsWith(".zip")) {
                input = connection.openInputStream();
            } else {
                // a name like "book.txt.zip" opens the first entry whose name ends in ".txt"
                zipInput = connection.openInputStream();
                ZipInputStream zin = new ZipInputStream(zipInput);
                // For "books/a.txt.zip" (length 15), the search starts at index 10 and finds the
                // '.' at 7, so the wanted suffix is substring(7, 11) = ".txt".
                int extIdx =  name.lastIndexOf('.', name.length()-5);
                int slashIdx = name.lastIndexOf('/');
                // A dot before the last '/' belongs to a folder, not the file, so no entry is
                // searched and the exception below is thrown.
                if (extIdx > slashIdx) {
                    for (ZipEntry ze; ((ze = zin.getNextEntry()) != null); ) {
                        if (ze.getName().toLowerCase().endsWith(
                            name.substring(extIdx, name.length()-4).toLowerCase()
                        )) {
                            input = zin;
                            entrySize = ze.getSize();
                            break;
                        }
                    }
                }
                // No entry matched: both the zip stream and the raw stream are closed, and input
                // stays null so a later call would start over.
                if (input == null) {
                    closeQuietly(zin);
                    closeQuietly(zipInput); zipInput = null;
                    throw new IOException(new StringBuffer()
                        .append("No entry with extension '")
                        .append(extIdx > slashIdx ? name.substring(extIdx, name.length()-4) : "")
                        .append("' in archive ").append(name)
                        .toString());
                }
            }
        }
        return input;
    }

	public static ResourceFile open(String name, boolean for_writing) throws IOException
	{
		ResourceFile r = null;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(toFileUrl(name), for_writing ? Connector.READ_WRITE : Connector.READ);
            if (for_writing) {
                if (!fc.exists()) {
                    fc.create();
                } else {
                    fc.truncate(0);
                }
            }
			r = new ResourceFile(name);
			// Clearing fc hands ownership to r, so the catch closes the connection once, through
			// r.
			r.connection = fc; fc = null;
            // Zip archives are opened at once so a missing entry fails here and getSize has
            // entrySize ready.
            if (!for_writing && name.toLowerCase().endsWith(".zip")) {
                r.openInput();
            }
		} catch (IOException ex) {
			closeQuietly(fc);
			closeQuietly(r);
			throw ex;
		}
		return r;
	}

    public final int readInto(byte[] buf, int off, int len) throws IOException
    {
        InputStream in = openInput();
        int read = 0, grabbed = 0;
        // Stops when len is used up or read returns 0 or -1, so the result is below len only at
        // end of stream.
        for (; (len > 0) && ((grabbed = in.read(buf, off, len)) > 0); len -= grabbed) {
            off += grabbed;
            read += grabbed;
        }
        return read;
    }

    /** Writes the region of the array from index @param off size @param len to the file */
    public final void write(byte[] buf, int off, int len) throws IOException
    {
        openOutput().write(buf, off, len);
    }
	private static FileConnection openConnection(String name, boolean for_writing)
			throws IOException
	{
		return (FileConnection) Connector.open(toFileUrl(name), for_writing ? Connector.READ_WRITE : Connector.READ);
	}

	/** Reads and discards len bytes, at most chunk at a time, using buf from off as scratch space */
	public final void skipBytes(int len, byte[] buf, int off, int chunk) throws IOException
	{
        int grabbed;
		for (; len > 0; len -= grabbed) {
			// chunk shrinks to the bytes still owed; a negative read ends the skip early at end of
			// stream.
			if (chunk > len) chunk = len;
			grabbed = openInput().read(buf, off, chunk);
			if (grabbed < 0) break;
		}
	}

	/** Skips skip bytes of the named file, then reads up to len bytes into buf at off */
	public static int readResource(String name, byte[] buf, int skip, int off, int len) throws IOException
	{
		ResourceFile ref = null;
		try {
			ref = open(name, false);
			InputStream in = ref.openInput();
			int chunk = len;
			int grabbed;
			// Skipped bytes pass through buf as scratch, at most len per read; the data read
			// afterwards overwrites them at off.
			for (; skip > 0; skip -= grabbed) {
				if (chunk > skip) {
					chunk = skip;
				}
				grabbed = in.read(buf, off, chunk);
				if (grabbed < 0) break;
			}
			return ref.readInto(buf, off, len);
		} finally {
			closeQuietly(ref);
		}
	}

	public static int sizeOf(String name) throws IOException
	{
		ResourceFile rf = null;
		int r = 0;
		try {
			rf = open(name, false);
			r = rf.getSize();
		} finally {
			closeQuietly(rf);
		}
		return r;
	}

	public static String[] listDir(String path) throws IOException
	{
		Connection conn = Connector.open(toFileUrl(path), Connector.READ);
		try {
			return toStringArray(((FileConnection) conn).list());
		} catch (IOException ex) {
			// A folder that cannot be listed is dropped from the resource index before the error
			// propagates; the connection is closed either way.
			if (ResourceIndex.enabled) {
				ResourceIndex.instance.removeFolder(path, true);
			}
			throw ex;
		} finally {
			conn.close();
		}
	}

	private static String[] toStringArray(Enumeration en)
	{
		String[] r = null;
		// A null enumeration gives null, not an empty array.
		if (en != null) {
			Vector v = new Vector();
			while (en.hasMoreElements()) {
				v.addElement(en.nextElement());
			}
			r = new String[v.size()];
			v.copyInto(r);
		}
		return r;
	}

	public static byte[] readBytes(String path) throws IOException
	{
		ResourceFile ref = null;
		byte[] r = null;
		try {
			ref = open(path, false);
			int len;
			// Also thrown for a zip entry whose size is unknown.
			if ((len = ref.getSize()) < 0) {
				throw new IOException("No file " + path);
			}
			r = new byte[len];
			ref.readInto(r, 0, len);
		} finally {
			closeQuietly(ref);
		}
		return r;
	}

	public static void deleteFile(String name) throws IOException
	{
		// Opened read-write because FileConnection.delete needs write access.
		FileConnection fc = openConnection(name, true);
		try {
			fc.delete();
		} finally {
			fc.close();
		}
	}
    
    public final OutputStream openOutput() throws IOException
    {
        // Writes go wherever the stream starts; open has already truncated an existing file when
        // opened for writing.
        return (output != null) ? output : (output = connection.openOutputStream());
    }
}
