package app.fb2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.Base64;
import app.CharCodec;
import app.CharsetReader;
import app.LibraryEntry;
import app.Paths;
import app.ResourceFile;
import app.ScreenLayout;
import app.XmlParser;

/**
 * Parses FB2 books (with inline binaries) or HTML pages.
 * Pull events used: 1 end of document, 2 start tag, 3 end tag, 4 text.
 * Tag codes: 2 title, 3 paragraph, 4 line break, 5 inline style, 6 image,
 * 7 body, 8 script, 9 link, 10 book title, 11 binary.
 */
public final class Fb2BookParser extends TextExtractor {

	/** HTML tag codes. */
	private static final String htmlTags = wrapTag("|h1|h2|h3|h4|title|", 2) +
			wrapTag("|div|dd|p|", 3) +
			wrapTag("|br|", 4) +
			wrapTag("|i|b|", 5) +
			wrapTag("|img|", 6) + // image
			wrapTag("|a|", 9) + // link
			wrapTag("|script|", 8) + // script,applets
			wrapTag("|body|", 7);

	/** FB2 tag codes. */
	private static final String fb2Tags = wrapTag("|title|", 2) +
			wrapTag("|book-title|", 10) +
			wrapTag("|p|title|epigraph|section|empty-line|poem|v|subtitle|text-author|", 3) +
			wrapTag("|image|", 6) + // image
			wrapTag("|body|", 7) +
			wrapTag("|a|", 9) +
			wrapTag("|binary|", 11);

	/**
	 * Looks up a tag in a table built by wrapTag and returns its code, or 1 when absent; e.g. "br"
	 * in htmlTags gives 4, "span" gives 1. The first group listing a tag wins, so FB2 "title" maps
	 * to 2 although the code-3 group lists it too.
	 */
	private static int findTagCode(String tag, String tags) {
		int pos = 1;
		int index = 1;
		while ((pos = tags.indexOf(tag, pos)) != -1) {
			pos += tag.length();
			// Both neighbours must be '|', so "b" does not match inside "|br|".
			if (tags.charAt(pos - tag.length() - 1) != '|' || tags.charAt(pos) != '|') {
				continue; // substring
			}
			// The code is the char right after the NUL that ends this group.
			index = tags.charAt(tags.indexOf(0, pos) + 1);
			break;
		}
		return index;
	}

	/**
	 * Produces the group "|a|b|" followed by NUL and (char)c.
	 */
	private static String wrapTag(String tags, int c) {
		StringBuffer sb = new StringBuffer();
		sb.append(tags).append((char)0).append((char)c);
		return sb.toString();
	}

	private StringBuffer labelBuffer = new StringBuffer();
	private Vector ids;
	private boolean inlineImages;

	public Fb2BookParser(String bookname, int mode) {
		super(bookname, mode);
		this.inlineImages = mode == 1;
	}

	/** Parse the stream as FB2 or HTML content.
	 */
	protected final void parseStream(InputStream stream, int encodingMode, boolean parseAll,
			int imageMode) throws Exception {
		ids = new Vector();
		CharsetReader rr = new CharsetReader(stream, encodingMode, inlineImages ? 2 : 3);
		XmlParser xp = new XmlParser();
		xp.setInput(rr);
		if (inlineImages) {
			// binaryMode 3 when parseAll, 2 when imageMode is 2, otherwise 0.
			parseBody(xp, rr, parseAll ? 3 : imageMode == 2 ? 2 : 0);
		} else {
			parseHead(xp, rr);
		}
	}

	/** Parse content chunk.
	 * Also collect links' ids.
	 * @param xp
	 * @param rr
	 * @param binaryMode 0 reads text only, 2 fills the pending images, 3 reads all binaries
	 * @throws IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	private void parseBody(XmlParser xp, CharsetReader rr, int binaryMode) throws IOException, org.xmlpull.v1.XmlPullParserException {
		int bodyhead = 0;
		boolean bodyfound = false;
		int chapterIndex = 0;
		int labelPos = -1;
		int[] range = new int[2];
		char[] charTable = null;
		boolean convert = false;
		boolean spaceRead = false;
		// Index of the image whose binary element is open; while not -1, text events are base64
		// data.
		int onlyBinaryAfterImage = -1;
		int tag = xp.getEventType();
		pendingStyle = 0;
		while (tag != 1) {
			tag = xp.next();
			String etag = xp.getName();
			int type = 1;
			if (tag == 2 || tag == 3) {
				etag = etag.toLowerCase();
				type = findTagCode(etag, fb2Tags);
			}
			if (tag == 2 || tag == 3) {
				if (type == 11) {
					if (binaryMode == 0) {
						// Text-only mode stops at the first binary element.
						break; // binary
					}
					if (imageIds.size() == 0) {
						return; // no images -- no job
					}
					if (tag == 2) {
						String id = xp.getAttributeValue(null, "id");
						if (id != null) {
							if (binaryMode == 3) {
								// Mode 3 finds the index through the "s:imgid.N" entries, scanning
								// until a gap.
								for (int i = 0; ; i++) {
									String imageId = meta.getValue("s:imgid."+i);
									if (imageId == null) {
										break;
									}
									if (imageId.equals(id)) {
										onlyBinaryAfterImage = i;
										break;
									}
								}
								continue;
							}
							Object[] images;
							// The pending array is built once from imageIds; found ids are later
							// replaced by their decoded bytes.
							if (data != null) {
								images = (Object[])data;
							} else {
								images = new Object[imageIds.size()];
								imageIds.copyInto(images);
								data = images;
							}
							for (int i = 0; i < images.length; i++) {
								// Entries already decoded are byte arrays and no longer match an
								// id.
								if (id.equals(images[i])) {
									onlyBinaryAfterImage = i;
									break;
								}
							}
						}
					} else {
						if (onlyBinaryAfterImage != -1) {
							onlyBinaryAfterImage = -1;
							if (binaryMode == 2) {
								// stop once every image id has been replaced by its data
								boolean pending = false;
								for (int i = 0; i < ((Object[])data).length; i++) {
									if (((Object[])data)[i] instanceof String) {
										pending = true;
										break;
									}
								}
								if (!pending) {
									return;
								}
							}
						}
					}
					continue;
				}
				if (type == 7) {
					bodyfound = tag == 2;
					if (!bodyfound) { // get past 1st </body>
						bodyhead++;
					}
				}
				// add index
				if (bodyhead > 0 && bodyfound && tag == 2) {
					String atr = xp.getAttributeValue(null, "id");
					if (atr != null) {
						int idx = ids.indexOf(atr);
						if (idx != -1) {
							meta.setInt("s:tgid."+idx, position);
						}
					}
				}
				if (type == 3 || type == 2) {
					// Code 2 overrides the code 1 set by a line break, never the reverse.
					pendingStyle = 2;
				}
				if (type == 6) { // image
					if (tag == 2) {
						String imName = xp.getAttributeValue("ANY_NAMESPACE", "href");
						if (imName != null) {
							// Drops the first character, the '#' of the in-document reference.
							imName = imName.substring(1);
							appendImage(imName, convert);
						}
					}
				}
				else if (type == 2 || type == 10) {
					// title or subtitle
					if (tag == 2) {
						// The four-argument appendText with null source only clears labelBuffer;
						// nothing is written.
						appendText(null, 0, 0, null); // mark it
						labelPos = position;
					} else {
						String lastLabel = labelBuffer.toString();
						if (type == 10) {
							meta.setValue("label", lastLabel);
						} else {
							// Stored as "position:label", e.g. "1520:Chapter One".
							meta.setValue("s:chap."+chapterIndex, ""+labelPos+':'+lastLabel);
							chapterIndex++;
						}
						appendText(null, 0, 0, null); // flush it
						labelPos = -1;
					}
					// Skips link handling, so title tags never open or close a link.
					continue;
				}
				// <a> </a>
				else if (type == 9) {
					labelPos = handleLink(tag == 2 ? xp.getAttributeValue("ANY_NAMESPACE", "href") : null, tag == 2, tag == 2 ? -1 : labelPos);
				}
			} else if (tag == 4) {
				if (!spaceRead) {
					// Loaded once, on the first text event; it also sets the encoding field read
					// on the next line, so the order matters.
					charTable = loadCharTable(rr.encodingMode, rr.charsetName);
					spaceRead = true;
					convert = CharCodec.isNativeEncoding(encoding);
				}
				char[] source = xp.getTextCharacters(range);
				if (onlyBinaryAfterImage != -1) {
					decodeBinary(onlyBinaryAfterImage, source, range[0], range[1], rr);
					continue;
				}
				if (labelPos >= 0) {
					appendText(source, range[0], range[0]+range[1], charTable);
				}
				if (bodyfound) {
					progress = rr.getPosition();
					appendText(source, range[0], range[0]+range[1], convert, !convert);
					// Binary modes must read past the limit to reach the binary elements.
					if (binaryMode == 0 && reachedLimit()) {
						return;
					}
				}
			}
		}
	}

	/** Store a base64 chunk either in the image data or as a binary segment.
	 * @param imIndex to write to
	 * @param source data for chunk
	 * @param p start of chunk
	 * @param count of chars
	 * @param rr for info
	 */
	private void decodeBinary(int imIndex, char[] source, int p, int count, CharsetReader rr) {
		// Moves non-whitespace chars left in place, so the base64 text occupies s up to p without
		// line breaks.
		int s = p;
		for (int i = p, to = p+count; i < to; i++) {
			char ch = source[i];
			if (ch <= ' ') {
				continue;
			}
			if (i > p) {
				source[p] = ch;
			}
			p++;
		}
		byte[] pic = Base64.decode(source, s, p);
		// With a pending image array the bytes replace the id; otherwise they are stored as a
		// binary segment.
		if (data != null) {
			((Object[])data)[imIndex] = pic;
		} else {
			progress = rr.getPosition();
			appendBinary(imIndex, pic);
		}
	}

	/** Parse an HTML page: titles, links, images and body text.
	 * @param xp
	 * @param rr
	 * @throws IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	private void parseHead(XmlParser xp, CharsetReader rr) throws IOException, org.xmlpull.v1.XmlPullParserException {
		// HTML pages are often not well-formed XML.
		xp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		int[] range = new int[2];
		int tag = xp.getEventType();
		pendingStyle = 0;
		int chapterIndex = 0;
		boolean header = false; // we are in h tag
		int labelPos = -1;
		boolean bodyfound = false;
		boolean spaceRead = false;
		char[] charTable = null;
		boolean convert = false;
		boolean inScript = false; // inside a script
		while (tag != 1) {
			tag = xp.next();
			String etag = xp.getName();
			int type = 1;
			if (tag == 2 || tag == 3) {
				etag = etag.toLowerCase();
				type = findTagCode(etag, htmlTags);
			}
			if (type == 8) {
				inScript = tag == 2;
			}
			if (type == 7) {
				bodyfound = tag == 2;
			}
			if (type == 3 || type == 2) {
				pendingStyle = 2;
			} else if (type == 4) {
				if (pendingStyle != 2) {
					pendingStyle = 1;
				}
			}
			// <a> </a>
			if (type == 9) {
				if (tag == 2) {
					String imName;
					// A name attribute marks a link target; href is read only when name is absent.
					imName = xp.getAttributeValue(null, "name");
					if (imName != null) {
						// starting link
						int idx = ids.indexOf(imName);
						if (idx != -1) {
							meta.setInt("s:tgid."+idx, position);
						}
					} else {
						imName = xp.getAttributeValue(null, "href");
						if (imName != null) {
							labelPos = handleLink(imName, true, -1);
						}
					}
				} else {
					labelPos = handleLink(null, false, labelPos);
				}
			}
			else if (type == 6) { // image
				if (tag == 2) {
					String imName = xp.getAttributeValue(null, "src");
					if (imName != null) {
						appendImage(imName, convert);
					}
				}
			}
			else if (type == 2) {
				// title (real title or chapter)
				if (tag == 2) {
					appendText(null, 0, 0, null); // mark it
					// Only <title> sets the book label; h1 to h4 become chapters.
					header = etag.toLowerCase().equals("title");
					labelPos = position;
				} else {
					String lastLabel = labelBuffer.toString();
					if (header) {
						meta.setValue("label", lastLabel);
					} else {
						meta.setValue("s:chap."+chapterIndex, ""+labelPos+':'+lastLabel);
					}
					appendText(null, 0, 0, null); // flush it
					labelPos = -1;
					if (!header) {
						chapterIndex++;
					}
					header = false;
				}
				// Skips the text branch.
				continue;
			}
			else if (tag == 4) {
				if (!spaceRead) {
					charTable = loadCharTable(rr.encodingMode, rr.charsetName);
					spaceRead = true;
					convert = CharCodec.isNativeEncoding(encoding);
				}
				char[] source = xp.getTextCharacters(range);
				if (header || labelPos >= 0) {
					appendText(source, range[0], range[0]+range[1], charTable);
				}
				// Script contents never reach the page text.
				if (bodyfound && !inScript) {
					progress = rr.getPosition();
					appendText(source, range[0], range[0]+range[1], convert, !convert);
					if (reachedLimit()) {
						return;
					}
				}
			}
		}
	}

	/** Add anchor on link start, store the link label on link end.
	 * <br/><a href="#1">Kiwi and pineapple</a><br/>
	 * @return position of the open link, or -1
	 */
	private int handleLink(String href, boolean start, int labelPos) {
		if (start) {
			labelPos = -1;
			if (href == null) {
				return labelPos;
			}
			// Only in-document links ("#id") are marked; any other href returns -1.
			if (href.startsWith("#")) {
				href = href.substring(1);
			} else {
				return labelPos;
			}
			labelPos = position;
			appendText(null, 0, 0, null); // flush it
			// Repeated hrefs share one index, which is also the key of "s:tgid.N".
			int idx = ids.indexOf(href);
			if (idx == -1) {
				idx = ids.size();
				ids.addElement(href);
			}
			appendHex(labelPos, 33554432, idx); // link start
		} else if (labelPos != -1) {
			String label = labelBuffer.toString();
			// Labels are cut to 20 chars; an empty one becomes "Link #" plus the position.
			if (label.length() > 20) {
				label = label.substring(0, 20);
			}
			if (label.length() == 0) {
				label = "Link #"+labelPos;
			}
			meta.setValue("s:hreflabel."+labelPos, label);
			appendText(null, 0, 0, null); // flush it
			labelPos = -1;
		}
		return labelPos;
	}

	/** Make sure we have char table to match encoding.
	 * @param encodingMode passed from parser, 0 when only a charset name is known
	 * @param encodingName from parser
	 * @return char table, or null when none is needed
	 */
	private char[] loadCharTable(int encodingMode, String encodingName) {
		char[] charTable = null;
		encoding = encodingMode;
		// Mode 0 means only a charset name is known; when its table does not load, the default
		// table and encoding are used.
		if (encodingMode == 0) {
			encoding = CharCodec.defaultEncoding;
			if (encodingName == null) {
				charTable = CharCodec.defaultTable;
			} else {
				charTable = new char[256];
				String encoding2 = CharCodec.loadTable(encodingName, charTable);
				if (encoding2 == null) {
					charTable = CharCodec.defaultTable;
				} else {
					encoding = CharCodec.encodingCode(encoding2);
				}
			}
		} else if (encodingMode == CharCodec.defaultEncoding) {
			charTable = CharCodec.defaultTable;
		} else if (!CharCodec.isNativeEncoding(encodingMode)) {
			charTable = new char[256];
			String encodingName2 = CharCodec.loadTable(new Integer(encodingMode), charTable);
			if (encodingName2 == null) {
				charTable = CharCodec.defaultTable;
				encoding = CharCodec.defaultEncoding;
			}
		}
		return charTable;
	}

	/**
	 * Collapses each whitespace run to one space and drops trailing whitespace; "  a \n b  " gives
	 * " a b". Chars below 256 go through charTable when given.
	 */
	private void appendText(char[] source, int from, int to, char[] charTable) {
		StringBuffer sb = labelBuffer;
		if (source == null) {
			sb.setLength(0);
			return;
		}
		boolean space = false;
		for (int i = from; i < to; i++) {
			char ch = source[i];
			if (ch <= ' ') {
				space = true; // compress white space
			} else {
				if (space) {
					sb.append(' ');
					space = false;
				}
				sb.append(charTable == null || ch >= 256 ? ch : charTable[ch]);
			}
		}
	}

	/** @see TextExtractor#loadImage
	 * @param idx index of image
	 */
	protected final Image loadImage(Object data, int idx, LibraryEntry en) {
		Image image = null;
		if (inlineImages) {
			Object[] images = (Object[])data;
			image = Image.createImage((byte[])images[idx], 0, ((byte[])images[idx]).length);
		}
		return image;
	}

	/** @see TextExtractor#loadImages
	 */
	public final void loadImages(Image[] images, String[] imageIds, Object data, LibraryEntry en) {
		if (inlineImages) {
			fillImages(images, imageIds, data, en);
		} else {
			// Images of an HTML page are files relative to its folder; slots already filled are
			// kept.
			String folder = Paths.directoryOf(source);
			for (int i = 0; i < imageIds.length; i++) {
				if (imageIds[i] != null) {
					if (images[i] == null) {
						images[i] = ResourceFile.loadImage(""+folder+'/'+imageIds[i]);
						if (images[i] == null) {
							// Falls back to an icon when the file cannot be loaded.
							images[i] = ScreenLayout.icons[14];
						}
					}
				}
			}
		}
	}

}
