package app.fb2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import app.BookException;
import app.BookReaderMidlet;
import app.CharCodec;
import app.LibraryEntry;
import app.Paths;
import app.ResourceFile;
import app.TextProperties;

abstract class TextExtractor extends BaseExtractor {
    private int totalLength = -1;
    protected int progress = -1;

    protected final TextProperties meta = new TextProperties();

    private StringBuffer rtf;
    protected Vector imageIds;

    private StringBuffer textBuffer = new StringBuffer();
    private int flushedCount;
    protected int outputMode;
    protected int encoding;
    private byte[] outBuffer;
    private int outOffset;
    private int startOffset;
    private int maxLength;
    protected int position;
    private int charCount;
    protected int pendingStyle;
    protected char[] wordBuffer = new char[100];
    private ResourceFile outFile;
    private ResourceFile binFile;
    private int binOffset;

    public TextExtractor(String resourcePath, int mode) {
        super(resourcePath, mode);
    }

    protected abstract void parseStream(InputStream stream, int format, boolean parseAll, int imageMode)
            throws Exception;

    public final int extract(int format, byte[] buffer, int startPos, int offset, int maxChars,
                             int imageMode, LibraryEntry entry) throws IOException {
        return doExtract(format, false, buffer, startPos, offset, maxChars, imageMode);
    }

    public final TextProperties extractDocument(boolean writeTc) throws IOException {
        doExtract(-4, writeTc, null, 0, 0, 0, 0);
        return this.meta;
    }

    private int doExtract(int format, boolean writeTc, byte[] outBuf, int startPos, int offset, int maxChars, int imageMode) throws IOException {
        this.meta.text = "\n";
        this.textBuffer.setLength(0);
        this.flushedCount = 0;
        this.outBuffer = outBuf;
        this.outOffset = offset;
        this.imageIds = new Vector();

        if (this.outBuffer == null) {
            this.outputMode = 0;
            this.maxLength = 0;
            this.rtf = new StringBuffer();
        } else {
            this.outputMode = 1;
            this.maxLength = maxChars;
            this.rtf = null;
        }

        this.startOffset = startPos;
        this.outFile = null;
        this.binFile = null;
        this.binOffset = writeTc ? 0 : -1;

        ResourceFile resourceFile = null;
        Object inputStream = null;

        try {
            resourceFile = ResourceFile.open(this.source, false);
            if (writeTc) {
                this.outFile = ResourceFile.open(Paths.buildPath(this.source, null, "tcbook"), true);
                // 10-byte file header: magic, NUL, version 2, two NUL bytes
                this.outFile.write(new StringBuffer("tcbook").append('\u0000').append('\u0002')
                        .append("\u0000\u0000").toString().getBytes(), 0, 10);
            }

            if (writeTc || this.maxLength == 0) {
                this.totalLength = resourceFile.getSize();
            }

            this.position = 0;
            this.charCount = 0;
            long startTime = System.currentTimeMillis();
            InputStream input = resourceFile.openInput();
            this.parseStream(input, format, writeTc, imageMode);
            long endTime = System.currentTimeMillis();
            this.flush(true);
            if (this.outputMode == 0) {
                if (writeTc) {
                    this.meta.setInt("enc_mib", CharCodec.isMultiByte(this.encoding) ? -1 : this.encoding);
                    this.meta.setValue("src_enc_mib", this.meta.getValue("enc_mib"));
                    this.meta.setValue("file", this.outFile.getName());
                    if (this.binFile != null) {
                        int slash = this.binFile.getName().lastIndexOf('/');
                        this.meta.setValue("bin_fn", this.binFile.getName().substring(slash + 1));
                    }
                } else {
                    this.meta.setInt("src_enc_mib", this.encoding);
                    this.meta.setInt("enc_mib", CharCodec.isMultiByte(this.encoding) ? -1 : this.encoding);
                }

                this.meta.setValue("total", Integer.toString(this.totalChars() << (CharCodec
                        .isMultiByte(this.encoding) ? 1 : 0)));
                this.meta.setValue("extformat", "1");
                this.meta.setValue("eol", "10");
                if (this.imageIds.size() > 0) {
                    this.meta.setValue("s:imgidcount", Integer.toString(this.imageIds.size()));
                }

                if (this.rtf != null && this.rtf.length() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    TextProperties props = this.meta;
                    props.text = buffer.append(props.text).append(new StringBuffer("s:rtf")
                            .append('=').append(this.rtf.toString()).append(TextProperties.newline))
                            .toString();
                }

                if (writeTc) {
                    // Metadata block followed by its length as a 4-byte little-endian trailer
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                    dataStream.writeUTF(this.meta.text);
                    byte[] bytes = byteStream.toByteArray();
                    int length = bytes.length;
                    this.outFile.write(bytes, 0, length);
                    bytes[0] = (byte) (length & 255);
                    bytes[1] = (byte) (length >> 8 & 255);
                    bytes[2] = (byte) (length >> 16 & 255);
                    bytes[3] = (byte) (length >> 24 & 255);
                    this.outFile.write(bytes, 0, 4);
                }
            }
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }

            throw new BookException("error in extractText", this.source, ex);
        } finally {
            if (this.binFile != null) {
                this.binFile.closeAll();
                this.binFile = null;
            }

            if (this.outFile != null) {
                this.outFile.closeAll();
                this.outFile = null;
            }

            ResourceFile.closeQuietly(resourceFile);
        }

        return this.charCount;
    }

    private static String toHex8(int value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Integer.toHexString(value));

        while (buffer.length() < 8) {
            buffer.insert(0, '0');
        }

        return buffer.toString();
    }

    protected final void appendHex(int index, int type, int value) {
        if (this.rtf != null) {
            this.rtf.append(toHex8(index)).append(toHex8(type | value));
        }
    }

    protected final void appendImage(String id, boolean wide) {
        // Check if image already registered
        int imageIndex = this.imageIds.indexOf(id);
        if (imageIndex == -1) {
            imageIndex = this.imageIds.size();
            this.imageIds.addElement(id);
            this.meta.setValue(new StringBuffer().append("s:imgid.").append(imageIndex).toString(), id);
        }

        this.appendHex(this.position + (CharCodec.isMultiByte(this.encoding) ? 2 : 1), 16777216, imageIndex);
        this.pendingStyle = 1;

        char[] placeholderChars = new StringBuffer("[img ").append(imageIndex + 1).append(']').toString().toCharArray();
        this.appendText(placeholderChars, 0, placeholderChars.length, wide, false);
        this.pendingStyle = 1;
    }

    protected final void appendBinary(int index, byte[] data) {
        if (this.binOffset < 0) {
            return;
        }

        try {
            if (this.binFile == null) {
                this.binFile = ResourceFile.open(Paths.buildPath(this.source, null, "bin"), true);
            }

            this.binFile.write(data, 0, data.length);
            this.meta.setValue(new StringBuffer().append("binimg.").append(index).toString(),
                    new StringBuffer().append(this.binOffset).append(":").append(data.length)
                            .toString());
            this.binOffset += data.length;
            this.updateProgress();
        } catch (Exception ex) {
            this.binOffset = -1;
            ResourceFile.closeQuietly(this.binFile);
            this.binFile = null;
        }
    }

    protected final void appendText(char[] text, int offset, int len, boolean wide,
                                    boolean replaceWide) {
        int saved = this.pendingStyle;
        this.collapseSpace(text, len - offset, wide);
        this.pendingStyle = saved;

        int start;
        for (start = offset; start < len && text[start] <= ' '; start++) {
        }

        int end = len;
        if (start < end) {
            --end;
            while (end >= start && text[end] <= ' ') {
                --end;
            }
            ++end;
        }

        if (start < end) {
            if (replaceWide) {
                int i = offset;
                int remaining = end - i;
                while (remaining-- > 0) {
                    char ch = text[i];
                    if (ch > 256) {
                        text[i] = '-';
                    }
                    ++i;
                }
            }

            boolean lastWasSpace = false;
            // Pending style emits a prefix first: -3 a line break, -2 a line break and a space
            int firstChar;
            if (this.pendingStyle == 1) {
                firstChar = -3;
            } else if (this.pendingStyle == 2) {
                firstChar = -2;
            } else {
                firstChar = 0;
            }

            this.pendingStyle = 0;
            byte[] out = this.outBuffer;
            int limit = this.maxLength >> (wide ? 1 : 0);
            int count = 0;
            int charIndex = this.position - this.startOffset >> (wide ? 1 : 0);
            int relative = this.position - this.startOffset;
            if (relative < 0) {
                relative = 0;
            }

            int outPos = relative + this.outOffset;
            int outStart = outPos;
            int first = start;
            while (start < end) {
                char ch;
                if (firstChar == 0) {
                    ch = text[start++];
                } else if (firstChar == -2) {
                    ch = '\n';
                    firstChar = -1;
                } else if (firstChar == -1) {
                    ch = ' ';
                    firstChar = 0;
                } else {
                    ch = '\n';
                    firstChar = 0;
                }

                if (ch <= ' ' && start != first) {
                    if (lastWasSpace) {
                        continue;
                    }

                    ch = ' ';
                    lastWasSpace = true;
                } else {
                    lastWasSpace = false;
                }

                if (charIndex >= 0 && charIndex < limit) {
                    if (wide) {
                        out[outPos++] = (byte) (0xFF & ch);
                        out[outPos++] = (byte) ((0xFF00 & ch) >> 8);
                    } else {
                        out[outPos++] = (byte) ch;
                    }
                }

                ++count;
                ++charIndex;
            }

            this.charCount += outPos - outStart;
            this.position += count << (wide ? 1 : 0);
            if (this.maxLength > 0) {
                BookReaderMidlet.setProgress(null, this.position, this.startOffset + this.maxLength);
            }
        }

        if (this.maxLength == 0 && this.outFile == null) {
            this.updateProgress();
        }
    }

    private void collapseSpace(char[] input, int length, boolean wide) {
        if (input == null) {
            return;
        }

        if (this.wordBuffer.length < length) {
            this.wordBuffer = new char[length];
        }

        char[] buf = this.wordBuffer;
        int pos = 0;
        boolean lastWasSpace = false;
        boolean inWord = false;
        int i = 0;

        int remaining = length;
        while (remaining > 0) {
            char ch = input[i];
            if (inWord || ch > ' ') {
                inWord = true;
                if (ch > ' ') {
                    if (wide || ch < '\u0100') {
                        buf[pos++] = ch;
                    } else {
                        buf[pos++] = '-';
                    }
                    lastWasSpace = false;
                } else if (!lastWasSpace) {
                    buf[pos++] = ' ';
                    lastWasSpace = true;
                }
            }
            --remaining;
            i++;
        }

        if (lastWasSpace) {
            length = pos - 1;
        } else {
            length = pos;
        }

        if (length > 0) {
            if (this.pendingStyle == 1) {
                this.textBuffer.append("\n");
            } else if (this.pendingStyle == 2) {
                this.textBuffer.append("\n ");
            }

            this.textBuffer.append(buf, 0, length);

            this.pendingStyle = 0;
        }

        try {
            this.flush(false);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Error writing converted text");
        }
    }

    private void flush(boolean force) throws IOException {
        int length = this.textBuffer.length();
        if (force || length > 10000) {
            if (this.outFile != null) {
                char[] chars;
                boolean wide = CharCodec.isMultiByte(this.encoding);
                byte[] buf = new byte[(chars = this.textBuffer.toString().toCharArray()).length
                        << (wide ? 1 : 0)];
                int bufPos = 0;
                int charPos = 0;
                int remaining = chars.length;

                while (remaining > 0) {
                    if (wide) {
                        buf[bufPos++] = (byte) (chars[charPos] & 255);
                        buf[bufPos++] = (byte) ((chars[charPos] & '\uFF00') >> 8);
                    } else {
                        buf[bufPos++] = (byte) chars[charPos];
                    }
                    --remaining;
                    ++charPos;
                }

                this.outFile.write(buf, 0, buf.length);
                this.updateProgress();
            }

            this.flushedCount += length;
            this.textBuffer.setLength(0);
        }
    }

    private void updateProgress() {
        if (this.progress > 0 && this.progress <= this.totalLength) {
            BookReaderMidlet.setProgress(null, this.progress, this.totalLength);
        }
    }

    private int totalChars() {
        return this.flushedCount + this.textBuffer.length();
    }

    protected final boolean reachedLimit() {
        if (this.maxLength <= 0) {
            return false;
        }
        return this.charCount >= this.maxLength;
    }
}
