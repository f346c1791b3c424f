package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The skin (theme): colour table, cached chrome images, skin images and fonts used to paint the
 * title bar, status bar, tab bar, focus frame and menus. The themes are the ones named by
 * WebClient.displayLabels[1..5]: 0 black, 1 pink, 2 classic, 3 night, 4 new year.
 */
public final class Skin {

    /*
     * Colour table entries used by the painters:
     * 0-5 menu (background, border, text, selected background, selected text, submenu mark),
     * 6 title text, 7 soft-key text, 8-10 focus frame (light, mid, frame),
     * 11-13 bar background (gradient top, gradient bottom, bottom line), 21 tab-bar arrows,
     * 38 status band background (mode 2), 114 clock, 125-128 progress bar (text, fill,
     * background, border), 133-134 tab highlight edges, 135-136 tab highlight fill (orientation
     * 0 / 1).
     */
    private static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 21, 38, 114,
            125, 126, 127, 128, 133, 134, 135, 136};

    /** One row per theme (0 black, 1 pink, 2 classic, 3 night, 4 new year), in SLOTS order. */
    private static final int[][] THEMES = {
            {0x202020, 0x808080, 0xFFFFFF, 0x3A7BD5, 0xFFFFFF, 0xAAAAAA, 0xFFFFFF, 0xFFFFFF, 0xD6E4F5, 0x8FB3E0, 0x3A6EA5, 0x3A3A3A, 0x000000, 0x555555, 0xFFFFFF, 0x000000, 0xCCCCCC, 0xFFFFFF, 0x4A90E2, 0x333333, 0x888888, 0x777777, 0x444444, 0x555555, 0x555555},
            {0xFFF0F5, 0xE62658, 0x5A1030, 0xF06292, 0xFFFFFF, 0xD81B60, 0xFFFFFF, 0xFFFFFF, 0xFCE4EC, 0xF48FB1, 0xD81B60, 0xF77FA5, 0xE62658, 0xB0174A, 0xFFFFFF, 0xE62658, 0xFFFFFF, 0x5A1030, 0xF06292, 0xFFE0EB, 0xD81B60, 0xFFFFFF, 0xB0174A, 0xF48FB1, 0xF48FB1},
            {0xF5F8FC, 0x0C69AB, 0x000000, 0x1E7BD0, 0xFFFFFF, 0x0C69AB, 0xFFFFFF, 0xFFFFFF, 0xD9E8F7, 0x8DB8E6, 0x1B5FA8, 0x0C69AB, 0x013B79, 0x0F65C2, 0xFFFFFF, 0x013B79, 0xFFFFFF, 0xFFFFFF, 0x5FB0F0, 0x0A4A85, 0xA8CCEE, 0x0F65C2, 0x00356E, 0x2F86D6, 0x2F86D6},
            {0x1C1F24, 0x3C4450, 0xB0B8C0, 0x2E4B72, 0xE0E6EE, 0x8090A0, 0xB0B8C0, 0xB0B8C0, 0x36506F, 0x2E4B72, 0x5A7FAF, 0x1F2328, 0x090C0F, 0x3C4450, 0x8090A0, 0x101317, 0x8090A0, 0xB0B8C0, 0x2E4B72, 0x15181C, 0x3C4450, 0x3C4450, 0x101317, 0x2A2F36, 0x2A2F36},
            {0xFFF8E7, 0xAD0000, 0x5A0000, 0xD42020, 0xFFE9A0, 0xAD0000, 0xFFE9A0, 0xFFE9A0, 0xFFE9C0, 0xF5B94A, 0xC0392B, 0xD42020, 0xAD0000, 0x910909, 0xFFE9A0, 0xAD0000, 0xFFE9A0, 0xFFE9A0, 0xF5B94A, 0x7A0000, 0xFFE9A0, 0xF5B94A, 0x7A0000, 0xD42020, 0xD42020}};

    /** Colour table of the current theme (see the slot list above). */
    public static int[] colors = new int[140];
    /** Chrome images cached by the painters (progress bar, tab bar, focus tiles); cleared on a theme change. */
    public static Image[] images = new Image[16];
    /** Images that replace a tab-strip entry's own image, keyed by the entry's string. */
    public static Hashtable imageOverrides = new Hashtable();
    /** AppSetup font ids of the bar text and of titles. */
    public static int font = 0;
    public static int titleFont = 0;
    /** Title shown for a page without one ("Untitled"). */
    public static String defaultTitle = WebClient.alertMessages[19];
    /** 2 = the status band is painted over the bottom of the content area, only while loading. */
    public static byte mode = 0;
    /** Current theme, 0..4. */
    public static int theme = 0;

    /** Skin images loaded or made so far, by id. */
    private static Hashtable loaded = new Hashtable();

    static {
        // Static initializers run in source order, so this block must stay below colors, images
        // and loaded; moved above loaded, setTheme would throw on loaded.clear().
        setTheme(0);
    }

    /** Switches to theme t (0..4): refills the colour table and drops every cached image. */
    public static void setTheme(int t) {
        // An unknown theme number, such as a bad stored skin value, falls back to black instead of
        // throwing.
        if (t < 0 || t >= THEMES.length) {
            t = 0;
        }
        theme = t;
        // Only the SLOTS indexes are written; every other entry of colors keeps its previous value
        // (0 at start) across theme changes.
        for (int i = 0; i < SLOTS.length; i++) {
            colors[SLOTS[i]] = THEMES[t][i];
        }
        // Cached chrome was painted in the old colours, so it is dropped and repainted on demand.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        // Placeholder highlights bake in colors[133], [135] and [136], so reusing them would show
        // the old theme.
        loaded.clear();
    }

    /**
     * Returns skin image id: "/id.png" when the jar has it, otherwise a placeholder made in code.
     * The tab-bar tiles (55-62, 104, 107) are transparent; the tab highlights (53, 54, 73, 105,
     * 106) are a translucent box in the theme's highlight colour.
     */
    public static Image loadImage(int id) {
        // Jar images and placeholders are both cached, so a missing png is looked up only once per
        // theme.
        Integer key = new Integer(id);
        Image img = (Image) loaded.get(key);
        if (img != null) {
            return img;
        }
        // Any failure, a missing resource or a bad image, falls through to a placeholder, so this
        // never returns null.
        try {
            img = Image.createImage("/" + id + ".png");
        } catch (Throwable e) {
            img = null;
        }
        if (img == null) {
            img = placeholder(id);
        }
        loaded.put(key, img);
        return img;
    }

    private static Image placeholder(int id) {
        int w;
        int h;
        int[] argb;
        if (id == 53 || id == 54 || id == 73 || id == 105 || id == 106) {
            w = 40;
            h = 18;
            argb = new int[w * h];
            // Half-transparent fill over an opaque border; for example colour 0xF48FB1 becomes
            // fill 0x80F48FB1. Ids 73 and 106 take slot 136 (orientation 1), the others slot 135.
            int fill = 0x80000000 | colors[id == 73 || id == 106 ? 136 : 135];
            int edge = 0xFF000000 | colors[133];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    argb[y * w + x] = border ? edge : fill;
                }
            }
        } else if ((id >= 55 && id <= 62) || id == 104 || id == 107) {
            // The array stays all zero, so with alpha processing on the tile is fully transparent.
            w = 8;
            h = 2;
            argb = new int[w * h];
        } else {
            // Any other id gets a blank, fully transparent 16x16 image.
            w = 16;
            h = 16;
            argb = new int[w * h];
        }
        // processAlpha must be true, or the alpha bytes above are ignored and the image is opaque.
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Status text shown after the loading label while a load runs: one to three dots, one more
     * every 400 ms.
     */
    public static byte[] readStatusBytes() {
        // Cycles 1, 2, 3 dots every 1.2 s: at 1000 ms, 1000/400 = 2, 2 % 3 = 2, plus 1 gives 3
        // dots; at 1200 ms it is back to 1.
        int n = (int) ((System.currentTimeMillis() / 400) % 3) + 1;
        byte[] dots = new byte[n];
        for (int i = 0; i < n; i++) {
            dots[i] = (byte) '.';
        }
        return dots;
    }

    /**
     * Paints a bar background (title or status bar) of the theme at screen position (x, y). It
     * draws in screen coordinates, so the painter's translation is dropped.
     */
    public static void paintBackground(Painter painter, int w, int h, int x, int y) {
        // The offsets are not restored afterwards; a caller that goes on painting in translated
        // coordinates has to set them again.
        painter.offsetX = 0;
        painter.offsetY = 0;
        painter.fillGradient(new int[]{colors[11], colors[12]}, x, y, w, h, true);
        painter.setColor(colors[13]);
        // The bottom line lies inside the bar and overwrites the last gradient row.
        painter.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }
}
