/*
 * Holds the screen geometry as static state and draws on a MIDP canvas that may be shown in four
 * rotations: 0, the quarter turns 1 and 3, which swap width and height, and the half turn 2.
 * loadResources loads the icon strip, styles.ini, list colors and progressFont once; it has to run
 * before the first layout, which reads styleSheet and, for bar flags 32 and 64, progressFont.
 * layout records the canvas size and margin settings on its first call, then computes pads and
 * view sizes in rotated coordinates and insets and content sizes in physical ones. The drawing
 * helpers take rotated coordinates and map them to the screen with the same formulas, using Sprite
 * transforms and one shared off-screen image for rotated text and bars.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenLayout{
    /**
     * Physical canvas size; zero until the first layout, which is the signal to read the settings.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Margins in physical screen coordinates, i.e. the pads moved to other sides by
     * screenRotation.
     */
    public static int insetLeft, insetRight, insetTop, insetBottom;
    /**
     * Margins in rotated coordinates, including any bar.
     */
    public static int padRight, padTop, padLeft, padBottom;
    /**
     * Usable area in physical coordinates; viewWidth and viewHeight are the same area in rotated
     * coordinates.
     */
    public static int contentWidth, contentHeight;
    public static int viewWidth, viewHeight;
    /**
     * Screen size as seen after rotation: the physical size, with the two swapped for rotations 1
     * and 3.
     */
    public static int orientedWidth, orientedHeight;
    public static int barHeight;
    private static Font progressFont;
    private static int marginLeft, marginRight, marginTop, marginBottom;
    /**
     * 0 upright, 2 half turn, 1 and 3 quarter turns; read once from the setting scr_ori.
     */
    public static int screenRotation;
    public static int scrollbarThinSize;
    public static boolean minSizeEnabled;
    /**
     * A seventh of the shorter screen side; used as the floor of computeItemSize and as the pie
     * radius.
     */
    public static int minItemSize;
    /**
     * Filled in the order of the name list in loadResources; firstIcon is the strip used by the
     * icon-drawing helpers.
     */
    public static final Image[] icons = new Image[25];
    /**
     * Output of rotateRect as x, y, width, height.
     */
    public static final int[] clipRect = new int[4];
    public static TextProperties styleSheet = null;
    public static Image firstIcon = null;
    /**
     * RGB defaults, replaced by values from styles.ini in loadResources.
     */
    public static int listBackground = 16777215;
    public static int listItemForeground = 0;
    public static int listItemBackground2 = 13882323;
    public static int listSelectedForeground = 16777215;
    public static int listSelectedBackground = 11119017;
    public static int buttonForeground = 16777215;
    public static int buttonBackground = 8421504;
    /**
     * Single off-screen image shared by drawText and the bar drawers; managed only through
     * getCachedImage.
     */
    private static Image cachedImage = null;

    public static void layout(Canvas canvas, int barFlags, int marginMode) {
        if (screenWidth == 0) {
            screenRotation = BookReaderMidlet.settings.getInt("scr_ori", 0);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            if (BookReaderMidlet.settings.getValue("showmargins") == null) {
                marginLeft = marginRight = marginTop = marginBottom = 0;
            } else {
                marginLeft = BookReaderMidlet.settings.getInt("mgleft", 0);
                marginRight = BookReaderMidlet.settings.getInt("mgright", 0);
                marginTop = BookReaderMidlet.settings.getInt("mgtop", 0);
                marginBottom = BookReaderMidlet.settings.getInt("mgbottom", 0);
            }
            scrollbarThinSize = styleSheet.getInt("sb_thin.size", 2);
            minItemSize = ((screenHeight < screenWidth) ? screenHeight : screenWidth) / 7;
        }

        // Reset on every call so a call without bar flags leaves no bar space from an earlier
        // call.
        barHeight = 0;

        int top, left, bottom, right;
        // Margin mode 0 uses no margin, 2 a fixed 2 pixels, anything else the user margins read on
        // the first call.
        if (marginMode == 0) {
            top = bottom = left = right = 0;
        } else if (marginMode == 2) {
            top = bottom = left = right = 2;
        } else {
            top = marginTop;
            left = marginLeft;
            bottom = marginBottom;
            right = marginRight;
        }

        if (barFlags != 0) {
            // Flag values 32 and 64 reserve a text bar one font line plus 4 pixels high, 16 a thin
            // bar; bits 1, 2, 4 and 8 put it on the left, right, top or bottom, the lowest set bit
            // winning.
            if ((barFlags & 96) != 0) {
                barHeight = progressFont.getHeight() + 4;
            } else if ((barFlags & 16) != 0) {
                barHeight = scrollbarThinSize;
            } else {
                barHeight = 0;
            }

            if (barHeight > 0) {
                if ((barFlags & 1) != 0) left += barHeight;
                else if ((barFlags & 2) != 0) right += barHeight;
                else if ((barFlags & 4) != 0) top += barHeight;
                else if ((barFlags & 8) != 0) bottom += barHeight;
            }
        }

        padLeft = left;
        padRight = right;
        padTop = top;
        padBottom = bottom;
        orientedHeight = screenHeight;
        orientedWidth = screenWidth;

        // For a 240x320 canvas at rotation 1 with only a 2-pixel left pad: orientedWidth 320,
        // orientedHeight 240, viewWidth 318, and insetTop 2, so contentWidth 240 and contentHeight
        // 318.
        if (screenRotation == 0) {
            insetLeft = left;
            insetRight = right;
            insetTop = top;
            insetBottom = bottom;
        } else if (screenRotation == 2) {
            insetLeft = right;
            insetRight = left;
            insetTop = bottom;
            insetBottom = top;
        } else {
            orientedHeight = screenWidth;
            orientedWidth = screenHeight;
            if (screenRotation == 1) {
                insetLeft = bottom;
                insetRight = top;
                insetTop = left;
                insetBottom = right;
            } else if (screenRotation == 3) {
                insetLeft = top;
                insetRight = bottom;
                insetTop = right;
                insetBottom = left;
            }
        }

        viewWidth = orientedWidth - padLeft - padRight;
        viewHeight = orientedHeight - padTop - padBottom;
        contentWidth = screenWidth - insetLeft - insetRight;
        contentHeight = screenHeight - insetTop - insetBottom;
    }

    public static void rotateRect(int x, int y, int width, int height, boolean inverse) {
        int tmp;

        // With inverse set, the rectangle's far edge is used to shift its origin; otherwise x and
        // y are taken as one pixel, hence the -1. E.g. rotation 2 on a 240-wide screen maps x 0 to
        // 239.
        if (inverse) {
            if (screenRotation == 1) {
                tmp = y;
                y = x;
                x = screenWidth - tmp - height;
            } else if (screenRotation == 3) {
                tmp = x;
                x = y;
                y = screenHeight - tmp - width;
            } else if (screenRotation == 2) {
                x = screenWidth - x - width;
                y = screenHeight - y - height;
            }
        } else {
            if (screenRotation == 1) {
                tmp = x;
                x = y;
                y = screenWidth - tmp - 1;
            } else if (screenRotation == 3) {
                tmp = y;
                y = x;
                x = screenHeight - tmp - 1;
            } else if (screenRotation == 2) {
                x = screenWidth - x - 1;
                y = screenHeight - y - 1;
            }
        }

        if (screenRotation == 1 || screenRotation == 3) {
            // Swap width and height for orientation
            tmp = width;
            width = height;
            height = tmp;
        }

        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = width;
        clipRect[3] = height;
    }

    public static void resetClip(Graphics graphics) {
        // Undoes any translation first, so the clip then covers the whole physical screen.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawText(Graphics graphics, BitmapFont bitmapFont, char[] text, int offset, int length, int x, int y, int textColor, int bgColor, int drawMode) {
        // With no font nothing is drawn; only the clip and translation are reset.
        if (bitmapFont.font == null) {
            resetClip(graphics);
            return;
        }
        int textWidth = bitmapFont.font.charsWidth(text, offset, length);
        int textHeight = bitmapFont.height;

        // Draw mode bit value 2 anchors the text by its bottom edge and bit value 1 by its right
        // edge.
        if ((drawMode & 0x2) != 0) y -= textHeight;
        if ((drawMode & 0x1) != 0) x -= textWidth;

        if (screenRotation == 0) {
            graphics.setColor(textColor);
            graphics.setFont(bitmapFont.font);
            graphics.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            Image img;
            int dstX, dstY;
            Graphics g;

            // Rotated text is first drawn upright into the shared image, as long as a rotated
            // line, then copied with a Sprite transform. The background is filled behind the text
            // so the copied region holds no leftovers from earlier drawing.
            img = getCachedImage((screenRotation == 2) ? screenWidth : screenHeight, textHeight);
            g = img.getGraphics();
            g.setFont(bitmapFont.font);
            g.setColor(bgColor);
            g.fillRect(0, 0, textWidth, textHeight);
            g.setColor(textColor);
            g.drawChars(text, offset, length, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (screenRotation == 1) {
                dstX = screenWidth - y - textHeight;
                dstY = x;
                graphics.drawRegion(img, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT90, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            } else if (screenRotation == 3) {
                dstX = y;
                dstY = screenHeight - x - textWidth;
                graphics.drawRegion(img, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT270, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            } else if (screenRotation == 2) {
                dstX = screenWidth - x - textWidth;
                // With a bottom anchor, the text's top lands at screenHeight - y - textHeight,
                // mirroring y.
                dstY = screenHeight - y;
                graphics.drawRegion(img, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT180, dstX, dstY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    public static void drawBevel(Graphics g, int x, int y, int w, int h) {
        // Draws a shadow offset 2 pixels right and down, then the face over it, then the face's
        // outline.
        g.setColor(listItemForeground);
        ScreenLayout.fillShape(g, x + 2, y + 2, w - 2, h - 2, 1);
        g.setColor(listBackground);
        ScreenLayout.fillShape(g, x, y, w - 2, h - 2, 1);
        g.setColor(listItemForeground);
        ScreenLayout.fillShape(g, x, y, w - 2, h - 2, 4);
    }

    /**
     * Maps the rectangle from rotated to physical coordinates, then draws by shapeType: 1 filled,
     * 2 a frame without its corner pixels, 4 an outline, 8 a diagonal; other values draw nothing.
     */
    public static void fillShape(Graphics gfx, int x, int y, int width, int height, int shapeType) {
        int fixedX, fixedY, w, h;

        if (screenRotation == 1 || screenRotation == 3) {
            if (screenRotation == 1) {
                fixedY = x;
                fixedX = screenWidth - y - height;
            } else {
                fixedX = y;
                fixedY = screenHeight - x - width;
            }

            w = height;
            h = width;
        } else {
            fixedX = x;
            fixedY = y;

            if (screenRotation == 2) {
                fixedX = screenWidth - x - width;
                fixedY = screenHeight - y - height;
            }

            w = width;
            h = height;
        }

        if (shapeType == 1) {
            gfx.fillRect(fixedX, fixedY, w, h);
        } else if (shapeType == 2) {
            gfx.drawLine(fixedX + 1, fixedY, fixedX + w - 2, fixedY);
            gfx.drawLine(fixedX + 1, fixedY + h - 1, fixedX + w - 2, fixedY + h - 1);
            gfx.drawLine(fixedX, fixedY + 1, fixedX, fixedY + h - 2);
            gfx.drawLine(fixedX + w - 1, fixedY + 1, fixedX + w - 1, fixedY + h - 2);
        } else if (shapeType == 4) {
            gfx.drawRect(fixedX, fixedY, w - 1, h - 1);
        } else if (shapeType == 8) {
            gfx.drawLine(fixedX, fixedY, fixedX + w - 1, fixedY + h - 1);
        }
    }

    public static void drawCenteredIcon(Graphics gfx, int iconIndex, int x, int y) {
        // Icons in the strip are square, so half its height centers one on x, y.
        int halfSize = firstIcon.getHeight() >> 1;
        drawSquareImage(gfx, firstIcon, iconIndex, x - halfSize, y - halfSize);
    }

    private static void drawSquareImage(Graphics graphics, Image image, int iconIndex, int destX, int destY) {
        int imgWidth, imgHeight;
        int srcX, srcY;
        int destXOnRotatedScreen, destYOnRotatedScreen;

        imgWidth = image.getWidth();
        imgHeight = image.getHeight();

        // The strip may run either way: the shorter side is the icon size and iconIndex steps
        // along the longer side. E.g. a 400x16 strip gives 16-pixel icons, with icon 3 at srcX 48.
        int squareSize = (imgWidth < imgHeight) ? imgWidth : imgHeight;
        srcX = (imgWidth < imgHeight) ? 0 : iconIndex * squareSize;
        srcY = (imgWidth > imgHeight) ? 0 : iconIndex * squareSize;

        if (screenRotation == 0) {
            // Upright drawing clips to one icon and offsets the whole strip, then resets the clip,
            // which also clears any translation.
            graphics.setClip(destX, destY, squareSize, squareSize);
            graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
            ScreenLayout.resetClip(graphics);
            return;
        }

        if (screenRotation == 1) {
            destXOnRotatedScreen = screenWidth - destY - squareSize;
            destYOnRotatedScreen = destX;
            graphics.drawRegion(image, srcX, srcY, squareSize, squareSize, Sprite.TRANS_ROT90, destXOnRotatedScreen, destYOnRotatedScreen, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (screenRotation == 3) {
            destXOnRotatedScreen = destY;
            destYOnRotatedScreen = screenHeight - destX - squareSize;
            graphics.drawRegion(image, srcX, srcY, squareSize, squareSize, Sprite.TRANS_ROT270, destXOnRotatedScreen, destYOnRotatedScreen, Graphics.TOP | Graphics.LEFT);
            return;
        }

        destXOnRotatedScreen = screenWidth - destX - squareSize;
        destYOnRotatedScreen = screenHeight - destY - squareSize;
        graphics.drawRegion(image, srcX, srcY, squareSize, squareSize, Sprite.TRANS_ROT180, destXOnRotatedScreen, destYOnRotatedScreen, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageAt(Graphics graphics, Image image, int destX, int destY) {
        drawRotatedImage(graphics, image, destX, destY, screenWidth, screenHeight);
    }

    /**
     * The width and height parameters hide the static fields, so a caller can map into an area
     * other than the screen.
     */
    public static void drawRotatedImage(Graphics graphics, Image image, int destX, int destY, int screenWidth, int screenHeight) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int drawX, drawY;

        if (screenRotation == 0) {
            graphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (screenRotation == 1) {
            drawX = screenWidth - destY - imgHeight;
            drawY = destX;
            graphics.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_ROT90, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (screenRotation == 3) {
            drawX = destY;
            drawY = screenHeight - destX - imgWidth;
            graphics.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_ROT270, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        drawX = screenWidth - destX - imgWidth;
        drawY = screenHeight - destY - imgHeight;
        graphics.drawRegion(image, 0, 0, imgWidth, imgHeight, Sprite.TRANS_ROT180, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    public static void loadResources() {
        // The null style sheet marks the first call; later calls do nothing.
        if (styleSheet == null) {
            // Load the icons named in the space-separated list
            String iconNames = "style-buttons.png icon-book.png icon-library.png icon-chapters.png icon-bookmark.png hourglass.png icon-pointer.png lf-menu-tree.png lf-menu-lastitems.png lf-menu-usermenu.png icon-font-faces.png icon-font-colors.png icon-font-encodings.png icon-info-book.png icon-info-java.png icon-info-keydefs.png icon-folder-big.png fm-folder.png fm-parent-folder.png fm-file.png fm-fb2.png fm-unknown.png fm-html.png fm-tcbook.png fm-config.png ";
            int iconIndex = 0;
            int start = 0, end;
            while ((end = iconNames.indexOf(' ', start)) != -1) {
                String iconPath = iconNames.substring(start, end);
                start = end + 1;
                icons[iconIndex] = Numbers.loadImage("/" + iconPath);
                iconIndex++;
            }
            firstIcon = icons[0];
            styleSheet = new TextProperties();
            try {
                styleSheet.text = new String(Numbers.readFully(Numbers.getResourceAsStream("/styles.ini"), 2));
            } catch (Exception e) {
            }

            listBackground = styleSheet.getInt("list.bg", listBackground);
            listItemForeground = styleSheet.getInt("list.item.fg", listItemForeground);
            listItemBackground2 = styleSheet.getInt("list.item.bg2", listItemBackground2);
            listSelectedForeground = styleSheet.getInt("list.selitem.fg", listSelectedForeground);
            listSelectedBackground = styleSheet.getInt("list.selitem.bg", listSelectedBackground);
            buttonForeground = styleSheet.getInt("list.button.fg", buttonForeground);
            buttonBackground = styleSheet.getInt("list.button.bg", buttonBackground);
            progressFont = BitmapFont.parseFont(styleSheet.getValue("font.progressbar"));
        }
    }

    public static int computeItemSize(int first, int second) {
        // The larger size plus 2, raised to minItemSize when enabled; e.g. 14 and 10 give 16, or
        // 34 when minItemSize is 34 and enabled.
        int size = ((first > second) ? first : second) + 2;
        if (minSizeEnabled && size < minItemSize) {
            size = minItemSize;
        }
        return size;
    }

    public static void drawPieProgress(Graphics graphics, int centerX, int centerY, int value, int max, int fgColor, int bgColor) {
        int radius = minItemSize;
        // The background disk is skipped when complete; the filled sector spans value * 360 / max
        // degrees, e.g. 25 of 100 gives 90.
        if (value != max) {
            graphics.setColor(bgColor);
            graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
        }
        if (value > 0) {
            graphics.setColor(fgColor);
            graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, value * 360 / max);
        }
    }

    // Returns the cell of a 3x3 grid under the point, or -1 inside the top icon row when skipTop is set
    public static int getGridCell(int x, int y, boolean skipTop) {
        if (skipTop && y < computeItemSize(firstIcon.getHeight(), 0)) {
            return -1;
        }
        // Cells run 0 to 8 row by row; on a 240x320 view, x 200 and y 300 give column 2 and row 2,
        // so cell 8.
        return x * 3 / orientedWidth + y * 3 / orientedHeight * 3;
    }

    public static void releaseCachedImage() {
        cachedImage = null;
    }

    public static Image getCachedImage(int width, int height) {
        if (width > 0 && height > 0) {
            // An image of another size is dropped before a new one is made, with a garbage
            // collection in between to free it. A non-positive size drops the image and returns
            // null. Callers share this image, so each use must finish before the next call.
            if (cachedImage != null && (cachedImage.getWidth() != width || cachedImage.getHeight() != height)) {
                cachedImage = null;
                System.gc();
            }
            if (cachedImage == null) {
                cachedImage = Image.createImage(width, height);
            }
        } else {
            cachedImage = null;
        }
        return cachedImage;
    }

    public static TextLayout createListView() {
        // Builds a list view with the font.ui style, list colors, no indent, extra leading, space
        // keeping or hyphenation, and mode 2.
        BitmapFont font = new BitmapFont();
        font.setup(styleSheet.getValue("font.ui"), null, 0);
        TextLayout view = new TextLayout();
        view.setStyle(font);
        view.backColor = listBackground;
        view.textColor = listItemForeground;
        view.indentUnits = 0;
        view.extraLeading = 0;
        view.leadingPercent = 0;
        view.keepSpaces = false;
        view.hyphenate = false;
        view.setMode(2);
        return view;
    }

    public static void drawButton(Graphics graphics, BitmapFont bitmapFont, int x, int y, int width, int height, int iconIndex, String label, int style) {
        // Style 1 fills the background inside a 1-pixel border. A null label centers the icon;
        // otherwise the icon sits at the right end and the label 2 pixels from the left, centered
        // vertically.
        if (style == 1) {
            graphics.setColor(buttonBackground);
            fillShape(graphics, x + 1, y + 1, width - 2, height - 2, 1);
        }
        if (label == null) {
            drawCenteredIcon(graphics, iconIndex, x + width / 2, y + height / 2);
            return;
        }
        if (iconIndex >= 0) {
            drawCenteredIcon(graphics, iconIndex, x + width - firstIcon.getHeight() / 2, y + height / 2);
        }
        graphics.setColor(buttonForeground);
        drawText(graphics, bitmapFont, label.toCharArray(), 0, label.length(), x + 2, y + (height - bitmapFont.height) / 2, buttonForeground, buttonBackground, 0);
    }

    private static void renderProgressBar(Graphics graphics, int y, int width, int height, String label, int value, int max) {
        graphics.setFont(progressFont);
        int fontHeight = progressFont.getHeight();
        // The bar starts 4 pixels after the label and ends 1 pixel before the right edge.
        int barX = 4 + progressFont.stringWidth(label);
        graphics.setColor(8421504);
        graphics.fillRect(0, y, width, height);
        graphics.setColor(16777215);
        graphics.drawString(label, 2, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        int barWidth;
        int filledWidth = barWidth = width - 1 - barX;
        int percent;
        int fillColor;
        // Value 0 shows an empty bar at 0%; -1 or any value at or above max shows a full bar at
        // 100%.
        if (value != 0 && value < max && value != -1) {
            percent = value * 100 / max;
            int done;
            // E.g. barWidth 200, value 30, max 120: done 50, percent 25, so 150 pixels are painted
            // white and 50 in the fill color. A done of 0 paints the whole bar white.
            if ((done = barWidth * value / max) == 0) {
                fillColor = 16777215;
            } else if (done == barWidth) {
                fillColor = 4246776;
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(barX + done, y + 1, barWidth - done, height - 2);
                filledWidth = done;
                fillColor = 4246776;
            }
        } else {
            percent = (value == 0) ? 0 : 100;
            fillColor = (value == 0) ? 16777215 : 4246776;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(barX, y + 1, filledWidth, height - 2);
        graphics.setColor(0);
        graphics.drawString("" + percent + "%", barX + 4, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawProgressBar(Graphics graphics, int position, String label, int value, int max) {
        int height = barHeight;
        if (screenRotation == 0) {
            // Position 4 puts the bar at the top, anything else at the bottom. Upright screens
            // draw directly; rotated ones render into the shared image first and place it with
            // drawImageAt.
            renderProgressBar(graphics, (position == 4) ? 0 : orientedHeight - height, orientedWidth, height, label, value, max);
            return;
        }
        Image image = getCachedImage(orientedWidth, height);
        renderProgressBar(image.getGraphics(), 0, orientedWidth, height, label, value, max);
        drawImageAt(graphics, image, 0, (position == 4) ? 0 : orientedHeight - height);
    }

    private static void renderStatusBar(Graphics graphics, String label, int y, int width, int height) {
        graphics.setColor(8421504);
        graphics.fillRect(0, y, width, height);
        graphics.setColor(16777215);
        graphics.setFont(progressFont);
        graphics.drawString(label, 2, y + (height - progressFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawStatusBar(Graphics graphics, int position, String label) {
        int height = barHeight;
        if (screenRotation == 0) {
            // Same placement as drawProgressBar, with only the label on the bar.
            renderStatusBar(graphics, label, (position == 4) ? 0 : orientedHeight - height, orientedWidth, height);
            return;
        }
        Image image = getCachedImage(orientedWidth, height);
        renderStatusBar(image.getGraphics(), label, 0, orientedWidth, height);
        drawImageAt(graphics, image, 0, (position == 4) ? 0 : orientedHeight - height);
    }

}
