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
	private static final String headingTags = wrapTag("|h1|h2|h3|h4|title|", 2) +
			wrapTag("|div|dd|p|", 3) +
			wrapTag("|br|", 4) +
			wrapTag("|i|b|", 5) +
			wrapTag("|img|", 6) + // image
			wrapTag("|a|", 9) + // link
			wrapTag("|script|", 8) + // script,applets
			wrapTag("|body|", 7);

	/** FB2 tag codes. */
	private static final String bodyTags = wrapTag("|title|", 2) +
			wrapTag("|book-title|", 10) +
			wrapTag("|p|title|epigraph|section|empty-line|poem|v|subtitle|text-author|", 3) +
			wrapTag("|image|", 6) + // image
			wrapTag("|body|", 7) +
			wrapTag("|a|", 9) +
			wrapTag("|binary|", 11);

	private static int findTagCode(String tag, String tags) {
		int pos = 1;
		int index = 1;
		while ((pos = tags.indexOf(tag, pos)) != -1) {
			pos += tag.length();
			if (tags.charAt(pos - tag.length() - 1) != '|' || tags.charAt(pos) != '|') {
				continue; // substring
			}
			index = tags.charAt(tags.indexOf(0, pos) + 1);
			break;
		}
		return index;
	}

	private static String wrapTag(String tags, int c) {
		StringBuffer sb = new StringBuffer();
		sb.append(tags).append((char)0).append((char)c);
		return sb.toString();
	}

	private StringBuffer textBuffer2 = new StringBuffer();
	private Vector ids;
	private boolean inlineImages;

	public Fb2BookParser(String bookname, int mode) {
		super(bookname, mode);
		this.inlineImages = mode == 1;
	}

	/** Parse the stream as FB2 or HTML content.
	 */
	protected final void parseStream(InputStream mainIstream, int encodingMode, boolean binaryJg,
			int imageMode) throws Exception {
		ids = new Vector();
		CharsetReader rr = new CharsetReader(mainIstream, encodingMode, inlineImages ? 2 : 3);
		XmlParser xp = new XmlParser();
		xp.setInput(rr);
		if (inlineImages) {
			parseBody(xp, rr, binaryJg ? 3 : imageMode == 2 ? 2 : 0);
		} else {
			parseHead(xp, rr);
		}
	}

	/** Parse content chunk.
	 * Also collect links' ids.
	 * @param xp
	 * @param rr
	 * @param ppfm 0 reads text only, 2 fills the pending images, 3 reads all binaries
	 * @throws IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	private void parseBody(XmlParser xp, CharsetReader rr, int ppfm) throws IOException, org.xmlpull.v1.XmlPullParserException {
		int bodyhead = 0;
		boolean bodyfound = false;
		int chapterIndex = 0;
		int poslc = -1;
		int[] atrarr = new int[2];
		char[] tmp = null;
		boolean convert = false;
		boolean spaceRead = false;
		int onlyBinaryAfterImage = -1;
		int tag = xp.getEventType();
		pendingStyle = 0;
		while (tag != 1) {
			tag = xp.next();
			String etag = xp.getName();
			int type = 1;
			if (tag == 2 || tag == 3) {
				etag = etag.toLowerCase();
				type = findTagCode(etag, bodyTags);
			}
			if (tag == 2 || tag == 3) {
				if (type == 11) {
					if (ppfm == 0) {
						break; // binary
					}
					if (imageIds.size() == 0) {
						return; // no images -- no job
					}
					if (tag == 2) {
						String imid = xp.getAttributeValue(null, "id");
						if (imid != null) {
							if (ppfm == 3) {
								for (int i = 0; ; i++) {
									String see = meta.getValue("s:imgid."+i);
									if (see == null) {
										break;
									}
									if (see.equals(imid)) {
										onlyBinaryAfterImage = i;
										break;
									}
								}
								continue;
							}
							Object[] images;
							if (data != null) {
								images = (Object[])data;
							} else {
								images = new Object[imageIds.size()];
								imageIds.copyInto(images);
								data = images;
							}
							for (int i = 0; i < images.length; i++) {
								if (imid.equals(images[i])) {
									onlyBinaryAfterImage = i;
									break;
								}
							}
						}
					} else {
						if (onlyBinaryAfterImage != -1) {
							onlyBinaryAfterImage = -1;
							if (ppfm == 2) {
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
					pendingStyle = 2;
				}
				if (type == 6) { // image
					if (tag == 2) {
						String imName = xp.getAttributeValue("ANY_NAMESPACE", "href");
						if (imName != null) {
							imName = imName.substring(1);
							appendImage(imName, convert);
						}
					}
				}
				else if (type == 2 || type == 10) {
					// title or subtitle
					if (tag == 2) {
						appendText(null, 0, 0, null); // mark it
						poslc = position;
					} else {
						String lastLabel = textBuffer2.toString();
						if (type == 10) {
							meta.setValue("label", lastLabel);
						} else {
							meta.setValue("s:chap."+chapterIndex, ""+poslc+':'+lastLabel);
							chapterIndex++;
						}
						appendText(null, 0, 0, null); // flush it
						poslc = -1;
					}
					continue;
				}
				// <a> </a>
				else if (type == 9) {
					poslc = handleLink(tag == 2 ? xp.getAttributeValue("ANY_NAMESPACE", "href") : null, tag == 2, tag == 2 ? -1 : poslc);
				}
			} else if (tag == 4) {
				if (!spaceRead) {
					tmp = loadCharTable(rr.encodingMode, rr.charsetName);
					spaceRead = true;
					convert = CharCodec.isNativeEncoding(encoding);
				}
				char[] source = xp.getTextCharacters(atrarr);
				if (onlyBinaryAfterImage != -1) {
					decodeBinary(onlyBinaryAfterImage, source, atrarr[0], atrarr[1], rr);
					continue;
				}
				if (poslc >= 0) {
					appendText(source, atrarr[0], atrarr[0]+atrarr[1], tmp);
				}
				if (bodyfound) {
					progress = rr.getPosition();
					appendText(source, atrarr[0], atrarr[0]+atrarr[1], convert, !convert);
					if (ppfm == 0 && reachedLimit()) {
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
		xp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		int[] atrarr = new int[2];
		int tag = xp.getEventType();
		pendingStyle = 0;
		int chapterIndex = 0;
		boolean header = false; // we are in h tag
		int poslc = -1;
		boolean bodyfound = false;
		boolean spaceRead = false;
		char[] tmp = null;
		boolean convert = false;
		boolean extratitle = false; // inside a script
		while (tag != 1) {
			tag = xp.next();
			String etag = xp.getName();
			int type = 1;
			if (tag == 2 || tag == 3) {
				etag = etag.toLowerCase();
				type = findTagCode(etag, headingTags);
			}
			if (type == 8) {
				extratitle = tag == 2;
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
							poslc = handleLink(imName, true, -1);
						}
					}
				} else {
					poslc = handleLink(null, false, poslc);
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
					header = etag.toLowerCase().equals("title");
					poslc = position;
				} else {
					String lastLabel = textBuffer2.toString();
					if (header) {
						meta.setValue("label", lastLabel);
					} else {
						meta.setValue("s:chap."+chapterIndex, ""+poslc+':'+lastLabel);
					}
					appendText(null, 0, 0, null); // flush it
					poslc = -1;
					if (!header) {
						chapterIndex++;
					}
					header = false;
				}
				continue;
			}
			else if (tag == 4) {
				if (!spaceRead) {
					tmp = loadCharTable(rr.encodingMode, rr.charsetName);
					spaceRead = true;
					convert = CharCodec.isNativeEncoding(encoding);
				}
				char[] source = xp.getTextCharacters(atrarr);
				if (header || poslc >= 0) {
					appendText(source, atrarr[0], atrarr[0]+atrarr[1], tmp);
				}
				if (bodyfound && !extratitle) {
					progress = rr.getPosition();
					appendText(source, atrarr[0], atrarr[0]+atrarr[1], convert, !convert);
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
	private int handleLink(String imName, boolean start, int poslc) {
		if (start) {
			poslc = -1;
			if (imName == null) {
				return poslc;
			}
			if (imName.startsWith("#")) {
				imName = imName.substring(1);
			} else {
				return poslc;
			}
			poslc = position;
			appendText(null, 0, 0, null); // flush it
			int idx = ids.indexOf(imName);
			if (idx == -1) {
				idx = ids.size();
				ids.addElement(imName);
			}
			appendHex(poslc, 33554432, idx); // link start
		} else if (poslc != -1) {
			String label = textBuffer2.toString();
			if (label.length() > 20) {
				label = label.substring(0, 20);
			}
			if (label.length() == 0) {
				label = "Link #"+poslc;
			}
			meta.setValue("s:hreflabel."+poslc, label);
			appendText(null, 0, 0, null); // flush it
			poslc = -1;
		}
		return poslc;
	}

	/** Make sure we have char table to match encoding.
	 * @param tp passed from parser, 0 when only a charset name is known
	 * @param encodingName from parser
	 * @return char table, or null when none is needed
	 */
	private char[] loadCharTable(int tp, String encodingName) {
		char[] tmp = null;
		encoding = tp;
		if (tp == 0) {
			encoding = CharCodec.defaultEncoding;
			if (encodingName == null) {
				tmp = CharCodec.defaultTable;
			} else {
				tmp = new char[256];
				String encoding2 = CharCodec.loadTable(encodingName, tmp);
				if (encoding2 == null) {
					tmp = CharCodec.defaultTable;
				} else {
					encoding = CharCodec.encodingCode(encoding2);
				}
			}
		} else if (tp == CharCodec.defaultEncoding) {
			tmp = CharCodec.defaultTable;
		} else if (!CharCodec.isNativeEncoding(tp)) {
			tmp = new char[256];
			String encodingName2 = CharCodec.loadTable(new Integer(tp), tmp);
			if (encodingName2 == null) {
				tmp = CharCodec.defaultTable;
				encoding = CharCodec.defaultEncoding;
			}
		}
		return tmp;
	}

	private void appendText(char[] source, int from, int tnz, char[] tmp) {
		StringBuffer sb = textBuffer2;
		if (source == null) {
			sb.setLength(0);
			return;
		}
		boolean b4 = false;
		for (int i = from; i < tnz; i++) {
			char ch = source[i];
			if (ch <= ' ') {
				b4 = true; // compress white space
			} else {
				if (b4) {
					sb.append(' ');
					b4 = false;
				}
				sb.append(tmp == null || ch >= 256 ? ch : tmp[ch]);
			}
		}
	}

	/** @see TextExtractor#loadImage
	 * @param idx index of image
	 */
	protected final Image loadImage(Object data, int idx, LibraryEntry en) {
		Image i = null;
		if (inlineImages) {
			Object[] imref = (Object[])data;
			i = Image.createImage((byte[])imref[idx], 0, ((byte[])imref[idx]).length);
		}
		return i;
	}

	/** @see TextExtractor#loadImages
	 */
	public final void loadImages(Image[] icons, String[] imageIds, Object data, LibraryEntry en) {
		if (inlineImages) {
			fillImages(icons, imageIds, data, en);
		} else {
			String iprefix = Paths.directoryOf(source);
			for (int i = 0; i < imageIds.length; i++) {
				if (imageIds[i] != null) {
					if (icons[i] == null) {
						icons[i] = ResourceFile.loadImage(""+iprefix+'/'+imageIds[i]);
						if (icons[i] == null) {
							icons[i] = ScreenLayout.icons[14];
						}
					}
				}
			}
		}
	}

}
