package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Text renderer that either measures a native font or draws the glyphs of a bitmap .font
* resource from an atlas image laid out for one of four orientations (0..3).
*/
public final class BitmapFont
{
    
    public static void appendFontList(final StringBuffer sbuf)
    {
        int index = 0;
        String name;
        for (; true; index++) {
            try {
                name = readFontMeta("/font"+index);
            } catch (IOException ioex) {
                break;
            }
            if (name == null) break;
            sbuf.append("font.").append(index).append('=').append(name).append('\n');
        }
        sbuf.append("font.").append(index++).append('=').append('\n')
            .append("font.").append(index++).append('=').append('\n')
            .append("font.").append(index).append('=').append('\n');
    }
    
    public static int indexOfFont(String resource) throws IOException
    {
        int index = 0;
        String s;
        TextProperties tempProp = new TextProperties();
        for (; (s = BookReaderMidlet.properties.getValue("font."+index)) != null; index++) {
            tempProp.text = s.replace('\0', '\n');
            if (resource.equals(tempProp.getValue("res"))) break;
        }
        if (s == null) {
            if ((s = readFontMeta(resource)) != null) {
                BookReaderMidlet.properties.setValue("font."+index, s);
            } else {
                index = -1;
            }
        }
        return index;
    }
    
    private static int readUInt24(DataInputStream in) throws IOException {
        return in.read()<<16|in.read()<<8|in.read();
    }
    
    /**
     * Opens a font resource (a file, or a bundled resource when the name starts with '/') and
     * returns { data stream, metadata block, opened file }, or null if there is no such resource.
     */
    private static Object[] openResource(String name) throws IOException
    {
        Object[] r = null;
        
        System.gc();
        
        ResourceFile f = null; // the opened file; stays null for bundled resources
                
        try {
            InputStream in;
            if (name.charAt(0) != '/') {
                in = (f = ResourceFile.open(name, false)).openInput();
            } else {
                in = Numbers.getResourceAsStream(name);
            }
            if (in != null) {
                // read the header and the metadata block that follows it
                DataInputStream din = new DataInputStream(in);
                din.readUnsignedShort();
                din.readUnsignedShort();
                int len = din.readUnsignedShort();
                din.readInt();
                byte[] data = new byte[len];
                din.readFully(data, 0, len);
                r = new Object[] { din, data, f };
            }
        } catch (IOException ioex) {
            ResourceFile.closeQuietly(f);
            throw new BookException(CharCodec.format(64, new Object[] { name }), null, ioex);
        }
        return r;
    }
    
    /**
     * Reads the properties of the font in that resource (height, label, glyph set keys) and
     * returns them as text with line breaks replaced by '\0'; null if the resource is missing.
     */
    private static String readFontMeta(String name) throws IOException
    {
        String r = null;
        Object[] streams = null;
        try {
            if ((streams = openResource(name)) != null) {
                DataInputStream din = (DataInputStream) streams[0];
                DataInputStream meta = new DataInputStream(new ByteArrayInputStream((byte[])streams[1]));
                meta.readUnsignedShort();
                meta.readUnsignedShort();
                meta.readUnsignedShort();
                meta.readInt();
                byte[] buf = new byte[meta.readInt()];
                din.readFully(buf, 0, buf.length);
                
                meta = new DataInputStream(new ByteArrayInputStream(buf));
                int cellHeight = meta.read();
                meta.readUnsignedShort();
                meta.readInt();
                byte[] labelBytes = new byte[20];
                meta.readFully(labelBytes);
                String label = new StringBuffer(new String(labelBytes).trim())
                    .append(' ')
                    .append(cellHeight)
                    .toString();
                TextProperties prop = new TextProperties();
                prop.setInt("height", cellHeight);
                prop.setValue("label", label);
                prop.setValue("res", name);
                
                int glyphSetCount = meta.read();
                for (int i = 0; i < glyphSetCount; i++) {
                    String key;
                    int entryFlags = meta.read();
                    int flags = entryFlags & 3;
                    if ((entryFlags & 4) != 0) {
                        // glyph set bound to a foreground/background colour pair, with its own table index
                        int tableIndex = meta.read();
                        int foreground = readUInt24(meta);
                        int background = readUInt24(meta);
                        key = flags + "/" + foreground + "/" + background;
                        prop.setInt(""+i, tableIndex);
                    } else {
                        key = flags + "";
                    }
                    prop.setInt("gskey."+key, i);
                    prop.setValue(i+".key", key);
                }
                r = prop.text.replace('\n', '\0');
                din.close();
            }
        } finally {
            if (streams != null) {
                ResourceFile.closeQuietly(streams[0]);
                ResourceFile.closeQuietly(streams[2]);
            }
        }
        return r;
    }
    
    /** Converts a string of the form "face:style:size" into a native font */
    public static Font parseFont(String font)
    {
        String[] vals = new String[3];
        if (font != null) {
            TextProperties.splitInto(font, 0, -1, vals, ':');
        }
        return Font.getFont(
            Numbers.parseInt(vals[0], 0), Numbers.parseInt(vals[1], 0), Numbers.parseInt(vals[2], 0));
    }
    /** The native font; null while a bitmap font is loaded */
    public Font font;
    /**
     * Line height; taken from the font properties by loadGlyphs, or from the native font's
     * height by setup
     */
    public int height;
    private short[] glyphPos;
    public Image atlas;
    /**
    * Codes of the glyph tables included in the atlas; set by loadGlyphs, null for native fonts.
    */
    public int[] indexes;
    public byte[] charWidths;
    public int orientation;
    
    /**
    * Sets up a native font given as "face:style:size" and its character widths. Where charMap is
    * not null, it maps each code 32..255 to the character that is measured for it.
    */
    public final void setup(String font, char[] charMap, int angle)
    {
        glyphPos = null;
        atlas = null;
        orientation = angle;
        this.font = parseFont(font);
        height = this.font.getHeight();
        indexes = null; // no charcodes known in nonbitmap fonts
        computeWidths(charMap);
    }
    
    public final void computeWidths(char[] charMap)
    {
        if (charWidths == null || charWidths.length < 256) charWidths = new byte[256];
        for (char c = 32; c < 256; c++) {
            charWidths[c] = (byte) font.charWidth((charMap==null) ? c : charMap[c]);
        }
    }
    
    /**
    * Loads the glyphs of the bitmap font described by the given property text into an atlas
    * drawn with the given colours in the given orientation.
    * @param codes the codes of the glyph tables to include (" code " entries, or "all");
    * where none matches, the table with code defaultCode is used
    */
    public final void loadGlyphs(String fontMeta, int foreground
        , int background, int flags, String codes, int defaultCode, int orientation) throws IOException
    {
        Object[] streams = null;
        try {
            TextProperties props = new TextProperties(fontMeta.replace('\0', '\n'));
            
            height = props.getInt("height", 0);
            
            // prefer the glyph set for these flags and colours, then the default flags with these
            // colours, then these flags alone
            int glyphSet = props.getInt("gskey."+flags+"/"+foreground+"/"+background, -1);
            if (glyphSet == -1 && flags != 0) {
                glyphSet = props.getInt("gskey.0/"+foreground+"/"+background, -1);
                if (glyphSet == -1) {
                    glyphSet = props.getInt("gskey."+flags, -1); 
                }
            }
            if (glyphSet == -1) glyphSet = 0;
            
            int tableIndex = props.getInt(""+glyphSet, -1);
            
            charWidths = null;
            glyphPos = null;
            atlas = null;
            font = null;
            if ((streams = openResource(props.getValue("res"))) != null) {
                DataInputStream din = (DataInputStream) streams[0];
                byte[] glyphWidths = null;
                int[] glyphMap = null;
                int codeMask = 0, codeCount = 0, tableCount = 0;
                byte[] extraTable = null;
                int[] tableCodes = null;
                int defaultMask = 1;
                
                DataInputStream meta = new DataInputStream(new ByteArrayInputStream((byte[])streams[1]));
                int sectionCount = meta.readUnsignedShort();
                for (int section = 0; meta != null && section < sectionCount; section++) {
                    int sectionType = meta.readUnsignedShort();
                    int entryCount = meta.readUnsignedShort();
                    if (sectionType == 1) {
                        tableCount = entryCount;
                        tableCodes = new int[entryCount];
                    }
                    for (int entry = 0; entry < entryCount; entry++) {
                        meta.readInt();
                        int entryLen = meta.readInt();
                        boolean consumed = false;
                        if (sectionType == 1) {
                            int tableCode = din.readUnsignedShort();
                            tableCodes[entry] = tableCode;
                            if (tableCode == defaultCode) defaultMask = 1<<entry;
                            if (containsIndex(tableCode, codes)) {
                                codeMask |= 1<<entry;
                                codeCount++;
                            }
                            din.skipBytes(256);
                            consumed = true;
                        } else if (sectionType == 4) {
                            glyphWidths = new byte[din.readUnsignedShort()];
                            din.readFully(glyphWidths);
                            consumed = true;
                        } else if (sectionType == 2) {
                            glyphMap = new int[96 + tableCount*128];
                            for (int i = 0; i < glyphMap.length; i++) glyphMap[i] = din.readUnsignedShort();
                            consumed = true;
                        } else if (sectionType == 3) {
                            if (entry == tableIndex) {
                                extraTable = new byte[entryLen];
                                din.readFully(extraTable);
                                consumed = true;
                            }
                        } else if (sectionType == 5 && entry == glyphSet) {
                            if (codeCount == 0) {
                                codeCount = 1;
                                codeMask = defaultMask;
                            }
                            indexes = new int[codeCount];
                            int n = 0;
                            for (int mask = codeMask, i = 0; mask != 0 && i < tableCodes.length; mask >>= 1, i++) {
                                if ((mask&1) == 1) { indexes[n++] = tableCodes[i]; }
                            }
                            byte[] fontdata = new byte[entryLen];
                            din.readFully(fontdata);
                            ByteArrayInputStream glyphData = new ByteArrayInputStream(fontdata);
                            din.close();
                            meta.close();
                            din = null;
                            meta = null;
                            System.gc();
                            buildAtlas(
                                new DataInputStream(glyphData)
                                   , glyphMap, glyphWidths, extraTable, foreground, background, codeMask, codeCount, orientation
                            );
                            break;
                        }
                        if (!consumed) din.skipBytes(entryLen);
                    }
                }
            }
        } finally {
            if (streams != null) {
                ResourceFile.closeQuietly(streams[0]);
                ResourceFile.closeQuietly(streams[2]);
            }
        }
    }
    
    private static boolean containsIndex(int code, String codes)
    {
        boolean r;
        if (!(r = "all".equals(codes)) && codes != null) {
            r = codes.indexOf(" "+code+" ") >= 0;
        }
        return r;
    }
    
    /**
    * Lays out the selected glyphs on a new atlas image and draws their pixels into it.
    * @param din the glyph pixel data
    * @param glyphMap glyph number for each character slot
    * @param glyphWidths pixel width of each glyph
    * @param selectedMask a bitmask over the glyph tables to include
    * @param maskWeight the number of glyph tables included
    */
    private final void buildAtlas(
          DataInputStream din
        , int[] glyphMap
        , byte[] glyphWidths
        , byte[] extraTable
        , int foreground, int background
        , int selectedMask
        , int maskWeight
        , int orientation
    ) throws IOException
    {
        this.orientation = orientation;
        int cellHeight = this.height;
        int renderedGlyphCount = maskWeight*128+96;
        byte[] widths = charWidths = new byte[renderedGlyphCount+32];
        short[] cells = glyphPos = new short[2*renderedGlyphCount];
        int x = 0, row = 0, slotCount = 0;
        short[] slotGlyphs = new short[renderedGlyphCount];
        // place the glyphs in rows of at most 220 pixels; a glyph placed before reuses its cell
        for (int charSlot = 0; charSlot < glyphMap.length; charSlot++) {
            int tableBit;
            if (charSlot < 96) {
                tableBit = 65535;
            } else {
                tableBit = 1 << ((charSlot-96)>>7);
            }
            if ((tableBit&selectedMask) != 0) {
                short glyph = (short) glyphMap[charSlot];
                int cellWidth = 255&glyphWidths[glyph];
                widths[slotCount+32] = (byte) (cellWidth & 0xff);
                int sameCharOffset;
                for (sameCharOffset = 0; sameCharOffset < slotCount && glyph != slotGlyphs[sameCharOffset]; sameCharOffset++) {}
                short cellX, cellY;
                if (sameCharOffset < slotCount) {
                    cellX = cells[sameCharOffset*2];
                    cellY = cells[sameCharOffset*2+1];
                } else {
                    cellX = (short) x;
                    if ((x += cellWidth) > 220) {
                        cellX = 0;
                        x = cellWidth;
                        row++;
                    }
                    cellY = (short) (row*cellHeight);
                }
                cells[slotCount*2] = cellX;
                cells[slotCount*2+1] = cellY;
                slotGlyphs[slotCount] = glyph;
                slotCount++;
            }
        }
        int bitmapFootprintY = (row+1)*cellHeight;
        int atlasWidth = orientation != 0 && orientation != 2 ? bitmapFootprintY : 220;
        int atlasHeight = orientation != 0 && orientation != 2 ? 220 : bitmapFootprintY;
        // rotate the cell positions for orientations 1 and 3, mirror them for 2
        if (orientation != 0) {
            int i = 0;
            while (i < cells.length) {
                short cellX = cells[i];
                short cellY = cells[i+1];
                short origX = cellX;
                short cellWidth = (short) widths[(i>>1)+32];
                if (orientation == 3) {
                    cellX = cellY;
                    cellY = (short) (atlasHeight-origX-cellWidth);
                } else if (orientation == 1) {
                    cellX = (short) (atlasWidth-cellY-cellHeight);
                    cellY = origX;
                } else if (orientation == 2) {
                    cellX = (short) (atlasWidth-cellX-cellWidth);
                    cellY = (short) (atlasHeight-cellY-cellHeight);
                }
                cells[i++] = cellX;
                cells[i++] = cellY;
            }
        }
        Image mutableAtlas = Image.createImage(atlasWidth, atlasHeight);
        Graphics g = mutableAtlas.getGraphics(); g.setColor(background);
        g.fillRect(0, 0, mutableAtlas.getWidth(), mutableAtlas.getHeight());
        g.setColor(foreground);
        this.atlas = mutableAtlas;
        din.readUnsignedByte();
        din.readUnsignedByte();
        din.readUnsignedByte();
        int elementCount = din.readUnsignedShort();
        short[] glyphDataLen = new short[elementCount];
        for (int i = 0; i < elementCount; i++) glyphDataLen[i] = (short) din.readUnsignedShort();
        din.readUnsignedShort();
        int nextGlyph = 0;
        for (int glyphIndex = 0; glyphIndex < elementCount; glyphIndex++) {
            int slot;
            if (glyphIndex < 96) {
                slot = glyphIndex;
            } else {
                slot = -1;
                for (int i = 96; i < slotGlyphs.length; i++) {
                    if (slotGlyphs[i] == glyphIndex) {
                        slot = i;
                    }
                }
            }
            if (slot != -1) {
                // skip the data of glyphs that are not in the atlas
                if (nextGlyph < glyphIndex) {
                    int chunkLen = 0;
                    for (; nextGlyph < glyphIndex; nextGlyph++) {
                        chunkLen += glyphDataLen[nextGlyph];
                    }
                    din.skipBytes(chunkLen);
                }
                int pointCount;
                if ((pointCount = glyphDataLen[glyphIndex]) > 0) {
                    int cellWidth = 255&glyphWidths[glyphIndex];
                    int top = din.readUnsignedByte();
                    short cellX = cells[slot*2];
                    short cellY = cells[slot*2+1];
                    int pos = 0;
                    // each byte advances the pixel position, counted row by row through the glyph
                    while (--pointCount > 0) {
                        int column = (pos += din.readUnsignedByte()) % cellWidth;
                        int line = pos / cellWidth;
                        int px, py;
                        if (orientation == 3) {
                            px = cellX + line + top;
                            py = cellY + cellWidth - column - 1;
                        } else if (orientation == 1) {
                            py = cellY + column;
                            px = cellX + cellHeight - top - line - 1;
                        } else if (orientation == 2) {
                            px = cellX + cellWidth - column - 1;
                            py = cellY + cellHeight - line - top - 1;
                        } else {
                            px = column + cellX;
                            py = line + (cellY + top);
                        }
                        g.drawLine(px, py, px, py);
                    }
                }
                nextGlyph = glyphIndex + 1;
            }
        }
    }
    
    /**
    * Draws count characters of chars starting at off from the prerendered atlas and returns
    * their total advance. extent is the size that coordinates are mirrored against in
    * orientations 2 and 3; cellSize is the initial clip size across the text direction.
    */
    public final int drawChars(Graphics g, char[] chars, int off, int count, int x, int y, int extent, int cellSize, int offsetX, int offsetY)
    {
        final byte[] advances = charWidths;
        final Image atlas = this.atlas;
        final short[] positions = glyphPos;
        int drawWidth = 0;
        int clipWidth = cellSize, clipHeight = cellSize;
        int angle = orientation;
        if (angle != 1 && angle != 3) {
            if (angle == 2) {
                x = extent - x;
            }
        } else {
            int oldX = x;
            x = y;
            y = (angle == 1) ? oldX : extent - oldX;
        }
        for (; count-->0;) {
            int c = chars[off++];
            short advance = (short) advances[c];
            drawWidth += advance;
            if (angle != 1 && angle != 3) {
                clipWidth = advance;
            } else {
                clipHeight = advance;
            }
            if (angle == 3) {
                y -= advance;
            } else if (angle == 2) {
                x -= advance;
            }
            c -= 32;
            if (c > 0) {
                int cell = c<<1;
                if (angle != 0 && angle != 2) {
                    clipHeight = advance;
                } else {
                    clipWidth = advance;
                }
                g.setClip(x, y, clipWidth, clipHeight);
                g.drawImage(atlas, x - positions[cell] + offsetX, y - positions[cell+1] + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (angle == 0) {
                x += advance;
            } else if (angle == 1) {
                y += advance;
            }
        }
        return drawWidth;
    }
}
