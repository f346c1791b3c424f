package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WebPage {
    private MainCanvas host = null;
    Command2 focusItem = null;
    WebPage parentPage = null;
    WebPage childPage = null;
    private PageNode firstNode = null;
    Vector commands;
    private Hashtable properties = new Hashtable<>();
    Settings layout = null;
    byte mode = 0;
    String url = null;
    int urlType = 0;
    private int urlFlags = 1;
    Object content = null;
    byte[] data = null;
    private Image icon = null;
    private byte state = 0;
    private boolean dirty = false;
    private int keyRepeat = 0;
    private int barWidth = 0;
    private int focusIndex = 0;
    private Object userData = null;
    private Object extraData = null;
    public byte status = 0;
    private MediaItem currentItem = null;
    private PageNode lastNode = null;

    private final void paintCellRects(final Painter painter, final MediaItem item, int x, int y, int width, int height,
                                      final int[] prev, boolean hasFocus, final boolean drawFocus) {
        final java.util.Vector rects = new java.util.Vector(10);
        int flags = 0;
        // Flag bits passed to drawClipped: 1 marks a scaled item, 4 a full repaint and 2 a focus
        // frame.
        if (item.isScaled()) {
            flags = 1;
            if (hasFocus) {
                flags |= 4;
                // With focus, a scaled item repaints its whole scaled bounds. Without focus, it
                // repaints its unscaled bounds.
                rects.addElement(new int[]{item.scaledX,
                        item.scaledY, item.scaledWidth,
                        item.scaledHeight(item.height)});
            } else {
                rects.addElement(new int[]{item.x, item.y,
                        item.width, item.height});
            }
        } else if (hasFocus) {
            int[] paintRect = null;
            // Focus moving farther than the item's own width or height cannot reuse any pixels, so
            // bit 4 asks drawClipped for a full repaint of the item.
            if (prev == null || Math.abs(item.x - prev[0]) > item.width || Math.abs(item.y - prev[1]) > item.height) {
                flags |= 4;
            } else if (prev[0] != item.x && prev[1] == item.y) {
                try {
                    final int width1 = Math.abs(item.x - prev[0]);
                    final int dir = (item.x - prev[0] > 0) ? 1 : -1;
                    final int brushTopX = (dir == 1) ? item.x + width1
                            : item.x;
                    final int gradBotTopX = (dir == 1) ? item.x
                            : item.x + width1;

                    final int width2 = item.width - width1;
                    painter.copyArea(brushTopX,
                            item.y, width2, item.height,
                            gradBotTopX, item.y, host.palette[16],
                            host.palette[17]);
                    paintRect = new int[]{gradBotTopX, item.y, width2,
                            item.height};

                    // x and width are narrowed to the exposed strip here, so the rectangle added
                    // below covers only pixels that copyArea did not fill.
                    x = item.x + ((dir == 1) ? width2 : 0);
                    width = width1;
                } catch (final Throwable ignored) {
                }
            } else if (prev[0] == item.x && prev[1] != item.y) {
                // This is the vertical counterpart of the horizontal branch. The overlap moves by
                // height1 rows and only the exposed band of height1 rows is repainted.
                try {
                    final int height1 = Math.abs(item.y - prev[1]);
                    final int dir = (item.y - prev[1] > 0) ? 1 : -1;
                    final int brushTopY = (dir == 1) ? item.y + height1
                            : item.y;
                    final int gradBotTopY = (dir == 1) ? item.y
                            : item.y + height1;

                    final int height2 = item.height - height1;
                    painter.copyArea(item.x,
                            brushTopY, item.width, height2,
                            item.x, gradBotTopY, host.palette[16],
                            host.palette[17]);
                    paintRect = new int[]{item.x, gradBotTopY,
                            item.width, height2};

                    y = item.y + ((dir == 1) ? height2 : 0);
                    height = height1;
                } catch (final Throwable ignored) {
                }
            } else {
                flags |= 4;
            }

            // The copied area still shows the old highlight. When the selection spans two indexes,
            // their regions are clipped to that area and redrawn so the highlight there is
            // current.
            if (!AppSetup.hasFlag(flags, 4) && paintRect != null) {
                if (item.secondaryIndex != item.primaryIndex) {
                    java.util.Vector globalRects = new java.util.Vector(4);
                    collectRegions(item, globalRects, item.primaryIndex);
                    collectRegions(item, globalRects, item.secondaryIndex);

                    int[] clippedRect = new int[4];
                    for (int i = 0; i < globalRects.size(); i++) {
                        if (AppSetup.clipRect((int[]) globalRects.elementAt(i),
                                paintRect, clippedRect
                        )) {
                            rects.addElement(new int[]{clippedRect[0],
                                    clippedRect[1], clippedRect[2],
                                    clippedRect[3]});
                        }
                    }
                }
            }

            rects.addElement(new int[]{x, y, width, height});
        } else {
            // The icon rectangle reaches 6 px left of and 2 px above the icon position, with a
            // fixed 22x22 size.
            if (item.hasIcon()) {
                rects.addElement(
                        new int[]{item.iconX - 6,
                                item.iconY - 2, 22, 22}
                );
            }

            collectRegions(item, rects, item.secondaryIndex);
            if (item.primaryIndex != item.secondaryIndex) {
                collectRegions(item, rects, item.primaryIndex);
            }
        }

        if (drawFocus) {
            flags |= 2;
        }

        drawClipped(painter, item, rects, flags);
        // rects belongs to this call only and is emptied once drawClipped has used it.
        rects.removeAllElements();
    }

    private static void fillCellRect(final MediaItem item, final Painter painter, final int x, final int y, final int width,
                                     final int height, final int fillColor) {
        painter.fillColoredRect(item.mapX(x), item.mapY(y), item.scaleWidth(width),
                item.scaleHeight(height), fillColor);
    }

    private static void drawLines(final int lineIdx, final MediaItem item,
                                  final Painter painter, final MainCanvas host,
                                  final int clipL, final int clipT,
                                  final int clipW, final int clipH) {
        int index, lineRef, lineFlags, currentY, currentLine;
        char[] lineChars = null;
        try {
            // The record at dataOffsets[lineIdx] is read in order. A checked entry has 4 extra
            // leading bytes, then come the color, 8 bytes later the style, then the text index,
            // then the line-pool index, with 4 bytes between each of these.
            index = item.dataOffsets[lineIdx];
            final boolean dark = host.displayType == 3;
            final boolean hasChecked =
                    AppSetup.isChecked(
                            item.types[lineIdx], item.kinds[lineIdx]);
            final boolean elementHighlight =
                    item.fetchIndex != -1
                            &&
                            (item.fetchIndex == lineIdx);

            if (hasChecked) {
                index += 4;
            }

            int drawColor = AppSetup.readShort(item.bytes, index);
            if ((drawColor != 260985 || item.popupFlag != 1) && drawColor != 13639824) {
                if (drawColor == -1577058305 || (dark && !hasChecked)) {
                    drawColor = host.colors[47];
                } else if (drawColor == -1560281089 || (dark && hasChecked)) {
                    drawColor = host.colors[48];
                }
            }

            // Scaled items get no text; the line's cell is filled with its color instead.
            if (item.isScaled()) {
                fillCellRect(item, painter, item.xs[lineIdx],
                        item.ys[lineIdx], item.widths[lineIdx],
                        item.heights[lineIdx], drawColor);
                return;
            }

            index += 8;
            final int styleRef = AppSetup.readShort(item.bytes, index);
            index += 4;

            // An entry counts as selected when it is the primary index or shares a group with it.
            boolean selFlag = lineIdx == item.primaryIndex;
            if (!selFlag && AppSetup.sameGroup(item, item.primaryIndex, lineIdx)) {
                selFlag = true;
            }

            lineRef = AppSetup.readShort(item.bytes, index);
            index += 4;

            if (item.texts != null && lineRef >= 0
                    && lineRef < item.texts.size()) {
                lineChars = (char[]) item.texts.elementAt(lineRef);
            }

            lineFlags = AppSetup.readInt(item.bytes, index);
            // A pool index outside item.pools leaves lines null, and nothing is drawn.
            final int[] lines = (lineFlags >= item.pools.length || lineFlags < 0) ? null
                    : (int[]) item.pools[lineFlags];

            if (lines == null) {
                return;
            }

            final Font savedFont = painter.getFont();
            final int lineHeight = AppSetup.lineHeight(styleRef);
            if (AppSetup.fontFor(styleRef) != null) {
                painter.setFont(AppSetup.fontFor(styleRef));
            }

            int colorAttr;
            if (selFlag) {
                if (elementHighlight) {
                    colorAttr = host.colors[22];
                } else {
                    colorAttr = host.colors[12];
                }
            } else {
                colorAttr = item.colors[item.styleIndexes[lineIdx]];
            }
            if (colorAttr == -1140850689 || (!selFlag && dark)) {
                colorAttr = MainCanvas.defaultColor;
            }

            // A pool of one element or fewer means unwrapped text, drawn in one call at the
            // entry's position.
            if (lines.length <= 1) {
                final boolean visibleLine =
                        AppSetup.intersects(item.xs[lineIdx], item.ys[lineIdx],
                                item.width,
                                AppSetup.lineHeight(styleRef), clipL, clipT,
                                clipW, clipH);

                if (selFlag) {
                    painter.setColor(colorAttr);
                    // The selection frame starts 2 px left of the text and is 4 px wider. The fill
                    // inside it starts 1 px left and is 2 px wider.
                    painter.drawFrame(item.xs[lineIdx] - 2,
                            item.ys[lineIdx],
                            AppSetup.textWidth(styleRef, lineChars)
                                    + 4, lineHeight);
                    painter.fillRect(item.xs[lineIdx] - 1,
                            item.ys[lineIdx],
                            AppSetup.textWidth(styleRef, lineChars)
                                    + 2, lineHeight);

                    if (selFlag) {
                        drawColor = dark && elementHighlight ? 0x37781E : host.colors[11];
                    }
                }

                painter.setColor(drawColor);
                if (visibleLine) {
                    painter.drawChars(lineChars, 0, lineChars.length,
                            item.xs[lineIdx], item.ys[lineIdx], 20);
                }
            } else {
                painter.setColor(drawColor);

                // A negative indent stores the wrap offset as -indent-1. For example, indent -5
                // gives baseX 4; a non-negative indent gives 0.
                final int baseX =
                        (item.indents[lineIdx] < 0) ?
                                (-item.indents[lineIdx]) - 1 : 0;

                int lineX = -item.xs[lineIdx] + baseX;
                currentY = -item.ys[lineIdx];
                // The last pool element, unless it is -1, is the height of the first row only.
                // Later rows advance by the style's line height plus lineSpacing.
                currentLine = lines[lines.length - 1];
                int span = 0;
                // lines[0] bounds the loop, and each lines[i] is the end character offset of
                // segment i. Each segment runs from the previous end to this one.
                for (int i = 1; i < lines[0]; i++) {
                    final boolean visibleLine =
                            AppSetup.intersects(lineX, currentY,
                                    item.width,
                                    AppSetup.lineHeight(styleRef), clipL, clipT,
                                    clipW, clipH);

                    if (selFlag && visibleLine) {
                        painter.setColor(colorAttr);
                        final int pad = AppSetup.textWidth(styleRef,
                                lineChars, span,
                                lines[i] - span);
                        painter.drawFrame(lineX - 2, currentY,
                                pad + 4, lineHeight);
                        painter.fillRect(lineX - 1, currentY,
                                pad + 2, lineHeight);

                        if (selFlag) {
                            drawColor = host.colors[11];
                        }
                        painter.setColor(drawColor);
                    }
                    if (visibleLine) {
                        painter.drawChars(lineChars, span, lines[i] - span, lineX,
                                currentY, 20);
                    }

                    span = lines[i];
                    // Only the first row starts at the entry's own x; continuation rows start at
                    // FormWriter.rowOffset plus baseX.
                    lineX = FormWriter.rowOffset + baseX;
                    if (currentLine != -1) {
                        currentY += currentLine + item.lineSpacing;
                        currentLine = -1;
                    } else {
                        currentY += AppSetup.lineHeight(styleRef)
                                + item.lineSpacing;
                    }
                }
            }

            // The saved font is put back only when a style font was set above.
            if (AppSetup.fontFor(styleRef) != null) {
                painter.setFont(savedFont);
            }
        } catch (final Exception e) {
        }
    }

    private final void drawFocusBorder(final int index, final MediaItem item,
                                       final Painter p) {
        final short itemX = item.xs[index];
        final int itemY = item.ys[index];
        final short itemWidth = item.widths[index];
        final int itemHeight = item.heights[index];

        final Image buttonImage =
                host.getImage(45);

        p.setColor(0xDEDEDE);
        // The fill is inset 1 px so that the 1 px border drawn last stays visible.
        p.fillRect(itemX + 1, itemY + 1, itemWidth - 2, itemHeight - 2);
        // The button image is centered in the cell; an odd leftover pixel goes to the right or
        // bottom.
        p.drawImage(buttonImage,
                itemX + ((itemWidth - buttonImage.getWidth()) >> 1),
                itemY + ((itemHeight - buttonImage.getHeight()) >> 1), 20);

        p.setColor(0xC6C6C6);
        p.drawRect(itemX, itemY, itemWidth - 1,
                itemHeight - 1);
    }

    private final void drawCell(final Painter target,
                                final MediaItem item, final int index,
                                final int type) {
        // begin is paired with end in the finally block, so end runs even if drawing throws.
        target.begin();
        try {
            int offset = item.dataOffsets[index];
            // Type 4 records carry 4 extra bytes before the texture index.
            if (item.types[index] == 4) {
                offset += 4;
            }

            int texRef = AppSetup.readShort(item.bytes, offset);
            offset += 4;

            final short texId = item.imageIds[texRef];
            int cellX = item.xs[index],
                    cellY = item.ys[index];
            int cellW = item.widths[index],
                    cellH = item.heights[index];

            final boolean mark = item.types[index] == 6 && item.kinds[index] == -1;
            final boolean scaled = item.isScaled();
            if (scaled) {
                cellX = item.mapX(cellX);
                cellY = item.mapY(cellY);
                cellW =
                        Math.max(item.scaleWidth(cellW), 1);
                cellH =
                        Math.max(item.scaleHeight(cellH), 1);
            }

            Image cellImg = null;
            boolean isTemplate = false;
            // Cached and loaded images are used only while the cell's size matches its cached size
            // and cacheFlag is 0. Otherwise the cell falls through to the placeholder.
            if (texId >= 0 && texId < item.images.size()
                    && item.widths[index] == item.cachedWidths[index]
                    && item.heights[index] == item.cachedHeights[index]
                    && item.cacheFlag == 0) {
                try {
                    String resName =
                            (String) item.cachedNames
                                    .elementAt(texRef);
                    // 0: load now, 1: queue the load, 2: use only what is already there
                    final int prefQ =
                            AppSetup.hasFlag(type, 2) ?
                                    (!item.isLoaded()
                                            && (MainCanvas.isPrefetchEnabled() || AppSetup.activeIndex == -1) ?
                                            0 : 1)
                                    : 2;

                    // A blank resource name is replaced by the item's text joined with the texture
                    // id, so the cache key stays distinct per texture.
                    if (AppSetup.isBlank(resName)) {
                        resName = AppSetup.joinText(item.toString(),
                                String.valueOf(texId));
                    }

                    final Long cacheKey =
                            AppSetup.cacheKey(resName,
                                    cellW,
                                    cellH);
                    Image img =
                            MainCanvas.cachedImage(cacheKey);

                    if (img == null) {
                        img =
                                (Image) item.images.elementAt(texId);
                    }

                    // An image is fetched only when nothing was found in the cache or the item,
                    // for prefQ 0 or 1. In view mode 2 this happens only for an immediate load
                    // (prefQ 0); prefQ 1 hands the work to host.storeImage instead.
                    if (prefQ != 2
                            && (item.isRotated() && item.lastX == item.y || !item.isRotated()
                            && item.scaledY == item.lastY)
                            && (host.viewMode != 2 || prefQ == 0)
                            && img == null) {
                        if (item.imageRefs.elementAt(texId) != null) {
                            if (prefQ == 0) {
                                img =
                                        item.loadImage(texId);
                            } else {
                                host.storeImage(item,
                                        cacheKey, index, texId
                                );
                            }
                        }
                    }
                    cellImg = img;

                    // isTemplate records whether a source reference exists. Such cells get a flat
                    // fill rather than the text placeholder when no image is available.
                    isTemplate =
                            item.imageRefs.elementAt(texId) != null;
                } catch (final Exception error) {
                }
            }

            final boolean dark = host.displayType == 3;

            if (cellImg != null && cellImg != AppSetup.blankImage
                    && cellW > 0 && cellH > 0) {
                if (AppSetup.needsTile(item)) {
                    Image tile = cellImg;
                    final int startX = cellX;
                    final int startY = cellY;
                    final int canvasW = cellW;
                    final int canvasH = cellH;
                    int tW = tile.getWidth();
                    int tH = tile.getHeight();
                    final int clipX = target.getClipX();
                    final int clipY = target.getClipY();
                    final int clipWidth = target.getClipWidth();
                    final int clipHeight = target.getClipHeight();

                    // small tiles over a large area are merged into a bigger tile first
                    if (((clipWidth * clipHeight) / (tW * tH)) > 500
                            && (tW * tH) < 625)
                    {
                        int newW = tW;
                        int newH = tH;
                        if (clipWidth / tW > clipHeight / tH) {
                            newW = tW << 2;
                        } else {
                            newH = tH << 2;
                        }

                        // If the larger tile cannot be created, the original tile is used
                        // unchanged.
                        try {
                            Image tmpImg = Image.createImage(newW, newH);

                            final Graphics g = tmpImg.getGraphics();

                            for (int x = 0; x < newW; x += tW) {
                                for (int y = 0; y < newH; y += tH) {
                                    // Anchor 20 is TOP|LEFT.
                                    g.drawImage(tile, x, y, 20);
                                }
                            }

                            tile = tmpImg;
                            tW = newW;
                            tH = newH;
                        } catch (final Throwable t) {
                        }
                    }

                    // One draw is enough when a single tile already covers the whole cell.
                    if (tW >= canvasW && tH >= canvasH) {
                        target.drawImage(tile, startX, startY, 20);
                    } else {
                        for (int y = startY; y < startY + canvasH; y += tH) {
                            for (int x = startX; x < startX + canvasW; x += tW) {
                                // Tiles outside the current clip are skipped.
                                if (AppSetup.intersects(clipX,
                                        clipY, clipWidth, clipHeight, x, y, tW,
                                        tH
                                )) {
                                    target.drawImage(tile, x, y,
                                            20);
                                }
                            }
                        }
                    }
                } else {
                    target.drawImage(cellImg, cellX, cellY, 20);
                }

                // The overlay text is drawn only for the primary cell of a popup item in mode 0,
                // when the cell is wider than the usable screen width and flag 8 is clear.
                if (cellW > MainCanvas.screenWidth - FormWriter.rowOffset
                        && !AppSetup.hasFlag(item.flags, 8)
                        && item.popupFlag == 1 && index == item.primaryIndex
                        && mode == 0) {
                    // The clip is pushed and popped so the overlay stays inside the cell and later
                    // drawing gets the previous clip back.
                    target.pushClip();
                    target.setClip(cellX, cellY, cellW, cellH);

                    final String text =
                            WebClient.alertMessages[95];
                    target.setColor(host.colors[10]);
                    AppSetup.resetClip();
                    target.fillRect(cellX + 3, cellY + 3,
                            AppSetup.textWidth(0, text) + 2,
                            AppSetup.lineHeight(0) + 4);
                    target.setColor(0xFFFFFF);
                    target.setFontId(0);
                    target.drawString(text, cellX + 4, cellY + 4, 20);
                    target.popClip();
                }
            } else if ((!mark || cellImg != null && cellImg != AppSetup.blankImage)
                    && cellW > 0 && cellH > 0) {
                final int txtBgColor = dark ? 0x2E4B72 : 0xD0D0D0;
                final int txtFgColor = dark ? 0x2E4B72 : 0x000000;

                final String rawTxt =
                        ((String) AppSetup.readStringArray(item.bytes, offset)[0]);
                // Blank alt text is replaced by a fixed message.
                final String txt =
                        AppSetup.isBlank(rawTxt) ? WebClient.alertMessages[22] : rawTxt;

                if (!scaled && !isTemplate) {
                    target.setColor(txtBgColor);
                    target.drawFrame(cellX, cellY, cellW, cellH);

                    target.setColor(txtFgColor);
                    target.setFontId(0);

                    Image errImg;
                    // The icon is drawn only when the cell has at least 16 px to spare beyond the
                    // text width.
                    if (AppSetup.isBlank(txt)
                            || cellW > AppSetup.textWidth(host.fontId, txt) + 16)
                    {
                        errImg = host.getImage(
                                this.hasKeyRepeat() && this.layout != null
                                        && this.layout.item == resolveItem(this.getFocusedItem()) ? 31 : 32);
                    } else {
                        errImg = null;
                    }
                    final Image a = errImg;

                    if (errImg != null) {
                        target.pushClip();
                        target.setClip(cellX,
                                cellY,
                                cellW - 2,
                                cellH - 2);

                        // The icon sits 1 px inside the frame. The text then starts after it, and
                        // its width shrinks by the icon width plus 1.
                        cellX += 1;
                        cellY += 1;

                        target.drawImage(a, cellX, cellY, 20);

                        target.popClip();

                        cellX += a.getWidth();
                        cellW -= a.getWidth() + 1;
                    }

                    target.drawText(txt, cellX + 1, cellY, cellW - 3,
                            cellH - 2, 1, 1
                    );
                } else {
                    target.setColor(0xDCDCDC);
                    target.fillRect(cellX, cellY, cellW, cellH);
                }
            }
        } catch (final Exception e) {
        } finally {
            target.end();
        }
    }

    private final void drawArrow(final Painter p,
                                 final MediaItem item,
                                 final boolean up, final int index) {
        final boolean dark = host.displayType == 3;
        final Image img =
                (up) ?
                        (this.host.getImage(
                                dark ? 39 : 19
                        )) :
                        (this.host.getImage(
                                dark ? 38 : 18
                        ));

        int x = item.xs[index], y = item.ys[index];

        if (item.isScaled()) {
            x = item.mapX(x);
            y = item.mapY(y);
        }

        p.drawImage(img, x, y, 0);
    }

    private final void drawLabel(final Painter p, final MediaItem i,
                                 String label, final int index, final int g) {
        p.begin();

        int x = i.xs[index], y = i.ys[index];
        int w = i.widths[index], h = i.heights[index];
        // The 5 px text inset applies on both sides, and it is scaled along with the cell.
        int indent = 5;

        final boolean scaled = i.isScaled();
        if (scaled) {
            x = i.mapX(x);
            y = i.mapY(y);
            w = i.scaleWidth(w);
            h = i.scaleHeight(h);
            indent = i.scaleWidth(indent);
        }

        p.setColor(this.host.colors[44]);
        p.fillRect(x + 1, y + 1, w - 2, h - 2);

        // Scaled labels get only the background and frame, with no text.
        if (!scaled && label != null && label.length() > 0) {
            p.setColor(this.host.colors[43]);
            final int fit =
                    AppSetup.fitText(label, w - (indent << 1),
                            i.fontId
                    );
            if (g != 1) {
                // Text that does not fit is cut at the fitted length and ends with "..".
                if (fit != label.length()) {
                    label =
                            AppSetup.joinText(label.substring(0, fit),
                                    "..");
                }
            } else {
                // Mode 1 always shows the same fixed mask, whatever the label's length.
                label = "*********";
            }

            p.setFontId(i.fontId);
            p.drawText(label, x + indent, y, w - (indent << 1),
                    h, 1, 2
            );
        }

        p.setColor(this.host.colors[40]);
        p.drawFrame(x, y, w, h);

        p.end();
    }

}
