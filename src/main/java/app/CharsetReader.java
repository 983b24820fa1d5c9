/*
 * Decodes bytes from an InputStream into chars as UTF-16LE (-1), UTF-16BE (-2), UTF-8 (-3), one
 * char per byte (any other mode), or a mode picked from the first bytes (-4). Reads are served
 * from charBuffer; when it runs dry, fillBuffer decodes rawBuffer into it and calls readMore to
 * compact rawBuffer and refill it from the stream, up to 12000 bytes at a time. The first readMore
 * allocates rawBuffer, resolves mode -4 through detectEncoding and skips a UTF-16 byte order mark.
 * chunkOffset and chunkBytes record the byte range behind the current chars so getPosition can
 * estimate a byte offset.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class CharsetReader extends Reader {

    InputStream stream;
    /**
     * Holds undecoded bytes between rawPos and rawLimit; allocated by the first readMore, so it
     * stays null until the first fill.
     */
    private byte[] rawBuffer;
    private char[] charBuffer;
    private final char[] singleChar = new char[1];
    /**
     * Mode codes as tested in decodeChunk and readMore; detectEncoding replaces -4 during the
     * first read.
     */
    public int encodingMode;
    /**
     * Set by detectEncoding to a declared charset other than UTF-8; a UTF-8 declaration switches
     * the mode to -3 and clears it again.
     */
    public String charsetName;

    /**
     * Bit value 1 allows an HTML meta scan and bit value 2 an XML header scan during detection;
     * with neither bit set, undetected text is read one byte per char.
     */
    private int flags;

    private int rawPos;
    private int rawLimit;
    private int charPos;
    private int charLimit;
    /**
     * Set once a stream read returns nothing before rawBuffer is full; after that readMore reads
     * no more.
     */
    private boolean endOfStream;
    private int chunkOffset = 0;  // stream offset of the bytes of the chars in charBuffer
    private int chunkBytes = 0;   // and their count
    /**
     * Count of all bytes taken from the stream, so totalRead minus the undecoded bytes in
     * rawBuffer is the stream offset of rawPos.
     */
    private int totalRead = 0;

    public CharsetReader(InputStream stream, int encodingMode, int readFlags) {
        this.encodingMode = encodingMode;
        this.stream = stream;
        this.flags = readFlags;
        this.endOfStream = false;
        this.rawPos = 0;
        this.rawLimit = 0;
        this.charPos = 0;
        this.charLimit = 0;
        this.charBuffer = new char[9000 + 1];  // room for the second half of a surrogate pair
    }

    public final int read() throws IOException {
        // Fast path: a buffered char is returned without going through the array read.
        if (charPos < charLimit) {
            return charBuffer[charPos++];
        }
        int n = read(singleChar, 0, 1);
        // The array read returns -1 at end of stream, so n <= 0 maps to -1.
        return (n <= 0) ? -1 : singleChar[0];
    }

    public final int read(char[] dest, int off, int len) throws IOException {
        if (len <= 0) return 0;
        int index = off;
        while (len > 0) {
            int available;
            // Copies as much of the buffered chars as fits, then refills only if the caller still
            // wants more.
            if ((available = charLimit - charPos) > 0) {
                int chunkLen = (len < available) ? len : available;
                System.arraycopy(charBuffer, charPos, dest, index, chunkLen);
                len -= chunkLen;
                charPos += chunkLen;
                index += chunkLen;
            }

            if (len > 0) {
                if (!fillBuffer()) {
                    break;
                }
            }
        }
        // Returns -1 only when nothing was copied; a short read at end of stream still returns its
        // count.
        return (index > off) ? (index - off) : -1;
    }

    private int decodeChunk(int outPos) {
        // -3: UTF-8
        if (encodingMode == -3) {
            return decodeUtf8(outPos);
        }

        byte[] src = rawBuffer;
        char[] dst = charBuffer;
        int enc = encodingMode;
        // Output stops at 9000 chars, so one call can leave bytes undecoded for the next fill. In
        // mode -1 the bytes 0x41 0x00 give 'A'; in mode -2 the bytes 0x00 0x41 do.
        int limit = (rawLimit < 12000) ? rawLimit : 12000;
        int inPos = rawPos;
        while (inPos < limit && outPos < 9000) {
            int c = 0xFF & src[inPos++];
            // -1: UTF-16LE, -2: UTF-16BE, otherwise one byte per char
            if (enc == -1) {
                c |= (0xFF & src[inPos++]) << 8;
            } else if (enc == -2) {
                c = (c << 8) | (0xFF & src[inPos++]);
            }
            dst[outPos++] = (char) c;
        }
        rawPos = inPos;

        return outPos;
    }

    private int decodeUtf8(int outPos) {
        byte[] src = rawBuffer;
        char[] dst = charBuffer;
        int inPos = rawPos;
        // Near the end of a full buffer, decoding stops 4 bytes short so a multi-byte sequence is
        // not cut at the buffer end; readMore then moves the rest to the front. At end of stream
        // all bytes are decoded.
        int limit = (rawLimit + 4 > 12000 && !endOfStream) ? (12000 - 4) : rawLimit;

        while (inPos < limit && outPos < 9000) {
            char c;

            if ((src[inPos] & 0x80) == 0) {
                c = (char)src[inPos];
            }
            else if ((src[inPos] & 0xE0) == 0xC0) {
                c = 0;
                c |= ((src[inPos] & 0x1F) << 6);
                c |= ((src[++inPos] & 0x3F) << 0);
            }
            else if ((src[inPos] & 0xF0) == 0xE0) {
                c = 0;
                c |= ((src[inPos] & 0x0F) << 12);
                c |= ((src[++inPos] & 0x3F) << 6);
                c |= ((src[++inPos] & 0x3F) << 0);
            }
            else if ((src[inPos] & 0xF8) == 0xF0) {
                int cp = 0;
                cp |= ((src[inPos] & 0x07) << 18);
                cp |= ((src[++inPos] & 0x3F) << 12);
                cp |= ((src[++inPos] & 0x3F) << 6);
                cp |= ((src[++inPos] & 0x3F) << 0);
                dst[outPos++] = (char) (0xD800 + ((cp - 0x10000) >> 10));
                c = (char) (0xDC00 | (cp & 0x3FF));
            }
            else {
                // Any other lead byte becomes '?' and only that byte is consumed.
                c = '?';
            }

            dst[outPos++] = c;
            ++inPos;
        }

        rawPos = inPos;
        return outPos;
    }

    private boolean fillBuffer() throws IOException {
        int outPos = 0;
        // The stream offset of the first byte not yet decoded, which becomes the start of this
        // chunk.
        chunkOffset = totalRead - (rawLimit - rawPos);
        while (outPos < 9000) {
            if (rawPos < rawLimit) {
                outPos = decodeChunk(outPos);
            }
            // Fetches more bytes only while the char buffer has room; stops when the stream gives
            // nothing more.
            if (outPos >= 9000 || !readMore()) {
                break;
            }
        }
        // Bytes decoded into this chunk, used by getPosition to spread them over the chars.
        chunkBytes = totalRead - (rawLimit - rawPos) - chunkOffset;
        this.charPos = 0;
        this.charLimit = outPos;
        return this.charLimit > this.charPos;

    }

    /** The offset in the stream of the next char, its bytes taken as spread evenly over the chars of the buffer. */
    public final int getPosition() {
        // E.g. chunkOffset 1000, chunkBytes 300, charLimit 100, charPos 50 gives 1000 + 300 * 50 /
        // 100 = 1150; the long product keeps chunkBytes * charPos from overflowing int.
        return chunkOffset + (charLimit > 0 ? (int) ((long) chunkBytes * charPos / charLimit) : 0);
    }

    private boolean readMore() throws IOException {
        if (endOfStream) {
            return false;
        }
        boolean firstRead;
        int need;

        if (rawBuffer == null) {
            rawBuffer = new byte[12000];
            firstRead = true;
        } else {
            firstRead = false;
            need = rawLimit - rawPos;
            // Undecoded bytes left after rawPos are moved to the front so the next read appends to
            // them.
            if (need > 0 && rawPos != 0) {
                System.arraycopy(rawBuffer, rawPos, rawBuffer, 0, need);
                rawLimit = need;
            } else {
                rawLimit = 0;
            }
            rawPos = 0;
        }
        need = 12000 - rawLimit;

        // Loops because a stream read may return fewer bytes than asked; a read of 0 or -1 ends
        // the loop.
        while (need > 0) {
            int bytesRead = stream.read(rawBuffer, rawLimit, need);
            if (bytesRead > 0) {
                totalRead += bytesRead;
                rawLimit += bytesRead;
                need -= bytesRead;
            } else {
                break;
            }
        }

        if (need > 0) {
            endOfStream = true;
        }

        // -4: detect the encoding from the first chunk
        if (firstRead && encodingMode == -4) {
            encodingMode = detectEncoding(rawBuffer, flags);
        }

        if (firstRead) {
            // skip the UTF-16 byte order mark
            if (encodingMode == -1 || encodingMode == -2) {
                rawPos = 2;
            }
        }

        // True when there are bytes to decode; after the BOM skip, a 2-byte stream returns false.
        return rawLimit > rawPos;
    }

    /**
     * Detect charset from first bytes of buffer
     *
     * Signatures:
     *     FF FE - UTF-16LE
     *     FE FF - UTF-16BE
     *
     * Otherwise, depending on readFlags, an XML header (<?xml ... encoding="...")
     * or an HTML <META> tag in the head section is inspected:
     *     '<META content="text/html; charset=windows-1251" http-equiv=Content-Type>'
     * Only UTF-8 is recognized from these; any other charset is left in charsetName.
     */
    private int detectEncoding(byte[] buffer, int readFlags) {

        int enc;

        // A byte order mark decides the mode before any flag is checked.
        if (buffer[0] == (byte)0xFF && buffer[1] == (byte)0xFE) {
            enc = -1;
        } else if (buffer[1] == (byte)0xFF && buffer[0] == (byte)0xFE) {
            enc = -2;
        } else if ((readFlags & 3) == 0) {
            enc = 0;
        } else {
            String header;

            // bit 2: text may be XML
            if ((readFlags & 2) != 0) {
                // Only the first 100 bytes are searched for the XML declaration, and the value is
                // taken between quotes before the first '>'.
                header = new String(buffer, 0, 100);
                if (header.startsWith("<?xml ")) {
                    int pos = header.indexOf("encoding");
                    if (pos != -1) {
                        charsetName = extractCharset(buffer, pos + 8, header.indexOf('>'));
                    }
                }
            }

            // bit 1: text may be HTML
            if (charsetName == null && (readFlags & 1) != 0) {
                // Lowercased so tag and attribute names match in any case. A meta tag counts only
                // if http-equiv, content-type and charset= all appear before its '>'; otherwise
                // the search moves on past that tag.
                header = new String(buffer, 0, 1000).toLowerCase();
                int pos = header.indexOf("<html>");
                int pos2, pos3, end;

                if (pos > -1 && (pos2 = header.indexOf("<head>", pos)) > -1) {
                    while (pos2 != -1 && (pos = header.indexOf("<meta", pos2)) > -1) {
                        end = header.indexOf('>', pos);
                        if (end > 0
                                && (pos3 = header.indexOf("http-equiv", pos)) > 0 && pos3 < end
                                && (pos3 = header.indexOf("content-type", pos)) > 0 && pos3 < end
                                && (pos3 = header.indexOf("charset=", pos)) > 0 && pos3 < end) {
                            pos2 = pos3 + 8;
                            // The charset value ends at the first quote or at the tag's '>'.
                            while (pos3 < end && buffer[pos3] != '\'' && buffer[pos3] != '"') {
                                pos3++;
                            }
                            charsetName = header.substring(pos2, pos3).trim();
                            break;
                        }
                        pos2 = end;
                    }
                }
            }

            // Only the names utf8 and utf-8 change the mode; e.g. windows-1251 gives mode 0 and
            // stays in charsetName.
            if ("utf8".equals(charsetName) || "utf-8".equals(charsetName)) {
                enc = -3;
                charsetName = null;
            } else {
                enc = 0;
            }
        }
        return enc;
    }

    /**
     * Extract charset value from xml/html encoding="..." or charset="..." declaration
     * @param buffer Buffer incoming
     * @param pos Starting point in buffer
     * @param endPos End of header
     * @return charset String value
     */
    private static String extractCharset(byte[] buffer, int pos, int endPos) {
        // Skips to '=', then to the first quote, then reads up to the same quote; e.g. `
        // encoding="UTF-8"?>` returns "utf-8". No quote before endPos gives null.
        while (pos < endPos && buffer[pos] != '=') {
            pos++;
        }
        byte quote = 0;
        while (pos < endPos && (quote = buffer[pos]) != '\'' && quote != '"') {
            pos++;
        }
        if (pos < endPos) {
            int pos2 = ++pos;
            while (pos < endPos && buffer[pos] != quote) {
                pos++;
            }
            return new String(buffer, pos2, pos - pos2).trim().toLowerCase();
        }
        return null;
    }

    public final void close() throws IOException {
        // Drops both buffers and closes the underlying stream.
        this.rawBuffer = null;
        this.charBuffer = null;
        this.stream.close();
    }


}
