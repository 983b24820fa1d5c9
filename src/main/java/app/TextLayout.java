/*
 * Lays out text into lines of a given pixel width and paints them: it wraps, hyphenates,
 * justifies, reorders right-to-left lines and maps chars to glyphs of a native or bitmap font.
 * setText takes a String or the byte content of a TextSource, and updateEncoding builds the glyph
 * and width tables for that text's encoding. Each layoutLine call decodes more bytes through
 * fillBuffer into charBuffer, consumes one line from readPos into lineBuffer and lineBreaks, and
 * advances scrollOffset, while the newParagraph flags carry paragraph state from line to line.
 * paintText repeats layoutLine until the area is full and draws each line with drawLine. It then
 * restores scrollOffset and reports the page's start and end offsets. A style must be set before
 * setText, which reads its height.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextLayout {

    private TextSource source;        // null if showing text only

    /**
     * Font used for measuring and drawing; setText reads its height, so a style must be set before
     * any text.
     */
    private BitmapFont style;
    /**
     * Encoding the glyph and width tables were last built for. setStyle and setMode store -4 here
     * so that setText rebuilds the tables for any text whose encoding is not -4.
     */
    private int encoding = -4;
    public int textColor;
    /**
     * Fill colour of the off-screen line image used when a native font is painted rotated.
     */
    public int backColor;
    /**
     * Set by setText to the font height plus extraLeading; paintText computes its own local value
     * instead of reading this.
     */
    public int lineHeight;
    /**
     * Pixels added to each line; a negative value squeezes lines together, and paintText then
     * shifts and trims the glyphs by half of it.
     */
    public int extraLeading;
    /**
     * Gap after a paragraph as a percentage of the full line height: a 16 px font with 4 px
     * leading and 50 percent gives 10 px.
     */
    public int leadingPercent;
    private int mode;
    /**
     * When set, a hyphen is appended at mid-word splits in modes 3 and 4, and its width is
     * reserved while a split is searched for.
     */
    public boolean hyphenate;
    /**
     * First-line indent in twentieths of the font height, with -1 meaning none: height 16 and 10
     * units give 8 pixels.
     */
    public int indentUnits;
    /**
     * Mode 4 only: the fewest letters a split may leave on either side of the hyphen.
     */
    public int minChars;
    /**
     * With keepSpaces, a run of blanks becomes one space written just before the next visible char
     * and lines keep their word breaks for justification; without it, each blank adds its own
     * space while it fits.
     */
    public boolean keepSpaces;
    private int indentPixels;

    /**
     * Raw bytes of a TextSource segment, or null when the text is a String; fillBuffer decodes
     * them lazily into decodeBuffer.
     */
    private byte[] encodedText;
    private char[] charBuffer;  // char ids (not necessarily unicode chars)
    /**
     * 3000-char window reused across setText calls; fillBuffer never decodes more than this in one
     * fill.
     */
    private char[] decodeBuffer;
    private int readPos;      // index of next char for layoutLine; [readPos .. writePos]
    private int writePos;     // end of the decoded chars in charBuffer
    private int endLimit;     // offset of end of text; [0 .. endLimit]
    public int scrollOffset;  // offset of start of line for paintText; < endLimit

    // calculated by layoutLine
    public boolean newParagraph;
    /**
     * Paragraph flag of the line most recently laid out; drawLine indents that line when it is
     * set.
     */
    private boolean wasNewParagraph;
    /**
     * Offsets found by paintText, made absolute by adding the segment start when there is a
     * source, and -1 when not available.
     */
    public int startOffset;   // for paintText
    public int endOffset;

    /**
     * Letter sets for the syllable splits of mode 3, encoded like the text; null outside mode 3.
     */
    private String signChars, vowelChars;
    /**
     * For Unicode text on a bitmap font it is a two-level table: the first 256 entries give a
     * block number per high byte, and each 256-entry block after them gives the glyph index per
     * low byte.
     */
    private char[] glyphMap;   // maps encoded chars to glyph indexes of the bitmap font
    private byte[] charWidths; // character widths
    /**
     * Char id that ends a paragraph; plain String text uses '\n'.
     */
    private int terminator;
    /**
     * Chars of the last laid-out line, at most 500; paintText rewrites those above 127 in place
     * with glyph ids before drawing.
     */
    public final char[] lineBuffer = new char[500];  // output from layoutLine
    private final short[] lineBreaks = new short[80];  // output from layoutLine; [0] = break count, then x positions; second half holds the line buffer index of each break

    public final BitmapFont getStyle() { return style; }

    /**
     * Resetting encoding makes the next setText rebuild the width and glyph tables for this font.
     */
    public final void setStyle(BitmapFont f) {
        encoding = -4;
        style = f;
    }

    /**
     * Only a real change resets encoding, so repeated calls with the same mode keep the tables
     * already built.
     */
    public final void setMode(int m) {
        if (mode != m) {
            mode = m;
            encoding = -4;  // signChars dependent on mode
        }
    }

    /**
     * Keeps at least 400 decoded chars ahead of readPos for byte text and returns the possibly
     * moved readPos; String text is already fully decoded, so readPos comes back unchanged.
     */
    private int fillBuffer() {
        if (encodedText != null) {
            // Refills only when fewer than 400 decoded chars remain ahead.
            if (writePos - readPos < 400) {  // near end of buffer; refill
                boolean firstTime = writePos == 0;
                int enc = encoding;
                boolean uni = CharCodec.isUnicode(enc);
                // Bytes from the current line start to the segment end, halved for two-byte
                // encodings: scrollOffset 1000 and endLimit 1200 give 100 chars.
                int max = endLimit - scrollOffset >> (uni? 1 : 0);  // remaining file length to decode in chars

                // All the remaining text is already buffered, so there is nothing to decode.
                if (writePos - readPos == max) {  // reached end of file
                    return readPos;
                }

                // The first fill aims at 3000 buffered chars and later fills at 1000; charCount is
                // the shortfall, clamped so decoding stops at the segment end.
                int needed = firstTime ? 3000 : 1000;  // chars wanted in the buffer
                int charCount = needed - (writePos - readPos);  // remaining chars in buffer that weren't consumed
                if (charCount > max) {  // EOF
                    charCount = max;
                    needed = (writePos - readPos) + charCount;  // number of chars that will be in the buffer after this
                }

                // Slides the unread chars to the front when the new ones would not fit after
                // readPos; readPos and writePos shift by the same amount.
                if (readPos + needed > charBuffer.length) {
                    System.arraycopy(charBuffer, readPos, charBuffer, 0, writePos - readPos);  // preserve un-consumed chars
                    writePos -= readPos;
                    readPos = 0;
                }

                // readPos matches scrollOffset, so decoding resumes just after the chars already
                // buffered.
                int byteOffset = scrollOffset + (writePos - readPos << (uni? 1 : 0));  // offset into file of first char to decode
                byte[] srcBuffer = encodedText;
                char[] dstBuffer = charBuffer;
                int dstStart = writePos;

                // The first fill also decodes up to 80 chars before the line and moves readPos
                // past them, so the scan below can see whether the line starts a paragraph. At
                // scrollOffset 100 with two-byte text, byteLimit clamps to 0 and 50 earlier chars
                // are decoded.
                if (firstTime) {
                    // include near previous text to determine newParagraph
                    int byteLimit = scrollOffset - (80 << (uni? 1 : 0));
                    if (byteLimit < 0) {
                        byteLimit = 0;
                    }
                    int previousChars = scrollOffset - byteLimit >> (uni? 1 : 0);
                    byteOffset = byteLimit;
                    readPos += previousChars;
                    charCount += previousChars;
                    // The first fill starts at index 0, so the decode buffer length caps the
                    // count.
                    if (charCount > 3000) {  // size of decode buffer
                        charCount = 3000;
                    }
                }

                while (--charCount >= 0) {
                    int b = 0x00FF & srcBuffer[byteOffset++];
                    // Encoding -1 joins two bytes low byte first and -2 high byte first; any other
                    // encoding turns each byte into one char id.
                    if (enc == -1) {
                        b |= (srcBuffer[byteOffset++] & 0xFF) << 8;
                    } else if (enc == -2) {  // Big endian
                        b = (b << 8) | (srcBuffer[byteOffset++] & 0xFF);
                    }
                    dstBuffer[dstStart++] = (char)b;
                }

                if (firstTime) {
                    newParagraph = true;
                    // Walks back from the line start: a visible char before the nearest line end
                    // means the line continues a paragraph, while a line end or the buffer start
                    // keeps newParagraph true.
                    for (int s = readPos - 1; s >= 0; --s) {
                        char b = dstBuffer[s];
                        if (b > ' ') {
                            newParagraph = false;
                            break;
                        }
                        if (b == '\n' || b == '\r') {  // end of line
                            break;
                        }
                    }
                }
                writePos = dstStart;
            }
        }

        return readPos;
    }

    /**
     * Rebuilds glyphMap and charWidths for encoding enc and the current style, then the mode 3
     * letter sets, and records enc. A null glyphMap or charWidths makes layout and painting index
     * the font's own tables directly.
     */
    private void updateEncoding(int enc) {
        glyphMap = null;
        charWidths = null;
        // Native font: the widths are computed from the font through the source's char map; plain
        // text computes nothing here.
        if (style.font != null) {
            if (source != null) {
                style.computeWidths(source.getCharMap());
            }
        } else if (CharCodec.isUnicode(enc)) {
            // The table built below treats charMap[i] as the code point drawn by bitmap glyph
            // i+128, with 128 entries for each entry of style.indexes.
            char[] charMap = new char[style.indexes.length * 128];
            CharCodec.fillUnicodeMap(style.indexes, charMap);

            // Gives each distinct high byte above zero its own block number, counting from 1;
            // entries at or above 0xFFF0 are skipped, and high byte 0 keeps block 0.
            char[] newIndexes = new char[256];  // newIndexes[i] = block in newBuffer for chars with high byte i
            int newCount = 1;
            for (int c = 0; c < charMap.length; ++c) {
                if (charMap[c] >= 0xFFF0) {
                    continue;
                }
                int i = (charMap[c] & 0xFF00) >> 8;     // high byte
                if (i <= 0 || newIndexes[i] != 0) {   // zero reserved for chars 0x0000 .. 0x00FF
                    continue;
                }
                newIndexes[i] = (char)newCount++;
            }

            // Block numbers first, then one 256-entry block per number, prefilled with the index
            // '?' so unmapped code points draw that glyph.
            char[] newBuffer = new char[256 + (newCount << 8)];
            System.arraycopy(newIndexes, 0, newBuffer, 0, newIndexes.length);
            for (int i = newIndexes.length; i < newBuffer.length; ++i) {
                newBuffer[i] = '?';
            }
            for (int i = 0; i < charMap.length; ++i) {
                int c = charMap[i] & 0xFFFF;
                if (c < 128 || c >= 0xFFF0) {
                    continue;
                }
                // Example: if charMap[5] is 0x0416 and high byte 4 got block 1, entry 256 + 256 +
                // 0x16 becomes glyph 133. Code points below 128 are never looked up here, since
                // charAdvance and paintText use them directly.
                newBuffer[256 + (newIndexes[c >> 8] << 8) + (c & 0x00FF)] = (char)(i + 128);
            }
            glyphMap = newBuffer;

        } else {
            // Single-byte text gets a table only when its code page differs from the font's, which
            // is stored in style.indexes[0].
            int codePage = enc == 0 ? CharCodec.platformEncoding : enc;  // 0 selects the platform encoding
            if (codePage != style.indexes[0]) {
                char[] charMap = source.getCharMap();
                char[] ids = new char[256];
                CharCodec.fillCodePage(new Integer(style.indexes[0]), ids);
                String index = new String(ids);

                char[] newIndexes = new char[256];  // newIndexes[i] = index of charMap char in id stream
                byte[] newWidth = new byte[256];    // newWidth[i] = width of char i in screen font
                for (int c = 0; c < 256; ++c) {
                    int b = c;
                    // ASCII maps to itself. A higher byte is turned into a char through the
                    // source's char map and then searched among the font's code page ids, which
                    // gives its glyph slot and width; bytes with no match fall back to the '?'
                    // glyph.
                    if (c < 128 || (b = index.indexOf(charMap[c])) != -1) {
                        newIndexes[c] = (char)b;
                        newWidth[c] = style.charWidths[b];
                    } else {  // '?'
                        newIndexes[c] = '?';
                        newWidth[c] = style.charWidths['?'];
                    }
                }
                glyphMap = newIndexes;
                charWidths = newWidth;
            }
        }

        // Built only for mode 3. Unicode text compares against the letters as written, while
        // single-byte text encodes them through the source's char map so they match raw char ids.
        if (mode != 3) {
            signChars = null;
            vowelChars = null;

        } else if (CharCodec.isUnicode(enc)) {
            signChars = "йЙьЬъЪ";
            vowelChars = "аоиеуоэюяАОИЕУОЭЮЯыЫ";

        } else {
            signChars = CharCodec.encode("йЙьЬъЪ", source.getCharMap());
            vowelChars = CharCodec.encode("аоиеуоэюяАОИЕУОЭЮЯыЫ", source.getCharMap());
        }

        // Recorded last, so setText skips the rebuild while the encoding stays the same.
        encoding = enc;
    }

    /**
     * Requires a TextSource to be set; after plain text, source is null.
     */
    public final String getSourceName() {
        return source.getName();
    }

    /**
     * Loads a TextSource, positioned at its current position within its segment, or a plain String
     * using encoding -1 and '\n' as terminator. It resets the cursor, marks the first line as a
     * new paragraph and rebuilds the tables when the encoding changed.
     */
    public final void setText(Object text) {
        newParagraph = true;

        Object value;
        int offset;
        int max;
        int enc;
        if (text instanceof TextSource) {
            source = (TextSource)text;
            value = source.content;
            // Offsets are kept relative to the segment start; paintText adds it back when
            // reporting them.
            offset = source.getPosition() - source.getSegmentStart();
            max = source.getSegmentEnd() - source.getSegmentStart();
            enc = source.getEncoding();
            terminator = source.lineTerminator;
        } else {
            source = null;
            value = text;
            offset = 0;
            max = 0;
            enc = -1;
            terminator = '\n';
        }

        int baseHeight = style.height;
        lineHeight = baseHeight + extraLeading;

        scrollOffset = offset;
        // Height 16 and indentUnits 10 give 8 pixels.
        indentPixels = indentUnits == -1? 0 : indentUnits * baseHeight / 20;

        if (value instanceof String) {
            encodedText = null;
            charBuffer = ((String)value).toCharArray();
            readPos = 0;
            writePos = charBuffer.length;
            // A String counts two offset units per char, matching the shift layoutLine applies
            // because encoding -1 is not single-byte.
            endLimit = writePos * 2;
        } else {
            encodedText = (byte[])value;
            if (decodeBuffer == null) {
                decodeBuffer = new char[3000];
            }
            charBuffer = decodeBuffer;
            // The end is the segment length, clamped to the bytes actually present.
            endLimit = max <= encodedText.length? max : encodedText.length;
            readPos = 0;
            writePos = 0;
        }

        if (enc != encoding) {
            updateEncoding(enc);
        }
    }

    /**
     * Only String text returns to its start; for byte text this does nothing.
     */
    public final void rewind() {
        if (encodedText == null) {
            scrollOffset = 0;
            readPos = 0;
        }
    }

    /**
     * Lays out one line of at most limitWidth pixels from the chars at readPos. It fills
     * lineBuffer with the chars to draw, records in lineBreaks the x and buffer index of each word
     * start plus the final width, and advances readPos and scrollOffset past the consumed text so
     * the next call continues there. Returns the char count, or -1 once scrollOffset reaches
     * endLimit.
     */
    public final int layoutLine(int limitWidth) {
        // Wrap modes:
        //  - 0: no wrap
        //  - 1: break at any character
        //  - 2: break before the last word
        //  - 3: break between syllables
        //  - 4: break inside a word, keeping at least minChars letters on each side

        if (scrollOffset >= endLimit) {
            return -1;
        }

        // fillBuffer may compact the buffer, so the position is read back from it.
        int readStart = readPos = fillBuffer();
        char[] buffer = charBuffer;

        int pos = readStart;
        Font font = style.font;  // null if bitmap font
        boolean uni = !isSingleByte();

        boolean keepSpaces = this.keepSpaces;
        // Without the mode 3 letter sets, syllable splitting falls back to whole-word breaks.
        int mode = this.mode == 3 && signChars == null? 2 : this.mode;
        char[] lineBuffer = this.lineBuffer;

        short[] lineBreaks = this.lineBreaks;
        // Slots start at 1 and at the middle of lineBreaks, because [0] receives the break count
        // at the end.
        int breakChars = 1;  // index of next x position of a break
        int breakSpaces = lineBreaks.length >> 1;  // index of next line buffer index of a break
        int length = lineBuffer.length;
        int xPos = 0;

        int outPos = 0;
        // Per-encoding widths from updateEncoding when present, otherwise the font's own.
        byte[] widths = charWidths != null? charWidths : style.charWidths;
        byte spaceWidth = widths[' '];
        byte hyphenWidth = hyphenate? widths['-'] : (byte)0;
        boolean spaceFound = false;
        int lastBreakPos = -1;  // line buffer index of the current word start
        int lastBreakX = 0;     // line width before the current word
        int wordStartX = 0;     // x position of the current word start

        int term = terminator;

        // The flag set by the previous line, by setText or by the first fill applies to this line;
        // clearing it lets a terminator in this line mark the next one.
        wasNewParagraph = newParagraph;  // 'newParagraph' is the property belonging to this line
        newParagraph = false;  // to find next new paragraph in this file segment

        // A paragraph's first line is narrowed by the indent and starts at its first visible char,
        // skipping blanks but stopping at line delimiters.
        if (wasNewParagraph) {
            limitWidth -= indentPixels;
            while (pos < writePos) {
                char c = buffer[pos];
                if (c > ' ' || c == '\n' || c == '\r') {  // stop on non-whitespace or line delim
                    break;
                }
                ++pos;
            }
        }

        while (pos < writePos) {
            // ------- fill line buffer up to limitWidth -------
            char c = buffer[pos++];
            // A terminator is consumed and ends the line. Resetting breakChars leaves a
            // paragraph's last line unjustified, and resetting lastBreakPos stops any word from
            // being moved.
            if (c == term) {
                breakChars = 1;
                lastBreakPos = -1;
                newParagraph = true;
                break;
            }

            // Mode 0 copies chars without measuring them, dropping any past the 500-char buffer,
            // until a terminator or the end of the buffered text.
            if (mode == 0) {
                if (outPos < length) {  // just add chars to buffer
                    lineBuffer[outPos++] = c;
                }
                continue;
            }
            if (c <= ' ') {
                if (!keepSpaces && outPos < length && xPos + spaceWidth <= limitWidth) {
                    lineBuffer[outPos++] = ' ';
                    xPos += spaceWidth;
                }
                spaceFound = true;
                continue;
            }

            int newX = xPos;
            // A pending run of blanks becomes one space, and its width is counted before the char
            // is measured.
            if (spaceFound && keepSpaces) {
                newX += spaceWidth;
                lineBuffer[outPos++] = ' ';
            }
            lineBuffer[outPos] = c;

            // The char fits when its right edge stays within limitWidth; the newX test skips
            // measuring when the pen is already at the limit.
            if (newX < limitWidth) {
                int charX = newX;
                int nextX = newX + (uni? charAdvance(c, font, widths) : widths[c]);
                if (nextX <= limitWidth) {  // addChar
                    // After blanks, or at the first char of the line, a word starts, and its x and
                    // buffer index are recorded for justification.
                    if (spaceFound || outPos == 0) {
                        lineBreaks[breakChars++] = (short)charX;
                        lineBreaks[breakSpaces++] = (short)outPos;
                    }
                    if (spaceFound) {
                        spaceFound = false;
                        lastBreakPos = -1;
                    }

                    // Chars from 'A' up count as letters. lastBreakPos and lastBreakX mark where
                    // the current letter run began and the width before it; a non-letter cancels
                    // the run, so nothing is carried to the next line.
                    boolean newWord = c >= 'A';
                    if (lastBreakPos >= 0) {
                        if (!newWord) {
                            lastBreakPos = -1;
                        }
                    } else if (newWord) {
                        lastBreakX = xPos;
                        lastBreakPos = outPos;
                        wordStartX = charX;
                    }
                    ++outPos;
                    xPos = nextX;
                    continue;
                }
            }
            // ------------- break ---------------
            if (spaceFound || c < 'A' && c != '.' && c != ',' && c != '-' && c != ';' && c != ':' && c != '!' && c != '?') {
                lastBreakPos = -1;
            }
            // The char is left for the next line.
            --pos;   // unget
            break;
        }

        // ------------------ Cleanup for next paint ----------------------
        if (pos >= writePos) {  // EOF
            breakChars = 1;
            lastBreakPos = -1;  // the last word fits: no hyphen
        }

        if (mode != 0) {
            // Modes 2 to 4 with an unfinished word: breakPos starts at the word start, which moves
            // the whole word, and modes 3 and 4 may find a later split.
            if (mode != 1 && lastBreakPos >= 0) {
                int breakPos = lastBreakPos;
                boolean addedHyphen = false;
                // A syllable split needs at least two of the word's letters on the line.
                if (mode == 3 && outPos - lastBreakPos >= 2) {
                    String signChars = this.signChars;
                    String vowelChars = this.vowelChars;
                    int i;
                    // basePos is the word start in the decode buffer, found by counting the word's
                    // chars on the line back from pos.
                    int basePos = i = pos - (outPos - lastBreakPos);
                    int vowelStart = -1;
                    int vowelEnd = -1;

                    // Looks at most 20 chars past the overflow for the rest of the word.
                    int wordEnd = pos + 20;  // includes possible word characters
                    if (wordEnd > buffer.length) {
                        wordEnd = buffer.length;
                    }
                    char c;
                    // Records the word's first and last vowel; the scan stops at pos if no vowel
                    // has been seen on the line part.
                    for (; i < wordEnd && (c = buffer[i]) >= 'A'; ++i) {
                        boolean isVowel = vowelChars.indexOf(c) >= 0;
                        if (vowelStart < 0 && i >= pos) {
                            break;
                        }
                        if (isVowel) {
                            if (vowelStart < 0) {
                                vowelStart = i;
                            }
                            vowelEnd = i;
                        }
                    }
                    // Needs at least two vowels. lastVowel, the smallest of pos, the last vowel
                    // and two letters before the word end, bounds where the split may go.
                    if (vowelStart >= 0 && vowelEnd > vowelStart) {
                        int lastVowel = pos < i - 2? pos : i - 2;  // last position a break may follow
                        if (lastVowel > vowelEnd) {
                            lastVowel = vowelEnd;
                        }

                        int k = basePos;
                        int bestBreak = -1;
                        int bestWidth = 0;
                        c = buffer[k];
                        int breakWidth = wordStartX + hyphenWidth + (uni? charAdvance(c, font, widths) : widths[c]);
                        boolean isVowelBefore = vowelChars.indexOf(c) >= 0;
                        for (; k < lastVowel; ++k) {
                            char d = buffer[k + 1];
                            boolean isVowel = vowelChars.indexOf(d) >= 0;
                            // A split after k needs at least two letters before it. The next
                            // letter must be a vowel after a vowel, or a non-vowel outside
                            // signChars, and the prefix plus hyphen must fit. The last valid split
                            // wins.
                            if (k > basePos && (isVowel? isVowelBefore : signChars.indexOf(d) < 0) && breakWidth <= limitWidth) {
                                bestWidth = breakWidth;
                                bestBreak = k;
                            }
                            breakWidth += uni? charAdvance(d, font, widths) : widths[d];
                            isVowelBefore = isVowel;
                        }

                        if (bestBreak >= 0) {
                            // Converts to a line buffer index: word start 10, basePos 200 and
                            // bestBreak 202 give breakPos 13, which keeps three letters.
                            breakPos = bestBreak + 1 - basePos + lastBreakPos;
                            addedHyphen = true;
                            xPos = bestWidth;
                        }
                    }
                } else if (mode == 4) {
                    // calc hyphen position, and scan back to see if valid
                    int minChars = this.minChars;
                    // Mode 4 needs at least minChars of the word's letters on the line.
                    if (outPos - lastBreakPos >= minChars) {
                        int scanPos = pos;
                        int wordLimit = outPos;
                        // wordLimit ends as outPos plus up to minChars letters found after the
                        // overflow.
                        int testUpper = outPos + minChars;
                        // count the letters of the word that did not fit
                        for (; wordLimit < testUpper && scanPos < buffer.length && buffer[scanPos++] >= 'A'; ++wordLimit) {
                        }

                        // Scans back from the full line, removing one char's width per step. It
                        // takes the rightmost split that leaves minChars counted letters after it,
                        // fits with the hyphen and stays at least minChars from the word start.
                        // With minChars 2, word start 10, outPos 14 and one letter following, i=14
                        // leaves one letter, so the split is 13 if it fits.
                        int x = xPos + hyphenWidth;
                        int i = outPos;
                        int hyphenStart = lastBreakPos + minChars;
                        for (;;) {
                            if (wordLimit - i >= minChars && x <= limitWidth) {
                                breakPos = i;
                                addedHyphen = true;
                                xPos = x;
                                break;
                            }
                            if (--i < hyphenStart) {
                                break;
                            }
                            x -= uni? charAdvance(lineBuffer[i], font, widths) : widths[lineBuffer[i]];
                        }
                    }
                }

                // Chars after breakPos go back to the text by moving pos back. A word that starts
                // the line (breakPos 0) stays cut where it overflowed.
                if (breakPos != 0 && breakPos != outPos) {
                    // Moving the whole word restores the width measured before it.
                    if (breakPos == lastBreakPos) {
                        xPos = lastBreakX;
                    }
                    int charsPulled = outPos - breakPos;
                    outPos = breakPos;
                    pos -= charsPulled;
                }

                // The hyphen takes no text; xPos already includes its width.
                if (addedHyphen && hyphenate) {
                    lineBuffer[outPos++] = '-';
                }
            }

            // Without keepSpaces the line is not justified. With it, a last break at or beyond the
            // line width marks a word that was moved away, so it is dropped.
            if (!keepSpaces) {
                breakChars = 1;
            } else if ((breakChars > 1) && lineBreaks[breakChars - 1] >= xPos) {
                --breakChars;
            }
        }
        // lineBreaks[0] holds the break count, and the slot after the last x holds the line width,
        // which drawLine reads at index count+1.
        lineBreaks[0] = (short)(breakChars - 1);
        lineBreaks[breakChars] = (short)xPos;
        // scrollOffset counts bytes, so the consumed chars count double for two-byte encodings and
        // for String text.
        scrollOffset += pos - readStart << (isSingleByte()? 0 : 1);
        readPos = pos;

        return outPos;
    }

    /**
     * Encodings -1, -2 and -3 take two offset units per char; all others take one.
     */
    private final boolean isSingleByte() {
        return encoding != -2 && encoding != -1 && encoding != -3;
    }

    /**
     * Pixel width of char id c. Ids below 128 come from the table; native fonts use the table
     * below 256 and the font above; Unicode bitmap fonts go through glyphMap's block lookup.
     */
    private int charAdvance(int c, Font font, byte[] charWidths) {
        if (c < 128) {
            return charWidths[c];
        } else if (font != null) {
            return c < 256? charWidths[c] : font.charWidth((char)c);
        }
        int s = glyphMap[c >> 8];
        return charWidths[glyphMap[256 + (s << 8) + (c & 0x00FF)]];
    }

    /**
     * Reverses buffer[start..end) in place; end is exclusive.
     */
    private static void reverseRange(char[] buffer, int start, int end) {
        for (--end; start < end; ++start, --end) {
            char c = buffer[start];
            buffer[start] = buffer[end];
            buffer[end] = c;
        }
    }

    // reverses runs of Latin letters and numbers so that they keep their order when the whole line is reversed
    private static void reorderRuns(char[] chars, int limit) {
        // run types: 0 none, 1 numeric, 2 latin, 3 non-latin
        int lastType = 0;
        int start = 0;
        // start is where the current run began; the extra pass at i == limit closes the last run.
        for (int i = 0; i <= limit; ++i) {
            int t = lastType;
            if (i == limit) {
                t = 0;

            } else {
                char c = chars[i];
                switch (lastType) {
                case 0:
                case 1:
                    // From no run or a numeric run, a char at or above 'A' opens a Latin run below
                    // 0x80 or a non-Latin run from 0x80; other chars keep the type.
                    if (c >= 0x41) {
                        t = c < 0x80? 2 : 3;
                    }
                    break;
                case 2:
                    if (c >= 0x80) {
                        t = 3;
                    }
                    break;
                case 3:
                    // Inside a non-Latin run, a digit opens a numeric run and an ASCII letter a
                    // Latin run.
                    if (c >= 0x30 && c < 0x3A) {
                        t = 1;
                    } else if (c >= 0x41 && c < 0x80) {
                        t = 2;
                    }
                    break;
                }
            }
            if (t != lastType) {
                if (i > start) {
                    // A Latin run is reversed without its trailing blanks, tabs, commas and
                    // periods, so those stay in the line's order.
                    if (lastType == 2) {
                        int end = i - 1;
                        for (; end > start && " \t,.".indexOf(chars[end]) >= 0; --end) {}
                        reverseRange(chars, start, end + 1);

                    } else if (lastType == 1) {
                        // Each number in a numeric run, a digit followed by digits or ':', is
                        // reversed on its own; the separators between numbers stay put.
                        int numberStart = start;
                        boolean inNumber = false;
                        for (int k = start; k <= i; ++k) {
                            char c = chars[k];
                            if (inNumber) {
                                if (k == i // now outside of number
                                        || (c < 0x30 || c > 0x39)  // c not within range
                                        && c != 0x3A) {  // c not ':'
                                    reverseRange(chars, numberStart, k);
                                    inNumber = false;
                                }
                            } else if (k < i && c >= 0x30 && c <= 0x39) {  // start of number
                                inNumber = true;
                                numberStart = k;
                            }
                        }
                    }
                    start = i;
                }
                lastType = t;
            }
        }
    }

    /**
     * Draws the chars of the last layoutLine at row y. When word breaks were recorded, it draws
     * word by word with the free width spread over the gaps; otherwise it draws the line in one
     * call. Clip values become offsets for the bitmap font according to its orientation.
     */
    private void drawLine(Graphics g, int charCount, int y, int clipWidth, int clipHeight, int clipX, int clipY, boolean rightToLeft) {
        int orientation = style.orientation;
        int offsetX = 0;
        int offsetY = 0;

        // calculate offsets
        if (orientation == 3) {
            offsetX = -clipX;

        } else if (orientation == 0) {
            offsetY = -clipX;

        } else {
            if (orientation == 1) {
                offsetX = -clipX - clipY;
            } else if (orientation == 2) {
                offsetY = -clipX - clipY;
            }
            // Orientations other than 0 and 3 also move the row down by clipY.
            y += clipY;
        }

        boolean nativeFont = style.font != null;
        char[] line = lineBuffer;

        // Break count and line width as written by layoutLine.
        short totalChars = lineBreaks[0];
        int lineWidth = lineBreaks[totalChars + 1];

        int x = 0;
        int limit = totalChars;
        // A first word at x 0 has no gap before it and is left out of the gap count.
        if (lineBreaks[1] == 0) {
            --limit;
        }
        // The indent reduces the width to fill; the pen moves right by it except in orientations 3
        // and 2.
        if (wasNewParagraph) {
            clipWidth -= indentPixels;
            if (orientation != 3 && orientation != 2) {
                x += indentPixels;
            }
        }

        // Right-to-left lines are right-aligned. Only unjustified bitmap-font lines are reordered:
        // their Latin and numeric runs are reversed first, so reversing the whole line keeps them
        // in reading order.
        if (rightToLeft) {
            x += clipWidth - lineWidth;
            if (totalChars == 0 && !nativeFont) {
                reorderRuns(lineBuffer, charCount);
                reverseRange(lineBuffer, 0, charCount);
            }
        }

        // With no gaps to spread, the line is drawn in one call.
        if (limit <= 0) {
            if (nativeFont) {
                g.drawChars(line, 0, charCount, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                style.drawChars(g, line, 0, charCount, x, y, clipWidth, clipHeight, offsetX, offsetY);
            }
            return;
        }

        int breakIndex = 1;
        int leftIndex = lineBreaks.length / 2;
        int next = lineBreaks[leftIndex];
        short left = 0;

        // spread the remaining width over the gaps
        int toSpread = clipWidth - lineWidth;
        // spill is the whole pixels per gap and spillFault the remainder, handed out one pixel at
        // a time by an error sum: 10 pixels over 3 gaps give 3, 3 and 4.
        int spill = toSpread / limit;
        int spillFault = toSpread % limit;
        int thisSpill = 0;
        int charsLeft = limit;

        // For each break the pen moves by the measured gap plus spill, then draws the word from
        // this break's buffer index up to the next break or charCount.
        while (totalChars-- > 0) {
            short right = lineBreaks[breakIndex++];
            // A break at the same x as the previous one, such as a first word at 0, gets no spill.
            if (right > left) {
                x += right - left + spill;
                thisSpill += spillFault;
                if (thisSpill >= charsLeft) {
                    thisSpill -= charsLeft;
                    ++x;
                }
            }
            left = right;
            int start = next;
            if (totalChars == 0) {
                next = charCount;
            } else {
                next = lineBreaks[++leftIndex];
            }

            if (nativeFont) {
                g.drawChars(line, start, next - start, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                style.drawChars(g, line, start, next - start, x, y, clipWidth, clipHeight, offsetX, offsetY);
            }
        }
    }

    /**
     * Paints lines from scrollOffset until the area is full and returns the first line's height
     * including its paragraph gap, or -1 if no line was laid out. scrollOffset is restored
     * afterwards. startOffset and endOffset give the first painted line and the start of the next
     * page, both -1 at the end of text. Synchronized because it drives layoutLine's shared cursor.
     */
    public final synchronized int paintText(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int rotation) {
        TextSource txt = source;
        // reversed, right aligned text
        boolean rightToLeft = txt == null? CharCodec.isRightToLeft(CharCodec.uiCharMap)
                : !CharCodec.isUnicode(txt.getEncoding()) && CharCodec.isRightToLeft(txt.getCharMap());

        // constants for this segment
        final int oldScrollOffset = scrollOffset;
        final int leading = extraLeading;

        // move the origin to the text area and clip to it
        g.translate(-g.getClipX(), -g.getClipY());
        // The clip is set in the current coordinates, then the origin moves to the area's corner,
        // so the drawing below uses area-relative coordinates.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(clipX, clipY);
        g.setColor(textColor);

        int charHeight = style.height;
        int leadingHeight = charHeight + leading;
        // Line height 20 and leadingPercent 50 give a 10 pixel paragraph gap.
        int paragraphHeight = leadingHeight * leadingPercent / 100;

        // Rotations 1 and 3 run the text across the area, so width and height swap roles.
        int maxHeight = rotation != 1 && rotation != 3? g.getClipHeight() : g.getClipWidth();
        int maxWidth = rotation != 1 && rotation != 3? g.getClipWidth() : g.getClipHeight();

        Image lineImage = null;
        Graphics lineG = null;
        // With a native font and any rotation, each line is drawn into a cached image one line
        // tall and copied with a rotation transform.
        if (rotation != 0) {
            if (style.font != null) {
                lineImage = ScreenLayout.getCachedImage(maxWidth, charHeight);
                lineG = lineImage.getGraphics();
                lineG.setFont(style.font);
            }
        }

        // paint either char by char mapped from the file encoding, or chars from the text item to the char map
        char[] charMap = null;
        boolean nativeFont = style.font != null;
        // Native fonts map chars through the source's char map, bitmap fonts through glyphMap,
        // which is null when no remapping is needed.
        if (nativeFont) {
            g.setFont(style.font);
            charMap = txt == null? null : txt.getCharMap();
        } else {
            charMap = glyphMap;
        }
        // Unicode text on a bitmap font needs glyphMap's two-level lookup instead of direct
        // indexing.
        boolean unicodeOverlap = false;
        if (!nativeFont && txt != null && CharCodec.isUnicode(txt.getEncoding())) {
            unicodeOverlap = true;
        }

        char[] lineBuffer = this.lineBuffer;

        int charCount;
        // -1 shows that no line has been laid out yet.
        startOffset = -1;
        endOffset = -1;

        // ioffset moves glyphs within the line slot: it is leading/2, except 0 for a bitmap font
        // with negative leading. Leading 4 puts the text 2 pixels lower.
        int ioffset = (style.font == null || leading >= 0) && leading < 0? 0 : leading / 2;
        // Only for negative leading: half the overlap, passed to drawLine as its clipX; leading -4
        // gives 2.
        int leadingOffset = leading >= 0? 0 : -leading / 2;
        // Lines are drawn at full char height unless leading is negative; then they use the
        // reduced line height.
        int lineHeight = leading >= 0? charHeight : leadingHeight;
        boolean containsImages = txt == null ? false : txt.hasItems(1, txt.getPosition());
        int y = 0;

        // baseOffset holds the start offset of the line being painted, since layoutLine moves
        // scrollOffset past it.
        int baseOffset = scrollOffset;
        int firstLineHeight = -1;
        while ((charCount = layoutLine(maxWidth)) >= 0) {
            if (startOffset == -1) {
                startOffset = scrollOffset;
            }
            // After layoutLine, scrollOffset is the start of the following line.
            endOffset = scrollOffset;
            int paintHeight = 0;

            // An empty line advances one line height and draws nothing.
            if (charCount == 0) {
                paintHeight = leadingHeight;  // new line

            } else {
                if (containsImages) {
                    // An image at the line's absolute start offset replaces its text, centered
                    // horizontally and advancing y by the image height. An image larger than the
                    // area is skipped, and the text is drawn instead.
                    int index = txt.findImageIndex(txt.getSegmentStart() + baseOffset);
                    if (index >= 0) {
                        Image image = txt.getImage(index);
                        if (image != null) {
                            if (image.getWidth() > maxWidth || image.getHeight() > maxHeight) {
                                image = null;
                            }
                        }

                        if (image != null) {
                            g.setClip(0, 0, clipWidth, clipHeight);
                            ScreenLayout.drawRotatedImage(g, image, maxWidth - image.getWidth() >> 1, y, clipWidth, clipHeight);
                            paintHeight = image.getHeight();
                        }
                    }
                }

                if (paintHeight == 0) {
                    paintHeight = leadingHeight;
                    // Chars above 127 are replaced in lineBuffer by their glyph or mapped ids;
                    // lower chars are drawn as they are.
                    if (charMap != null) {
                        for (int i = 0; i < charCount; ++i) {
                            int c = lineBuffer[i];
                            if (c > 127) {
                                lineBuffer[i] = unicodeOverlap ? charMap[256 + (charMap[c >> 8] << 8) + (c & 0x00FF)] : charMap[c];
                            }
                        }
                    }

                    if (lineG == null) {
                        int paintHeight2 = lineHeight;
                        // The last line is trimmed to the remaining height, and the trimmed amount
                        // goes to drawLine as its clipY.
                        if (y + ioffset + lineHeight > maxHeight) {
                            paintHeight2 = maxHeight - y - ioffset;
                        }
                        // Rotations 1 and 2 count y up from the bottom of the area.
                        drawLine(g, charCount, rotation != 1 && rotation != 2? y + ioffset : maxHeight - y - lineHeight - ioffset, maxWidth, paintHeight2, leadingOffset, lineHeight - paintHeight2, rightToLeft);
                    } else {
                        // The shared line image is cleared with backColor before each line, since
                        // it is reused.
                        lineG.setColor(backColor);
                        lineG.fillRect(0, 0, lineImage.getWidth(), lineImage.getHeight());
                        lineG.setColor(textColor);
                        drawLine(lineG, charCount, 0, maxWidth, charHeight, 0, 0, rightToLeft);

                        int slotHeight = charHeight;
                        int sourceY = 0;
                        // With negative leading, the copied strip starts -ioffset into the image
                        // and is shorter by the overlap.
                        if (leading < 0) {  // resample for off-screen buffer
                            sourceY = - ioffset;
                            slotHeight += leading;
                        }
                        // Each rotation puts the strip at its own edge; rotation 0 never gets here
                        // because lineG stays null.
                        if (rotation == 1) {
                            g.drawRegion(lineImage, 0, sourceY, maxWidth, slotHeight, Sprite.TRANS_ROT90, maxHeight - slotHeight - y - (ioffset > 0? ioffset : 0), 0, Graphics.TOP | Graphics.LEFT);
                        } else if (rotation == 3) {
                            g.drawRegion(lineImage, 0, sourceY, maxWidth, slotHeight, Sprite.TRANS_ROT270, y + (ioffset > 0? ioffset : 0), 0, Graphics.TOP | Graphics.LEFT);
                        } else if (rotation == 2) {
                            g.drawRegion(lineImage, 0, sourceY, maxWidth, slotHeight, Sprite.TRANS_ROT180, 0, maxHeight - y - (ioffset > 0? ioffset : 0), Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
            }

            y += paintHeight;
            // Set once, including the paragraph gap when the first line ends a paragraph.
            if (firstLineHeight == -1) {  // set to first
                firstLineHeight = paintHeight;
                if (newParagraph) {
                    firstLineHeight += paragraphHeight;
                }
            }

            if (newParagraph) {
                y += paragraphHeight;
            }

            // A line that runs past the bottom is not counted, and the next page starts at that
            // line's offset. A line ending exactly at the bottom is kept, and the next page starts
            // after it.
            if (y > maxHeight) {  // segment ends above next line of text
                endOffset = baseOffset;
                break;
            } else if (y == maxHeight) {
                endOffset = scrollOffset;
                break;
            }
            baseOffset = scrollOffset;
        }
        // layoutLine returned -1: all remaining text fit, so there is no next page.
        if (charCount < 0) {  // reached end of text
            endOffset = -1;
            startOffset = -1;
        }
        // Restored so painting the same page again starts from the same offset.
        scrollOffset = oldScrollOffset;

        // A missing offset marks the source as at its end; the others become absolute by adding
        // the segment start.
        if (txt != null) {
            if (startOffset == -1 || endOffset == -1) {
                txt.atEnd = true;
            }
            if (startOffset != -1) {
                startOffset += txt.getSegmentStart();
            }
            if (endOffset != -1) {
                endOffset += txt.getSegmentStart();
            }
        }

        return firstLineHeight;
    }
}
