package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Moving the focus through the items of a page, scrolling them and painting their scroll bars.
public final class WebPage {
	private MainCanvas host = null;
	Menu activeChild = null;
	WebPage parent = null;
	WebPage next = null;
	int focusIndex2 = 0;
	Object tag = null;
	private Image header = null;
	private byte mode = 0;
	private boolean shown = false;
	private boolean pending = false;
	private int count = 0;
	private static long lastEventTime;
	private int selectedIndex = 0;
	private byte level;
	private int barHeight = 0;
	private int index = 0;
	private byte focusState = -1;
	private MediaItem currentItem = null;

	private void scrollItemIntoView(final MediaItem it, final int keyDirection, final int keepFocus) {
		if (it.childCount <= 0 && !it.hasChildren() && host.entries.size() < 1) {
			return;
		}
		int t = it.selected;
		boolean wrapped = false;
		boolean moved = false;
		int steps = 0;
		final short itemH = it.itemHeight;
		final boolean navEntries = host.entries.size() > 1;
		MediaItem popup = null;
		boolean popupOpen = false;
		final int pageHeight = AppSetup.measureHeight(AppSetup.resolveSource(it.source) != null ? it.source : this.host.context);
		if (it.hasChildren()) {
			popupOpen = (popup = getFocusedItem()).isActive() && popup.isExpandable();
		}
		final boolean goBack = !it.isFixed() && (it.scrollOffset == 0 || popup != null && popup.wrapFlag == 1)
				&& navEntries && keyDirection == -1;

		try {
			AppSetup.pause(5L);
			if (popupOpen) {
				// With a popup open and nothing selected, the first press down only sets wrapFlag
				// and returns. A later press starts selecting children.
				if (popup.wrapFlag == 0 && t == -1 && keyDirection == 1) {
					popup.wrapFlag = 1;
					return;
				}
				if (!navEntries && popup.wrapFlag == 1 && t == -1 && keyDirection == -1) {
					return;
				}
			}
			if (t < 0 && !goBack && (!popupOpen || popup.wrapFlag != 1 || keyDirection != -1)) {
				steps = 1;
				// start at the first (or last) child that is no header or rule
				if (keyDirection == 1) {
					for (int h = 0; h < it.childCount; h++) {
						if (it.childKinds[h] != 11 && it.childKinds[h] != 14) {
							t = h;
							break;
						}
					}
				} else {
					for (int h = it.childCount - 1; h >= 0; h--) {
						if (it.childKinds[h] != 11 && it.childKinds[h] != 14) {
							t = h;
							break;
						}
					}
				}
			}
			do {
				search: {
					if (it.childCount != 0 && t != -1) {
						final int absPosition = Math.abs(it.childPos[t]);
						visible: {
							// -1: the current child lies above the view, 1: below it
							int side;
							// A negative child position means the child's end is taken as
							// abs(size) plus the page line height rather than pos + size.
							if ((it.childPos[t] >= 0 ? it.childPos[t] + it.childSize[t]
									: Math.abs(it.childSize[t]) + pageHeight) < it.scrollOffset) {
								side = -1;
							} else {
								if (absPosition <= it.scrollOffset + itemH) {
									break visible;
								}
								side = 1;
							}
							// Only on the first pass, not after a wrap, the search jumps to the
							// nearest child that is visible enough in the direction of travel. It
							// then backs up against the direction as far as canMove allows.
							if (!wrapped) {
								steps = 1;
								if (keyDirection == 1) {
									for (int h = 0; h <= it.childCount - 1; h++) {
										if (isVisibleEnough(it, h, -1)
												&& it.childKinds[h] != 11
												&& it.childKinds[h] != 14
												&& it.childSize[h] != 0
												&& it.childLen[h] != 0
												&& (side != -1 || h > t)) {
											t = h;
											break;
										}
									}
								} else {
									for (int h = it.childCount - 1; h >= 0; h--) {
										if (isVisibleEnough(it, h, -1)
												&& it.childKinds[h] != 11
												&& it.childKinds[h] != 14
												&& it.childSize[h] != 0
												&& it.childLen[h] != 0
												&& (side != 1 || h < t)) {
											t = h;
											break;
										}
									}
								}
								while (AppSetup.canMove(it, t, t - keyDirection)) {
									t -= keyDirection;
									steps = 0;
								}
								// steps is 0 only if canMove moved us. Selecting a different child
								// this way ends the call without scrolling.
								if (steps == 0 && t != it.selected) {
									it.selected = (short) t;
									return;
								}
							}
						}
						// position and column of the current selection, to keep the column when moving
						int fromPos = 0;
						int fromX = 0;
						// fromPos is the bottom edge of the current selection when moving down and
						// its top edge when moving up. fromX is its column.
						if (it.childCount != 0 && keepFocus == 1 && it.selected >= 0) {
							int pos;
							if ((pos = it.childPos[it.selected]) > 0) {
								if (keyDirection == 1) {
									fromPos = pos + it.childSize[it.selected];
								} else {
									fromPos = pos;
								}
								fromX = it.childX[it.selected];
							} else {
								if (keyDirection == 1) {
									fromPos = Math.abs(it.childSize[it.selected]);
								} else {
									fromPos = Math.abs(pos);
								}
								fromX = Math.abs(it.childX[it.selected]);
							}
						}
						int best = -1;
						int bestPos = -1;
						int bestDx = -1;
						while (t >= 0 && t <= it.childCount - 1) {
							if (it.childCount != 0) {
								final byte kind = it.childKinds[t];
								final byte flags = it.childFlags[t];
								final short x = it.childX[t];
								final int pos = it.childPos[t];
								final short len = it.childLen[t];
								final int size = it.childSize[t];
								// A child is only a candidate once steps has reached 1. When steps
								// starts at 0, the child we start from is skipped. When steps is
								// already 1 (nothing was selected, or we just jumped into view),
								// that child itself can be taken.
								if (steps++ >= 1 && AppSetup.isSelectable(kind, flags) && len != 0 && size != 0) {
									if (keepFocus == 0 || wrapped) {
										break search;
									}
									final int absX = Math.abs(x);
									if (keyDirection == 1) {
										int absPos;
										// Moving down, candidates start at or below fromPos. A
										// child within 5 pixels of fromX is taken at once. Once a
										// candidate on a new row appears, the best one from the
										// previous row wins. Within a row, the scan stops when dx
										// stops shrinking. Example: fromX 40, candidates at x 10,
										// 30, 60 give dx 30, 10, 20, so x 30 is chosen.
										if ((absPos = Math.abs(pos)) >= fromPos) {
											if (absPos != bestPos && bestPos != -1) {
												t = best;
												break search;
											}
											int dx;
											if ((dx = Math.abs(absX - fromX)) < 5) {
												break search;
											}
											if (dx >= bestDx && bestDx != -1) {
												t = best;
												break search;
											}
											bestDx = dx;
											bestPos = absPos;
											best = t;
										}
									} else {
										int end;
										if ((end = pos > 0 ? pos + size : Math.abs(size)) < fromPos) {
											if (end != bestPos && bestPos != -1) {
												t = best;
												break search;
											}
											int dx;
											if ((dx = Math.abs(absX - fromX)) < 5) {
												break search;
											}
											if (dx >= bestDx && bestDx != -1) {
												t = best;
												break search;
											}
											bestDx = dx;
											bestPos = end;
											best = t;
										}
									}
								}
								// The empty loop always advances t one step in keyDirection,
								// because the increment is evaluated as the call's third argument.
								// It keeps stepping while canMove allows.
								while (AppSetup.canMove(it, t, t += keyDirection)) {
								}
							}
						}
						// If the scan ran off either end after finding a candidate, that candidate
						// is used.
						if (best != -1 && t != best && keepFocus == 1) {
							t = best;
						}
					}
				}
				wrapped = false;
				if (t >= 0 && t <= it.childCount - 1) {
					if (popupOpen) {
						popup.wrapFlag = 0;
					}
				} else {
					if (popupOpen) {
						if (keyDirection == -1) {
							if (it.selected != -1) {
								// Moving up past the top with a popup open, the first press
								// scrolls back to offset 0. The next press clears the selection
								// and sets wrapFlag.
								if (it.scrollOffset != 0) {
									it.hScroll = 0;
									it.scrollOffset = 0;
									return;
								}
								popup.wrapFlag = 1;
								it.selected = -1;
								it.prevSelected = -1;
								return;
							}
							if (navEntries && it.selected == -1) {
								popup.wrapFlag = 0;
							} else if (!navEntries && it.selected == -1) {
								popup.wrapFlag = 1;
							}
						} else if (popup.wrapFlag == 1 && it.childCount > 0) {
							popup.wrapFlag = 0;
						}
					}

					if (goBack && it != this.currentItem) {
						it.prevSelected = -1;
						it.selected = -1;
						host.notifyFocus((byte) 8, false);
						return;
					}

					// Items that are not fixed never wrap. They scroll a quarter of the view
					// instead, e.g. 50 pixels for an item height of 200.
					if (!it.isFixed()) {
						final int step = ((itemH >> 2) * keyDirection);
						moveVertical(it, step);
						return;
					}

					alignItem(it);
					wrapped = true;
					// wrap around to the other end
					t = (t + it.childCount) % it.childCount;
					it.selected = (short) t;
					moved = true;
				}
			} while (wrapped);
			if (moved) {
				if (AppSetup.isSelectable(it.childKinds[t], it.childFlags[t])) {
					it.selected = (short) t;
				}
				return;
			}

			final int posStart = Math.abs(it.childPos[t]);
			int posEnd;
			if ((posEnd = it.childPos[t] + it.childSize[t]) < 0) {
				posEnd = Math.abs(it.childSize[t]) + pageHeight;
			}

			boolean scrolled = false;
			if (keyDirection == 1 && posStart < it.scrollOffset && posEnd < it.scrollOffset) {
				scrollToRow(it, posStart);
				scrolled = true;
			}
			if (keyDirection == -1 && posStart > it.scrollOffset + itemH && posEnd > it.scrollOffset + itemH) {
				scrollToRow(it, posStart);
				scrolled = true;
			}
			if (!scrolled) {
				if ((posStart < it.scrollOffset || posStart >= it.scrollOffset + itemH)
						&& (posEnd < it.scrollOffset || posEnd >= it.scrollOffset + itemH)) {
					final int offset = (itemH >> 2) * keyDirection;
					moveVertical(it, offset);
					return;
				}
				// A child that reaches past the view in the direction of travel is scrolled toward
				// by a quarter view before it can be selected.
				if (Math.max(posEnd - pageHeight, posStart) < it.scrollOffset && keyDirection == -1
						|| Math.min(posEnd, posStart + pageHeight) > it.scrollOffset + itemH && keyDirection == 1) {
					final int offset = (itemH >> 2) * keyDirection;
					moveVertical(it, offset);
					return;
				}
			}

			if (AppSetup.isSelectable(it.childKinds[t], it.childFlags[t])) {
				it.selected = (short) t;
			}
			return;
		} catch (final Exception e) {
			return;
		}
	}

	private void handleKeyScroll(final int custom, final int k, final MediaItem keyTarget) {
		final int scroll = keyTarget.hScroll;
		int offset;
		int offsetFixed;
		if (keyTarget.kind == 1023) {
			offset = MainCanvas.screenHeight - AppSetup.measureHeight(this.host.context);
			offsetFixed = MainCanvas.bodyHeight;
		} else {
			offset = keyTarget.itemHeight;
			offsetFixed = keyTarget.visibleSize;
			if (custom == 1) {
				offset >>= 1;
				offsetFixed >>= 1;
			}
		}
		if (k != Canvas.UP && k != Canvas.DOWN && k != Canvas.KEY_NUM2 && k != Canvas.KEY_NUM8) {
			if (k == Canvas.LEFT || k == Canvas.RIGHT || k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) {
				// The horizontal step is the view width less the width of one character.
				final int x = (offsetFixed - AppSetup.charWidth(this.host.context, '\u56fd'))
						* (k != Canvas.LEFT && k != Canvas.KEY_NUM4 ? 1 : -1);
				moveHorizontal(keyTarget, x);
			}
		} else {
			// The step is a page less one line height, the padding and one pixel, so one line
			// stays in view. Example: 300 - (20 + 2 + 1) = 277.
			final int vv = (offset - (AppSetup.measureHeight(this.host.context) + keyTarget.padding + 1))
					* (k != Canvas.UP && k != Canvas.KEY_NUM2 ? 1 : -1);
			moveVertical(keyTarget, vv);
		}

		if (keyTarget.preferredIndex != -1 && keyTarget.hScroll != -1
				&& isVisibleEnough(keyTarget, keyTarget.preferredIndex, keyTarget.hScroll)) {
			keyTarget.selected = (short) keyTarget.preferredIndex;
		}

		// nothing moved at either end: select the first or last selectable child
		if (scroll == keyTarget.hScroll) {
			// This is the same page height that applyMove clamps against, so an unchanged scroll
			// here means the clamp held it at an end.
			final int b2 = (keyTarget.kind != 1023 ? (int) keyTarget.itemHeight
					: MainCanvas.screenHeight - (MainCanvas.fullHeight - MainCanvas.statusHeight));
			if (scroll == 0 || scroll == keyTarget.contentHeight - b2) {
				if (k == Canvas.UP) {
					for (int h = 0; h < keyTarget.childCount; h++) {
						if (AppSetup.isSelectable(keyTarget.childKinds[h], keyTarget.childFlags[h])
								&& keyTarget.childLen[h] != 0) {
							keyTarget.prevSelected = keyTarget.selected = (short) h;
							return;
						}
					}
					return;
				}
				if (k == Canvas.DOWN) {
					for (int h = keyTarget.childCount - 1; h >= 0; h--) {
						if (AppSetup.isSelectable(keyTarget.childKinds[h], keyTarget.childFlags[h])
								&& keyTarget.childLen[h] != 0) {
							keyTarget.prevSelected = keyTarget.selected = (short) h;
							return;
						}
					}
				}
			}
		}
	}

	private void alignItem(final MediaItem scrollTarget) {
		if (scrollTarget.contentHeight <= scrollTarget.itemHeight) {
			return;
		}
		// The shift binds before the comparison and after the minus, so this is scrollOffset >=
		// (contentHeight - itemHeight) / 2. Example: content 1000 and view 200 give 400. At or
		// past halfway the view jumps to the top, otherwise to the bottom.
		final boolean half = (scrollTarget.scrollOffset >= scrollTarget.contentHeight
				- scrollTarget.itemHeight >> 1) ? true : false;
		if (half) {
			scrollToRow(scrollTarget, 0);
			return;
		}
		scrollToOffset(scrollTarget, scrollTarget.contentHeight);
	}

	public final void scrollToOffset(final MediaItem scrollTarget, final int offset) {
		// Puts offset at the bottom edge of the view, allowing for the margin.
		scrollToRow(scrollTarget, offset - scrollTarget.itemHeight + scrollTarget.margin);
	}

	public final void scrollToRow(final MediaItem scrollTarget, final int offset) {
		final int vv = offset - scrollTarget.scrollOffset;
		moveVertical(scrollTarget, vv);
	}

	private void moveVertical(final MediaItem scrollTarget, int y) {
		moveBy2(scrollTarget, 0, y);
	}

	private void moveHorizontal(final MediaItem scrollTarget, int x) {
		moveBy2(scrollTarget, x, 0);
	}

	private void moveBy2(final MediaItem scrollTarget, int x, int y) {
		applyMove(scrollTarget, x, y, true);
	}

	private void applyMove(final MediaItem scrollTarget, int x, int y, final boolean fraction) {
		resetTarget(scrollTarget);
		final boolean fullPage = scrollTarget.kind == 1023;
		int i;
		if (x != 0) {
			// The upper clamp comes first, so content narrower than the view ends at 0, not at a
			// negative offset.
			scrollTarget.xOffset += x;
			// check boundaries
			i = fullPage ? MainCanvas.screenWidth : (int) scrollTarget.visibleSize;
			if (scrollTarget.xOffset > (scrollTarget.contentWidth - i)) {
				scrollTarget.xOffset = (scrollTarget.contentWidth - i);
			}
			if (scrollTarget.xOffset < 0) {
				scrollTarget.xOffset = 0;
			}
		}
		if (y != 0) {
			i = scrollTarget.hScroll;
			scrollTarget.hScroll += y;
			// check boundaries
			final int pageEnd = fullPage ? MainCanvas.screenHeight
					- (MainCanvas.fullHeight - MainCanvas.statusHeight)
					: (int) scrollTarget.itemHeight;
			if (scrollTarget.hScroll > (scrollTarget.contentHeight - pageEnd)) {
				scrollTarget.hScroll = (scrollTarget.contentHeight - pageEnd);
			}
			if (scrollTarget.hScroll < 0) {
				scrollTarget.hScroll = 0;
			}
			final int vv = scrollTarget.hScroll - i;

			// move the anchor along when the view leaves it
			if (scrollTarget.needsScroll()) {
				int page = scrollTarget.boundaryAt(scrollTarget.itemHeight), anchorMax = scrollTarget.hScroll
						+ scrollTarget.itemHeight, mx = Math.abs(vv);
				int value_t = 0;
				if (scrollTarget.hScroll <= scrollTarget.anchor) {
					value_t = 0 - mx;
				} else if (anchorMax > scrollTarget.anchor + page) {
					value_t = mx;
				}
				scrollBy(scrollTarget, value_t);
			}
		}
	}

	private final short[] computeVisibleRange(final MediaItem scrollTarget) {
		short[] r = null;
		try {
			r = new short[4];
			final short c = scrollTarget.childCount, cn = scrollTarget.boundaryCount;
			int c_start = 0, c_end = cn;
			final int l_start = scrollTarget.scrollOffset, r_end = scrollTarget.scrollOffset + scrollTarget.itemHeight;
			int l_tmp = -1, r_tmp = -1;
			final int d_delta = scrollTarget.scrollOffset - scrollTarget.anchorDelta;

			// narrow the search around the anchor, in the direction of scrolling
			if (scrollTarget.anchorIndex != -1 && scrollTarget.anchorOffset != -1) {
				int avgHeight = AppSetup.measureHeight(host.context);
				// Roughly the number of lines in the view. Example: height 200 with 18-pixel lines
				// gives 10, so scrolling down starts the search 5 boundaries after anchorIndex.
				int c_mId = scrollTarget.itemHeight / (avgHeight + 2);
				if (d_delta > 0) {
					c_start = scrollTarget.anchorIndex + (c_mId >> 1);
					c_end = scrollTarget.anchorOffset + c_mId;
				} else if (d_delta < 0) {
					c_start = scrollTarget.anchorIndex - c_mId;
					c_end = scrollTarget.anchorOffset - (c_mId >> 1);
				} else if (d_delta == 0) {
					c_start = scrollTarget.anchorIndex;
					c_end = scrollTarget.anchorOffset;
				}
				if (c_start < 0) {
					c_start = 0;
				}
				if (c_end > cn - 1) {
					c_end = cn - 1;
				}
			}
			for (int i = c_start; i < c_end; i++) {
				if (l_tmp == -1 && scrollTarget.boundaries[i] <= l_start
						&& scrollTarget.boundaries[i + 1] >= l_start) {
					l_tmp = i;
				}
				if (i != cn - 1) {
					if (r_tmp == -1 && scrollTarget.boundaries[i] <= r_end
							&& scrollTarget.boundaries[i + 1] >= r_end) {
						r_tmp = i + 1;
					}
				} else if (r_tmp == -1) {
					// last boundary
					r_tmp = i;
				}
				if (l_tmp != -1 && r_tmp != -1) {
					break;
				}
			}
			// Result: first and last boundary index in view, then first and last child index.
			// Negative child indices fall back to 0 and to the last child. After an exception the
			// array is returned as filled so far.
			r[0] = (short) (l_tmp < 0 ? 0 : l_tmp);
			r[1] = (short) (r_tmp < 0 ? cn - 1 : r_tmp);
			r[2] = scrollTarget.endPos[r[0]] < 0 ? (short) 0 : scrollTarget.endPos[r[0]];
			r[3] = (short) (r[1] >= cn - 1 ? c - 1 : (int) scrollTarget.endPos[r_tmp]);
			r[3] = r[3] < 0 ? (short) (c - 1) : r[3];
			return r;
		} catch (final Exception e) {
		}
		return r;
	}

	public final void paintScrollBars(final Painter g) {
		final MediaItem it = this.getFocusedItem();
		final MediaItem focused = resolveItem(this.getFocusedItem());
		if (it == null || focused == null) {
			return;
		}
		final boolean sub = it != focused;
		int offset = it.margin;
		if (sub) {
			offset += focused.margin;
		}
		paintBar(g, focused, offset);
	}

	private void paintBar(final Painter g, final MediaItem source, final int offset) {
		// Colour mode 3 takes the palette colour, and this exact value selects the default colour.
		final int borderColor = this.host.colorMode == 3 ? this.host.palette[18]
				: (source.PANEL_SCROLL_COLOR == -1140850689 ? MainCanvas.defaultColor
						: source.PANEL_SCROLL_COLOR);
		final short nextStep = source.itemHeight;
		// vertical scroll bar
		if (!AppSetup.hasFlag(source.flags, 8)) {
			// With children but content shorter than the view, the content counts as one full
			// view, so the knob fills the bar.
			int contentHeight = source.contentHeight < nextStep
					&& source.hasChildren() ? nextStep
					: source.contentHeight;
			int scrollVal = source.scrollOffset;
			if (source.isWrapped()) {
				scrollVal = source.indexOfPosition(source.anchor);
				contentHeight = source.wrappedHeight(source.contentHeight);
			}
			this.barHeight = drawBarDefault(g, MainCanvas.screenWidth - MainCanvas.borderWidth, offset,
					MainCanvas.borderWidth, nextStep, contentHeight, nextStep, scrollVal, this.host, borderColor);
		}

		// horizontal scroll bar
		if (source.contentWidth > source.visibleSize && !source.isWrapped()) {
			final byte headerOffset = MainCanvas.borderWidth;
			this.index = drawBar(g, 0, offset + source.topMargin - headerOffset,
					source.visibleSize, MainCanvas.borderWidth,
					source.contentWidth, source.visibleSize, source.maxSize,
					this.host, borderColor, 1);
		}
	}

	private static int drawBar(final Painter g, final int xOffset,
			final int yOffset, final int xSize, final int thickness,
			final int itemHeight, final int visiblesize,
			final int itemMaxSize, final MainCanvas host, final int color,
			final int mode) {
		if (xSize > 0 && itemHeight >= visiblesize) {
			// knob length, at least 10 pixels
			int vv = Math.max(10, visiblesize * (mode == 0 ? thickness : xSize) / itemHeight);
			// Knob offset is the scroll position scaled to the free track; a zero span divides by
			// 1. Example: scroll 400 with 240 free pixels and span 800 gives 120.
			int offset = itemMaxSize * ((mode == 0 ? thickness : xSize) - vv)
					/ (itemHeight - visiblesize == 0 ? 1 : itemHeight - visiblesize);
			int knobX = xOffset;
			int knobY = yOffset;
			int toSize2 = 0;
			int toSize = 0;
			// Mode 0 runs along thickness as the bar length; mode 1 runs along xSize.
			if (mode == 0) {
				knobY = yOffset + offset;
				toSize2 = xSize;
				toSize = vv - 4;
			} else if (mode == 1) {
				knobX = xOffset + offset;
				toSize = thickness;
				toSize2 = vv - 4;
			}

			g.begin();
			g.setColor(color);
			// The horizontal track is widened by the border width.
			g.graphics.fillRect(xOffset, yOffset, xSize + (mode == 1 ? MainCanvas.borderWidth : 0), thickness);
			g.setColor(host.palette[14]);
			if (mode == 0) {
				g.graphics.fillRect(knobX, knobY + 2, toSize2, toSize);
				g.graphics.drawLine(knobX + 1, knobY + 1, knobX + toSize2 - 2, knobY + 1);
				g.graphics.drawLine(knobX + 1, knobY + vv - 2, knobX + toSize2 - 2, knobY + toSize + 2);
			} else if (mode == 1) {
				g.graphics.fillRect(knobX + 1, knobY, toSize2, toSize);
				g.graphics.drawLine(knobX, knobY + 1, knobX, knobY + toSize - 2);
				g.graphics.drawLine(knobX + toSize2 + 1, knobY + 1, knobX + toSize2 + 1, knobY + toSize - 2);
			}
			g.end();
			return vv;
		}
		// With no track or content smaller than the view, only the track is filled and 0 is
		// returned.
		g.setColor(color);
		g.graphics.fillRect(xOffset, yOffset, xSize, thickness);
		return 0;
	}

	public static int drawBarDefault(final Painter g, final int xOffset,
			final int yOffset, final int xSize, final int thickness,
			final int itemHeight, final int visiblesize, final int maxSize,
			final MainCanvas host, final int color) {
		return drawBar(g, xOffset, yOffset, xSize, thickness, itemHeight,
				visiblesize, maxSize, host, color, 0);
	}
}
