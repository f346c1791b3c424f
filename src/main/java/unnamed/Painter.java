package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helper around an lcdui Graphics. Its own drawing methods add the translation
 * (offsetX, offsetY) set by translate(); direct calls on {@link #graphics} are untranslated.
 * Each begin/end, push/pop, reset/finish, save/restore, saveState/restoreState,
 * saveClip/restoreClip and pushClip/popClip pair saves and restores clip, colour, font and
 * stroke style on its own stack.
 */
public final class Painter {

    /** The wrapped Graphics. Callers may swap it, e.g. to paint into an offscreen buffer. */
    public Graphics graphics;
    /** Translation added to every coordinate of this painter's own drawing methods. */
    public int offsetX;
    public int offsetY;

    /** Per-cell clipping: when false, setRect only puts back the clip saved by the last pushClip. */
    private boolean clipCells = true;

    // one stack per pair of save/restore methods, so an unbalanced pair cannot upset another
    private static final int BEGIN = 0, PUSH = 1, RESET = 2, SAVE = 3, STATE = 4, CLIP = 5, PUSH_CLIP = 6, TEXT = 7;
    private final Vector[] stacks = new Vector[8];

    public Painter(Graphics graphics) {
        this.graphics = graphics;
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = new Vector(4);
        }
    }

    // ---- state stacks ----

    private void pushState(int kind) {
        Graphics g = graphics;
        int[] s = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                g.getColor(), g.getStrokeStyle()};
        stacks[kind].addElement(new Object[]{s, g.getFont()});
    }

    private void popState(int kind) {
        Vector v = stacks[kind];
        // A pop without a matching push is ignored and leaves the current state as it is.
        if (v.isEmpty()) {
            return;
        }
        Object[] e = (Object[]) v.lastElement();
        v.removeElementAt(v.size() - 1);
        int[] s = (int[]) e[0];
        // The clip was saved in device coordinates, so it goes back untranslated. The offsets are
        // not saved, so a translate() inside a pair stays in effect after the pop.
        graphics.setClip(s[0], s[1], s[2], s[3]);
        graphics.setColor(s[4]);
        graphics.setStrokeStyle(s[5]);
        graphics.setFont((Font) e[1]);
    }

    public void begin() {
        pushState(BEGIN);
    }

    public void end() {
        popState(BEGIN);
    }

    public void push() {
        pushState(PUSH);
    }

    public void pop() {
        popState(PUSH);
    }

    /** Saves the state, then resets colour (black) and stroke (solid); the font is kept. */
    public void reset() {
        pushState(RESET);
        graphics.setColor(0);
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /** Ends a reset(): the state from before it comes back. */
    public void finish() {
        popState(RESET);
    }

    public void save() {
        pushState(SAVE);
    }

    public void restore() {
        popState(SAVE);
    }

    public void saveState() {
        pushState(STATE);
    }

    public void restoreState() {
        popState(STATE);
    }

    public void saveClip() {
        pushState(CLIP);
    }

    public void restoreClip() {
        popState(CLIP);
    }

    public void pushClip() {
        pushState(PUSH_CLIP);
    }

    public void popClip() {
        popState(PUSH_CLIP);
    }

    // ---- translation and clip ----

    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x + offsetX, y + offsetY, w, h);
    }

    /** Intersects the clip with the rectangle. */
    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x + offsetX, y + offsetY, w, h);
    }

    /** Narrows the clip to the rectangle, as clipRect does. */
    public void setClipRect(int x, int y, int w, int h) {
        clipRect(x, y, w, h);
    }

    /** Whether setRect clips each cell to its rectangle (true) or only to the saved view clip. */
    public void setClipFlag(boolean clip) {
        clipCells = clip;
    }

    /**
     * Sets the clip for one cell: the clip saved by the last pushClip (the view), narrowed to the
     * rectangle while the clip flag is set.
     */
    public void setRect(int x, int y, int w, int h) {
        Vector v = stacks[PUSH_CLIP];
        if (!v.isEmpty()) {
            // This clip is stored in device coordinates, so the offset is not added here. Without
            // a pushClip the current clip is only narrowed further.
            int[] s = (int[]) ((Object[]) v.lastElement())[0];
            graphics.setClip(s[0], s[1], s[2], s[3]);
        }
        if (clipCells) {
            clipRect(x, y, w, h);
        }
    }

    public int getClipX() {
        // Subtracting the offset returns the clip in the same coordinates this painter draws with.
        // Width and height need no change.
        return graphics.getClipX() - offsetX;
    }

    public int getClipY() {
        return graphics.getClipY() - offsetY;
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    // ---- attributes ----

    public void setColor(int rgb) {
        // The top byte is masked off, so ARGB values can be passed in.
        graphics.setColor(rgb & 0xFFFFFF);
    }

    public void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public void setFont(Font font) {
        // A null font, including one for an id AppSetup.getFont has no font for, keeps the current
        // font.
        if (font != null) {
            graphics.setFont(font);
        }
    }

    /** Sets the font of an AppSetup font/style id. */
    public void setFont(int fontId) {
        setFont(AppSetup.getFont(fontId));
    }

    public void setFontId(int fontId) {
        setFont(fontId);
    }

    public void setFontIndex(int fontId) {
        setFont(fontId);
    }

    // ---- shapes ----

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    /** Fills the rectangle in the given colour; the current colour is kept. */
    public void fillColoredRect(int x, int y, int w, int h, int color) {
        int old = graphics.getColor();
        setColor(color);
        fillRect(x, y, w, h);
        // The earlier colour is put back unmasked, exactly as it was read.
        graphics.setColor(old);
    }

    /** lcdui drawRect: the outline covers w + 1 by h + 1 pixels. */
    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x + offsetX, y + offsetY, w, h);
    }

    /** Outline covering exactly w by h pixels. */
    public void drawFrame(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            // lcdui drawRect covers w + 1 pixels. Passing w - 1 makes w = 10 cover x to x + 9. An
            // empty or negative size draws nothing.
            graphics.drawRect(x + offsetX, y + offsetY, w - 1, h - 1);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    /** Outline (frameOnly) or fill of a w by h rectangle with rounded corners of the given arc. */
    public void fillRoundRect(int x, int y, int w, int h, int arc, boolean frameOnly) {
        if (frameOnly) {
            if (w > 0 && h > 0) {
                graphics.drawRoundRect(x + offsetX, y + offsetY, w - 1, h - 1, arc, arc);
            }
        } else {
            graphics.fillRoundRect(x + offsetX, y + offsetY, w, h, arc, arc);
        }
    }

    /**
     * Draws nested one-pixel outlines, colors[0] outermost. With rounded set the outer outline
     * leaves its corner pixels out.
     */
    public void fillBands(int x, int y, int w, int h, int[] colors, boolean rounded) {
        if (colors == null) {
            return;
        }
        int old = graphics.getColor();
        // Band i is inset i pixels on each side. The loop stops once a band has no area left, even
        // if colours remain.
        for (int i = 0; i < colors.length && w - 2 * i > 0 && h - 2 * i > 0; i++) {
            int bx = x + i, by = y + i, bw = w - 2 * i, bh = h - 2 * i;
            setColor(colors[i]);
            if (rounded && i == 0 && bw > 2 && bh > 2) {
                // The four sides stop one pixel short of each end, so the corner pixels keep what
                // was under them. Example: bw = 10 gives the top line bx + 1 to bx + 8.
                drawLine(bx + 1, by, bx + bw - 2, by);
                drawLine(bx + 1, by + bh - 1, bx + bw - 2, by + bh - 1);
                drawLine(bx, by + 1, bx, by + bh - 2);
                drawLine(bx + bw - 1, by + 1, bx + bw - 1, by + bh - 2);
            } else {
                drawFrame(bx, by, bw, bh);
            }
        }
        graphics.setColor(old);
    }

    /**
     * Fills the rectangle top to bottom with the colour list: each colour takes an equal band of
     * rows. With smooth set the rows between two colours are interpolated.
     */
    public void fillGradient(int[] colors, int x, int y, int w, int h, boolean smooth) {
        int n = colors.length;
        if (n == 0 || w <= 0 || h <= 0) {
            return;
        }
        int old = graphics.getColor();
        if (n == 1) {
            setColor(colors[0]);
            fillRect(x, y, w, h);
        } else {
            for (int row = 0; row < h; row++) {
                int c;
                if (smooth) {
                    // position of this row along the n - 1 steps, in 1/256 units
                    int pos = row * (n - 1) * 256 / Math.max(h - 1, 1);
                    // Capping i at n - 2 keeps colors[i + 1] in range on the last row, where t
                    // becomes 256 and the row gets the final colour exactly.
                    int i = Math.min(pos >> 8, n - 2);
                    c = blend(colors[i], colors[i + 1], pos - (i << 8));
                } else {
                    // Equal bands with integer division: h = 10 and n = 3 give rows 0-3, 4-6 and
                    // 7-9.
                    c = colors[Math.min(row * n / h, n - 1)];
                }
                setColor(c);
                fillRect(x, y + row, w, 1);
            }
        }
        graphics.setColor(old);
    }

    /**
     * t runs from 0 to 256: 0 gives a, 256 gives b. Example: red channel 255 blended towards 0
     * with t = 128 gives (255 * 128) >> 8 = 127. Alpha bits are dropped.
     */
    private static int blend(int a, int b, int t) {
        int r = (((a >> 16) & 0xFF) * (256 - t) + ((b >> 16) & 0xFF) * t) >> 8;
        int g = (((a >> 8) & 0xFF) * (256 - t) + ((b >> 8) & 0xFF) * t) >> 8;
        int bl = ((a & 0xFF) * (256 - t) + (b & 0xFF) * t) >> 8;
        return (r << 16) | (g << 8) | bl;
    }

    /** Sets single pixels from matrix[row][column]; -1 leaves a pixel untouched. */
    public void drawMatrix(int x, int y, int[][] matrix) {
        int old = graphics.getColor();
        for (int row = 0; row < matrix.length; row++) {
            for (int col = 0; col < matrix[row].length; col++) {
                // An ARGB value of 0xFFFFFFFF equals -1, so it is skipped as well.
                if (matrix[row][col] != -1) {
                    setColor(matrix[row][col]);
                    fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        graphics.setColor(old);
    }

    /**
     * Copies a w by h area to (dx, dy). Only offscreen Graphics can copy; on the screen lcdui
     * throws, and the caller repaints instead. The two colours the caller passes are not needed
     * for a plain copy.
     */
    public void copyArea(int sx, int sy, int w, int h, int dx, int dy, int colorA, int colorB) {
        // Both source and destination get the translation.
        graphics.copyArea(sx + offsetX, sy + offsetY, w, h, dx + offsetX, dy + offsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    // ---- images and text ----

    /** Draws the image; a null image draws nothing. Anchor 0 counts as TOP|LEFT. */
    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x + offsetX, y + offsetY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public void drawString(String text, int x, int y, int anchor) {
        if (text != null) {
            graphics.drawString(text, x + offsetX, y + offsetY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        if (chars != null && length > 0) {
            graphics.drawChars(chars, offset, length, x + offsetX, y + offsetY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * Draws one line of text in the box (x, y, w, h): hAlign 1 left, 2 centre, 3 right; vAlign 1
     * top, 2 middle, 3 bottom.
     */
    public void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        if (text == null) {
            return;
        }
        Font f = graphics.getFont();
        int ty = y;
        if (vAlign == 2) {
            // The arithmetic shift rounds down. Example: h = 20 and font height 12 give ty = y +
            // 4. If the font is taller than the box, ty ends up above y.
            ty = y + ((h - f.getHeight()) >> 1);
        } else if (vAlign == 3) {
            ty = y + h - f.getHeight();
        }
        int tx = x;
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (hAlign == 2) {
            tx = x + (w >> 1);
            anchor = Graphics.TOP | Graphics.HCENTER;
        } else if (hAlign == 3) {
            tx = x + w;
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        graphics.drawString(text, tx + offsetX, ty + offsetY, anchor);
    }

    /** As drawText; with clip set the text is clipped to its box. */
    public void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        if (!clip) {
            drawText(text, x, y, w, h, hAlign, vAlign);
            return;
        }
        // This uses its own stack, so an unbalanced pair of the caller's cannot disturb it.
        pushState(TEXT);
        clipRect(x, y, w, h);
        drawText(text, x, y, w, h, hAlign, vAlign);
        popState(TEXT);
    }

    /** One line of text; text wider than the box is cut and ends with "..". */
    public void drawTextLine(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        if (text == null) {
            return;
        }
        Font f = graphics.getFont();
        if (f.stringWidth(text) > w) {
            // If ".." alone is wider than the box, room is negative, n falls to 0 and only ".." is
            // drawn.
            int room = w - f.stringWidth("..");
            int n = text.length();
            // Characters are removed one at a time from the end until the prefix fits next to
            // "..".
            while (n > 0 && f.substringWidth(text, 0, n) > room) {
                n--;
            }
            text = text.substring(0, n) + "..";
        }
        drawText(text, x, y, w, h, hAlign, vAlign, clip);
    }

    /**
     * Breaks the text into lines no wider than w (AppSetup.wrapLength) and draws at most maxLines
     * of them, each in a row of height h starting at y.
     */
    public void drawTextWrapped(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip, int maxLines) {
        Font f = graphics.getFont();
        for (int line = 0; line < maxLines && text != null && text.length() > 0; line++) {
            int n = AppSetup.wrapLength(text, w, f, 0, true);
            // Line i is drawn at y + i * h, so h acts as the line pitch.
            drawText(text.substring(0, n), x, y + line * h, w, h, hAlign, vAlign, clip);
            text = text.substring(n);
        }
    }
}
