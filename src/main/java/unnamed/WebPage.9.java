package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Draws the rows of a MediaItem, one slot at a time. Every paint method opens with painter.begin()
 * and closes with painter.end(), so calls nest cleanly inside an outer begin/end.
 */
public final class WebPage {

	private MainCanvas canvas = null;
	WebPage parent = null;
	WebPage next = null;
	Vector items;

	private int index = 0;
	private MediaItem currentItem = null;
	private static int[] palette;

	/**
	 * Nothing is drawn for slot -1 or a null argument. Otherwise bounds[] holds x, y, width and
	 * height. Any exception ends drawing early and is swallowed, and the finally block still calls
	 * painter.end().
	 */
	private final void paintItem(int slot, Message message, MediaItem item, Painter painter) {
		if (slot == -1 || message == null || message == null || item == null || painter == null) {
			return;
		}
		painter.begin();

		try {
			int padding = 4;
			boolean keyword = false;

			int[] gradient = null;
			int[] textColors = null;
			int[] bottomLines = null;
			int[] topLines = null;

			int[] bounds = new int[4];
			computeBounds(item, slot, bounds);
			int x = bounds[0];
			int y = bounds[1];

			int width = bounds[2];
			int height = bounds[3];

			int innerWidth = width - (2 * padding);
			int innerHeight = height - (2 * padding);
			int innerX = x + padding;
			// With height 20 and padding 4, innerHeight is 12 and innerY is y + 10 - 6 = y + 4.
			// The keyword shift below then gives y + 6, or y + 2 for other rows.
			int innerY = y + ((height + padding - 2) / 2 - 1) - innerHeight / 2;

			boolean focused = item.focusIndex == slot;

			Image icon = null;
			String kind = FileUtils.normalize(message.data);
			String label = FileUtils.decode(message.buffer);

			if (kind.equals("ext:uip")) {
				icon = this.canvas.getImage(13);
			} else  if (kind.equals("keyword")) {
				keyword = true;
				Image keyIcon = canvas.getKeyIcon();
				icon = (keyIcon != null) && (canvas.keyIndex != -1) ? keyIcon : canvas.getImage(11);
			}

			// keyword rows sit slightly lower, all others slightly higher
			innerY = keyword ? innerY + 2 : innerY - 2;

			// Themes 0 and 2 share colors. For any other theme value the arrays stay null, and the
			// exception that follows ends this row through the catch below.
			switch (canvas.theme) {
			case 0:
			case 2:
				if (keyword) {
					gradient = new int[] { 11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227, 8750469, 8487297 };
					topLines = new int[] { 13355980, 12040119 };
				} else {
					gradient = new int[] { 8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921, 6316128, 6250335 };

					bottomLines = new int[] { 5066061, 4276288 };
				}
				textColors = new int[] { 9605778, 16777215 };
				break;
			case 1:
				if (keyword) {
					gradient = new int[] { 16763601, 16762831, 16762317, 16761547, 16761033, 16760005, 16758978, 16758207, 16757437, 16690617 };

					topLines = new int[] { 16706286, 268359133 };
				} else {
					gradient = new int[] { 16691130, 16689846, 16689076, 16688305, 16687534, 16686507, 16685993, 16685222, 16684452, 16684452 };

					bottomLines = new int[] { 16614300, 15820423 };
				}
				textColors = new int[] { 15107226, 16777215 };
				break;
			case 3:
				if (keyword) {
					gradient = new int[] { 1645085 };
					topLines = new int[] { 2369068, 1645085 };
				} else {
					gradient = new int[] { 1645085 };
					bottomLines = new int[] { 723984 };
				}
				textColors = new int[] { 3554628, 723984 };
				break;
			case 4:
				if (keyword) {
					gradient = new int[] { 16768428, 16702634, 16702375, 16701860, 16636065, 16635806, 16569755, 16569495, 16503444, 16437392 };

					topLines = new int[] { 16445925, 16506809 };
				} else {
					gradient = new int[] { 16437134, 16436874, 16370822, 16304771, 16304511, 16238460, 16238202, 16237944, 16172149, 16172148 };

					bottomLines = new int[] { 16306062, 14594153 };
				}
				textColors = new int[] { 9605778, 16777215 };
			}

			painter.fillGradient(gradient, x, y, width, height, true);

			int line;
			// Top lines run down from y. Bottom lines fill the last rows of the box: with height
			// 20 and two lines they land on y + 18 and y + 19.
			if (keyword) {
				for (line = 0; line < topLines.length; line++) {
					painter.setColor(topLines[line]);
					painter.drawLine(x, y + line, x + width - 1, y + line);
				}
			} else {
				for (line = 0; line < bottomLines.length; line++) {
					painter.setColor(bottomLines[line]);
					painter.drawLine(x, y + height - bottomLines.length + line, x + width - 1, y + height - bottomLines.length + line);
				}
			}

			int textX = paintIconButton(painter, icon, innerX, innerY, innerWidth, innerHeight + 1, this.canvas, textColors[1]);

			if (focused) {
				drawFrame(painter, innerX, innerY, innerWidth, innerHeight + 1, item.selectionStarts[slot], item.selectionEnds[slot], 1);
			}

			String shown = label;
			int fit;
			// Labels that do not fit in width - 10 are cut to the fitting prefix and get "..".
			if ((fit = FileUtils.fitLength(label, width - 10, item.font)) != shown.length()) {
				shown = FileUtils.joinText(shown.substring(0, fit), "..");
			}

			painter.setColor(textColors[0]);

			painter.setFont(item.font);
			// Text width is what remains right of textX inside the inner box.
			painter.drawText(shown, textX, innerY, innerWidth - (textX - x), innerHeight + 1, 1, 2);
		} catch (Exception e) {

		} finally {

			painter.end();
		}
	}

	/**
	 * Returns the x where text may start, 5 px past the icon, or x + 5 with no icon. With a 16 px
	 * icon this is x + 26. Exceptions while drawing the icon are swallowed, and the bands are
	 * still painted.
	 */
	private static int paintIconButton(Painter painter, Image image, int x, int y, int width, int height, MainCanvas canvas, int fillColor) {
		painter.begin();

		int[] bandColors = null;
		switch (canvas.theme) {
		case 0:
		case 2:
			bandColors = new int[] { 5460819, 11645361, 13421772 };
			break;
		case 1:
			bandColors = new int[] { 16682150, 16766173, 16379375 };
			break;
		case 3:
			bandColors = new int[] { 2105896, 1645085, 723984 };
			break;
		case 4:
			bandColors = new int[] { 14463293, 16707288, 16119285 };
		}

		painter.setColor(fillColor);
		painter.setClip(x + 1, y + 2, width - 2, height - 4);

		// x where the text after the icon starts
		int textX = x;
		try {
			if (image != null) {
				// save/restore keeps the icon clip from leaking into the band fill.
				painter.save();
				painter.clipRect(x, y, width, height);

				// Anchor 20 matches lcdui TOP|LEFT. (height - imageHeight) >> 1 centers
				// vertically: height 21 with a 13 px icon gives y + 4.
				painter.drawImage(image, x + 5, y + (height - image.getHeight() >> 1), 20);

				textX += image.getWidth() + 5;
				image.getWidth();
				painter.restore();
			}
		} catch (Exception e) {

		}

		painter.fillBands(x, y, width, height, bandColors, true);
		painter.end();

		return textX + 5;
	}

	/**
	 * Text is wrapped only at normal scale. A scaled row gets just its frame and fill.
	 */
	private final void paintTextRow(Painter painter, MediaItem item, String text, int slot) {
		painter.begin();

		int x = item.itemX[slot];
		int y = item.itemY[slot];
		int width = item.itemW[slot];
		int height = item.itemH[slot];
		int margin = 5;
		// bottom uses the unscaled coordinates, which matches lineY because wrapping only happens
		// unscaled.
		int bottom = item.itemY[slot] + item.itemH[slot];
		boolean scaled;

		if (scaled = item.isScaled()) {
			x = item.scaleX(x);
			y = item.scaleY(y);
			width = item.scaleWidth(width);
			height = item.scaleHeight(height);
			margin = item.scaleWidth(5);
		}
		painter.save();
		painter.clipRect(x, y, width, height);

		painter.setColor(canvas.colors[44]);

		painter.setClip(x + 1, y + 1, width - 2, height - 2);

		if ((!scaled) && (FileUtils.hasText(text))) {
			painter.setColor(canvas.colors[43]);

			int lineY = y + 2;
			String rest = text;
			int lineHeight = FileUtils.lineHeight(item.font);
			// one wrapped line per pass until the text or the row runs out
			while (lineY <= bottom) {
				int fit = FileUtils.wrapLength(rest, width - margin, null, item.font, true);
				String line = rest.substring(0, fit);
				painter.setFont(item.font);
				painter.drawTextWrapped(line, x + margin, lineY, width - margin, lineHeight, 1, 2, true, 1);

				if (fit == rest.length()) {
					break;
				}
				lineY += lineHeight;
				rest = rest.substring(fit, rest.length());
			}
		}

		painter.setColor(this.canvas.colors[40]);
		painter.fillRoundRect(x, y, width, height, 0, true);
		painter.restore();
		painter.end();
	}

	/**
	 * Subtype 62 marks a photo row. A photo row shows icon 103 on its button, and any other row
	 * shows alertMessages[51]. At scaled size only the frame and button are drawn.
	 */
	private final void paintPhotoItem(Painter painter, MediaItem item, Message message, int slot) {
		painter.begin();
		try {
			int x = item.itemX[slot];
			int y = item.itemY[slot];
			int width = item.itemW[slot];
			int height = item.itemH[slot];
			boolean photo = message.subtype == 62;
			String name = message.name;
			String buttonLabel = WebClient.alertMessages[51];
			// The button is measured unscaled, 4 px wider than its label, and then scaled with the
			// rest.
			int buttonWidth = FileUtils.measureWidth(item.font, buttonLabel) + 4;

			int[] colors = null;
			boolean dark = this.canvas.theme == 3;

			if (dark) {
				colors = new int[] { 2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321 };
			} else {
				colors = new int[] { 16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 5855577 };
			}

			if (item.isScaled()) {
				x = item.scaleX(x);
				y = item.scaleY(y);
				width = item.scaleWidth(width);
				height = item.scaleHeight(height);
				buttonWidth = item.scaleWidth(buttonWidth);
			}

			int right = x + width;
			int buttonHeight = height;
			// The button hugs the right edge, and the separator is one pixel left of it. With x =
			// 10, width = 100 and buttonWidth = 30 this gives buttonX 80 and the separator at 79.
			int buttonX = right - buttonWidth;
			int buttonY = y;
			int textRight = buttonX - 1;
			painter.setColor(colors[0]);
			painter.setClip(x + 1, y + 1, width - 2, height - 2);

			painter.setColor(colors[1]);
			painter.drawRect(x, y, width, height);

			painter.drawLine(textRight, y, textRight, y + height - 1);

			if (name != null) {
				if (!item.isScaled()) {
					painter.setColor(this.canvas.colors[43]);

					// a photo whose picture is no longer loaded loses its name
					if (photo && (name.startsWith("photo://"))) {
						int photoIndex = Integer.parseInt(name.substring("photo://".length(), name.indexOf(".png")));
						if ((item.photos == null) || (item.photos.elementAt(photoIndex) == null)) {
							// Clearing message.name lasts beyond this paint, so later paints skip
							// the check and show no name.
							message.name = null;
							name = null;
						}
					}

					if (name != null) {
						painter.drawText(name, x + 1, y, textRight - x - 1, height, 1, 2);
					}
				}
			}

			painter.fillGradient(new int[] { colors[2], colors[3], colors[4], colors[5] }, buttonX, buttonY + 1, buttonWidth - 2, buttonHeight - 2, true);

			painter.setColor(colors[6]);
			painter.fillRect(buttonX, buttonY + 1, buttonWidth - 2, buttonHeight - 3);
			if (!item.isScaled()) {
				if (photo) {
					Image buttonIcon = this.canvas.getImage(103);
					if (buttonIcon != null) {
						painter.drawImage(buttonIcon, buttonX + (buttonWidth >> 1), buttonY + (buttonHeight >> 1), 3);
					}
				} else {
					painter.setColor(colors[7]);
					painter.drawText(buttonLabel, buttonX, buttonY, buttonWidth, buttonHeight, 2, 2);
				}
			}
		} catch (Exception e) {

		} finally {

			painter.end();
		}
	}

	private final void paintCaption(Painter painter, MediaItem item, String text, int slot, int mode) {
		painter.begin();

		int x = item.itemX[slot];
		int y = item.itemY[slot];
		int width = item.itemW[slot];
		int height = item.itemH[slot];
		boolean scaled = item.isScaled();

		boolean dark = this.canvas.theme == 3;

		// palette entries 0-6 serve the light themes and 7-13 the dark theme 3, so palette needs
		// at least 14 entries.
		int textColor = dark ? palette[13] : palette[6];
		if (scaled) {
			x = item.scaleX(x);
			y = item.scaleY(y);
			width = item.scaleWidth(width);
			height = item.scaleHeight(height);
		}

		int[] colors = dark ? new int[] { palette[7], palette[8], palette[9], palette[10] } : new int[] { palette[0], palette[1], palette[2], palette[3] };

		painter.fillGradient(colors, x + 1, y + 1, width - 3, height - 2, true);

		painter.setColor(dark ? palette[11] : palette[4]);

		painter.fillRect(x + 1, y + 1, width - 3, height - 3);

		painter.setColor(dark ? palette[12] : palette[5]);

		painter.drawRect(x, y, width, height);

		boolean locked = FileUtils.isLocked(item);
		// In mode 9 the text is hidden while the item is locked.
		if (FileUtils.hasText(text) && ((!locked) || (mode != 9))) {
			if (scaled) {
				// The scaled body area is taken from unscaled coordinates: 3/8 of the width in, a
				// quarter down, a quarter wide. itemW 80 and itemH 40 give +30, +10 and width 20.
				int bodyX = item.itemX[slot] + (item.itemW[slot] >> 3) * 3;
				int bodyY = item.itemY[slot] + (item.itemH[slot] >> 2);
				int bodyWidth = item.itemW[slot] >> 2;
				int bodyHeight = item.itemH[slot];
				painter.save();
				painter.clipRect(item.scaleX(bodyX), item.scaleY(bodyY), item.scaleWidth(bodyWidth), item.scaleHeight(bodyHeight));
				paintBody(item, painter, bodyX, bodyY, bodyWidth, bodyHeight, textColor);

				painter.restore();
			} else {
				painter.setColor(textColor);
				painter.drawText(text, x, y, width, height, 2, 2);
			}
		}
		painter.end();
	}

	/**
	 * The right 20 px hold the drop button. The rest shows the selected entry's text.
	 */
	private final void paintExpandableItem(Painter painter, MediaItem item, Message message, int slot) {
		painter.begin();

		int[] colors = null;
		boolean dark = this.canvas.theme == 3;

		if (dark) {
			colors = new int[] { 2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395 };
		} else {
			colors = new int[] { 16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577, 16119285 };
		}

		int x = item.itemX[slot];
		int y = item.itemY[slot];
		int width = item.itemW[slot];
		int height = item.itemH[slot];
		int margin = 5;
		int right = x + width;
		int bottom = y + height;
		int divider = right - 20;
		int buttonX = divider + 1;
		int buttonY = y + 1;
		int buttonWidth = 18;
		int buttonHeight = height - 2;
		int faceWidth = 17;
		int faceHeight = height - 3;
		// The arrow tip sits at divider + 9 (half of 20, minus 1) and 3 px below the vertical
		// middle. Shifts bind weaker than + and -, so these are (right - divider) >> 1 and (bottom
		// - y) >> 1.
		int arrowX = divider + (right - divider >> 1) - 1;
		int arrowY = y + (bottom - y >> 1) + 3;
		boolean scaled;

		if (scaled = item.isScaled()) {
			x = item.scaleX(x);
			y = item.scaleY(y);
			width = item.scaleWidth(width);
			height = item.scaleHeight(height);
			divider = item.scaleX(divider);
			margin = item.scaleWidth(5);
			buttonX = item.scaleX(buttonX);
			buttonY = item.scaleY(buttonY);
			buttonWidth = item.scaleWidth(18);
			buttonHeight = item.scaleHeight(buttonHeight);
			faceWidth = item.scaleWidth(17);
			faceHeight = item.scaleHeight(faceHeight);
			arrowX = item.scaleX(arrowX);
			arrowY = item.scaleY(arrowY);
		}

		painter.setColor(colors[0]);
		painter.setClip(x + 1, y + 1, width - 2, height - 2);

		painter.setColor(colors[1]);
		painter.drawRect(x, y, width, height);

		painter.drawLine(divider, y, divider, y + height - 1);

		painter.fillGradient(new int[] { colors[2], colors[3], colors[4], colors[5] }, buttonX, buttonY, buttonWidth, buttonHeight, true);

		painter.setColor(colors[6]);
		painter.fillRect(buttonX, buttonY, faceWidth, faceHeight);

		if (!scaled) {
			// downward arrow: shadow strokes first, then the arrow itself
			painter.setColor(colors[9]);
			painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);

			// Each right-hand stroke is offset by 1 to mirror the left one, which makes the tip
			// two pixels wide.
			painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);

			painter.setColor(colors[7]);
			painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);

			painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);

			painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);

			painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);

			painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);

			painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
		}

		String selected = null;

		// An entry is shown only when buffer[0] is 0 and iv[0] is a valid index. Each entry is an
		// Object[] whose first element is its text.
		if ((message.buffer[0] == 0) && (message.iv[0] >= 0) && (message.iv[0] < message.items.size())) {
			selected = (String)((Object[])message.items.elementAt(message.iv[0]))[0];
		}

		if ((!scaled) && (selected != null) && (selected.length() > 0)) {
			String shown;
			int fit;
			if ((fit = FileUtils.fitLength(selected, divider - x - (margin << 1), item.font)) != selected.length()) {
				shown = FileUtils.joinText(selected.substring(0, fit), "..");
			} else {
				shown = selected;
			}

			painter.setColor(colors[8]);

			painter.setFont(item.font);
			painter.drawText(shown, x + margin, y, divider - x - (margin << 1), height, 1, 2);
		}
		painter.end();
	}

	/**
	 * Nothing is drawn for slot -1 or a null argument. Exceptions are swallowed, and end() still
	 * runs.
	 */
	private final void paintTitledItem(int slot, MediaItem item, Painter painter) {
		if (slot == -1 || item == null || painter == null) {
			return;
		}
		painter.begin();

		try {
			int topColor = 0;

			int[] gradient = null;
			int[] focusGradient = null;
			int bottomColor = 0;
			int[] textColors = null;

			int[] bounds = new int[4];
			computeBounds(item, slot, bounds);
			int x = bounds[0];
			int y = bounds[1];

			int width = bounds[2];
			int height = bounds[3];

			boolean focused = item.focusIndex == slot;

			String title = null;
			short bookmarkIndex = item.elementIndex[slot];
			Bookmark bookmark = (Bookmark)item.bookmarks.elementAt(bookmarkIndex);

			if (bookmark != null) {
				title = bookmark.text;
			}
			int iconId = 0;

			switch (canvas.theme) {
			case 0:
			case 2:
				topColor = 16250871;
				bottomColor = 12237498;
				gradient = new int[] { 14935011, 15066597, 15198183, 15329769, 15592941, 15790320, 15987699 };

				focusGradient = new int[] { 1404636, 1272276, 1073610, 940222, 807090, 542115, 343448 };

				textColors = new int[] { 3092271, 16777215 };

				// Each theme has four icons, picked by style 0 or not and by focus.
				iconId = bookmark.style == 0 ? focused ? 65 : 66 : focused ? 63 : 64;

				break;
			case 1:
				topColor = 16777215;
				bottomColor = 16753335;
				gradient = new int[] { 16771561, 16772075, 16772846, 16773617, 16774388, 16774902, 16775416 };

				focusGradient = new int[] { 16694717, 16693434, 16691124, 16688557, 16685990, 16683423, 16682653 };

				textColors = new int[] { 13454181, 16777215 };

				iconId = bookmark.style == 0 ? focused ? 72 : 75 : focused ? 71 : 74;

				break;
			case 3:
				topColor = 2237223;
				bottomColor = 0;
				gradient = new int[] { 1316121, 1381914, 1447706, 1513499, 1579036, 1644829, 1645085 };

				focusGradient = new int[] { 1123906, 1123649, 1057855, 926269, 794169, 596790, 530739 };

				textColors = new int[] { 3554628, 483233 };

				iconId = bookmark.style == 0 ? focused ? 69 : 70 : focused ? 67 : 68;

				break;
			case 4:
				topColor = 16777215;
				bottomColor = 15258278;
				gradient = new int[] { 16710378, 16710636, 16710639, 16710897, 16710900, 16776696, 16776954 };

				focusGradient = new int[] { 16752187, 16750902, 16749360, 16747560, 16745761, 16743961, 16742161 };

				textColors = new int[] { 8192000, 5046273 };

				iconId = bookmark.style == 0 ? focused ? 77 : 79 : focused ? 76 : 78;
			}

			Image icon = canvas.getImage(iconId);

			int font = item.font;
			// Title width leaves room for "  .." and for the icon, if any.
			int textWidth = width - FileUtils.measureWidth(font, "  ..");
			if (icon != null) {
				textWidth -= icon.getWidth();
			}

			// Focused rows get only the focus gradient. Unfocused rows also get the top and bottom
			// edge lines.
			if (focused) {
				painter.fillGradient(focusGradient, x, y, width, height, true);

				painter.setColor(textColors[1]);
			} else {
				painter.fillGradient(gradient, x, y, width, height, true);
				painter.setColor(topColor);
				painter.drawLine(x, y, x + width - 1, y);
				painter.setColor(bottomColor);
				painter.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

				painter.setColor(textColors[0]);
			}

			if (title != null) {
				// small bullet before the title
				painter.fillRect(x + 4, y + (height - 2 >> 1), 2, 2);

				painter.drawText(FileUtils.ellipsize(title, textWidth, font, null), x + 10, y, textWidth, height, 1, 2);
			}

			if (icon != null) {
				// Anchor 24 matches lcdui TOP|RIGHT, so the icon ends 4 px before the right edge.
				painter.drawImage(icon, x + width - 4, y + (height - icon.getHeight() >> 1), 24);
			}
		} catch (Exception e) {

		} finally {

			painter.end();
		}
	}

	/**
	 * The message needs at least one entry. For subtype 31, entry[1] must be a Boolean that holds
	 * the check state.
	 */
	private void paintCheckItem(Painter painter, MediaItem item, int slot) {
		painter.begin();

		short x = item.itemX[slot];
		int y = item.itemY[slot];

		short width = item.itemW[slot];
		int height = item.itemH[slot];

		Message message = (Message)item.elements.elementAt(item.elementIndex[slot]);
		boolean focused = slot == item.focusIndex;
		// Only subtype 31 reserves 18 px for the box. The label starts 4 px past it, or 4 px past
		// x when there is no box.
		int boxWidth = message.subtype == 31 ? 18 : 0;

		int boxY = y + (height - (message.subtype == 31 ? 18 : 0) >> 1);

		Object[] entry = (Object[])message.items.elementAt(0);
		String label = (String)entry[0];
		int highlight = canvas.colors[10];

		if (focused) {
			painter.setColor(highlight);
			// The focus clip starts after the box, so the highlight covers only the label.
			painter.setClip(x + boxWidth + 2, y, width - boxWidth - 2, height);
		}

		// subtype 31 shows a check box whose state is the entry's second value
		if (message.subtype == 31) {
			Image box = ((Boolean)entry[1]).booleanValue() ? canvas.getImage(21) : canvas.getImage(20);

			painter.drawImage(box, x, boxY, 20);
		}

		painter.setColor(focused ? canvas.colors[11] : canvas.colors[48]);

		painter.drawTextLine(label, x + boxWidth + 4, y, width - boxWidth - 6, height, 1, 2, true);
		painter.end();
	}
}
