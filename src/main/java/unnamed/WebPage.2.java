package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class WebPage {

    private MainCanvas host = null;

    Menu dialog = null;

    WebPage next = null;

    private Command2 leftSoftKey = null;

    Menu activeChild = null;

    private Hashtable cache = new Hashtable();

    private byte state = 0;

    int focusIndex2 = 0;

    BaseScreen listener = null;

    private Image icon = null;

    private short cursor = 0;

    private byte touchMode = 0;

    private boolean leftDragActive = false;

    private boolean dirty = false;

    private boolean active = false;

    private boolean dirty2 = false;

    private boolean jumpScroll = false;

    private int keyRepeat = 0;

    private int lastIndex = 0;

    private static long lastEventTime;

    private int initialX = 0;

    private int barWidth = 0;

    private byte align;

    private int barHeight = 0;

    private int index = 0;

    private boolean gestureDone = false;

    private byte anchor = -1;

    private byte layoutMode = 0;

    public byte displayMode = 0;

    private MediaItem currentItem = null;

    public final void handlePointerRelease(int x, int y) {
        // The pointer is cancelled on release outside the edge band, or whenever the current page
        // has a parent.
        if (y >= MainCanvas.edgeBounds[1] || y <= MainCanvas.edgeBounds[0] || host.currentPage().hasParent()) {
            host.cancelPointer();
        }
        jumpScroll = false;
        if (displayMode == 1) {
            if (AppSetup.hitTest(x, y, 0, MainCanvas.tapSlop, MainCanvas.tapSlopX, MainCanvas.tapSlopY)) {
                int localX = x - currentItem.x;
                int localY = y - currentItem.y;
                moveItemTo(currentItem, localX, localY, false);
            }
            if (y > MainCanvas.scrollBounds[0] && y < MainCanvas.scrollBounds[1]) {
                handleEdgeTap(x, y);
            }
            gestureDone = false;
            requestRepaint(30);
            return;
        }
        // No fling after a scroll-bar drag or after a swipe was already sent as a key.
        if (!leftDragActive && !dirty && align != 1) {
            if (!AppSetup.isNear(x, y, keyRepeat, lastIndex)) {
                // Released away from the press point: fling by the measured velocity
                AppSetup.recordTouch(x, y, System.currentTimeMillis());
                AppSetup.computeVelocity(1000);
                // The move runs against the velocity's sign. A zero velocity gives +1, but its
                // distance is then 0.
                int signX = AppSetup.velocityX > 0 ? -1 : 1;
                int signY = AppSetup.velocityY > 0 ? -1 : 1;
                int speedX = Math.abs(AppSetup.velocityX);
                int speedY = Math.abs(AppSetup.velocityY);
                if (speedX > 120) {
                    speedX = 120;
                }
                if (speedY > 150) {
                    speedY = 150;
                }
                // Shifts bind looser than subtraction, so this is 60 + ((speedX - 80) >> 2). Speed
                // is damped in three bands: full up to 40, half to 80, a quarter above. The cap of
                // 120 gives at most 70, and distX = 70 * 70 >> 1 = 2450.
                int dampedX = speedX > 80 ? 60 + (speedX - 80 >> 2) : speedX > 40 ? 40 + (speedX - 40 >> 1) : speedX;
                // The same curve with wider bands. The cap of 150 gives 75 + (50 >> 2) = 87, so
                // distY = 87 * 87 >> 1 = 3784.
                int dampedY = speedY > 100 ? 75 + (speedY - 100 >> 2) : speedY > 50 ? 50 + (speedY - 50 >> 1) : speedY;
                int distX = dampedX * dampedX >> 1;
                int distY = dampedY * dampedY >> 1;
                // A fling too slow to move anything skips the repaint.
                if (distX != 0 || distY != 0) {
                    moveBy2(resolveItem(getFocusedItem()), distX * signX, distY * signY);
                    requestPartialRepaint();
                }
                return;
            }
            if (y < MainCanvas.softKeyTop) {
                if (host.hitSoftKey(x, y, 2)) {
                    return;
                }
                if (y < MainCanvas.edgeBounds[1] && y > MainCanvas.edgeBounds[0] && !host.currentPage().hasParent()) {
                    host.handleBarTap(x);
                }
            } else if (y > MainCanvas.softKeyTop && y < MainCanvas.softKeyTop + MainCanvas.softKeyHeight) {
                if (host.hitSoftKey(x, y, 2)) {
                    return;
                }
                if (x <= MainCanvas.halfWidth) {
                    MediaItem mediaItem = resolveItem(getFocusedItem());
                    MediaItem mediaItem2 = getFocusedItem();
                    boolean bl = AppSetup.hasFlag(mediaItem2.ownerFlags, 1);
                    if (mediaItem != null) {
                        if (bl && y < MainCanvas.softKeyTop + MainCanvas.rowSpacing) {
                            // Tab row: arrows at both ends, five columns in between
                            if (!isBusy() && mediaItem2.children != null && !isBusy()) {
                                if (x < 10) {
                                    setFocusIndex(mediaItem2, -1);
                                    requestRepaint(30);
                                } else if (x > MainCanvas.halfWidth - 10) {
                                    setFocusIndex(mediaItem2, 1);
                                    requestRepaint(30);
                                } else {
                                    // Ten-pixel arrows sit at each edge and columns start at 12.
                                    // The middle column takes the remainder, so the five columns
                                    // fill the span exactly. For example, halfWidth 240 gives span
                                    // 216, columns of 43 and a middle of 44.
                                    int span = MainCanvas.halfWidth - 24;
                                    int columnWidth = span / 5;
                                    int middleWidth = columnWidth + span % 5;
                                    int pos = 12;
                                    columns:
                                    for (int column = 0; column < 5; column++) {
                                        int width = column == 2 ? middleWidth : columnWidth;
                                        if (x >= pos && x < pos + width) {
                                            // The tapped column counts from the slot of this
                                            // item's own id in columnMap. The tap is dropped when
                                            // that slot runs past the map or past the item's
                                            // children.
                                            for (int k = 0; k < host.columnMap.length; k++) {
                                                if (host.columnMap[k] == mediaItem2.itemId) {
                                                    if (k + column < host.columnMap.length
                                                            && host.columnMap[k + column] < mediaItem2.children.size()) {
                                                        setColumn(mediaItem2, host.columnMap[k + column]);
                                                        requestRepaint(30);
                                                    }
                                                    break columns;
                                                }
                                            }
                                            // A tap inside a column ends the scan even when no map
                                            // slot matched.
                                            break;
                                        }
                                        pos += width;
                                    }
                                }
                            }
                        } else if (x <= MainCanvas.halfWidth - MainCanvas.scrollMargin) {
                            mediaItem2.focusState = 0;
                            // A long press is more than 800 ms since lastEventTime with no drag
                            // beyond 20 px. It selects without firing and then opens the menu at
                            // the tap.
                            boolean bl3 = System.currentTimeMillis() - lastEventTime > 800L && !gestureDone;
                            if (mediaItem.isVertical() && !bl3) {
                                int localX = x - mediaItem.x;
                                int localY = y - mediaItem.y;
                                // scale acts as a fixed-point factor where 256 is 1:1, so localX
                                // 100 at scale 512 gives 50. Half the view is subtracted to centre
                                // the tapped point.
                                int scaledX = (localX << 8) / mediaItem.scale;
                                int scaledY = mediaItem.clampOffset(localY);
                                scrollTo(mediaItem, scaledX - (mediaItem.viewWidth >>> 1), scaledY - (mediaItem.viewHeight >>> 1));
                                mediaItem.resetDrag();
                                refreshSoftKeys();
                            } else {
                                // Converts the tap to content coordinates. Owned items are also
                                // offset by their owner's position.
                                int targetX = mediaItem.scrollX + x - mediaItem.x;
                                int targetY = mediaItem.scrollY + y - mediaItem.y;
                                if (bl) {
                                    targetX -= mediaItem2.x;
                                    targetY -= mediaItem2.y;
                                }
                                moveItemTo(mediaItem, targetX, targetY, bl3);
                                mediaItem.drawX = targetX;
                                mediaItem.drawY = targetY;
                            }
                            if (bl3) {
                                showMenuAt(mediaItem, null, x, y, 2);
                            }
                            requestPartialRepaint();
                        }
                    }
                }
            } else if (y > MainCanvas.scrollBounds[0] && y < MainCanvas.scrollBounds[1]) {
                handleEdgeTap(x, y);
            }
            gestureDone = false;
            return;
        }
    }

    public final void handlePointerDrag(int x, int y) {
        if (displayMode == 1) {
            if (jumpScroll) {
                int dy = y - barWidth;
                boolean upward = dy < 0;
                int distance = Math.abs(dy);
                // Content moves against the finger, so an upward drag adds distance.
                moveBy2(currentItem, 0, distance * (upward ? 1 : -1));
            }
            // initialX and barWidth keep the last pointer position, so each drag event applies
            // only the movement since the previous one.
            initialX = x;
            barWidth = y;
            requestRepaint(30);
            return;
        }
        // Latches for the rest of the gesture once the pointer strays over 20 px from the press
        // point held in keyRepeat and lastIndex.
        gestureDone = gestureDone || Math.abs(x - keyRepeat) > 20 || Math.abs(y - lastIndex) > 20;
        MediaItem mediaItem = resolveItem(getFocusedItem());
        boolean bl = mediaItem.isVertical();
        if (active) {
            // Dragging the vertical scroll bar thumb
            int dy = y - barWidth;
            // A zero move returns early without a repaint.
            if (dy == 0) {
                return;
            }
            // Nothing to scroll when the content fits the view.
            if (!bl && mediaItem.contentHeight <= mediaItem.viewHeight) {
                return;
            }
            if (bl && mediaItem.contentHeight <= mediaItem.scaleOffset(mediaItem.viewHeight)) {
                return;
            }
            int track = mediaItem.trackHeight - barHeight;
            // Maps thumb travel onto the scrollable range. For example, content 1000, view 200,
            // trackHeight 200 and barHeight 40 give track 160, so dy 16 scrolls 16 * 800 / 160 =
            // 80.
            int delta = dy * (mediaItem.contentHeight - (bl ? mediaItem.scaleOffset(mediaItem.viewHeight) : (int) mediaItem.viewHeight)) / track;
            if (bl) {
                scrollBy(mediaItem, mediaItem.toItemOffset(delta));
            } else {
                moveBy2(mediaItem, 0, delta);
            }
        } else if (dirty2) {
            // Dragging the horizontal scroll bar thumb
            int dx = x - initialX;
            if (dx == 0) {
                return;
            }
            if (mediaItem.contentWidth <= mediaItem.viewWidth) {
                return;
            }
            int track = mediaItem.trackWidth - index;
            int delta = dx * (mediaItem.contentWidth - mediaItem.viewWidth) / track;
            moveBy2(mediaItem, delta, 0);
        } else if (jumpScroll) {
            int dy = barWidth - y;
            int dx = initialX - x;
            if (bl) {
                scrollBy(mediaItem, mediaItem.scaleOffset(dy));
            } else {
                int swipeX = x - keyRepeat;
                int swipeY = Math.abs(y - lastIndex);
                byte by = (byte) (swipeX > 0 ? 55 : 57);
                // A long horizontal swipe is sent as a key press once
                if (Math.abs(swipeX) > MainCanvas.halfWidth >> 2 && swipeY <= 40) {
                    if (host.hitSoftKey(x, y, 2)) {
                        return;
                    }
                    boolean locked = resolveItem(getFocusedItem()).isFocusable() && resolveItem(getFocusedItem()).isLimited();
                    if (!locked && align == 0) {
                        dispatchCommand(by, 0);
                        align = 1;
                        return;
                    }
                }
                if (align != 1) {
                    // Recorded points feed the velocity that the release fling uses.
                    AppSetup.recordTouch(x, y, System.currentTimeMillis());
                    moveBy2(mediaItem, dx, dy);
                }
            }
        }
        requestPartialRepaint();
        initialX = x;
        barWidth = y;
    }

    private void pressScrollBar(int x, int y, byte axis) {
        // A non-positive scrollMargin means no scroll bars are shown.
        if (MainCanvas.scrollMargin <= 0) {
            return;
        }
        MediaItem mediaItem = resolveItem(getFocusedItem());
        if (axis == 0) {
            boolean bl = mediaItem.isVertical();
            if (!bl && mediaItem.contentHeight <= mediaItem.viewHeight) {
                return;
            }
            if (bl && mediaItem.contentHeight <= mediaItem.scaleOffset(mediaItem.viewHeight)) {
                return;
            }
            short top = mediaItem.y;
            short track = mediaItem.trackHeight;
            int content = bl ? mediaItem.toItemOffset(mediaItem.contentHeight) : mediaItem.contentHeight;
            int thumb;
            // Thumb length is proportional to the visible share, with a floor of 10 px. For
            // example, track 200 and content 800 give 50. A scroll of 300 then puts the thumb at
            // 300 * 150 / 600 = 75.
            if ((thumb = track * track / content) < 10) {
                thumb = 10;
            }
            int thumbPos = (bl ? mediaItem.scaleValue(mediaItem.zoomScrollY) : mediaItem.scrollY) * (track - thumb) / (content - track);
            // A tap above the thumb pages up and a tap below pages down. A tap on the thumb starts
            // a drag that handlePointerDrag continues.
            if (y <= top + thumbPos) {
                if (bl) {
                    if (scrollBy(mediaItem, -mediaItem.scaleOffset(mediaItem.viewHeight))) {
                        requestPartialRepaint();
                    }
                } else {
                    handleKeyScroll(0, 50, mediaItem);
                    requestPartialRepaint();
                }
            } else if (y >= top + thumbPos + thumb) {
                if (bl) {
                    if (scrollBy(mediaItem, mediaItem.scaleOffset(mediaItem.viewHeight))) {
                        requestPartialRepaint();
                    }
                } else {
                    handleKeyScroll(0, 56, mediaItem);
                    requestPartialRepaint();
                }
            } else if (y >= top + thumbPos && y < top + thumbPos + thumb) {
                active = true;
            }
        }
        if (axis == 1) {
            if (mediaItem.contentWidth <= mediaItem.viewWidth) {
                return;
            }
            short left = mediaItem.x;
            short track = mediaItem.trackWidth;
            int thumb;
            if ((thumb = track * track / mediaItem.contentWidth) < 10) {
                thumb = 10;
            }
            int thumbPos = mediaItem.scrollX * (track - thumb) / (mediaItem.contentWidth - track);
            // Same layout on the horizontal bar. Taps on either side page left or right, and a tap
            // on the thumb sets dirty2 for dragging.
            if (x <= left + thumbPos) {
                handleKeyScroll(0, 52, mediaItem);
                requestPartialRepaint();
                return;
            }
            if (x >= left + thumbPos + thumb) {
                handleKeyScroll(0, 54, mediaItem);
                requestPartialRepaint();
                return;
            }
            dirty2 = true;
        }
    }

    /**
     * States 1 and 3 both count as busy, while isPending is true only for 1.
     */
    public final boolean isBusy() {
        if (state != 1 && state != 3) {
            return false;
        }
        return true;
    }

    private boolean isPending() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    private final void moveItemTo(MediaItem mediaItem, int x, int y, boolean longPress) {
        int[] hits;
        if ((hits = findItemsAt(mediaItem, x, y)) == null) {
            return;
        }
        // Hits are tried from the last one found back to the first, skipping -1 and regions that
        // cannot be selected. The first tap on a region only moves focus to it. A second tap sends
        // command 8, unless this is a long press.
        int i = hits.length - 1;
        while (i >= 0) {
            int region;
            if ((region = hits[i]) == -1 || !AppSetup.isSelectable(mediaItem.regionKinds[region], mediaItem.regionStates[region])) {
                i--;
                continue;
            }
            if (mediaItem.focusIndex != region) {
                mediaItem.focusIndex = (short) region;
                return;
            }
            if (!longPress) {
                dispatchCommand(8, 0);
                return;
            }
            break;
        }
    }

    private final int[] findItemsAt(MediaItem mediaItem, int x, int y) {
        int[] hits = null;
        // Returns null for no hits, never an empty array.
        if (y > mediaItem.contentHeight) {
            return null;
        }
        short[] range;
        int region = (range = computeVisibleRange(mediaItem))[2];
        short last = range[3];
        Vector vector = new Vector(4);
        // Only regions inside the visible range are tested.
        for (; region <= last; region++) {
            short sx = mediaItem.regionX[region];
            int sy = mediaItem.regionY[region];
            short sw = mediaItem.regionW[region];
            int sh = mediaItem.regionH[region];
            if (sw > 0 && sh > 0) {
                if (AppSetup.hitTest(x, y, sx, sy, sw, sh)) {
                    vector.addElement(new Integer(region));
                    // Stops at the first box hit unless the item allows more regions.
                    if (!AppSetup.hasMoreRegions(mediaItem)) {
                        break;
                    }
                }
            } else if (sw != 0 && sh != 0) {
                // Negative sizes hold the region's corners negated; test its first, middle and last lines
                int lineHeight = AppSetup.fontHeight(mediaItem.font);
                int startX = -sx;
                int startY = -sy;
                int endX = -sw;
                int endY = -sh;
                int indent = 0;
                if (mediaItem.regionOffsets[region] < 0) {
                    startX += indent = -mediaItem.regionOffsets[region];
                    endX -= mediaItem.regionOffsets[region];
                }
                // Negated regions are tested against three bands: the first line from startX on,
                // the last line up to endX, and the lines between. The first and last bands
                // exclude anything left of the indent.
                if (y <= endY + lineHeight && y >= startY) {
                    if (y >= startY - lineHeight && y <= endY && x > indent) {
                        vector.addElement(new Integer(region));
                    } else if (y >= startY && y <= startY + lineHeight && x >= startX) {
                        vector.addElement(new Integer(region));
                    } else if (y >= endY && y <= endY + lineHeight && x <= endX && x > indent) {
                        vector.addElement(new Integer(region));
                    }
                }
            }
        }
        if (vector.size() > 0) {
            hits = new int[vector.size()];
            for (int p = 0; p < hits.length; ++p) {
                hits[p] = (Integer) vector.elementAt(p);
            }
        }
        vector.removeAllElements();
        return hits;
    }

    private void handleEdgeTap(int x, int y) {
        if (y < MainCanvas.scrollBounds[0] && y > MainCanvas.scrollBounds[1]) {
            return;
        }
        // Taps on the right side fire the right key only over its label, measured from the right
        // edge. For example, halfWidth 240 and a label 40 wide accept x > 198.
        if (x > MainCanvas.halfWidth >> 1) {
            Command2 command;
            if ((command = getRightKey()) != null) {
                int labelWidth = AppSetup.stringWidth(host.font, command.getLabel());
                if (x > MainCanvas.halfWidth - labelWidth - 2) {
                    dispatchCommand(-7, 0);
                }
            }
            return;
        }
        Command2 command;
        if ((command = getLeftKey()) != null && x < AppSetup.stringWidth(host.font, command.getLabel()) + 2) {
            dispatchCommand(-6, 0);
        }
    }

    public final void sendKey(int nativeKey) {
        dispatchCommand(nativeKey, 0);
    }

    /**
     * Order of handling: a focused tab item takes prev/next and open-menu keys first. Then the
     * listener, then the item's own handler, and last handleKey. layoutMode 1 skips the listener
     * and the item's handler.
     */
    public final void dispatchCommand(int command, int n) {
        MediaItem mediaItem = resolveItem(getFocusedItem());
        if (mediaItem.acceptsKeys() && displayMode != 1) {
            MediaItem focused = getFocusedItem();
            Menu menu = getActiveNode();
            boolean handled = false;
            // Tabs take keys only while no child or active menu is in mode 1.
            if (focused != null && focused.canFocus() && focused.canSelect() && focused.children != null
                    && (activeChild == null || activeChild.mode != 1)
                    && (menu == null || menu.mode != 1)) {
                switch (command) {
                    case 2:
                    case 5:
                    case 52:
                    case 54:
                        if (focused.focusState == 1) {
                            if (!isBusy()) {
                                // Commands 5 and 54 step forward, and 2 and 52 step back.
                                setFocusIndex(focused, command != 5 && command != 54 ? -1 : 1);
                                host.flushScreen();
                            }
                            handled = true;
                        }
                        break;
                    case 8:
                    case 49:
                    case 53:
                        if (!isBusy() && focused.focusState == 1) {
                            showMenuAt(focused, null, -1, -1, 1);
                            host.flushScreen();
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (handled) {
                return;
            }
        }
        if (listener != null && layoutMode != 1) {
            listener.handleKey(command);
            return;
        }
        if (mediaItem != null && mediaItem.hasCommand() && layoutMode != 1) {
            mediaItem.handler.handleKey(command);
            return;
        }
        handleKey(command, n);
    }

    public final void sendKeyRelease(int nativeKey) {
        handleKey(nativeKey, 0);
    }
}
