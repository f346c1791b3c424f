package unnamed;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WebPage {
    private MainCanvas host = null;
    Menu activeChild = null;
    WebPage next = null;
    Menu dialog = null;
    private Hashtable cache = new Hashtable();
    Settings layout = null;
    String label = null;
    int focusIndex2 = 0;
    private int level = 1;
    Object tag = null;
    byte[] data = null;
    private Image icon = null;
    private short cursor = 0;
    private byte mode2 = 0;
    private boolean dirty2 = false;
    private int keyRepeat = 0;
    private static long blinkTimer;
    private int barWidth = 0;
    private int barHeight = 0;
    private int index = 0;
    private byte hoverIndex = -1;
    private Object owner = null;
    public byte displayMode = 0;
    private MediaItem currentItem = null;

    /**
     * Paint the title bar: the focused item's image and its title.
     */
    public final void paintTitle(Painter gc) {
        WebPage page = this;
        MediaItem item;
        if ((item = resolveItem(getFocusedItem())) != null && MainCanvas.barY != 0) {
            String text = null;
            int iconX;
            // The icon starts 4 px plus one glyph width from the left. The text starts there too
            // unless an image pushes it right.
            int textX = iconX = 4 + AppSetup.charWidth(BitTreeModel.font, '\u987e');
            int barH = MainCanvas.rowBounds[1] - MainCanvas.rowBounds[0];
            if (item.image != null) {
                int imgW = item.image.getWidth();
                int imgH = item.image.getHeight();
                int rowH = MainCanvas.rowBounds[1] - MainCanvas.rowBounds[0];
                // Shift binds looser than minus, so a shorter image is centred by (rowH - imgH) >>
                // 1. For row 20 and image 12 that gives 4. A taller image is drawn from the top
                // and clipped.
                int imgY = imgH >= rowH ? 0 : rowH - imgH >> 1;
                gc.push();
                gc.graphics.setClip(iconX, -2, imgW + 1, barH);
                // Anchor 20 is TOP|LEFT. The clip stops the image at its own width plus 1 and at
                // the bar height.
                gc.graphics.drawImage(item.image, iconX, imgY, 20);
                gc.pop();
                textX = iconX + (imgW + 1);
            }

            // For screenWidth 240, iconX 16 and textX 40, the text gets 184 px inside a 200 px
            // clip.
            int textW = MainCanvas.screenWidth - iconX - textX;
            int clipW = MainCanvas.screenWidth - textX;

            gc.push();
            gc.graphics.setClip(textX, -2, clipW, barH);
            try {
                // A decoding failure leaves text null, so the default title is shown instead.
                if (item.rawText != null) text = AppSetup.decodeText(item.rawText);
            } catch (Exception ignored) {
            }
            if (AppSetup.isEmpty(text)) {
                text = BitTreeModel.defaultTitle;
            }
            gc.reset();
            gc.setColor(BitTreeModel.colors[6]);
            gc.setFont(AppSetup.getFont(BitTreeModel.font));
            gc.drawText(AppSetup.truncate(text, textW, BitTreeModel.font, "...."), textX, 2, textW, MainCanvas.rowBounds[1] - MainCanvas.rowBounds[0] - 4, 1, 2, false);

            gc.finish();
            gc.pop();
            return;
        }
    }

    /**
     * Paint the open dropdown (child menu).
     *
     * @param gc the graphics context
     */
    public final void paintMenu(Painter gc) {
        Menu menu;
        if ((menu = getActiveNode()) == null) return;
        if (menu.state != 1) return;
        gc.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.barSize + MainCanvas.barY);
        gc.reset();
        gc.setFont(AppSetup.getFont(BitTreeModel.font));

        menu.paint(gc);

        gc.finish();
    }

    /**
     * Paint an open modal (alert/dialog).
     *
     * @param gc the graphics context
     */
    public final void paintDialog(Painter gc) {
        if (this.dialog == null) return;
        if (this.dialog.state == 0) return;
        Menu dialog;
        if ((dialog = this.dialog).state != 1) return;
        gc.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.barSize + MainCanvas.barY);
        gc.reset();
        gc.setFont(AppSetup.getFont(BitTreeModel.font));

        dialog.paint(gc);

        gc.finish();
    }

    /**
     * Paint the highlight frame around the selected item.
     */
    public final void paintFocus(Painter gc) {
        WebPage page = this;
        MediaItem item;
        if ((item = resolveItem(getFocusedItem())).isEmpty()) return;
        short itemIndex;
        if ((itemIndex = item.selectedIndex) == -1) return;
        byte kind = item.rowKinds[itemIndex];
        byte flags = item.rowFlags[itemIndex];
        if (!AppSetup.isSelectable(kind, flags)) return;
        int[] bounds = new int[4];

        computeBounds(item, itemIndex, bounds);
        // The frame is drawn only when the computed bounds lie inside the item's visible viewport.
        if (AppSetup.isInside(bounds[0], bounds[1], bounds[2], bounds[3], item.x, item.scrollY, item.viewWidth, item.viewHeight)) {
            gc.reset();
            page.drawFrame(gc, bounds[0], bounds[1], bounds[2], bounds[3], kind, flags, 0);
            gc.finish();
        }
    }

    /**
     * Draw a highlight frame with the given palette.
     */
    private void drawFrame(Painter gc, int x, int y, int w, int h, int kind, int flags, int mode) {
        int[] colors;
        // In both palettes, entries 0 to 2 colour the corners, 3 the outer border and 4 the inner
        // border.
        if (mode != 2) colors = new int[]{BitTreeModel.colors[8], BitTreeModel.colors[9], BitTreeModel.colors[10], BitTreeModel.colors[10], BitTreeModel.colors[10]};
        else colors = new int[]{14870251, 12370891, 2171169, 12370891, 2171169};

        // 颜色
        try {
            // The inner fill is drawn only on touch devices and for a non-empty range. Its tile is
            // cached in images[8] for mode 2 and in images[15] otherwise, built once from a solid
            // 16x16 square.
            if (MainCanvas.hasTouch() && !AppSetup.isEmptyRange(kind, flags)) {
                Image image;
                if ((image = mode == 2 ? BitTreeModel.images[8] : BitTreeModel.images[15]) == null) {
                    Image image1;
                    Graphics g2;
                    (g2 = (image1 = Image.createImage(16, 16)).getGraphics()).setColor(colors[0]);
                    g2.fillRect(0, 0, image1.getWidth(), image1.getHeight());
                    image = AppSetup.scaleImage(100, image1);
                    if (mode == 2) BitTreeModel.images[8] = image;
                    else BitTreeModel.images[15] = image;
                }
                if (image != null) {
                    gc.push();
                    gc.setClipRect(x + 1, y + 2, w - 2, h - 4);
                    // Tiles start 1 px inside the frame, while the clip trims one more row top and
                    // bottom.
                    for (int l = y + 1; l < y + 1 + h - 2; l += image.getHeight()) {
                        for (int i = x + 1; i < x + 1 + w - 2; i += image.getWidth()) {
                            gc.drawImage(image, i, l, 20);
                        }
                    }
                    gc.pop();
                }
            }
        } catch (Error ignored) {
        }
        // 外边框
        gc.setColor(colors[3]);
        // Border lines stop 3 px short of each end, leaving the 3x3 corners to drawMatrix.
        gc.drawLine(x + 3, y, x + w - 4, y);
        gc.drawLine(x + 3, y + h - 1, x + w - 4, y + h - 1);
        gc.drawLine(x, y + 3, x, y + h - 4);
        gc.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 4);
        // 内边框
        gc.setColor(colors[4]);
        gc.drawLine(x + 3, y + 1, x + w - 4, y + 1);
        gc.drawLine(x + 3, y + h - 2, x + w - 4, y + h - 2);
        gc.drawLine(x + 1, y + 3, x + 1, y + h - 4);
        gc.drawLine(x + w - 2, y + 3, x + w - 2, y + h - 4);
        // 四角
        int[][] matrix;
        if (mode != 2)
            matrix = new int[][]{{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[2]}};
        else
            matrix = new int[][]{{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[0]}};

        // Mode 1 overwrites the two corner cells next to the top-left entry with -1 as well.
        if (mode == 1) matrix[1][0] = matrix[0][1] = -1;

        // One 3x3 buffer is reused for every corner. Each copy is complete before drawMatrix is
        // called. Flipping rows gives the bottom corners and flipping columns gives the right
        // corners.
        int[][] rotated = new int[3][3];
        // 左上角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[l][i];
        }
        gc.drawMatrix(x, y, rotated);
        // 左下角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[2 - l][i];
        }
        gc.drawMatrix(x, y + h - 3, rotated);
        // 右上角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[l][2 - i];
        }
        gc.drawMatrix(x + w - 3, y, rotated);
        // 右下角
        for (int l = 0; l < matrix.length; l++) {
            for (int i = 0; i < matrix[l].length; i++) rotated[l][i] = matrix[2 - l][2 - i];
        }
        gc.drawMatrix(x + w - 3, y + h - 3, rotated);
    }

    /**
     * Paint the bottom status band: the soft-key labels and the clock or progress bar.
     */
    public final void paintStatus(Painter gc) {
        int margin = 4;
        int rightX = MainCanvas.screenWidth - 8;
        int lineH;
        int y;
        gc.setFontIndex(BitTreeModel.font);
        // 行高
        lineH = AppSetup.getHeight(AppSetup.getMetrics(gc.getFont())) + 4;
        // This centres the row in columnBounds. An odd leftover pixel moves the row down by one
        // while it still ends more than 2 px above the bottom. For bounds 300..330 and lineH 19, y
        // becomes 305 and then 306.
        if ((y = MainCanvas.columnBounds[0] + ((MainCanvas.columnBounds[1] - MainCanvas.columnBounds[0] - lineH) / 2)) + lineH < MainCanvas.columnBounds[1] - 2)
            y += (MainCanvas.columnBounds[1] - MainCanvas.columnBounds[0] - lineH) % 2;
        // In mode 2 the band sits at the bottom of the bar area on its own background. It is
        // painted only while isKeyRepeating() holds and displayMode is 0.
        if (BitTreeModel.mode == 2) {
            if (!isKeyRepeating() || displayMode != 0) return;
            margin = 0;
            y = (MainCanvas.barY + MainCanvas.barSize) - lineH;
            rightX = MainCanvas.screenWidth;
            gc.graphics.setClip(0, y, rightX, lineH);
            gc.setColor(BitTreeModel.colors[38]);
            gc.graphics.fillRect(0, y, rightX, lineH);
        }
        gc.graphics.setClip(margin, y, rightX, lineH);
        gc.reset();
        gc.setColor(BitTreeModel.colors[7]);

        String leftText = null, rightText = null;
        int availW = rightX;
        long now = System.currentTimeMillis();
        if (!isTextEntry()) {
            // The clock string is reformatted at most once every 60 seconds and shared through
            // AppSetup.
            if (now - AppSetup.lastClockMillis > 60000L) {
                AppSetup.lastClockMillis = now;
                AppSetup.clockText = AppSetup.formatClock();
            }
            gc.setColor(BitTreeModel.colors[114]);
            gc.drawText(AppSetup.clockText, margin + 2, y + 2, rightX - 2, lineH - 2, 2, 2, false);
        }
        Command2 leftKey = getLeftKey();
        Command2 rightKey = getRightKey();
        if (leftKey != null) leftText = leftKey.getLabel();
        if (rightKey != null) rightText = rightKey.getLabel();
        // While a menu or dialog is open, the left label becomes commandLabels[9], replacing the
        // command's own label.
        if ((!isTextEntry() && getActiveNode() != null && getActiveNode().state == 1) || (dialog != null && dialog.state == 1))
            leftText = WebClient.commandLabels[9];
        if (displayMode != 1 && isTextEntry()) {
            if (AppSetup.isSet(label)) leftText = label;
            if (AppSetup.isEmpty(leftText)) leftText = WebClient.statusLabels[12];
            leftText = leftText + ((layout != null && layout.isActive()) ? new String(BitTreeModel.readStatusBytes()) : "");
        }
        // In text entry the right label plus 9 px is taken out of the progress bar width.
        if (rightText != null && isTextEntry()) availW -= AppSetup.measureText(AppSetup.getMetrics(gc.getFont()), rightText) + 9;
        Image image1 = null, image2 = null;
        int frameH = lineH + 2;
        if (isTextEntry() && displayMode != 1) {
            gc.push();
            // images[7] and images[4] are shared caches keyed by size. They are rebuilt whenever
            // lineH or availW changes and reused otherwise.
            if (BitTreeModel.images[7] == null || (BitTreeModel.images[7].getHeight() != frameH || BitTreeModel.images[7].getWidth() != availW)) {
                image1 = BitTreeModel.images[7] = Image.createImage(availW, frameH);
                Painter gc2 = new Painter(image1.getGraphics());
                int[] colors = {BitTreeModel.colors[127]};
                gc2.fillGradient(colors, 0, 0, availW, frameH + 2, false);
            } else {
                image1 = BitTreeModel.images[7];
            }
            if (BitTreeModel.images[4] == null || (BitTreeModel.images[4].getHeight() != lineH || BitTreeModel.images[4].getWidth() != availW)) {
                BitTreeModel.images[4] = null;
                image2 = BitTreeModel.images[4] = Image.createImage(availW, lineH);
                Painter gc2 = new Painter(image2.getGraphics());
                int[] colors = {BitTreeModel.colors[126]};
                gc2.fillGradient(colors, 0, 0, availW, frameH - 2, false);
            } else {
                image2 = BitTreeModel.images[4];
            }
            gc.graphics.setClip(margin, y, availW, lineH);
            gc.graphics.drawImage(image1, margin, y, 20);
            // The progress fill width is availW * focusIndex2 / level - 4. Multiplying first keeps
            // integer precision: with availW 200, focusIndex2 1 and level 4 this gives 46. level
            // must stay nonzero.
            gc.graphics.setClip(margin + 2, y + 2, (availW * focusIndex2 / level) - 4, lineH - 4);
            gc.graphics.drawImage(image2, margin + 2, y + 2, 20);
            gc.graphics.setColor(BitTreeModel.colors[128]);
            gc.graphics.setClip(margin, y, availW, lineH);
            gc.graphics.drawRect(margin, y, availW - 1, lineH - 1);
            if (leftText != null) {
                gc.setColor(BitTreeModel.colors[125]);
                gc.drawText(leftText, margin + 6, y, availW - 8, lineH, 1, 2, false);
            }
            gc.pop();
        } else if (leftText != null) {
            int w = rightX - 2;
            if (rightText != null) {
                w -= AppSetup.measureText(AppSetup.getMetrics(gc.getFont()), rightText);
            }
            gc.setColor(BitTreeModel.colors[7]);
            gc.drawText(leftText, margin + 3, y, w, lineH, 1, 2, false);
        }
        if (rightText != null) {
            gc.setColor(BitTreeModel.colors[7]);
            gc.drawText(rightText, margin, y, rightX - 2, lineH, 3, 2, false);
        }
        gc.finish();
    }

    /**
     * Request a repaint with flag 8 while isKeyRepeating() holds.
     */
    public final void markDirty() {
        WebPage page = this;
        if (isKeyRepeating()) {
            page.requestRepaint(8);
        }
    }

    /**
     * Request a full repaint.
     */
    public final void requestFullRepaint() {
        // 30 sets flags 2, 4, 8 and 16 together.
        requestRepaint(30);
    }

    /**
     * Add the flags to the host's repaint flags and repaint, if this page is the active one.
     */
    private void requestRepaint(int flags) {
        // Flags are OR'd into the host, so several requests before the repaint accumulate.
        // Requests from a page that is not active are dropped.
        if (host == null) return;
        if (host.getActivePage() == this) {
            host.repaintFlags |= flags;
            host.repaintNow();
        }
    }

    /**
     * Service the host's pending repaints.
     */
    public final void flushRepaints() {
        if (host == null) return;
        host.serviceRepaints();
    }

    /**
     * Request a soft repaint.
     */
    public final void requestPartialRepaint() {
        if (host == null) return;
        if (host.getActivePage() == this) {
            requestRepaint(2);
        }
    }

    /**
     * Paint the expanded item view overlay.
     */
    public final void paintExpanded(Painter painter) {
        if (this.displayMode != 1) return;
        if (this.currentItem == null) return;
        MediaItem item = this.currentItem;
        int headerH = MainCanvas.contentTop - MainCanvas.headerY;
        int bodyH = MainCanvas.panelBottom - headerH;
        // 设置裁剪区域（从headerY开始绘制）
        painter.graphics.setClip(0, MainCanvas.headerY, MainCanvas.panelW, MainCanvas.panelBottom);
        // The scroll position is snapped to its target before painting, so this overlay never
        // shows an intermediate offset.
        item.scrollY = item.targetScrollY;
        painter.translate(0, -item.scrollY + MainCanvas.contentTop);
        // 绘制内容
        paintCellRects(painter, item, item.x, item.scrollY, MainCanvas.panelW, bodyH, null, true, true);
        // 绘制标题栏
        String text = null;
        try {
            text = item.rawText == null ? WebClient.alertMessages[32] : AppSetup.decodeText(item.rawText);
        } catch (Exception ignored) {
        }
        BitTreeModel.paintBackground(painter, MainCanvas.panelW, headerH, 0, MainCanvas.headerY);
        painter.setColor(BitTreeModel.colors[6]);
        painter.setFont(AppSetup.getFont(BitTreeModel.titleFont));
        painter.drawText(text, 4, MainCanvas.headerY, MainCanvas.panelW - 4, headerH, 1, 2, false);
        // 绘制滚动指示器(右侧三角形)
        if (item.contentHeight > MainCanvas.panelBottom) {
            int visibleH = MainCanvas.panelBottom - headerH;
            // The thumb offset is proportional to scroll over the scrollable range. For
            // contentHeight 600, visibleH 200 and scrollY 200, thumbY = 200 * 200 / 400 = 100. The
            // guard above keeps the divisor positive while headerH is not negative.
            int thumbY = item.scrollY * visibleH / (item.contentHeight - visibleH);
            painter.setColor(6908265);
            int triX = 0 + MainCanvas.panelW - 2;
            int triY = MainCanvas.contentTop + thumbY;
            painter.graphics.fillTriangle(triX - 2, triY, triX + 1, triY + 3, triX + 1, triY - 3);
        }
    }

    /**
     * Paint the tab bar of the focused item.
     */
    public final void paintSelected(Painter painter) {
        MediaItem item;
        if ((item = getFocusedItem()) == null || !item.hasContent()) return;
        painter.reset();
        painter.push();
        // Any exception abandons the tab bar, but finally still restores the painter state.
        try {
            drawTabBar(painter, item, 0, MainCanvas.barY, MainCanvas.screenWidth, MainCanvas.rowHeight + 2);
        } catch (Exception ignored) {
            return;
        } finally {
            painter.pop();
            painter.finish();
        }
    }

    /**
     * Draw the tab bar of the item.
     */
    private final void drawTabBar(Painter gc, MediaItem item, int x, int y, int w, int h) {
        int[] drawableId2 = new int[]{73, 54, 73, 73, 106};
        int[] drawableId3 = new int[]{53, 53, 53, 53, 105};
        int[] drawableId4 = new int[]{55, 56, 57, 58, 107};
        int[] drawableId5 = new int[]{59, 60, 61, 62, 104};
        // The bar background is cached in images[9] and rebuilt only when the height changes.
        // theme indexes five-entry arrays here, so it must lie in 0..4.
        if (BitTreeModel.images[9] == null || BitTreeModel.images[9].getHeight() != h) {
            int[] colors = null, lineColor = null;
            switch (BitTreeModel.theme) {
                case 0:
                    colors = new int[]{0};
                    break;
                case 1:
                    colors = new int[]{15083096};
                    break;
                case 2:
                    colors = new int[]{813483, 746918, 614561, 547226, 414611, 347275, 214404, 147582, 80761, 80761};
                    lineColor = new int[]{1009090, 13678};
                    break;
                case 3:
                    colors = new int[]{592911, 527117, 461324, 395273, 329480, 263430, 197637, 131587, 65794};
                    break;
                case 4:
                    colors = new int[]{11337728};
                    lineColor = new int[]{11805732, 9505033};
                    break;
            }
            Image drawable1 = BitTreeModel.loadImage(drawableId4[BitTreeModel.theme]);
            Image drawable2 = BitTreeModel.loadImage(drawableId5[BitTreeModel.theme]);
            int width = Math.max(drawable1.getWidth(), drawable2.getWidth());
            Image bitmap = Image.createImage(width, h);
            Painter canvas = new Painter(bitmap.getGraphics());
            canvas.fillGradient(colors, 0, 0, width, h, false);
            if (lineColor != null) {
                for (int i = 0; i < lineColor.length; i++) {
                    canvas.setColor(lineColor[i]);
                    // With two line colours, they fill the bitmap's last two rows, h-2 and h-1.
                    canvas.drawLine(0, h - lineColor.length + i, width, h - lineColor.length + i);
                }
            }
            if (drawable1 != null) {
                int tileW = drawable1.getWidth();
                for (int k = 0; k < width; k += tileW) {
                    canvas.drawImage(drawable1, k, 0, 20);
                }
            }
            if (drawable2 != null) {
                int tileH = drawable2.getHeight();
                int tileW = drawable1.getWidth();
                for (int k = 0; k < width; k += tileW) {
                    canvas.drawImage(drawable2, k, h - tileH, 20);
                }
            }
            BitTreeModel.images[9] = bitmap;
        }
        if (BitTreeModel.images[9] != null) {
            int tileW = BitTreeModel.images[9].getWidth();
            for (int j = 0; j < w; j += tileW) {
                gc.graphics.drawImage(BitTreeModel.images[9], j, y, 20);
            }
        }
        int offsetX = 12;
        int itemY = y + 2;
        int itemAreaW = w - offsetX * 2;
        int itemH = h - 3;
        // The bar is split into five slots, and the middle slot (m == 2) takes the remainder. For
        // w = 240, itemAreaW = 216, so itemW = 43 and lastItemW = 44.
        int itemW = itemAreaW / 5;
        int lastItemW = itemW + itemAreaW % 5;
        Image image = null;
        image = BitTreeModel.loadImage(item.orientation == 1 ? drawableId2[BitTreeModel.theme] : drawableId3[BitTreeModel.theme]);
        if (image != null) {
            int imageW = image.getWidth();
            int imageH = image.getHeight();
            if (item.items != null) {
                int itemCount = item.items.size();
                int currentX = offsetX;
                // Slots are filled left to right, starting at startSlot and stepping by the rule
                // below. For example, startSlot 3 gives the order 3, 1, 0, 2, 4, so index 0 lands
                // in the middle slot.
                int currentIndex = item.startSlot;
                for (int m = 0; m < 5; m++) {
                    int thisW = 2 == m ? lastItemW : itemW;
                    int safeW = Math.min(imageW, thisW);
                    int iconX = currentX + ((thisW - safeW) >> 1);
                    if (item.focusSlot == currentIndex) {
                        int highlightY = item.orientation == 1 ? y + h - imageH - 1 : y + ((h - imageH) >> 1);
                        gc.push();
                        // On touch devices the highlight image is drawn in two clipped halves: its
                        // left edge anchored left (20 = TOP|LEFT) and its right edge anchored
                        // right (24 = TOP|RIGHT). This lets it frame a slot of width safeW
                        // whatever the image's own width.
                        if (MainCanvas.hasTouch()) {
                            gc.graphics.setClip(iconX, y, safeW >> 1, h);
                            gc.graphics.drawImage(image, iconX, highlightY, 20);
                            gc.graphics.setClip(iconX + (safeW >> 1), y, (safeW + 1) >> 1, h);
                            gc.graphics.drawImage(image, iconX + safeW - 1, highlightY, 24);
                        } else {
                            gc.graphics.setClip(iconX, y + 1, safeW, h - 2);
                            gc.graphics.setColor(item.orientation == 1 ? BitTreeModel.colors[136] : BitTreeModel.colors[135]);
                            gc.graphics.fillRect(iconX, y, safeW, h);
                            gc.graphics.setColor(BitTreeModel.colors[133]);
                            gc.graphics.drawLine(iconX, y, iconX, y + h - 1);
                            gc.graphics.drawLine(iconX + safeW - 1, y, iconX + safeW - 1, y + h - 1);
                            gc.graphics.setColor(BitTreeModel.colors[134]);
                            gc.graphics.drawLine(iconX + 1, y, iconX + 1, y + h - 1);
                            gc.graphics.drawLine(iconX + safeW - 2, y, iconX + safeW - 2, y + h - 1);
                        }
                        gc.pop();
                    }
                    if (currentIndex < itemCount) {
                        Image selectionImg = null;
                        Object[] imageHandler = (Object[]) item.items.elementAt(currentIndex);
                        String selectionStr = (String) imageHandler[0];
                        // An entry in imageOverrides under the item's string replaces the image
                        // stored with the item.
                        if (BitTreeModel.imageOverrides == null || !BitTreeModel.imageOverrides.containsKey(selectionStr)) {
                            selectionImg = (Image) imageHandler[1];
                        } else {
                            selectionImg = (Image) BitTreeModel.imageOverrides.get(selectionStr);
                        }
                        int calcY = itemY + (Math.max(itemH - selectionImg.getHeight(), 0) >> 1);
                        int plugX = currentX + (Math.max(thisW - selectionImg.getWidth(), 0) >> 1);
                        if (selectionImg != null) {
                            gc.graphics.drawImage(selectionImg, plugX, calcY, 20);
                        }
                    }
                    // The cursor advances by the same width the slot used, so the slot positions
                    // add up to itemAreaW.
                    currentX += 2 == m ? lastItemW : itemW;
                    // slot order alternates around the centre: odd indices step down, even ones step up
                    currentIndex = (currentIndex & 1) == 1 && currentIndex != 1 ? currentIndex - 2 : currentIndex == 1 ? 0 : currentIndex + 2;
                }
            }
            gc.setColor(BitTreeModel.colors[21]);
            int eY = y + (h >> 1);
            int eW = w - 4;
            // The arrows at both ends of the bar are drawn whenever the highlight image loaded.
            gc.graphics.fillTriangle(4, eY, 8, eY - 4, 8, eY + 4);
            gc.graphics.fillTriangle(eW, eY, eW - 4, eY - 4, eW - 4, eY + 4);
        }
    }
}
