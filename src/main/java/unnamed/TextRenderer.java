/*
 * Lays out and draws text using either a bitmap glyph atlas described by an IGL font file or the
 * platform monospace font. parse builds a new renderer from the file bytes, reading each glyph's
 * character, atlas position, advance and height. layoutText wraps a text into lineBreaks, which
 * paint draws from firstVisibleLine, and scroll moves that window. drawText measures and draws a
 * one-off string, wrapping it into the separate wordBreaks only when it is wider than the box.
 * Clip and colour are saved in fields and restored around drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer extends DataFile {

    /**
     * Forces a line break in wrapText.
     */
    private static final char CHAR_NEWLINE = '~';

    private static final byte MODE_SPRITE = 1;

    private static final byte MODE_RASTER = 2;

    /**
     * Set by parse when there is no data. Once set, setLayoutMode ignores every later change, so
     * the renderer stays on the platform font.
     */
    private static final byte MODE_NONE = 3;


    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);


    /**
     * Height of one drawn line: the tallest glyph in sprite mode, otherwise the platform font
     * height. Used as the clip height and by callers to place a bottom line.
     */
    public int clipHeight = font.getHeight();

    /**
     * Inset applied on each side of the box.
     */
    private int padding;

    private byte layoutMode = MODE_RASTER;

    /**
     * Added after each glyph advance, so sprite glyphs step one pixel less than their advance.
     */
    private int charSpacing;

    private int lineGap;

    /**
     * Step between lines: clipHeight plus lineGap in sprite mode, otherwise the font height.
     */
    private int lineHeight = font.getHeight();

    /**
     * Inner box size after padding. It is 50 by 50 until setSize is called.
     */
    private int width;

    private int height;


    private Image glyphImage = null;

    /**
     * Parallel per-glyph arrays. Index 0 also supplies the size used for unknown characters.
     */
    private char[] glyphChars;

    private short[] glyphX;

    private short[] glyphY;

    private byte[] charAdvances;

    private byte[] glyphHeights;

    /**
     * Tallest glyph. Shorter glyphs are drawn lower by the difference so that their bottoms line
     * up.
     */
    private int maxGlyphHeight = 0;

    private StringBuffer text;

    /**
     * Line starts from layoutText, kept for paint and scroll, up to 150 entries. wordBreaks is
     * drawText's scratch, up to 20 entries.
     */
    private LineBuffer lineBreaks = null;

    private LineBuffer wordBreaks = null;

    /**
     * Static, so all renderers share it. One line is copied in at a time for measuring and
     * drawChars.
     */
    private static char[] charBuffer = new char[64];

    /**
     * Height of the visible lines, cut down to a whole number of lines when the text is taller
     * than height.
     */
    private int contentHeight;

    private int lineCount;

    /**
     * paint draws visibleCount lines starting at firstVisibleLine. scroll moves that window.
     */
    private int visibleCount;

    private int firstVisibleLine;

    private int savedClipX;

    private int savedClipY;

    private int savedClipWidth;

    private int savedClipHeight;

    private int savedColor;


    /**
     * Ordered line start offsets: entries i and i+1 bound line i, so count entries describe
     * count-1 lines, and the measured widths of those lines go in widths. Adds beyond capacity are
     * dropped.
     */
    private static final class LineBuffer {

        public int[] starts;

        public int[] widths;

        public int count;

        public int capacity;


        LineBuffer(int size) {
            starts = new int[size];
            widths = new int[size - 1];
            count = 0;
            capacity = size;
        }


        public final void add(int start) {
            if (count < capacity) {
                starts[count] = start;
                count++;
            }
        }


        public final int get(int index) {
            return starts[index];
        }


        public final void clear() {
            count = 0;
        }

    }


    public TextRenderer() {
        width = 50;
        height = 50;
        charSpacing = -1;
        lineGap = 1;
        padding = 2;
    }


    /**
     * Fills a new renderer rather than this one, and returns null on a bad header. Header: 'IGL',
     * type byte 2 at offset 3, version byte 2 at offset 4, glyph count as a short at offset 5,
     * name length at offset 7, the name bytes from offset 8, then one record per glyph.
     */
    public final DataFile parse(byte[] data, String path) {
        TextRenderer parser = new TextRenderer();
        parser.lineBreaks = new LineBuffer(150);
        parser.wordBreaks = new LineBuffer(20);

        // Null data or a null path gives a renderer fixed to the platform font.
        if (data == null || path == null) {
            parser.setLayoutMode(MODE_NONE);
            return parser;
        }

        int pos = 0;
        String tag = new String(data, pos, 3);
        pos += 3;
        if (!tag.equals("IGL")) {
            System.out.println("not an IGL file");
            return null;
        }

        pos++;
        if (data[3] != 2) {
            System.out.println("not a font data file");
            return null;
        }

        pos++;
        if (data[4] != 2) {
            System.out.println("unknown version #" + data[4]);
            return null;
        }

        int charCount = ByteReader.readShort(data, 5);
        pos += 2;
        parser.charAdvances = new byte[charCount];
        parser.glyphX = new short[charCount];
        parser.glyphY = new short[charCount];
        parser.glyphChars = new char[charCount];
        parser.glyphHeights = new byte[charCount];

        pos++;
        int nameLen = data[7];
        StringBuffer nameBuilder = new StringBuffer();
        for (int i = 0; i < nameLen; i++) {
            nameBuilder.append((char) data[pos++]);
        }
        String fontName = nameBuilder.toString();

        int imageId = -1;
        // The name picks the atlas image. Any other name is reported, and -1 is passed to
        // createImage.
        if (fontName.equals("font.png")) {
            imageId = 68;
        } else if (fontName.equals("fontgrey.png")) {
            imageId = 69;
        } else {
            System.out.println("font name:[" + fontName + "] missing");
        }
        parser.glyphImage = IndexedResources.getInstance().createImage(imageId);

        // Each glyph: char (2), atlas x (2), atlas y (2), advance (1), height (1)
        for (int i = 0; i < charCount; i++) {
            char ch = (char) ByteReader.readShort(data, pos);
            parser.glyphChars[i] = ch;
            pos += 2;
            parser.glyphX[i] = ByteReader.readShort(data, pos);
            pos += 2;
            parser.glyphY[i] = ByteReader.readShort(data, pos);
            pos += 2;
            parser.charAdvances[i] = data[pos++];
            parser.glyphHeights[i] = data[pos++];
            if (parser.glyphHeights[i] > parser.maxGlyphHeight) {
                parser.maxGlyphHeight = parser.glyphHeights[i];
            }
        }

        // Switching to sprite mode only after maxGlyphHeight is known lets clipHeight and
        // lineHeight be derived from it.
        parser.setLayoutMode(MODE_SPRITE);

        return parser;
    }


    public final void setLayoutMode(byte mode) {
        if (layoutMode == MODE_NONE) {
            return;
        }

        layoutMode = mode;
        // Example: a tallest glyph of 12 with lineGap 1 gives clipHeight 12 and lineHeight 13.
        if (layoutMode == MODE_SPRITE) {
            clipHeight = maxGlyphHeight;
            lineHeight = clipHeight + lineGap;
        } else {
            lineHeight = clipHeight = font.getHeight();
        }
    }


    /**
     * Example: 176 by 60 with padding 2 stores width 172 and height 56.
     */
    public final void setSize(int w, int h) {
        width = w - (padding << 1);
        height = h - (padding << 1);
    }


    /**
     * Wraps newText into lineBreaks, resets scrolling to the top and returns the drawn height.
     * Example: 7 lines of 13 pixels in height 56 total 91, which exceeds 56, so visibleCount
     * becomes 4 and 52 is returned. Only a reference to newText is kept, and paint reads from it.
     */
    public final int layoutText(StringBuffer newText) {
        text = newText;
        wrapText(newText, width, lineBreaks);
        lineCount = lineBreaks.count - 1;
        contentHeight = lineCount * lineHeight;
        visibleCount = lineCount;
        firstVisibleLine = 0;
        if (contentHeight > height) {
            visibleCount = height / lineHeight;
            contentHeight = visibleCount * lineHeight;
        }
        return contentHeight;
    }


    /**
     * Alignment 1, or any unknown value, is left; 2 centres; 4 aligns right. Example: container
     * 172, content 100, start 0, padding 2, centred gives 38.
     */
    private static int alignX(int start, int containerWidth, int contentWidth, int padding, int alignment) {
        switch (alignment) {

            case 1:
                return start + padding;

            case 2:
                return ((containerWidth - contentWidth) >> 1) + start + padding;

            case 4:
                return start + containerWidth - contentWidth + padding;

            default:
                return start + padding;

        }
    }


    /**
     * Alignment 16 always yields start plus padding, because when content does not fit it
     * continues into 64, which also fails the fit test. Alignment 64 bottom-aligns content that
     * fits. Alignment 32 centres within the container minus both paddings, even when the content
     * overflows.
     */
    private static int alignY(int start, int containerHeight, int contentHeight, int padding, int alignment) {
        switch (alignment) {

            case 16:
                if (contentHeight < containerHeight) {
                    return start + padding;
                }

            case 64:
                if (contentHeight < containerHeight) {
                    return start + containerHeight - contentHeight + padding;
                }
                break;

            case 32:
                return ((containerHeight - (padding << 1) - contentHeight) >> 1) + start + padding;

            default:
                break;

        }
        return start + padding;
    }


    /**
     * Draws the lines of the last layoutText, one lineHeight apart. The low nibble of alignment is
     * horizontal and the high nibble vertical. The clip is restored afterwards; the colour is left
     * set.
     */
    public final void paint(Graphics g, int x, int y, int color, int alignment) {
        int textX;
        int halign = alignment & 0xF;
        int valign = alignment & 0xF0;
        textX = 0;
        int textY = alignY(y, height, contentHeight, padding, valign);
        int end = visibleCount + firstVisibleLine;

        int i = 0;
        int rightBound;
        int leftBound = 0;
        int lineStart;

        if (layoutMode != MODE_SPRITE) {
            g.setFont(font);
        }
        g.setColor(color);
        saveClip(g);
        for (i = firstVisibleLine; i < end; i++) {
            lineStart = lineBreaks.get(i);
            rightBound = lineBreaks.get(i + 1);
            // a line broken at a space or '~' ends before it; a word broken for width keeps its last letter
            if (i < lineCount - 1 && (text.charAt(rightBound - 1) == ' ' || text.charAt(rightBound - 1) == CHAR_NEWLINE)) {
                rightBound--;
            }
            // The line's measured width, used for alignment and, in platform-font mode, as the
            // clip width.
            textX = lineBreaks.widths[i];
            int lineX = alignX(x, width, textX, padding, halign);
            if (layoutMode == MODE_SPRITE) {
                // Glyph offsets accumulate in leftBound, which is reset for each line.
                for (int pos = lineStart; pos < rightBound; pos++) {
                    leftBound += drawGlyph(g, text.charAt(pos), lineX + leftBound, textY);
                }
                leftBound = 0;
            } else {
                text.getChars(lineStart, rightBound, charBuffer, 0);
                g.setClip(lineX, textY, textX, clipHeight);
                g.drawChars(charBuffer, 0, rightBound - lineStart, lineX, textY, Graphics.TOP | Graphics.LEFT);
            }

            textY += lineHeight;
        }

        restoreClip(g);
    }


    public final boolean canScrollUp() {
        if (firstVisibleLine == 0) {
            return false;
        }
        return true;
    }


    public final boolean canScrollDown() {
        if (firstVisibleLine + visibleCount != lineCount) {
            return true;
        }
        return false;
    }


    /**
     * In sprite mode, sums each advance plus charSpacing, with unknown characters taking glyph 0's
     * advance. Example: advances 6 and 5 with spacing -1 give 9.
     */
    public final int measureWidth(StringBuffer str) {
        int width = 0;
        if (layoutMode == MODE_SPRITE) {
            for (int i = 0; i < str.length(); i++) {
                width += charAdvances[findGlyphOrDefault(str.charAt(i))] + charSpacing;
            }
            return width;
        }

        for (int i = 0; i < str.length(); i++) {
            width += font.charWidth(str.charAt(i));
        }

        return width;
    }


    /**
     * Same measurement as measureWidth, applied to the first n chars of the scratch buffer.
     */
    private int measureChars(char[] chars, int n) {
        if (layoutMode == MODE_SPRITE) {
            int width = 0;
            for (int i = 0; i < n; i++) {
                width += charAdvances[findGlyphOrDefault(chars[i])] + charSpacing;
            }
            return width;
        }
        return font.charsWidth(chars, 0, n);
    }


    /**
     * Draws one character at x and returns how far to move for the next one. A character with no
     * glyph is drawn as a box with glyph 0's size, or is just skipped over if it is '~'. A space
     * only advances.
     */
    private int drawGlyph(Graphics g, char c, int x, int y) {
        int glyphIndex;
        if ((glyphIndex = findGlyph(c)) < 0) {
            // Unknown characters are drawn as a filled box
            if (CHAR_NEWLINE != c) {
                g.setColor(16732240);
                g.fillRect(x, y + (maxGlyphHeight - glyphHeights[0]), charAdvances[0], glyphHeights[0]);
            }

            return charAdvances[0] + charSpacing;
        }

        int advance = charAdvances[glyphIndex];
        if (32 == c) {
            return advance + charSpacing;
        }

        HoleScreen.drawClippedImage(glyphImage, g, x, y + (maxGlyphHeight - glyphHeights[glyphIndex]), advance, glyphHeights[glyphIndex], glyphX[glyphIndex], glyphY[glyphIndex]);
        return advance + charSpacing;
    }


    private int findGlyph(char ch) {
        for (int i = 0; i < glyphChars.length; i++) {
            if (ch == glyphChars[i]) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Returns 0 when the character is absent, making glyph 0 the fallback for measuring.
     */
    private int findGlyphOrDefault(char ch) {
        for (int i = 0; i < glyphChars.length; i++) {
            if (ch == glyphChars[i]) {
                return i;
            }
        }

        return 0;
    }


    public final int charWidth(char c) {
        if (layoutMode == MODE_SPRITE) {
            return charAdvances[findGlyphOrDefault(c)] + charSpacing;
        }
        return font.charWidth(c);
    }


    /**
     * Draws one string without touching the layoutText state. Returns lineHeight when the string
     * fits on one line; otherwise it wraps the string and returns the line count times lineHeight,
     * without limiting it to height.
     */
    public final int drawText(Graphics g, StringBuffer str, int x, int y, int color, int alignment) {
        int halign = alignment & 0xF;
        int valign = alignment & 0xF0;
        int width = measureWidth(str);
        int length = str.length();
        if (layoutMode != MODE_SPRITE) {
            g.setFont(font);
        }
        // Fits on one line, so lineHeight is used as the content height for vertical alignment.
        if (width <= this.width) {
            int textX = alignX(x, this.width, width, padding, halign);
            int textY = alignY(y, height, lineHeight, padding, valign);
            saveClip(g);
            if (layoutMode == MODE_SPRITE) {
                for (int i = 0; i < length; i++) {
                    textX += drawGlyph(g, str.charAt(i), textX, textY);
                }
            } else {
                g.setFont(font);
                saveColor(g);
                g.setColor(color);
                g.setClip(textX, textY, width, clipHeight);
                str.getChars(0, length, charBuffer, 0);
                g.drawChars(charBuffer, 0, length, textX, textY, Graphics.TOP | Graphics.LEFT);
                restoreColor(g);
            }

            restoreClip(g);
            return lineHeight;
        }

        wrapText(str, this.width, wordBreaks);

        int lineStart = 0;
        int lineEnd = 0;
        int lineCount = wordBreaks.count - 1;
        int textHeight = lineCount * lineHeight;
        int textY = alignY(y, height, textHeight, padding, valign);

        saveColor(g);
        g.setColor(color);

        for (int i = 0; i < lineCount; i++) {
            lineStart = wordBreaks.get(i);
            lineEnd = wordBreaks.get(i + 1);
            if (i < lineCount - 1 && (str.charAt(lineEnd - 1) == ' ' || str.charAt(lineEnd - 1) == CHAR_NEWLINE)) {
                lineEnd--;
            }
            int lineX = alignX(x, this.width, wordBreaks.widths[i], padding, halign);
            saveClip(g);
            if (layoutMode == MODE_SPRITE) {
                for (int j = lineStart; j < lineEnd; j++) {
                    lineX += drawGlyph(g, str.charAt(j), lineX, textY);
                }
            } else {
                str.getChars(lineStart, lineEnd, charBuffer, 0);
                // The clip width here is the whole string's width, not this line's width.
                g.setClip(lineX, textY, width, clipHeight);
                g.drawChars(charBuffer, 0, lineEnd - lineStart, lineX, textY, Graphics.TOP | Graphics.LEFT);
            }

            textY += lineHeight;
            restoreClip(g);
        }

        restoreColor(g);
        return textHeight;
    }


    /**
     * Fills breaks with line starts. The first entry is 0. A break follows each '~'. When a line
     * overflows, it breaks after the last space, or at the overflowing character if there is no
     * space. The final entry is the text length. Each line's width is then measured.
     */
    private void wrapText(StringBuffer text, int maxWidth, LineBuffer breaks) {
        breaks.clear();
        breaks.add(0);

        int spacePos = 0;
        int lineStart = 0;
        int lineWidth = 0;

        while (lineStart < text.length()) {
            char c;
            // '~' forces a line break
            if ((c = text.charAt(lineStart)) == '~') {
                lineWidth = 0;
                lineStart++;
                breaks.add(lineStart);
                // Resetting to -1 keeps a space on an earlier line from becoming a break point.
                // Because the test is spacePos > 0, a space at index 0 is never used.
                spacePos = -1;
                continue;
            }

            lineWidth += charWidth(c);
            if (c == ' ') {
                spacePos = lineStart;
            }

            // Example: width 30 and 10-pixel characters in "ab cd". 'a', 'b' and ' ' reach 30, and
            // 'c' makes 40, so the next line starts at index 3, giving breaks 0, 3, 5.
            if (lineWidth > maxWidth) {
                lineWidth = 0;
                if (spacePos > 0) {
                    lineStart = spacePos + 1;
                    breaks.add(lineStart);
                    spacePos = -1;
                    continue;
                }

                // No space to break at: the current character starts the next line and is measured
                // again there.
                breaks.add(lineStart);
                continue;
            }

            lineStart++;
        }

        breaks.add(lineStart);

        for (int i = 0; i < breaks.count - 1; i++) {
            int start = breaks.get(i);
            int end = breaks.get(i + 1);
            // A trailing space or '~' is left out of the width on every line but the last,
            // matching what paint and drawText draw.
            if (i < breaks.count - 2 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == CHAR_NEWLINE)) {
                end--;
            }
            text.getChars(start, end, charBuffer, 0);
            breaks.widths[i] = measureChars(charBuffer, end - start);
        }
    }


    /**
     * Direction 0 scrolls up one line and 1 scrolls down. The window is kept between 0 and
     * lineCount minus visibleCount. Other values do nothing.
     */
    public final void scroll(byte direction) {
        if (direction == 0) {
            firstVisibleLine--;
            if (firstVisibleLine >= 0) {
                return;
            }
            firstVisibleLine = 0;
        } else if (direction == 1) {
            firstVisibleLine++;
            if (firstVisibleLine + visibleCount <= lineCount) {
                return;
            }
            firstVisibleLine = lineCount - visibleCount;
        }
    }


    /**
     * A single saved slot per renderer, so a second save overwrites the first before it is
     * restored.
     */
    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }


    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }


    private void saveColor(Graphics g) {
        savedColor = g.getColor();
    }


    private void restoreColor(Graphics g) {
        g.setColor(savedColor);
    }

}
