package app.fb2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.BookException;
import app.CharCodec;
import app.LibraryEntry;
import app.Numbers;
import app.Paths;
import app.ResourceFile;
import app.TextProperties;

/**
 * Access to resource files.
 * The layout is:
 * 00-09: header, byte 07 holds the type (always 2)
 * 10: book text
 * at the end: properties block, its length stored in the last 4 bytes.
 * Pictures may come from a separate file named by the "bin_fn" property.
*/
public final class ResourceBookSource extends BaseExtractor {

	public ResourceBookSource(String bookname, int mode) {
		super(bookname, mode);
	}

	public final TextProperties extractDocument(boolean writeTc) throws IOException {
		ResourceFile rf = null;
		try {
			rf = ResourceFile.open(source, false);
			// load the properties
			byte[] block;
			int len = rf.getSize();
			// Only the last 10000 bytes are read, so the properties block and its length must fit
			// there.
			int textCount = len - 10;
			if (textCount > 10000) {
				textCount = 10000;
			}
			block = new byte[textCount];
			// The first 10 bytes are the header.
			rf.readInto(block, 0, 10);
			if (block[7] != 2) {
				throw new BookException(CharCodec.getText(71), source, null);
			}
			// Moves to len - textCount, so the block holds the file tail; e.g. 50000 bytes gives
			// 40000..49999.
			rf.skipBytes(len - textCount - 10, block, 0, textCount);
			rf.readInto(block, 0, textCount);
			// Little-endian length of the properties block that ends just before these 4 bytes.
			len = (block[textCount - 1] & 0xff) << 24 |
					(block[textCount - 2] & 0xff) << 16 |
					(block[textCount - 3] & 0xff) << 8 |
					(block[textCount - 4] & 0xff);

			ByteArrayInputStream bais = new ByteArrayInputStream(block, textCount - 4 - len, len);
			DataInputStream dis = new DataInputStream(bais);
			// readUTF reads its own 2-byte length prefix at the start of the block.
			return new TextProperties(dis.readUTF());
		} finally {
			ResourceFile.closeQuietly(rf);
		}
	}

	public final int extract(int format, byte[] buffer, int startPos, int offset, int maxChars, int imageMode,
			LibraryEntry entry) throws IOException {
		int bytesFetched = 0;
		ResourceFile rf = null;
		try {
			rf = ResourceFile.open(source, false);
			// startPos counts from the text start, after the 10 header bytes.
			rf.skipBytes(startPos + 10, buffer, offset, maxChars);
			bytesFetched = rf.readInto(buffer, offset, maxChars);
			if (imageMode == 2) {
				data = loadBinary(entry);
			}
		} finally {
			ResourceFile.closeQuietly(rf);
		}
		return bytesFetched;
	}

	/**
	 * Loads the separate picture file named by the "bin_fn" property.
	 * @param en entry holding the properties
	 * @return file content, or null if there is none
	 */
	private byte[] loadBinary(LibraryEntry en) {
		byte[] block = null;
		String binpath;
		// Without an entry or a "bin_fn" property there is no picture file.
		if (en == null || (binpath = en.getProp("bin_fn")) == null) {
			return null;
		}
		String picName = Paths.resolve(source, binpath);
		try {
			block = ResourceFile.readBytes(picName);
		} catch (IOException exc) {
			// ignore
		}
		return block;
	}

	/** Get image from binary format.
	 */
	protected final Image loadImage(Object data, int idx, LibraryEntry en) {
		// The property is "offset:length" into the picture file; "120:3400" selects bytes 120 to
		// 3519.
		String pro = en.getProp("binimg."+idx);
		int sep = pro.indexOf(':');
		int skip = Numbers.parseInt(pro.substring(0, sep), 0);
		int count = Numbers.parseInt(pro.substring(sep + 1), 0);
		return Image.createImage((byte[])data, skip, count);
	}

	public final void loadImages(Image[] images, String[] imageIds, Object data, LibraryEntry en) {
		fillImages(images, imageIds, data, en);
	}

}
