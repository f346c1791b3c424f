package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WebPage {
    private MainCanvas host = null;
    Menu activeChild = null;
    WebPage parent = null;
    WebPage next = null;
    private Command2 focusItem = null;
    Menu dialog = null;
    Vector items;
    private Hashtable cache = new Hashtable();
    Settings layout = null;
    byte mode = 0;
    String label = null;
    int focusIndex2 = 0;
    private int level = 1;
    BaseScreen listener = null;
    Object tag = null;
    private Image icon = null;
    private byte mode2 = 0;
    private boolean active = false;
    private boolean dirty2 = false;
    private boolean jumpScroll = false;
    private int keyRepeat = 0;
    private int lastIndex = 0;
    private int barWidth = 0;
    private byte align;
    private int index = 0;
    private byte anchor = -1;
    private Object commandData = null;
    private Object owner = null;
    public byte displayMode = 0;


    /**
     * Paints the focused item's content and advances its scroll and animation state by one frame.
     * Returns true when there is nothing to paint; otherwise returns whether the content was
     * treated as changed.
     */
    public final boolean paintNode(Painter paint) {
        MediaItem content;
        MediaItem item;
        if ((item = getFocusedItem()) == null) {
            return true;
        }
        WebPage node = this;

        if ((content = WebPage.resolveItem(getFocusedItem())) == null) {
            return true;
        }

        int[] bounds = null;
        // paint through an offscreen buffer only in these states
        boolean cacheCanvas = AppSetup.state == 3 || AppSetup.state == 0;
        boolean noInput = !MainCanvas.hasTouch() && !MainCanvas.hasKeyboard();
        // The focused item may wrap different content, whose base offset is then added to the
        // item's.
        boolean separate = item != content;

        // Kind 1 items fill the screen. The scroll width is the full screen on the root page and
        // sideWidth elsewhere, and the scroll length loses the margin once content is wider than
        // its view.
        if (item.getKind() == 1) {
            item.setBounds(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight);
            item.setScroll(node == node.host.rootPage ? MainCanvas.screenWidth : MainCanvas.sideWidth, MainCanvas.screenHeight);
            if (item.totalLength > item.width) {
                item.setScroll(-1, item.height - MainCanvas.margin);
            }
        }

        // Wrapped content gets the same sizing, limited to the height below its own baseY.
        if (separate && content.getKind() == 1) {
            content.setSize(MainCanvas.screenWidth, MainCanvas.screenHeight - content.baseY);
            content.setScroll(node == node.host.rootPage ? MainCanvas.screenWidth : MainCanvas.sideWidth, MainCanvas.screenHeight - content.baseY);
            if (content.totalLength > content.width) {
                content.setScroll(-1, MainCanvas.screenHeight - content.baseY - MainCanvas.margin);
            }
        }
        int baseX = item.baseX;
        int baseY = item.baseY;
        if (separate) {
            baseX += content.baseX;
            baseY += content.baseY;
        }

        // advance the scroll animation by one step, or finish it at once
        if (content.animState != 0) {
            // This is the visible fraction scaled to 256. For example, width 240 over totalLength
            // 960 gives 64, and step = (255 - 64) / 3 = 63, so alpha moves between 64 and 255 in
            // about three frames.
            short size = (short) (256 * content.width / content.totalLength);
            if (UserOptions.animationsEnabled) {
                int step = (255 - size) / 3;
                // State 1 steps alpha up towards 255 and the position towards y. Any other nonzero
                // state runs the same steps in reverse. Within one step of the end, everything
                // snaps back to animStart, alpha returns to size and the offset returns to 0.
                if (content.animState == 1) {
                    if (255 - content.animAlpha <= step) {
                        content.animPos = content.animStart;
                        content.animAlpha = (byte) size;
                        content.animState = 0;
                        content.animOffset = 0;
                    } else {
                        content.animPos += (content.y - content.animStart) / 3;
                        // The horizontal offset is x scaled by how far animPos has moved through
                        // the span. Math.max(1, ...) keeps the divisor at least 1 when y equals
                        // animStart.
                        content.animOffset = content.x * Math.max(1, content.animPos - content.animStart) / Math.max(1, content.y - content.animStart);
                        content.animAlpha += step;
                    }
                } else {
                    // Alpha equal to size marks the first reverse frame, so the animation starts
                    // from full alpha at position y.
                    if (content.animAlpha == size) {
                        content.animAlpha = 255;
                        content.animPos = content.y;
                    }
                    if (content.animAlpha - size <= step) {
                        content.animPos = content.animStart;
                        content.animAlpha = (byte) size;
                        content.animState = 0;
                        content.animOffset = 0;
                    } else {
                        content.animPos -= (content.y - content.animStart) / 3;
                        content.animOffset = content.x * Math.max(1, content.animPos - content.animStart) / Math.max(1, content.y - content.animStart);
                        content.animAlpha -= step;
                    }
                }
            } else {
                // With animations off, the animation ends without any intermediate frames.
                content.animState = (byte) size;
                content.animState = 0;
            }
        }

        boolean changed;
        if (content.isRunning()) {
            // Running content counts as changed when its animation position moved, when it sits at
            // its target, or when flag 2 is set. Flag 2 is toggled each time this holds.
            changed = content.lastPos != content.animPos || content.targetX == content.x && content.targetY == content.y
                    || AppSetup.hasFlag(content.flags, 2);
            content.lastPos = content.animPos;
            int lastPos = content.lastPos;
            if (changed) {
                content.flags = (byte) AppSetup.toggleFlag(content.flags, 2);
            }
            paint.translate(-content.animOffset, baseY - lastPos);
        } else {
            if (cacheCanvas && !AppSetup.hasFlag(content.flags, 2)) {
                // Previous x and y are passed on only when painting through the buffer and flag 2
                // is clear.
                bounds = new int[]{content.x, content.y};
            }
            // Any of these conditions forces a full repaint of the content and toggles flag 2. The
            // same value is what paintNode returns.
            if (changed = content.targetX != content.x || content.targetY != content.y
                    || content.state == content.prevState && !content.isSelected()
                    || (content.state == -1 || content.prevState == -1) && !content.isSelected()
                    || AppSetup.hasFlag(content.flags, 8) || mode == 7
                    || AppSetup.hasFlag(content.flags, 2) || content.isSelected() && content.scrollA == content.scrollB
                    || content.isSelected() && content.extra == 0) {
                content.flags = (byte) AppSetup.toggleFlag(content.flags, 2);
            }
            content.lastPos = content.animPos;
            int dy = content.targetY - content.y;
            int dx = content.targetX - content.x;
            int signY = dy < 0 ? -1 : 1;
            int signX = dx < 0 ? -1 : 1;
            short height = content.height;
            short width = content.width;
            int absY = Math.abs(dy);
            int absX = Math.abs(dx);
            // Each frame moves half the remaining distance, plus a quarter more when dragSpeed is
            // above 100, and never less than 6. For example, 40 px at dragSpeed 150 gives a step
            // of 20 + 10 = 30. Moving only happens when more than 6 px remain, and a step is at
            // most three quarters of the distance or exactly 6, so it never overshoots the target.
            int stepY = Math.max((absY >> 1) + (host.dragSpeed > 100 ? absY >> 2 : 0), 6);
            int stepX = Math.max((absX >> 1) + (host.dragSpeed > 100 ? absX >> 2 : 0), 6);

            // Animates only for unselected content, without jumpScroll, with animations on and
            // more than 6 px left. On a fast drag (over 200) it also requires the distance to
            // exceed half the height. Otherwise the position snaps to the target.
            if (!content.isSelected() && !jumpScroll && UserOptions.animationsEnabled && Math.abs(absY) > 6
                    && (host.dragSpeed <= 200 || Math.abs(absY) > height >> 1)) {
                content.y += stepY * signY;
            } else {
                // A snap while painting through the buffer marks flag 2 and asks for repaint bits
                // 0x1e, except when scrollState is 2.
                if (cacheCanvas && host.scrollState != 2 && content.y != content.targetY) {
                    content.flags |= 2;
                    host.repaintFlags |= 0x1e;
                }
                content.y = content.targetY;
            }
            if (!content.isSelected() && !jumpScroll && UserOptions.animationsEnabled && Math.abs(absX) > 6
                    && (host.dragSpeed <= 200 || Math.abs(absX) > width >> 1)) {
                content.x += stepX * signX;
            } else {
                if (cacheCanvas && host.scrollState != 2 && content.x != content.targetX) {
                    content.flags |= 2;
                    host.repaintFlags |= 0x1e;
                }
                content.x = content.targetX;
            }
            paint.translate(baseX - content.x, baseY - content.y);
        }

        try {
            Graphics g = null;
            int oldY = 0;
            if (cacheCanvas) {
                try {
                    // The buffer is rebuilt whenever it is missing or the screen size changed. The
                    // second buffer is only created on devices with touch or a keyboard, and a
                    // failure to create it is ignored.
                    if (host.buffers[16] == null
                            || host.buffers[16].getHeight() != MainCanvas.screenHeight
                            || host.buffers[16].getWidth() != MainCanvas.screenWidth) {
                        host.buffers[16] = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                        try {
                            if (!noInput) {
                                host.buffers[17] = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                            }
                        } catch (Throwable th3) {
                        }
                    }
                    // point the painter to the offscreen image for the duration of the render
                    Graphics graphics = host.buffers[16].getGraphics();
                    // Keep the screen Graphics and offset so they can be put back after painting
                    // into the buffer.
                    g = paint.graphics;
                    oldY = paint.offsetY;
                    paint.graphics = graphics;
                    // The buffer is later drawn at baseY, so painting into it must be shifted up
                    // by the same amount.
                    paint.offsetY -= baseY;
                } catch (Throwable th4) {
                }
            }
            paintCellRects(paint, content, content.x, content.y, content.width, content.height, bounds, changed, true);
            if (cacheCanvas && host.buffers[16] != null) {
                // restore the painter and copy the buffer to the screen
                paint.graphics = g;
                paint.offsetY = oldY;
                paint.graphics.drawImage(host.buffers[16], 0, baseY, 20 /* Graphics.LEFT | Graphics.TOP */);
            }
        } catch (Throwable th5) {
            return changed;
        } finally {
            // Runs even after a paint failure, so the current state always becomes the previous
            // state for the next frame.
            if (content != null) {
                content.prevState = content.state;
                content.savedState = content.stateCopy;
                content.extra = content.extraCopy;
            }
            // Running content never keeps an intermediate scroll position between frames.
            if (content.isRunning()) {
                content.x = content.targetX;
                content.y = content.targetY;
            }
            // still moving towards the target: ask for another frame
            if ((content != null && content.y != content.targetY || content.x != content.targetX) && UserOptions.animationsEnabled) {
                host.repaintFlags |= 0x1e;
            }
            if (content != null && content.animState != 0 && UserOptions.animationsEnabled) {
                host.repaintFlags |= 0x1e;
            }
            host.flush();
        }
        return changed;
    }

    /**
     * Adds the visible rectangles for one cell to regions; an index out of range adds nothing.
     * Multi-line break cells first walk back to the start of their mergeable run, then add each
     * cell of the run that overlaps the item's view.
     */
    private void collectRegions(MediaItem item, Vector regions, int index) {
        if ((index < 0) || (index >= item.count)) {
            return;
        }

        byte code = item.codes[index];
        byte subCode = item.subcodes[index];

        if (AppSetup.isMultiLine(item) && AppSetup.isBreak(code, subCode)) {
            int start = index;
            while ((start > 0) && AppSetup.canMerge(item, start, start - 1)) {
                start--;
            }

            int end = start;
            while (AppSetup.canMerge(item, end, index)) {
                end++;
                int[] rect = new int[4];
                computeBounds(item, end - 1, rect);
                if (AppSetup.overlaps(rect[0], rect[1], rect[2], rect[3], item.x, item.y, item.width, item.height)) {
                    regions.addElement(rect);
                }
            }
        } else {
            int[] rect = new int[4];
            computeBounds(item, index, rect);
            if (AppSetup.overlaps(rect[0], rect[1], rect[2], rect[3], item.x, item.y, item.width, item.height)) {
                regions.addElement(rect);
            }
        }
    }

    /**
     * Computes a cell's x, y, width and height. When out is given, they are written there and null
     * is returned.
     */
    private static int[] computeBounds(MediaItem item, int index, int[] out) {
        int x = item.cellX[index];
        int y = item.cellY[index];
        int w = item.cellW[index];
        int h = item.cellH[index];
        byte code = item.codes[index];
        byte subCode = item.subcodes[index];
        boolean breakCell = AppSetup.isBreak(code, subCode);
        // For these cells, y and height are stored negated. The height runs from y to |h| plus one
        // line of the cell's style, whose index is offset by 8, and by 4 more for break cells.
        if (w < 0) {
            // a negative width makes the cell span the whole item width
            x = 0;
            y = Math.abs(y);
            w = item.width;
            int totalH = Math.abs(h);
            h = (totalH - y) + (AppSetup.lineHeight(AppSetup.findStyle(item.styles, breakCell ? (item.styleIndex[index] + 4 + 8) : (item.styleIndex[index] + 8))));
        }
        // Break cells are widened by 2 px on each side.
        if (breakCell) {
            w += 4;
            x -= 2;
        }
        // These cells span sideWidth from x 0 and are one pixel taller.
        if (code == 44 || (code == 12 && subCode == -120)) {
            x = 0;
            w = MainCanvas.sideWidth;
            h = h + 1;
        }
        if (code == 27) {
            x = x - 4;
        }
        if (out != null) {
            out[0] = x;
            out[1] = y;
            out[2] = w;
            out[3] = h;
        }
        // Spaced cells grow by 1 px on every side.
        if (AppSetup.isSpaced(code, subCode)) {
            out[0] = out[0] - 1;
            out[1] = out[1] - 1;
            out[2] = out[2] + 2;
            out[3] = out[3] + 2;
        }
        if (out == null) {
            out = new int[]{x, y, w, h};
            return out;
        }
        return null;
    }

    /**
     * Repaints only the parts of content that fall inside the rectangles in list; an empty or null
     * list paints nothing. Without styles, the whole content area is filled with the default
     * colour instead.
     */
    private final void drawClipped(Painter painter, MediaItem content, Vector list, int flags) {
        if (list == null || list.size() == 0) {
            return;
        }
        content.calculateLines();
        if (content.styles == null) {
            painter.setColor(MainCanvas.defaultColor);
            painter.fillRect(content.x, content.y, content.width, content.height);
            return;
        }
        int[] someNumArray = new int[4];
        int[] tmpArr = new int[4];
        boolean running = content.isRunning();
        boolean newState = this.host.screenMode == 3;
        // The content's own background is used unless it holds the same marker value tested for
        // row colours below, or screenMode is 3.
        int color = -1140850689 != content.backgroundColor && !newState ? content.backgroundColor : MainCanvas.defaultColor;

        // background of the regions to repaint
        painter.save();
        painter.setColor(color);
        // With flag 4, only the first rectangle is filled, stretched to the full screen width.
        if (AppSetup.hasFlag(flags, 4)) {
            int[] rect = (int[]) list.elementAt(0);
            painter.fillRect(rect[0], rect[1], MainCanvas.screenWidth,
                    rect[3]);
        } else {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                int[] interRect = (int[]) list.elementAt(i);
                // Running content is scaled to screen coordinates and inset by 1 px on every side.
                if (running) {
                    painter.fillRect(
                            content.toScreenX(interRect[0]) + 1,
                            content.toScreenY(interRect[1]) + 1,
                            content.scaleW(interRect[2]) - 2,
                            content.scaleH(interRect[3]) - 2);
                } else {
                    painter.fillRect(interRect[0], interRect[1], interRect[2],
                            interRect[3]);
                }
            }
        }
        painter.restore();
        int visStart = 0;
        int visEndRow;
        int index;
        int visEnd = 0;
        // Multi-line content scans every cell and row. Otherwise the range holds the first row,
        // last row, first cell and last cell, and the rows are also stored on content.
        if (AppSetup.isMultiLine(content)) {
            index = content.count - 1;
            visEndRow = content.rowCount - 1;
        } else {
            short[] visibleRange = computeVisibleRange(content);
            content.savedY = content.y;
            visStart = content.firstVisible = visibleRange[0];
            visEndRow = content.lastVisible = visibleRange[1];
            visEnd = visibleRange[2];
            index = visibleRange[3];
        }

        // row background colours
        if (!newState) {
            int rowSize = visStart;
            while (rowSize <= visEndRow) {
                int rowColor;
                if ((rowColor = content.rowColors[rowSize]) != -1140850689) {
                    int rowY = content.rowStart[rowSize];
                    short rowWidth = content.width;
                    // The last row ends at endPos; every other row ends where the next row starts.
                    int rowHeight = (rowSize == content.rowCount - 1 ? content.endPos : content.rowStart[rowSize + 1]) - rowY;

                    for (int i2 = 0; i2 < list.size(); i2++) {
                        int[] rect2 = (int[]) list.elementAt(i2);
                        if (!AppSetup.intersectRect(rect2[0], rect2[1], rect2[2], rect2[3], 0, rowY, rowWidth, rowHeight, tmpArr)) {
                            continue;
                        }
                        painter.setColor(rowColor);
                        if (running) {
                            painter.fillRect(
                                    content.toScreenX(tmpArr[0]),
                                    content.toScreenY(tmpArr[1]),
                                    content.scaleW(tmpArr[2]) + 1,
                                    content.scaleH(tmpArr[3]) + 1);
                        } else {
                            painter.fillRect(tmpArr[0], tmpArr[1], tmpArr[2], tmpArr[3]);
                        }
                    }
                }
                rowSize++;
            }
        }
        painter.setClipFlag(content.clip);
        painter.save();

        int maxRect = list.size();
        painter.pushClip();

        try {
            cellLoop:
            for (; visEnd <= index; visEnd++) {
                someNumArray[3] = 0;
                someNumArray[2] = 0;
                someNumArray[1] = 0;
                someNumArray[0] = 0;
                computeBounds(content, visEnd, someNumArray);
                // Cells with zero width or height are skipped.
                if (someNumArray[2] != 0 && someNumArray[3] != 0) {
                    boolean intersected = false;
                    int ri = 0;
                    // Paints the cell once for every repaint rectangle it intersects, each time
                    // clipped to that intersection. A cell lying across two rectangles is
                    // therefore drawn twice.
                    while (true) {
                        if (ri < maxRect) {
                            if (!(intersected = AppSetup.intersects(someNumArray, (int[]) list.elementAt(ri), tmpArr))) {
                                ri++;
                                continue;
                            }
                            if (content.codes[visEnd] != 14) {
                                tmpArr[0] = content.isRunning() ? content.toScreenX(tmpArr[0]) : tmpArr[0];
                                tmpArr[1] = content.isRunning() ? content.toScreenY(tmpArr[1]) : tmpArr[1];
                                tmpArr[2] = content.isRunning() ? Math.max(content.scaleW(tmpArr[2]), 1) : tmpArr[2];
                                tmpArr[3] = content.isRunning() ? Math.max(content.scaleH(tmpArr[3]), 1) : tmpArr[3];
                                painter.setRect(tmpArr[0], tmpArr[1], tmpArr[2], tmpArr[3]);
                                MainCanvas canvas = this.host;
                                int cx = tmpArr[0];
                                int cy = tmpArr[1];
                                int cw = tmpArr[2];
                                int ch = tmpArr[3];
                                int i = visEnd;

                                // An exception while drawing one cell skips only that cell for
                                // this rectangle.
                                try {
                                    byte code = content.codes[i];
                                    byte subcode = content.subcodes[i];

                                    switch (code) {
                                        case -124:
                                            paintSpecialCell(painter, content, i);
                                            break;
                                        case -123:
                                        case -122:
                                            if (listener != null && listener instanceof CustomPaintScreen) {
                                                ((CustomPaintScreen) listener).paintCustomCell(code, painter, content, i);
                                            }
                                            break;
                                        case -121:
                                            FileBrowser.paintItem(painter, content, i, canvas.iconImages[10], host);
                                            break;
                                        case -120:
                                            BookmarkPage.paintItem(painter, content, i, host);
                                            break;
                                        case 0:
                                            drawLines(i, content, painter, canvas, cx, cy, cw, ch);
                                            break;
                                        case 4:
                                            if (subcode == 0) {
                                                drawLines(i, content, painter, canvas, cx, cy, cw, ch);
                                                break;
                                            }
                                            if (subcode == 6) {
                                                drawCell(painter, content, i, flags);
                                            }
                                            break;
                                        case 6:
                                            drawCell(painter, content, i, flags);
                                            break;
                                        case 11:
                                            // plain filled cell in its style colour
                                            if (host.screenMode != 3) {
                                                int styleIndex = content.styleIndex[i];
                                                int style;
                                                if ((style = AppSetup.findStyle(content.styles, styleIndex)) != -1) {
                                                    painter.save();
                                                    int cellX = content.cellX[i];
                                                    int cellY = content.cellY[i];
                                                    int cellW = content.cellW[i];
                                                    int cellH = content.cellH[i];
                                                    painter.setColor(style);
                                                    if (content.isRunning()) {
                                                        cellX = content.toScreenX(cellX);
                                                        cellY = content.toScreenY(cellY);
                                                        cellW = Math.max(content.scaleW(cellW), 1);
                                                        cellH = Math.max(content.scaleH(cellH), 1);
                                                    }
                                                    painter.fillRect(cellX, cellY, cellW, cellH);
                                                    painter.restore();
                                                }
                                            }
                                            break;
                                        case 12: {
                                            if (subcode == 7) {
                                                break;
                                            }
                                            // links holds the index of this cell's form element.
                                            short someIndex = content.links[i];
                                            FormElement someFormElement = (FormElement) content.elements.elementAt(someIndex);
                                            switch (subcode) {
                                                case -121:
                                                case 6:
                                                case 61:
                                                case 62:
                                                    drawElementCell(painter, content, someFormElement, i);
                                                    break;
                                                case -120:
                                                    paintItem(i, someFormElement, content, painter);
                                                    break;
                                                case 0:
                                                case 1:
                                                    drawLabel(painter, content, someFormElement.name, i, subcode);
                                                    break;
                                                case 2: {
                                                    // check box icon
                                                    boolean otherBool = someFormElement.dirty;
                                                    boolean wideMode = host.screenMode == 3;
                                                    Image image = otherBool ? host.getIcon(wideMode ? 41 : 21)
                                                            : host.getIcon(wideMode ? 40 : 20);
                                                    int someX = content.cellX[i];
                                                    int someY = content.cellY[i];
                                                    if (content.isRunning()) {
                                                        someX = content.toScreenX(someX);
                                                        someY = content.toScreenY(someY);
                                                    }
                                                    painter.drawImage(image, someX, someY, 0);
                                                    break;
                                                }
                                                case 3:
                                                    drawArrow(painter, content, someFormElement.dirty, i);
                                                    break;
                                                case 8:
                                                    drawCell(painter, content, i, flags);
                                                    break;
                                                case 14:
                                                    paintExpandableItem(painter, content, someFormElement, i);
                                                    break;
                                                case 18:
                                                    paintTextRow(painter, content, someFormElement.name, i);
                                                    break;
                                                case 30:
                                                case 31:
                                                    paintCheckItem(painter, content, i);
                                                    break;
                                                default:
                                                    // Uses the element's name when isUsable reports true
                                                    // for its text, otherwise the text.
                                                    paintCaption(painter, content, AppSetup.isUsable(someFormElement.text) ? someFormElement.name : someFormElement.text, i, subcode);
                                                    break;
                                            }
                                            break;
                                        }
                                        case 27:
                                            paintSpriteFrames(painter, content, i);
                                            break;
                                        case 44:
                                            paintTitledItem(i, content, painter);
                                            break;
                                        case 45:
                                            drawFocusBorder(i, content, painter);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                }
                                ri++;
                                continue;
                            }
                        }
                        // code 14 cells can jump to the cell stored in their link
                        if (intersected) {
                            // If a code 14 cell with style bit 1 is hit, the scan continues at its
                            // linked cell. A link of -1 ends the scan. The -1 offsets the for
                            // loop's increment, so the next cell scanned is exactly the link.
                            if (content.codes[visEnd] == 14 && (content.styles[content.styleIndex[visEnd]] & 1) != 0) {
                                if (content.links[visEnd] != -1) {
                                    visEnd = content.links[visEnd] - 1;
                                    break;
                                }
                                break cellLoop;
                            }
                            break;
                        }
                        // If a code 14 cell is missed, the scan jumps to its link only when the
                        // link is positive; otherwise painting stops there.
                        if (content.codes[visEnd] == 14) {
                            if (content.links[visEnd] > 0) {
                                visEnd = content.links[visEnd] - 1;
                                break;
                            }
                            break cellLoop;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Clip and painter state are restored even after the scan stops on an exception.
        painter.popClip();
        painter.restore();
    }

}
