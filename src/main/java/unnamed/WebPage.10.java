package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class WebPage {

    private MainCanvas host = null;
    WebPage next = null;
    private Hashtable cache = new Hashtable();
    int focusIndex = -1;
    Settings layout = null;
    byte mode = 0;
    String label = null;
    int focusIndex2 = 0;
    Object tag = null;
    private Image icon = null;
    private byte mode2 = 0;
    private boolean active = false;
    private boolean dirty2 = false;
    private int keyRepeat = 0;
    private int lastIndex = 0;
    private static long lastEventTime;
    private int barWidth = 0;
    private byte align;
    private int barHeight = 0;
    private int index = 0;
    private Object commandData = null;
    private byte focusState = -1;
    private Object owner = null;
    public byte displayMode = 0;
    private MediaItem currentItem = null;
    private Command2 altLeftKey = null;
    private static int[] palette;

    /**
     * The three ints at the box's data offset give the line count, the style and the colour. Count
     * one-pixel lines are drawn from the box's top row. A style of 1 uses stroke style 0, any
     * other value 1. When zoomed, position, length and count are scaled and kept at least 1.
     */
    private static void paintSpriteFrames(Painter painter, MediaItem item, int index) {
        painter.saveState();

        int offset = item.dataOffsets[index];

        int count = AppSetup.readInt(item.data, offset); offset += 4;
        int frames = AppSetup.readInt(item.data, offset); offset += 4;
        int color = AppSetup.readInt(item.data, offset);
        int x = item.boxY[index];
        int y = item.boxWidth[index];

        painter.setColor(color);
        if (item.isZoomed()) {
            x = item.toScreenY(x);
            y = Math.max(item.scaleWidth(y), 1);
            count = Math.max(item.scaleHeight(count), 1);
        }

        for (int i = 0; i < count; i++) {
            painter.setStrokeStyle(frames == 1 ? 0 : 1);
            painter.drawLine(0, x + i, y, x + i);
        }

        painter.restoreState();
    }

    /**
     * Draws a box's optional icon and label. Focused boxes use theme colours 12 and 11. In view
     * mode 3, unfocused boxes use the highlight colour as background.
     */
    public final void paintLabel(Painter painter, MediaItem item, int index) {
        short x = item.boxX[index];
        int y = item.boxY[index];
        short width = item.boxWidth[index];
        int height = item.boxHeight[index];
        boolean active;
        int color = (active = item.focusedBox == index) ? this.host.themeColors[12] : UploadScreen.colors[UploadScreen.colorScheme][17];

        if (!active && this.host.viewMode == 3) {
            color = MainCanvas.highlightColor;
        }

        Object[] labelParams;
        if ((labelParams = host.getItemLabel(true, item, index)) != null) {
            String label = (String) labelParams[0];
            Image icon = (Image) labelParams[4];
            int textX = x + 2;

            if (icon != null) {
                // An icon taller than the box is top-aligned and clipped to the box, otherwise
                // centred vertically.
                int iconY = icon.getHeight() > height ? y : y + (height - icon.getHeight() >> 1);
                painter.saveClip();
                painter.clipRect(x, y, width, height);
                painter.drawImage(icon, textX, iconY, 20);
                painter.restoreClip();
                textX += icon.getWidth() + 2;
            }

            if (label != null) {
                int cut = width - (textX - x);
                // The label is cut to the width left after the icon. Its background extends one
                // pixel past the text on each side.
                label = AppSetup.truncate(label, cut, item.fontId, "...");
                painter.setColor(color);
                painter.fillRect(textX - 1, y, AppSetup.stringWidth(item.fontId, label) + 2, height);
                painter.setColor(active ? host.themeColors[11] : host.themeColors[48]);
                painter.setFont(AppSetup.getFont(item.fontId));
                painter.drawText(label, textX, y, cut, height, 1, 2);
            }
        }
    }

    private boolean hasActiveItems() {
        return mode > 0 ? true : false;
    }

    public final boolean isEnabled() {
        return hasActiveItems();
    }

    /**
     * Saving is skipped for null items or items with no boxes.
     */
    public static void storePosition(MediaItem item) {
        if (item != null && item.boxCount != 0) {
            item.savedX = item.viewX;
            item.savedY = item.viewY;
        }
    }

    private static void resetTarget(MediaItem item) {
        if (item != null && item.boxCount != 0) item.savedY = -1;
    }

    public final void applyMove(MediaItem item) {
        // savedY above 0 marks a pending move, so a saved savedY of 0 is never applied. After the
        // move it is reset to -1 so it runs only once.
        if (item != null && item.savedY > 0) {
            moveBy2(item, item.savedX, item.savedY);
            host.refresh();
            item.savedY = -1;
        }
    }

    public final void paintSelection(Painter painter) {
        if (!MainCanvas.selectionEnabled) return;
        MediaItem item = resolveItem(getFocusedItem());
        if (item.isZoomed()) {
            // The frame is drawn only when zoomed, the selection is visible and the view lies
            // wholly inside the zoomed viewport.
            if (item.selectionVisible == 0 || item.viewY < item.zoomTop || item.viewY + item.viewHeight > item.zoomTop + item.viewportHeight(item.viewHeight)) return;

            int x = item.toScreenX(item.viewX) + 1;

            int y = item.toScreenY(item.viewY) + 1;
            int width = item.scaleWidth(item.viewWidth) - 2;
            int height = item.scaleHeight(item.viewHeight) - 2;

            painter.saveState();
            drawFrame(painter, x, y, width, height, 12, 14, 2);
            Image icon;
            // Image 102 is centred as a 20-pixel square, and drawn only if it fits inside the
            // frame.
            if ((icon = host.getImage(102)) != null && icon.getWidth() < width && icon.getHeight() < height) {
                painter.drawImage(icon, x + (item.scaleWidth(item.viewWidth) - 20 >> 1), y + (item.scaleHeight(item.viewHeight) - 20 >> 1), 20);
            }

            painter.restoreState();
        }
    }

    public final void paintIcon(Painter painter) {
        if (!MainCanvas.pointerEnabled) return;
        MediaItem item = resolveItem(getFocusedItem());
        // The image chosen during the last move becomes current here. Image 104 draws no cursor.
        item.cursorImage = item.nextCursorImage;
        if (item.hasPointer()) {
            if (item.cursorImage == 104) return;
            // The image is offset by 6 left and 2 up from the cursor's screen point.
            painter.drawImage(host.getImage(item.cursorImage), item.cursorScreenX - 6, item.cursorScreenY - 2, 20);
        }
    }

    // Moves the pointer of the item in the given direction; returns 0 if nothing changed,
    // 1 if the pointer or the focus changed, and 2 if the move passes the top edge.
    private byte resolveMove(MediaItem item, int direction, int pass) {
        if (!item.hasPointer()) return 0;

        MediaItem focused = getFocusedItem();
        int saveX = item.cursorX, saveY = item.cursorY;
        boolean flag = AppSetup.contains(item.cursorX, item.cursorY, item.viewX, item.viewY, item.viewWidth, item.viewHeight);

        // A cursor outside the view is first moved to the view's centre.
        if (!flag) {
            item.cursorX = item.viewX + (item.viewWidth >>> 1);
            item.cursorY = item.viewY + (item.viewHeight >>> 1);
        }

        // At the top row of the content, a move up goes first to the toolbar and then to another
        // page. Cursor image 104 marks the cursor as off the content.
        if (item.cursorY == 0) {
            if (pass == 1 && direction == 1) return 0;

            boolean hasFocused = focused.hasToolbar();

            if (direction == 1) {
                if (hasFocused) {
                    // Returning 2 hands the move to another page, but only when there are at least
                    // two pages.
                    if (item.cursorImage == 104) return this.host.pages.size() < 2 ? (byte) 0 : (byte) 2;
                    if (focused.toolbarFocused == 0) {
                        item.nextCursorImage = 104;
                        focused.toolbarFocused = 1;
                        return 1;
                    }
                    return 0;
                }

                if (item.cursorImage == 104) return 0;

                item.nextCursorImage = 104;
                return this.host.pages.size() < 2 ? (byte) 0 : (byte) 2;
            }

            if (direction == 6 && focused.hasToolbar()) {
                if (focused.toolbarFocused == 0 && item.cursorImage == 104) {
                    focused.toolbarFocused = 1;
                    return 1;
                }
                focused.toolbarFocused = 0;
            }
        }

        // Any move not handled above leaves the toolbar.
        focused.toolbarFocused = 0;

        // The first move after the toolbar only restores the normal cursor; the position is
        // unchanged.
        if (item.cursorImage == 104) {
            item.nextCursorImage = 100;
            return 1;
        }

        // Any exception in the search or scroll below is swallowed; the return value is then still
        // worked out from whatever cursor position was reached.
        try {
            // Steps scale with the view. For viewWidth 240: stepX 15 (1/16), moveX 30 (1/8),
            // doubleX 30.
            int stepX = item.viewWidth >>> 4;
            int stepY = item.viewHeight >>> 4;
            int moveX = item.viewWidth >>> 3;
            int moveY = item.viewHeight >>> 3;
            int doubleX = stepX << 1;
            int doubleY = stepY << 1;
            boolean moved = false;
            // The cursor image is hidden until paintIcon copies nextCursorImage on the next paint.
            item.cursorImage = -1;

            // Pass 1 does no hit testing and only nudges the cursor by doubleX or a vertical step.
            if (pass != 1) {
                int[] areaRect = new int[4];
                Vector results = new Vector(10);

                // Pass 0 searches a thin strip in the move direction. For up or down it is 2
                // pixels wide and doubleY tall, above or below the cursor. For left or right it is
                // doubleX wide and 2 pixels tall.
                if (pass == 0) {
                    switch (direction) {
                        case 1:
                        case 6:
                            areaRect[0] = item.cursorX;
                            areaRect[1] = item.cursorY + (direction == 1 ? -doubleY : 0);
                            areaRect[2] = 2;
                            areaRect[3] = doubleY;
                            break;
                        case 2:
                        case 5:
                            areaRect[0] = item.cursorX - (direction == 2 ? doubleX : 0);
                            areaRect[1] = item.cursorY;
                            areaRect[2] = doubleX;
                            areaRect[3] = 2;
                    }
                } else if (pass == 2) {
                    areaRect[0] = item.cursorX;
                    areaRect[1] = item.cursorY;
                    areaRect[2] = 1;
                    areaRect[3] = 1;
                }

                for (int i = 0; i < item.boxCount; i++) {
                    short x = item.boxX[i];
                    int y = item.boxY[i];
                    short width = item.boxWidth[i];
                    int height = item.boxHeight[i];

                    if (width == 0 || height == 0) continue;

                    // A wrapped-text box with negative x takes the three-band test below, which
                    // reads its fields as absolute values. Every other box is tested as one
                    // rectangle.
                    if (x >= 0 || !AppSetup.isWrappedText(item.boxTypes[i], item.boxFlags[i])) {
                        if (!AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], x, y, width, height)) {
                            if (item.boxTypes[i] == 14) {
                                // A type-14 box that misses the strip skips its whole group. i
                                // becomes groupEnd - 1 so that the loop's i++ lands on groupEnd. A
                                // groupEnd of zero or less ends the scan.
                                if (item.groupEnd[i] <= 0) break;
                                i = item.groupEnd[i] - 1;
                            }
                        } else if (item.boxTypes[i] == 14 && (item.data[item.dataOffsets[i]] & 1) != 0) {
                            if (item.groupEnd[i] == -1) break;
                            i = item.groupEnd[i] - 1;
                        } else if (AppSetup.isFocusable(item.boxTypes[i], item.boxFlags[i])) {
                            results.addElement(new int[] {i, x, y, width, height});
                        }

                        continue;
                    }

                    // Wrapped text: the first line, the middle lines and the last line are tested apart
                    int spriteIndex = item.dataOffsets[i];

                    spriteIndex += 4; spriteIndex += 8;
                    int step = AppSetup.lineHeight(AppSetup.readInt(item.data, spriteIndex));
                    int startX = Math.abs(x);
                    // A negative groupEnd moves the first line's start right by -groupEnd - 1. For
                    // example, -5 adds 4.
                    if (item.groupEnd[i] < 0) startX += -item.groupEnd[i] - 1;
                    int startY = Math.abs(y);
                    // For wrapped boxes the width field holds the end x of the last line, and the
                    // height field holds that line's top y.
                    int endX = Math.abs(width);
                    int endY = Math.abs(height);
                    int rightWidth = item.contentWidth - startX - item.margin;

                    if (AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], startX, startY, rightWidth, step))
                        results.addElement(new int[] {
                                i, startX, startY, rightWidth, step
                        });
                    // The middle band is tested only when the box spans more than two line
                    // heights.
                    if (endY - startY > step << 1)
                        if (AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], item.margin, startY + step + item.lineSpacing, item.contentWidth - (item.margin << 1), step - (startY + step)))
                            results.addElement(new int[] {
                                i,
                                item.margin,
                                startY + step + item.lineSpacing,
                                item.contentWidth - (item.margin << 1),
                                step - (startY + step)
                            });
                    if (AppSetup.intersects(areaRect[0], areaRect[1], areaRect[2], areaRect[3], item.margin, endY, endX - item.margin, step))
                        results.addElement(new int[] {
                                i, item.margin, endY, endX - item.margin, step
                        });
                }

                int selectedIndex = -1;
                int distance = Integer.MAX_VALUE;
                int count = results.size();
                int pointDistance;

                // In pass 2 the last match wins, which is the highest box index hit. No match
                // clears the focus. Either case counts as moved.
                if (pass == 2) {
                    if (count > 0) {
                        item.focusedBox = (short) ((int[]) results.elementAt(count - 1))[0];
                        item.nextCursorImage = 101;
                        moved = true;
                    } else {
                        item.focusedBox = -1;
                        item.nextCursorImage = 100;
                        moved = true;
                    }
                } else if (pass == 0) {
                    // Candidates are scanned from last to first, so later boxes take priority.
                    for (int i = count - 1; i >= 0; --i) {
                        int[] result = (int[]) results.elementAt(i);

                        // The cursor was already inside this candidate. A different box only takes
                        // the focus. The same box lets the cursor step inside it, but never past
                        // its edge.
                        if (AppSetup.contains(saveX, saveY, result[1], result[2], result[3], result[4])) {
                            if (result[0] != item.focusedBox) {
                                item.focusedBox = (short) result[0];
                                item.nextCursorImage = 101;
                                selectedIndex = i;
                                break;
                            }

                            switch (direction) {
                                case 1:
                                    if ((pointDistance = item.cursorY - stepY) >= result[2]) {
                                        item.cursorY = pointDistance;
                                        moved = true;
                                    }
                                    break;
                                case 2:
                                    if ((pointDistance = item.cursorX - stepX) >= result[1]) {
                                        item.cursorX = pointDistance;
                                        moved = true;
                                    }
                                    break;
                                case 5:
                                    if ((pointDistance = item.cursorX + stepX) <= result[1] + result[3]) {
                                        item.cursorX = pointDistance;
                                        moved = true;
                                    }
                                    break;
                                case 6:
                                    if ((pointDistance = item.cursorY + stepY) <= result[2] + result[4]) {
                                        item.cursorY = pointDistance;
                                        moved = true;
                                    }
                                    break;
                            }

                            if (moved) {
                                item.nextCursorImage = 101;
                                break;
                            }
                        } else {
                            // Otherwise the candidate nearest in the move direction is kept.
                            switch (direction) {
                                case 1:
                                    if ((pointDistance = item.cursorScreenY - result[2]) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                                case 2:
                                    if ((pointDistance = item.cursorScreenX - (result[1] + result[3])) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                                case 5:
                                    if ((pointDistance = item.cursorScreenX - result[1]) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                                case 6:
                                    if ((pointDistance = result[2] - item.cursorScreenY) < distance) {
                                        selectedIndex = i;
                                        distance = pointDistance;
                                    }
                                    break;
                            }
                        }
                    }
                }

                // The cursor jumps to the far edge of the search strip if that lies in the chosen
                // box. If not, it snaps just inside the box, inset 2 or 3 pixels, and is clamped
                // to the box's span on the other axis.
                if (!moved && selectedIndex != -1 && selectedIndex < count) {
                    int[] result = (int[]) results.elementAt(selectedIndex);

                    item.focusedBox = (short) result[0];
                    item.nextCursorImage = 101;
                    switch (direction) {
                        case 1:
                            if (!AppSetup.contains(item.cursorX, pointDistance = areaRect[1], result[1], result[2], result[3], result[4])) {
                                item.cursorY = result[2] + 2;
                                if (result[1] > item.cursorX) item.cursorX = result[1] + 2;
                                if (result[1] + result[3] < item.cursorX) item.cursorX = result[1] + result[3] - 2;
                            } else {
                                item.cursorY = pointDistance;
                            }
                            break;
                        case 2:
                            if (!AppSetup.contains(pointDistance = areaRect[0], item.cursorY, result[1], result[2], result[3], result[4])) {
                                item.cursorX = result[1] + 2;
                                if (result[2] > item.cursorY) item.cursorY = result[2];
                                if (result[2] + result[4] < item.cursorY) item.cursorY = result[2] + result[4];
                            } else {
                                item.cursorX = pointDistance;
                            }
                            break;
                        case 5:
                            if (!AppSetup.contains(pointDistance = areaRect[0] + areaRect[2], item.cursorY, result[1], result[2], result[3], result[4])) {
                                item.cursorX = result[1] + result[3] - 2;
                                if (result[2] > item.cursorY) item.cursorY = result[2];
                                if (result[2] + result[4] < item.cursorY) item.cursorY = result[2] + result[4];
                            } else {
                                item.cursorX = pointDistance;
                            }
                            break;
                        case 6:
                            if (!AppSetup.contains(item.cursorX, pointDistance = areaRect[1] + areaRect[3], result[1], result[2], result[3], result[4])) {
                                item.cursorY = result[2] + result[4] - 3;
                                if (result[1] > item.cursorX) item.cursorX = result[1] + 2;
                                if (result[1] + result[3] < item.cursorX) item.cursorX = result[1] + result[3] - 2;
                            } else {
                                item.cursorY = pointDistance;
                            }
                    }
                }

                // Picking any candidate counts as a move.
                if (moved || selectedIndex != -1)
                    moved = true;

                results.removeAllElements();
            }

            // If nothing moved, or the cursor did not advance in the asked direction, the focus is
            // dropped and the cursor steps freely. When stepY is 1 (viewHeight 16 to 31), the
            // vertical step is doubled to 2.
            if (pass != 2 && (moved == false ||
                    (item.cursorX == saveX && item.cursorY == saveY) ||
                    (direction == 1 && item.cursorY >= saveY) ||
                    (direction == 6 && item.cursorY <= saveY) ||
                    (direction == 2 && item.cursorX >= saveX) ||
                    (direction == 5 && item.cursorX <= saveX))) {
                item.focusedBox = -1;
                item.nextCursorImage = 100;

                if (direction == 2 || direction == 5)
                    item.cursorX += ((direction == 2 ? -1 : 1) * (pass == 1 ? doubleX : stepX));
                if (direction == 1 || direction == 6)
                    item.cursorY += ((direction == 1 ? -1 : 1) * (stepY == 1 ? doubleY : stepY));
            }

            // The cursor is kept 4 pixels inside the content. The height limit uses at least the
            // view height, so short content still lets the cursor cover the view.
            int maxX;
            if (item.cursorX > (maxX = item.contentWidth - 4))
                item.cursorX = maxX;
            else if (item.cursorX < 0) item.cursorX = 0;

            int maxY;
            if (item.cursorY > (maxY = Math.max(item.contentHeight, item.viewHeight) - 4))
                item.cursorY = maxY;
            else if (item.cursorY < 0) item.cursorY = 0;

            // The view scrolls only when the cursor leaves it, or comes within 1/8 of the view of
            // its edge. It does not scroll within that 1/8 of the content's own start or end.
            switch (direction) {
                case 1:
                    if (item.cursorY < item.viewY || (item.cursorY > moveY && item.cursorY < item.viewY + moveY))
                        scrollVertical(item, item.cursorY - saveY);
                    break;
                case 2:
                    if (item.cursorX < item.viewX || (item.cursorX > moveX && item.cursorX < item.viewX + moveX))
                        moveHorizontal(item, item.cursorX - saveX);
                    break;
                case 5:
                    if (item.cursorX >= item.viewX + item.viewWidth ||
                            (item.cursorX < Math.max(item.contentWidth, item.viewWidth) - moveX &&
                                    item.cursorX > item.viewX + item.viewWidth - moveX))
                        moveHorizontal(item, item.cursorX - saveX);
                    break;
                case 6:
                    if (item.cursorY >= item.viewY + item.viewHeight ||
                            (item.cursorY < Math.max(item.contentHeight, item.viewHeight) - moveY &&
                                    item.cursorY > item.viewY + item.viewHeight - moveY))
                        scrollVertical(item, item.cursorY - saveY);
            }
        } catch (Exception e) {
        }

        // Recentring a cursor that was outside the view also counts as a change.
        return (!flag || saveX != item.cursorX || saveY != item.cursorY) ? (byte) 1 : (byte) 0;
    }

    /**
     * The offset is clamped to 0..max(contentHeight, viewport) - viewport. Content 500 and
     * viewport 200 give a limit of 300; content shorter than the viewport pins the offset at 0.
     * Returns true only if the offset changed.
     */
    private static boolean scrollBy(MediaItem item, int delta) {
        if (item.isScrollable()) {
            int prone;
            int barHeight;
            int maxScroll = Math.max(item.contentHeight, barHeight = item.viewportHeight(item.viewHeight));

            prone = item.scrollOffset;
            barHeight = item.viewportHeight(item.viewHeight);
            item.scrollOffset += delta;
            int limit;
            if (item.scrollOffset > (limit = maxScroll - barHeight)) {
                item.scrollOffset = limit;
            } else if (item.scrollOffset < 0) {
                item.scrollOffset = 0;
            }
            if (prone != item.scrollOffset) return true;
            return false;
        }
        return false;
    }

    private byte advanceState(MediaItem item, int key, int pass, int a, int b) {
        if (!MainCanvas.selectionEnabled) return 0;

        if (item.isZoomed()) {
            int stepX;
            int stepY;

            // At the top of a zoomed view, up hides the selection. It then returns 2 to change
            // page, unless this is pass 1 or there are fewer than two pages.
            if (item.viewY == 0 && key == 1) {
                if (pass != 1 && this.host.pages.size() >= 2) {
                    item.selectionVisible = 0;
                    return 2;
                }
                return 0;
            } else if (item.selectionVisible == 0) {
                item.selectionVisible = 1;
                return 1;
            } else {
                stepX = item.scrollStep(a);
                stepY = item.scrollStep(b);

                int dx = 0, dy = 0;

                // If the view sits outside the zoomed viewport, the key only sets a zoom target to
                // bring it back.
                if (item.viewY < item.zoomTop) {
                    item.zoomTarget = item.zoomTop + stepY;
                    return 1;
                } else if (item.viewY + item.viewHeight > item.zoomTop + item.viewportHeight(item.viewHeight)) {
                    item.zoomTarget = item.toContentY(item.viewHeight - (item.viewHeight >>> 4) - item.scaleHeight(item.viewHeight));
                    return 1;
                } else {
                    // Keys 52 and 54 move left and right just as 2 and 5 do.
                    if (key == 52 || key == 54 || key == 2 || key == 5) {
                        dx += stepX * ((key == 2 || key == 52) ? -1 : 1);
                    }

                    if (key == 6 || key == 1) {
                        dy += stepY * (key == 1 ? -1 : 1);
                    }

                    scrollView(item, dx, dy, true);
                    return 1;
                }
            }
        }

        return 0;
    }

    public final void moveBy(MediaItem item, int dx, int dy) {
        moveBy2(item, dx, dy);
    }

    /**
     * Converts the absolute target into a delta for moveBy2.
     */
    public final void moveTo(MediaItem item, int x, int y) {
        int dx = x - item.viewX;
        int dy = y - item.viewY;
        moveBy2(item, dx, dy);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("i");
        lastEventTime = 0L;

        palette = new int[] {
            15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654, 2303275,
            2369068, 2763827, 3487552, 5921634
        };

        int[] panelColors = {
            13486537, 3552822, 16777215, 8553090, 8553090
        };
    }

    /**
     * Releases the palette; the static init method rebuilds it.
     */
    public static void staticSuperCleaningRoutine() {
        lastEventTime = 0L;
        palette = null;
    }

    /**
     * Casting to T lets any Throwable, checked ones included, be thrown without a throws clause.
     * The return type only lets callers write throw rethrow$(e).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
