package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EditableList {
    private int readIndicatorColor;
    private int allIndicatorColor;
    private int completeIndicatorColor;
    private static final byte[] iconCodes = new byte[128];
    public String command;
    // Pairs of (key code, right edge) for the tab bar
    private int[] columns;
    private String text;
    private int cursor;
    private TextLayout host;
    private Object[] lines;
    // Four ints per tab: selected line, line count, flags, scroll offset
    private int[] lineState;
    private int listTop;
    private int itemHeight;
    private int trackLength;
    private boolean scrollable;
    private StringBuffer commands;
    private int menuCount;
    private int menuIndex;
    private boolean deleteMenuShown;
    private int menuTop;
    private static final int FLAGS_USE_PAGING = 2;
    private static final int FLAGS_USE_STATS = 4;
    private static final int FLAGS_USE_HINT = 8;
    private static final int FLAGS_HAS_HILIGHT = 128;
    private int iconWidth = 0;
    private int rowHeight;
    public static char noKey = '\uFFFF';
    private final char[] keyChars = new char[10];
    private int charSlot;
    private String pendingMessage;
    private boolean pendingInfo;
    private boolean touchActive;
    private boolean moved;
    private boolean tapAllowed;
    private int tapSlop;
    private int pressX;
    private int pressY;
    private int pressHit;
    private int savedValue;
    private int savedScroll;
    private int holdTicks;
    private int layoutStamp;
    private static final String[] parts = new String[5];

    static {
        iconCodes[66] = 2;
        iconCodes[77] = 4;
        iconCodes[67] = 3;
        iconCodes[70] = 16;
        iconCodes[105] = 6;
        iconCodes[102] = 10;
        iconCodes[99] = 11;
        iconCodes[69] = 12;
        iconCodes[73] = 13;
        iconCodes[74] = 14;
        iconCodes[75] = 15;
        iconCodes[84] = 7;
        iconCodes[85] = 9;
        iconCodes[76] = 8;
    }

    public EditableList(TextLayout host) {
        this.host = host;
    }

    public final void open(int charCode, String str, int col, int flags) {
        this.pendingMessage = null;
        if (this.iconWidth == 0) {
            this.rowHeight = ScreenLayout.firstIcon.getHeight();
            this.iconWidth = ScreenLayout.icons[1].getWidth();
            this.allIndicatorColor = ScreenLayout.styleSheet.getInt("list.ind.all", 16711680);
            this.readIndicatorColor = ScreenLayout.styleSheet.getInt("list.ind.read", 49152);
            this.completeIndicatorColor = ScreenLayout.styleSheet.getInt("list.ind.complete", 255);
        }
        this.touchActive = false;
        this.commands = null;
        boolean hasIcon = (flags & 16) != 0;
        this.columns = new int[(hasIcon ? 6 : 4) + (str.length() << 1)];
        int x = 0;
        if (hasIcon) {
            x = 1;
            this.columns[0] = 3;
            x++;
        }
        for (int i = 0; i < str.length(); i++) {
            this.columns[x] = str.charAt(i);
            x += 2;
        }
        this.columns[x] = 9;
        this.columns[x + 2] = 1;
        this.lines = new Object[str.length()];
        this.text = str;
        this.lineState = new int[4 * this.lines.length];
        this.charSlot = charCode;
        if (this.charSlot < 0 || this.charSlot >= this.keyChars.length) {
            this.charSlot = 0;
        }
        if (col == noKey) {
            col = this.keyChars[this.charSlot];
        }
        this.cursor = this.text.indexOf((char) col);
        if (this.cursor == -1) {
            this.cursor = 0;
        }
        setCursor(this.cursor);
        this.savedValue = -1;
        this.pressHit = -3;
        this.holdTicks = -1;
    }

    public final void selectChar(char c) {
        int index = this.text.indexOf(c);
        if (index > -1) {
            setCursor(index);
        }
    }

    private void setCursor(int n) {
        this.cursor = n;
        this.keyChars[this.charSlot] = this.text.charAt(this.cursor);
    }

    public final int getCursorChar() {
        return this.text.charAt(this.cursor);
    }

    public final int handleKey(int key) {
        if (this.pendingMessage != null) {
            this.pendingMessage = null;
            return 0;
        }
        int index = this.cursor * 4;
        int count = this.lineState[(this.cursor * 4) + 1];
        int flags = this.lineState[(this.cursor * 4) + 2];
        int action = 0;
        if (key == 11) {
            if (this.commands != null) {
                this.commands = null;
                action = 0;
            } else {
                action = 2;
            }
        } else if (key == 12) {
            action = this.commands != null ? 6 : 1;
        } else if (key == 10) {
            if (this.commands == null) {
                action = 5;
            } else {
                this.commands = null;
                action = 0;
            }
        } else if (key == 0) {
            action = 7;
        } else if (key > 0 && key < 10) {
            if (this.commands != null) {
                if (key - 1 < this.menuCount) {
                    this.menuIndex = key - 1;
                    action = 6;
                }
            } else if ((flags & 16) != 0 && key <= count) {
                this.lineState[this.cursor * 4] = key - 1;
                action = 1;
            }
        } else if (key > 0 && key <= this.text.length()) {
            if (this.commands != null) {
                if (key - 1 < this.menuCount) {
                    this.menuIndex = key - 1;
                    action = 6;
                }
            } else {
                setCursor(key - 1);
            }
        } else if (key == 15 || key == 13) {
            this.cursor += key == 15 ? -1 : 1;
            if (this.cursor < 0) {
                setCursor(this.text.length() - 1);
            } else if (this.cursor >= this.text.length()) {
                setCursor(0);
            } else {
                setCursor(this.cursor);
            }
            this.commands = null;
        } else if (key == 14 || key == 16) {
            if (this.commands != null) {
                this.menuIndex += key == 14 ? -1 : 1;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.menuCount - 1;
                } else if (this.menuIndex >= this.menuCount) {
                    this.menuIndex = 0;
                }
            } else {
                int value = this.lineState[index] + (key == 14 ? -1 : 1);
                if (value < 0) {
                    value = count - 1;
                } else if (value >= count) {
                    value = 0;
                }
                this.lineState[index] = value;
            }
        }
        if (this.lines[this.cursor] == null) {
            action = 4;
        }
        return resolveAction(action);
    }

    public final int pollHold() {
        int action = -1;
        if (this.touchActive && this.holdTicks >= 0) {
            if (this.holdTicks == 4) {
                this.holdTicks = -1;
                this.touchActive = false;
                action = 5;
            } else if (this.holdTicks < 4) {
                this.holdTicks++;
                action = 0;
            }
        }
        return action;
    }

    public final boolean pointerPressed(int x, int y) {
        if (this.pendingMessage != null) {
            this.pendingMessage = null;
            return true;
        }
        this.touchActive = true;
        this.moved = false;
        this.tapAllowed = true;
        this.tapSlop = (ScreenLayout.screenWidth > ScreenLayout.screenHeight ? ScreenLayout.screenWidth : ScreenLayout.screenHeight) / 100;
        if (this.tapSlop < 3) {
            this.tapSlop = 3;
        }
        boolean handled = false;
        this.holdTicks = -1;
        this.pressX = x;
        this.pressY = y;
        this.pressHit = -3;
        this.savedValue = -1;
        if (y < this.listTop) {
            this.pressHit = zoneAt(x, y);
        } else if (this.commands != null) {
            int item = (y - this.menuTop) / this.itemHeight;
            if (item < 0 || item >= this.menuCount) {
                this.commands = null;
                handled = true;
            } else if (item != this.menuIndex) {
                this.menuIndex = item;
                handled = true;
            }
        } else {
            int hit = lineAt(y);
            int index = this.cursor * 4;
            this.savedValue = this.lineState[index];
            if (hit != -1
                    && (this.lineState[(this.cursor * 4) + 2] & 1) != 0) {
                this.holdTicks = 0;
            }
            if (this.savedValue != hit && hit != -1) {
                this.lineState[this.cursor * 4] = hit;
                handled = true;
            }
            if (this.scrollable) {
                this.savedScroll = this.lineState[(this.cursor * 4) + 3];
            }
        }
        return handled;
    }

    public final boolean pointerDragged(int x, int y) {
        if (this.pendingMessage != null) {
            this.pendingMessage = null;
            return true;
        }
        if (this.touchActive && this.holdTicks >= 0 && (y - this.pressY) / this.itemHeight != 0) {
            this.holdTicks = -1;
            return true;
        }
        if (this.touchActive && this.tapAllowed) {
            int dx = x - this.pressX;
            int dy = y - this.pressY;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            if (dx > this.tapSlop || dy > this.tapSlop) {
                this.tapAllowed = false;
            }
        }
        if (this.touchActive && this.scrollable && this.savedValue >= 0) {
            int delta = (y - this.pressY) / this.itemHeight;
            int target = this.savedScroll - delta;
            if (delta != 0) {
                this.moved = true;
                this.holdTicks = -1;
            }
            if (target >= 0) {
                int base = this.cursor * 4;
                if (target != this.lineState[base + 3]
                        && target + this.trackLength / this.itemHeight <= this.lineState[base + 1]) {
                    this.lineState[base + 3] = target;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final int pointerReleased(int x, int y) {
        if (this.pendingMessage != null) {
            this.pendingMessage = null;
            return 0;
        }
        int action = 0;
        if (!this.touchActive) {
            return 0;
        }
        this.touchActive = false;
        if (this.pressHit != -3) {
            if (zoneAt(x, y) == this.pressHit) {
                if (this.pressHit == -4) {
                    if (this.commands != null) {
                        this.commands = null;
                    } else {
                        action = 7;
                    }
                } else if (this.pressHit == -1) {
                    if (this.commands != null) {
                        this.commands = null;
                    } else {
                        action = 5;
                    }
                } else if (this.pressHit == -2) {
                    if (this.commands != null) {
                        this.commands = null;
                    } else {
                        action = 2;
                    }
                } else if (this.pressHit >= 0 && this.pressHit < this.text.length() && this.pressHit != this.cursor) {
                    setCursor(this.pressHit);
                    this.commands = null;
                    action = this.lines[this.cursor] == null ? 4 : 0;
                }
            }
        } else if (this.commands != null) {
            if (y >= this.menuTop && (y - this.menuTop) / this.itemHeight == this.menuIndex) {
                action = resolveAction(6);
            }
        } else if (this.savedValue >= 0) {
            if (this.holdTicks == 5) {
                action = 5;
            } else if (this.holdTicks < 2) {
                int hit = lineAt(y);
                int index = this.cursor * 4;
                int current = this.lineState[index];
                if (!this.moved && hit == current && this.tapAllowed) {
                    action = 1;
                }
            }
        }
        this.holdTicks = -1;
        this.touchActive = false;
        return action;
    }

    private int lineAt(int y) {
        int hit = -1;
        if (y >= this.listTop) {
            int base = this.cursor * 4;
            int scroll = this.lineState[base + 3];
            hit = ((y - this.listTop) / this.itemHeight) + scroll;
            if (hit >= this.lineState[base + 1]) {
                hit = -1;
            }
        }
        return hit;
    }

    private int zoneAt(int x, int y) {
        if (y < this.listTop) {
            for (int i = 0; i < this.columns.length; i += 2) {
                int col = this.columns[i];
                if (x < this.columns[i + 1]) {
                    if (col == 9) {
                        return -1;
                    } else if (col == 3) {
                        return -4;
                    } else if (col == 1) {
                        return -2;
                    } else {
                        return this.text.indexOf(col);
                    }
                }
            }
        }
        return -3;
    }

    public final void setLineState(int line, boolean byChar, int flags) {
        if (byChar) {
            line = this.text.indexOf((char) line);
        }
        if (flags == 64) {
            this.lines[line] = null;
            return;
        }
        this.touchActive = false;
        this.commands = null;
        StringBuffer lineBuffer = new StringBuffer();
        lineBuffer.append('\r');
        this.lines[line] = lineBuffer;
        this.lineState[line * 4] = -1;
        this.lineState[(line * 4) + 1] = 0;
        this.lineState[(line * 4) + 2] = flags;
        this.lineState[(line * 4) + 3] = 0;
    }

    public final void setCursorLineState(int flags) {
        setLineState(this.cursor, false, flags);
    }

    private int resolveAction(int action) {
        if (action == 6) {
            this.command = currentCommand();
            if (this.deleteMenuShown) {
                if ("CMD_CANCEL".equals(this.command)) {
                    action = 5;
                    this.commands = null;
                }
            } else if ("CMD_DELETE".equals(this.command)) {
                this.commands = null;
                addCommand("CMD_CANCEL", CharCodec.getText(1), "#1", null);
                addCommand("CMD_DELETE", CharCodec.getText(66), "#8", null);
                this.deleteMenuShown = true;
                action = 0;
            }
        }
        if (action == 6) {
            this.commands = null;
        }
        return action;
    }

    public final void addCommand(String id, String text, String image, String hint) {
        if (this.commands == null) {
            this.commands = new StringBuffer();
            this.deleteMenuShown = false;
            this.menuIndex = 0;
            this.menuCount = 0;
        }
        String defaultText = null;
        String defaultImage = null;
        if (id == "CMD_DELETE") {
            defaultText = CharCodec.getText(9);
            defaultImage = "#8";
        } else if (id == "CMD_REFRESH") {
            defaultText = CharCodec.getText(10);
            defaultImage = "#7";
        } else if (id == "CMD_SHOWDETAILS") {
            defaultText = CharCodec.getText(7);
            defaultImage = "#15";
        } else if (id == "CMD_GOTO_MENU") {
            defaultText = CharCodec.getText(6);
            defaultImage = "#9";
        }
        if (image == null) {
            image = defaultImage;
        }
        if (text == null) {
            text = defaultText;
        }
        this.commands.append(id).append('|');
        if (image != null) {
            this.commands.append(image);
        }
        this.commands.append('|');
        if (hint != null) {
            this.commands.append(hint);
        }
        this.menuCount++;
        this.commands.append('|').append('|').append(this.menuCount).append(" ").append(text).append('\n');
    }

    public final void showMessage(String message, boolean success) {
        this.pendingMessage = message;
        this.pendingInfo = success;
    }

    public final void setLineText(String text) {
        StringBuffer lineBuffer = (StringBuffer) this.lines[this.cursor];
        lineBuffer.setLength(0);
        lineBuffer.append('\r').append(text);
        this.lineState[(this.cursor * 4) + 2] |= FLAGS_HAS_HILIGHT;
    }

    public final void appendLine(String index, String text, String image, String hint, String group, boolean inc) {
        StringBuffer lineBuffer = (StringBuffer) this.lines[this.cursor];
        lineBuffer.append(index).append('|');
        if (image != null) {
            lineBuffer.append(image);
        }
        lineBuffer.append('|');
        if (hint != null) {
            lineBuffer.append(hint);
        }
        lineBuffer.append('|');
        if (group != null) {
            lineBuffer.append(group);
        }
        lineBuffer.append('|').append(text).append('\n');
        if (inc || this.lineState[(this.cursor * 4) + 1] == 0) {
            this.lineState[this.cursor * 4] = this.lineState[(this.cursor * 4) + 1];
        }
        this.lineState[(this.cursor * 4) + 1]++;
    }

    public final void removeLine() {
        String line;
        int base = this.cursor * 4;
        int activeItem = this.lineState[base];
        int curr = (line = ((StringBuffer) this.lines[this.cursor]).toString()).indexOf('\r') + 1;
        for (int i = 0; curr > 0 && i != activeItem; i++) {
            curr = line.indexOf('\n', curr) + 1;
        }
        if (curr > 0) {
            int end = line.indexOf('\n', curr);
            ((StringBuffer) this.lines[this.cursor]).delete(curr, end + 1);
            this.lineState[base + 1]--;
            if (activeItem >= this.lineState[base + 1]) {
                this.lineState[base]--;
            }
        }
    }

    private String currentCommand() {
        String cmd = null;
        if (this.commands != null) {
            String commandData = this.commands.toString();
            int head = 0;
            for (int i = 0; head >= 0 && i != this.menuIndex; i++) {
                head = commandData.indexOf('\n', head) + 1;
            }
            if (head >= 0) {
                cmd = commandData.substring(head, commandData.indexOf('|', head));
            }
        }
        return cmd;
    }


    public final String getFirstField() {
        String[] parts = getFields();
        if (parts == null) {
            return null;
        }
        return parts[0];
    }

    public final String[] getFields() {
        String[] result = null;
        if (this.lines[this.cursor] != null) {
            int lineId = this.lineState[this.cursor * 4];
            if (lineId >= 0) {
                String line = this.lines[this.cursor].toString();
                int curr = line.indexOf('\r') + 1;
                for (int i = 0; curr > 0 && i != lineId; i++) {
                    curr = line.indexOf('\n', curr) + 1;
                }
                if (curr > 0) {
                    TextProperties.splitInto(line, curr,
                            line.indexOf('\n', curr), parts, '|');
                    result = parts;
                }
            }
        }
        return result;
    }

    private void layout(int w, int h, int flags, int count) {
        this.scrollable = false;
        int height = this.host.getStyle().height;
        int maxIconHeight = this.iconWidth > this.rowHeight ? this.iconWidth : this.rowHeight;
        this.listTop = ScreenLayout.computeItemSize(height, maxIconHeight);
        if ((flags & (FLAGS_USE_PAGING | FLAGS_USE_STATS)) != 0) {
            height <<= 1;
        }
        if ((flags & FLAGS_USE_HINT) != 0) {
            height += 4;
        }
        this.itemHeight = ScreenLayout.computeItemSize(height, this.rowHeight);
        this.trackLength = h - this.listTop;
        if (this.trackLength / this.itemHeight < count) {
            this.scrollable = true;
            this.itemHeight = this.trackLength / (this.trackLength / this.itemHeight);
        }
        if (this.layoutStamp != ScreenLayout.screenRotation || this.columns[1] == 0) {
            int n = 0;
            this.layoutStamp = ScreenLayout.screenRotation;
            for (int i = 0; i < this.columns.length; i += 2) {
                if (this.columns[i] < 'A') {
                    n++;
                }
            }
            int starWidth;
            if (ScreenLayout.minSizeEnabled) {
                starWidth = ScreenLayout.computeItemSize(this.rowHeight, this.rowHeight);
            } else {
                int spaceWidth = this.host.getStyle().font.stringWidth("* ");
                starWidth = this.rowHeight + spaceWidth;
            }
            int cw = (w - (starWidth * n)) / this.text.length();
            int end = 0;
            for (int i2 = 0; i2 < this.columns.length; i2++) {
                if (this.columns[i2] < 'A') {
                    end += starWidth;
                } else {
                    end += cw;
                }
                i2++;
                this.columns[i2] = end;
            }
        }
    }

    private void drawTabs(Graphics g, int cursor, boolean hasMenu, boolean showAll) {
        g.setColor(ScreenLayout.buttonBackground);
        ScreenLayout.fillShape(g, 0, 0, ScreenLayout.orientedWidth, this.listTop - 1, 1);
        g.setColor(ScreenLayout.buttonForeground);
        int xPos = 0;
        int index = 0;
        for (int i = 0; i < this.columns.length; i += 2) {
            int col = this.columns[i];
            int end = this.columns[i + 1];
            int width = end - xPos;
            if (hasMenu || col != 9) {
                if (col < 'A') {
                    String style;
                    if (ScreenLayout.minSizeEnabled) {
                        style = null;
                    } else {
                        style = col == 9 ? "* " : col == 3 ? "0 " : "# ";
                    }
                    ScreenLayout.drawButton(g, this.host.getStyle(), xPos, 0, width, this.listTop, col != 1 || !showAll ? col : 2, style, 0);
                } else {
                    Image icon = null;
                    int num = iconCodes[col];
                    if (num > 0) {
                        icon = ScreenLayout.icons[num];
                    }
                    if (index == cursor) {
                        g.setColor(ScreenLayout.listBackground);
                        ScreenLayout.fillShape(g, xPos, 2, width - 1, this.listTop - 3, 1);
                        ScreenLayout.fillShape(g, xPos + 1, 1, width - 3, 1, 8);
                    } else {
                        g.setColor(ScreenLayout.listItemBackground2);
                        ScreenLayout.fillShape(g, xPos, 3, width - 1, this.listTop - 4, 1);
                        ScreenLayout.fillShape(g, xPos + 1, 2, width - 3, 1, 8);
                    }
                    if (icon != null) {
                        int size = icon.getHeight();
                        ScreenLayout.drawImageAt(g, icon, xPos + ((width - size) >> 1), (this.listTop - size) >> 1);
                    }
                    index++;
                }
            }
            xPos = end;
        }
    }

    private void drawMessage(Graphics g, String text, int level) {
        this.host.setText(text);
        if (level == 0) {
            ScreenLayout.rotateRect(0, this.listTop, ScreenLayout.orientedWidth, ScreenLayout.orientedHeight - this.listTop, true);
        } else {
            g.setColor(ScreenLayout.listBackground);
            if (level == 1) {
                ScreenLayout.rotateRect(0, 0, ScreenLayout.orientedWidth, ScreenLayout.orientedHeight, true);
                g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            } else {
                int height = this.host.getStyle().height;
                ScreenLayout.drawBevel(g, height, height, (ScreenLayout.orientedWidth - height) - height, height * 5);
                ScreenLayout.rotateRect(height << 1, height << 1, ScreenLayout.orientedWidth - (height << 2), height * 3, true);
            }
        }
        this.host.paintText(g, ScreenLayout.clipRect[0], ScreenLayout.clipRect[1], ScreenLayout.clipRect[2], ScreenLayout.clipRect[3], ScreenLayout.screenRotation);
    }

    public final void paint(Graphics g, boolean showAll) {
        ScreenLayout.resetClip(g);
        if (this.holdTicks <= -1 || !ScreenLayout.minSizeEnabled) {
            drawList(g, showAll);
            return;
        }
        drawList(g, showAll);
        if (this.holdTicks >= 2) {
            ScreenLayout.drawPieProgress(g, this.pressX, this.pressY, this.holdTicks - 2, 3, 3329330, 0);
        }
    }

    private void drawMenu(Graphics g) {
        this.itemHeight = ScreenLayout.computeItemSize(this.host.getStyle().height, this.rowHeight);
        String menu = this.commands.toString();
        int ref = 0;
        int end = menu.indexOf('\n');
        this.menuTop = this.listTop + (this.itemHeight / 2);
        int y = this.menuTop;
        int width = ScreenLayout.orientedWidth - 8;
        ScreenLayout.drawBevel(g, 1, y - 3, width + 6, this.itemHeight * this.menuCount + 8);
        for (int i = 0; i < this.menuCount; i++) {
            drawLine(g, menu, ref, end, 4, y, width - 2, (i & 1) == 1, i == this.menuIndex, 0, false);
            ref = end + 1;
            end = menu.indexOf('\n', ref);
            y += this.itemHeight;
        }
    }

    private void drawList(Graphics g, boolean showAll) {
        int width = ScreenLayout.orientedWidth;
        int height = ScreenLayout.orientedHeight;
        g.setFont(this.host.getStyle().font);
        if (this.pendingMessage != null) {
            drawMessage(g, this.pendingMessage, this.pendingInfo ? 1 : 2);
            return;
        }
        if (this.commands != null) {
            drawMenu(g);
            return;
        }
        String text = ((StringBuffer) this.lines[this.cursor]).toString();
        int firstLine = text.indexOf('\r');
        int base = this.cursor * 4;
        int index = this.lineState[base];
        int count = this.lineState[base + 1];
        int flags = this.lineState[base + 2];
        int scroll = this.lineState[base + 3];
        boolean hasMenu = (flags & 1) != 0;
        layout(width, height, flags, count);
        g.setColor(ScreenLayout.listBackground);
        ScreenLayout.fillShape(g, 0,
                this.listTop - 1, ScreenLayout.orientedWidth, ScreenLayout.orientedHeight - this.listTop + 1, 1);
        drawTabs(g, this.cursor, hasMenu, showAll);
        if ((flags & FLAGS_HAS_HILIGHT) != 0) {
            drawMessage(g, text.substring(firstLine + 1), 0);
            return;
        }
        int y = this.listTop;
        int rowWidth = width - 2;
        int size = this.trackLength / this.itemHeight;
        if (this.scrollable) {
            if (index < scroll) {
                scroll = index;
            } else if (index >= scroll + size) {
                scroll = (index - size) + 1;
            }
            this.lineState[base + 3] = scroll;
            rowWidth -= ScreenLayout.scrollbarThinSize + 1;
            int scrollSize = (this.trackLength * size) / count;
            int scrollPos = (scroll * this.trackLength) / count;
            g.setColor(ScreenLayout.listSelectedBackground);
            ScreenLayout.fillShape(g, width - ScreenLayout.scrollbarThinSize, y + scrollPos, ScreenLayout.scrollbarThinSize, scrollSize, 1);
        }
        int line = 0;
        int lineStart = firstLine + 1;
        int sep = text.indexOf('\n', lineStart);
        boolean below = (flags & 16) == 0;
        while (sep >= 0) {
            if (line >= scroll && line < scroll + size) {
                drawLine(g, text, lineStart, sep, 1, y, rowWidth, (line & 1) == 1, line == index, flags, below);
                y += this.itemHeight;
            }
            lineStart = sep + 1;
            sep = text.indexOf('\n', lineStart);
            line++;
        }
    }

    private void drawLine(Graphics g, String text, int left, int right, int x, int y, int width, boolean even, boolean selected, int flags, boolean below) {
        int barRight = width - 4;
        BitmapFont fontStyle = this.host.getStyle();
        int bgColor = ScreenLayout.listBackground;
        int fgColor = ScreenLayout.listItemForeground;
        if (selected) {
            bgColor = ScreenLayout.listSelectedBackground;
            g.setColor(bgColor);
            ScreenLayout.fillShape(g, x, y, width, this.itemHeight, 1);
            fgColor = ScreenLayout.listSelectedForeground;
        } else if (even) {
            bgColor = ScreenLayout.listItemBackground2;
            g.setColor(bgColor);
            ScreenLayout.fillShape(g, x + 2, y + 2, width - 4, this.itemHeight - 4, 1);
        }
        TextProperties.splitInto(text, left, right, parts, '|');
        String textStr = parts[4];
        String imageStr = parts[1];
        int stat = Numbers.parseInt(parts[2], -1);
        int maxStat = Numbers.parseInt(parts[3], -1);
        int textX = x + 4;
        int textWidth = width - 4;
        if (imageStr.length() > 0) {
            int iconSize = 0;
            char code = imageStr.charAt(0);
            if (code == '#') {
                int iconCode = Numbers.parseInt(imageStr.substring(1), -1);
                iconSize = this.rowHeight;
                if (iconCode != -1) {
                    ScreenLayout.drawCenteredIcon(g, iconCode, below ? textX + (iconSize >> 1) : (x + width) - 2 - (iconSize >> 1), y + (this.itemHeight / 2));
                }
            } else {
                int iconIndex = Numbers.parseInt(imageStr, -1);
                if (iconIndex != -1) {
                    Image icon = ScreenLayout.icons[iconIndex];
                    iconSize = icon.getWidth();
                    ScreenLayout.drawImageAt(g, icon, below ? textX : (x + width) - iconSize, y + ((this.itemHeight - iconSize) / 2));
                }
            }
            if (iconSize > 0) {
                textWidth -= iconSize + 2;
                if (below) {
                    textX += iconSize + 2;
                }
            }
        }
        String statStr = null;
        if (maxStat > 0) {
            if ((flags & FLAGS_USE_PAGING) != 0) {
                statStr = Numbers.format(maxStat);
            } else if (stat >= 0 && (flags & FLAGS_USE_STATS) != 0) {
                statStr = Numbers.format(stat, maxStat);
            }
        }
        int textY = y + this.itemHeight;
        if ((flags & FLAGS_USE_HINT) != 0) {
            textY -= 4;
        }
        String fitted = fitText(textStr, fontStyle.font, textWidth);
        int splitIndex = fitted.indexOf('\u0000');
        char[] chars = fitted.toCharArray();
        if (splitIndex == -1) {
            ScreenLayout.drawText(g, fontStyle, chars, 0, chars.length, textX, y + (statStr != null ? 2 : (this.itemHeight - fontStyle.height) / 2), fgColor, bgColor, 0);
        } else {
            ScreenLayout.drawText(g, fontStyle, chars, 0, splitIndex, textX, y + 2, fgColor, bgColor, 0);
            ScreenLayout.drawText(g, fontStyle, chars, splitIndex + 1, (chars.length - splitIndex) - 1, textX, textY - fontStyle.height, fgColor, bgColor, 0);
        }
        if (statStr != null) {
            int statWidth = fontStyle.font.stringWidth(statStr);
            g.setColor(bgColor);
            ScreenLayout.fillShape(g, (textX + textWidth) - statWidth, textY - fontStyle.height, statWidth, fontStyle.height, 1);
            ScreenLayout.drawText(g, fontStyle, statStr.toCharArray(), 0, statStr.length(), textX + textWidth, textY, fgColor, bgColor, 3);
        }
        if (maxStat > 0 && stat >= 0 && (flags & FLAGS_USE_HINT) != 0) {
            int barWidth = barRight - textX;
            int filled = (stat * barWidth) / maxStat;
            int top = (y + this.itemHeight) - 4;
            if (filled == barWidth) {
                g.setColor(this.completeIndicatorColor);
                ScreenLayout.fillShape(g, textX, top - 1, barWidth, 2, 4);
            } else {
                if (filled > 0) {
                    g.setColor(this.readIndicatorColor);
                    ScreenLayout.fillShape(g, textX, top - 1, filled, 2, 4);
                }
                if (filled < barWidth) {
                    g.setColor(this.allIndicatorColor);
                    ScreenLayout.fillShape(g, textX + filled + 2, top - 1, (barWidth - filled) - 2, 2, 4);
                }
            }
        }
    }

    private static String fitText(String text, Font font, int width) {
        if (font.stringWidth(text) > width) {
            char[] source = text.toCharArray();
            int lower = 0;
            int upper = source.length;
            while (upper - lower > 1) {
                int middle = lower + ((upper - lower) / 2);
                if (font.charsWidth(source, 0, middle) <= width) {
                    lower = middle;
                } else {
                    upper = middle;
                }
            }
            text = new StringBuffer().append(source, 0, lower).append("\u0000").append(source, lower, source.length - lower).toString();
        }
        return text;
    }
}
