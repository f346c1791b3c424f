package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Bookmark list screen: browses, edits and stores the bookmarks.
 */
public final class BookmarkPage extends BaseScreen {

	private SoftKey cmdAdd = null;

	private SoftKey cmdCancel = null;

	private SoftKey cmdClose = null;

	/** Set once the bookmarks have been written to the store. */
	private boolean dirty = false;

	Vector bookmarks = new Vector();

	private short nextId = 1;

	private int lisc_mode = 0;

	/** Menu shown for a selected bookmark. */
	private Menu menu = null;

	/** How the list selection is restored after an action: -1, 0 or 1. */
	private byte selectMode = 0;

	/** Id of the folder shown, -1 = root. */
	private short folderId = -1;

	/** Scroll offset to restore after the list is rebuilt, -1 = none. */
	private int scrollTarget = -1;

	/** hashCode() of the bookmark to select again after the list is rebuilt, 0 = none. */
	private int selectedHash = 0;

	/** Bookmark data collected for a pending import. */
	private static StringBuffer importBuffer;

	static {
		MultiME.classLoaded("ak");
		importBuffer = null;
	}

	public BookmarkPage(MainCanvas wc, WebPage cm) {
		this(wc, cm, null, 2);
	}

	public BookmarkPage(MainCanvas wc, WebPage cm, Vector onlyShow, int lisc_mode) {
		super(wc, cm);
		this.lisc_mode = lisc_mode;

		selectCommand = new SoftKey(WebClient.bookmarkLabels[1], (short) -1);
		backCommand = new SoftKey(WebClient.bookmarkLabels[2], (short) -1);
		cmdAdd = new SoftKey(WebClient.bookmarkLabels[21], (short) -1);
		cmdCancel = new SoftKey(WebClient.bookmarkLabels[2], (short) -1);

		if (lisc_mode == 4) {
			initMenu();
			this.setSoftKeys(selectCommand, null);

		} else {
			if (lisc_mode != 2) {
				initMenu();
				this.setSoftKeys(selectCommand, backCommand);
			} else {
				cmdClose = new SoftKey(WebClient.bookmarkLabels[24], (short) -1);
				this.setSoftKeys(cmdClose, backCommand);
			}
		}

		// menu
		String[] L = WebClient.bookmarkLabels;
		menu = new Menu(10, -120, client);
		menu.addItem(L[31], (byte) 6, null);
		menu.addItem(L[8], (byte) 11, null);
		menu.addItem(L[13], (byte) 12, null);
		menu.addItem(L[9], (byte) 13, null);
		menu.addItem(L[10], (byte) 14, null);
	}

	/**
	 * Checks if the page runs standalone, without a browser context.
	 * 
	 * @return true, if is standalone
	 */
	private final boolean isStandalone() {
		if (lisc_mode == 4) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the soft keys.
	 * 
	 * @param softkeyLeft
	 *            the softkey left
	 * @param softkeyRight
	 *            the softkey right
	 */
	public final void setSoftKeys(SoftKey softkeyLeft, SoftKey softkeyRight) {
		if (isStandalone()) {
			if (softkeyLeft == client.menuCommand) {
				getPage().setSoftKeys(softkeyLeft, softkeyRight);
				return;
			} else {
				// in standalone mode the right softkey falls back to the client's exit command
				if (softkeyLeft == selectCommand && (softkeyRight == null || softkeyRight == client.exitCommand)) {
					softkeyRight = client.exitCommand;
				}
				super.setSoftKeys(softkeyLeft, softkeyRight); // bypass context in this case
				return;
			}
		}

		if (context != null) {
			context.updateSoftKeys(softkeyLeft, softkeyRight);
		}
	}

	/**
	 * Returns the appropriate menu depending on whether we're in standalone or
	 * WebPage mode.
	 * 
	 * @return the menu
	 */
	private final Menu getMenu() {
		if (isStandalone()) {
			return pageMenu;
		}

		return context.activeChild;
	}

	/**
	 * Returns the appropriate page depending on whether we're in standalone or
	 * WebPage mode.
	 * 
	 * @return the page
	 */
	private final WebPage getPage() {
		if (isStandalone()) {
			return client.currentContext();
		}

		return context;
	}

	/**
	 * Gets the state.
	 * 
	 * @return the state
	 */
	private MediaItem getState() {
		if (isStandalone()) {
			return browseState;
		} else {
			return getPage().getCurrentItem();
		}
	}

	/**
	 * Returns the own state in standalone mode, or a new state in WebPage
	 * mode.
	 * 
	 * @return MediaItem
	 */
	private final MediaItem getStateOrNew() {
		if (isStandalone()) {
			return browseState;
		} else {
			return new MediaItem();
		}
	}

	/**
	 * Applies the state to the context when not in standalone mode.
	 * 
	 * @param s
	 *            the state
	 */
	private final void applyState(MediaItem s) {
		if (!isStandalone()) {
			context.addItem(s);
		}
	}

	/**
	 * Marks the own state as changed when in standalone mode.
	 */
	private final void flushState() {
		if (isStandalone()) {
			if (browseState != null) {
				browseState.setChanged(true);
			}
		}
	}

	/**
	 * Remembers the selection and scroll position before an action, so the
	 * list can restore them when it is rendered again.
	 * 
	 * @param actionCommand
	 *            the action command
	 */
	private void prepareAction(int actionCommand) {
		Message s = null;

		MenuItem bookmark = null;

		// The scan starts one past the selection and walks down to 0, skipping the selected index.
		// The first element with a matching bookmark becomes the new selection. For example, with
		// selected = 3 it tries 4, then 2, 1, 0.
		if (actionCommand == 12) {
			// find the nearest item before the selected one (the selected one gets deleted)
			MediaItem bs = getState();
			int i = bs.selected + 1;
			for (; i >= 0; --i) {
				if (i != bs.selected) {
					Message candidate = getItem(i);
					if (candidate != null) {
						bookmark = findBookmarkById(candidate.index);
						if (bookmark != null) {
							bs.selected = (short) i;
							break;
						}
					}
				}
			}
		} else {
			s = getSelected();
			if (s != null) {
				bookmark = findBookmarkById(s.index);
			}
		}

		if (actionCommand == 11 || actionCommand == 21 || actionCommand == 22 || actionCommand == 1
				|| actionCommand == 13 || actionCommand == 14 || actionCommand == 12 || actionCommand == 15
				|| actionCommand == 2 || actionCommand == 3) {
			// selectMode 1 keeps selectedHash from resetting the selection in renderList. Only
			// modes 0 and -1 restore the selection by hash or keep the scroll position. 53 is
			// tested here but never reaches this branch, because the outer condition excludes it.
			if (actionCommand == 11 || actionCommand == 21 || actionCommand == 22 || actionCommand == 1 || actionCommand == 53 || actionCommand == 15) {
				selectMode = 1;
			} else {
				selectMode = 0;
			}

			if (bookmark != null) {
				// renderList compares this with MenuItem.hashCode() to find the same item again
				// after the list is rebuilt.
				selectedHash = bookmark.hashCode();
			}

			scrollTarget = getState().hScroll;
		} else if (actionCommand == -7 || actionCommand == -6 || actionCommand == -1) {
			selectMode = -1;
		}
	}

	/**
	 * Close menu.
	 */
	private final void closeMenu() {
		if (!isStandalone()) {
			context.closeView();
		}
	}

	/**
	 * Shows the root folder.
	 * 
	 * @param s
	 *            the s
	 */
	public final void showRoot(MediaItem s) {
		resetPath();
		openFolder(s, "/", (short) -1);
	}

	/**
	 * Resets to the root folder and reloads the bookmarks.
	 */
	public final void resetPath() {
		folderId = -1; // reset to root
		loadState();
	}

	/**
	 * Render a list of bookmarks into the FormWriter.
	 * 
	 * @param s
	 *            the s
	 * @param b
	 *            the b
	 */
	public final void renderList(MediaItem s, FormWriter b) {
		s.zoomTop = 0;
		s.setMode(5);

		int items = bookmarks.size();

		// Inside a folder, row 0 is a ".." entry. Its id is the parent folder's id, so opening it
		// goes up one level. findBookmarkById must find folderId here, or the call throws.
		if (folderId != -1) {
			// entry for going back to the parent folder
			MenuItem current = new MenuItem();
			current.title = " .. ";
			current.id = findBookmarkById(folderId).parentId;
			current.parentId = folderId;
			current.flags = 3;
			b.addBookmarkItem(current);
		}

		for (int i = 0; i < items; ++i) {
			MenuItem current = (MenuItem) bookmarks.elementAt(i);
			int currentHashcode = current.hashCode();

			if (current.parentId == folderId) {
				b.addBookmarkItem(current);

				// The restored index is s.defaultSelection, which is set by the builder.
				// selectedHash is cleared so only one row can match it.
				if (selectedHash == currentHashcode && (selectMode == -1 || selectMode == 0)) {
					s.anchor = s.selected = s.defaultSelection;
					selectedHash = 0;
				}
			}
		}

		// The root view adds a link row as the last entry, after the bookmarks.
		if (folderId == -1) {
			int m = b.beginLink(FileUtils.toBytes("ext:e:u:bsc"), null, null, (byte) 1,
					(byte) 0);
			b.addLinkText(null, null, FileUtils.toBytes(WebClient.bookmarkLabels[30]), m,
					4, null, null);
		}

		short vh = s.viewHeight;

		if (scrollTarget != -1 && s.selected != -1 && (selectMode == -1 || selectMode == 0)) {
			int itemy = s.itemY[s.selected];
			int room = vh - s.itemH[s.selected];
			int extent = s.itemH[s.selected] + FormWriter.lineSpacing;

			// keep the previous scroll position while the selected item stays visible
			if (scrollTarget < itemy + extent && scrollTarget + room > itemy) {
				s.y = s.hScroll = scrollTarget;
			}

			scrollTarget = -1;
		}

		if (s.anchor == -1 && folderId != -1) {
			// inside a folder, select the first bookmark by default
			if (s.childCount > 1) {
				s.selected = 1;
				s.anchor = 1;
			} else {
				s.selected = 0;
				s.anchor = 0;
			}
		}

		if (s.anchor != -1) {
			// scroll so that the selected item is visible
			if (s.y > s.itemY[s.selected]
					|| s.y + vh < s.itemY[s.selected]
							+ s.itemH[s.selected]) {
				if (s.y > s.itemY[s.selected]) {
					getPage().scrollToRow(s, s.itemY[s.selected]);
				} else if (s.y + vh < s.itemY[s.selected]
						+ s.itemH[s.selected]) {
					getPage().scrollToOffset(s,
							s.itemY[s.selected] + s.itemH[s.selected]);
				}
				// Assumes scrollUp and scrollDown record the new offset in savedScroll, which is
				// copied back here.
				s.y = s.hScroll;
			}
		}

		b.newLine();
	}

	/**
	 * Opens the given folder.
	 * 
	 * @param s
	 *            the s
	 * @param path
	 *            Full path string to the folder, including trailing slash
	 * @param id
	 *            the id
	 */
	private void openFolder(MediaItem s, String path, short id) {
		this.flushState();
		this.currentPath = path;
		this.folderId = id;

		String[] L = WebClient.bookmarkLabels;

		try {
			s.setNamespace("ext:bmk");
			s.kind = 4; // bookmarks are rendered in a separate namespace
			FormWriter b = FormWriter.create(s);
			b.setLayout(512, 2);
			b.begin();

			String screenTitle = null;

			if (lisc_mode != 2) {
				screenTitle = L[0] + " " + currentPath;
			} else {
				screenTitle = WebClient.shortcutLabels[13] + " " + currentPath;
			}

			b.setTitle(FileUtils.toBytes(screenTitle));
			renderList(s, b);

			b.end();
			b.finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the bookmark that matches the given id, or null if no such
	 * bookmark exists.
	 * 
	 * @param id
	 *            the id
	 * 
	 * @return the bookmark item
	 */
	public final MenuItem findBookmarkById(int id) {
		Vector b = bookmarks;
		int abid = id;
		Vector abb = b;
		int len = b.size();

		for (int i = 0; i < len; ++i) {
			MenuItem bi = (MenuItem) abb.elementAt(i);

			if (bi.id == abid) {
				return bi;
			}
		}

		return null;
	}

	/**
	 * Get child items for a given folder.
	 * 
	 * @param parentId
	 *            the parent id
	 * 
	 * @return the bookmark items
	 */
	private MenuItem[] childrenOf(int parentId) {
		int len = bookmarks.size();
		Vector temp = new Vector();

		for (int b = 0; b < len; b++) {
			MenuItem bc = (MenuItem) bookmarks.elementAt(b);

			if (bc.parentId == parentId) {
				temp.addElement(bc);
			}
		}

		// Return as an array.
		MenuItem[] ret = new MenuItem[temp.size()];
		temp.copyInto(ret);

		return ret;
	}

	/**
	 * Writes the catalog selection of the new bookmark form.
	 * 
	 * @param b
	 *            - Item List Builder for form making
	 */
	private void writeCatalogForm(FormWriter b) {

		Vector catalogName = new Vector();
		catalogName.addElement(FormWriter.createOption(WebClient.bookmarkLabels[27], String.valueOf("-1"), true));

		byte selected = 0;
		int len = bookmarks.size();

		for (int a = 0; a < len; a++) {
			MenuItem item = (MenuItem) bookmarks.elementAt(a);

			// folders only
			if ((item.flags & 1) == 1) {
				catalogName.addElement(FormWriter.createOption(item.title, String.valueOf(item.id), false));

				if (item.id == folderId) {
					selected = (byte) (catalogName.size() - 1);
				}
			}
		}

		byte[] fieldName = FileUtils.toBytes("cl");

		b.addSelect(fieldName, fieldName, false, false, -1, -1, selected, catalogName, MainCanvas.selectStyle);
	}

	/**
	 * Renders the add/modify form for a bookmark or catalog.
	 * 
	 * @param s
	 *            the state to render into
	 * @param actionCommand
	 *            0 add bookmark, 1 add catalog, 2 modify bookmark, 3 modify
	 *            catalog, 4 add tagged bookmark
	 * @param title
	 *            the title
	 * @param url
	 *            the url
	 * @param catalog
	 *            id of the modified item
	 */
	private void sendBookmarkForm(MediaItem s, int actionCommand, byte[] title, byte[] url, int catalog) {
		flushState();

		String[] L = WebClient.bookmarkLabels;

		try {
			String out = null;
			String in = "ext:bmk";
			FormWriter b = FormWriter.create(s);

			b.setLayout(512, 2);
			b.begin();

			boolean newBookmark = false;

			// display dialog
			switch (actionCommand) {
				// Case 4 shows the same form as case 0, plus the hidden "w" field below that later
				// sets tag flag 0x10.
				case 4:
					newBookmark = true;
					actionCommand = 0;
					// falls through to the add-bookmark form
				case 0: {
					b.setTitle(FileUtils.toBytes(L[17]));
					b.addText(L[19]);
					out = "-add-bookmark";
				}
				break;

				case 1: {
					b.setTitle(FileUtils.toBytes(L[6]));
					b.addText(L[6]);
					out = "-add-catalog";
				}
				break;

				case 2: {
					b.setTitle(FileUtils.toBytes(L[22]));
					b.addText(L[19]);
					out = "-mod-bookmark";
				}
				break;

				case 3: {
					b.setTitle(FileUtils.toBytes(L[23]));
					b.addText(L[6]);
					out = "-mod-catalog";
				}
				break;

				default:
					break;
			}

			// The namespace is the key onCommand uses to tell which form was submitted, for
			// example "ext:bmk-add-bookmark".
			s.setNamespace(in + out);
			s.kind = 4;

			s.setMode(7);

			b.newLine();
			byte[] nameField = FileUtils.toBytes(new String("n"));
			b.addField(nameField, title, nameField, 1, -1, 1024, 0, -1, -1, false);

			if (actionCommand == 0 || actionCommand == 2) {
				b.addText(L[20]);
				b.newLine();
				byte[] urlField = FileUtils.toBytes(new String("v"));
				b.addField(urlField, url, urlField, 1, -1, 1024, 0, -1, -1, false);
				if (actionCommand == 0) {
					b.newLine();
					b.addText(L[18]);
					b.newLine();
					writeCatalogForm(b);
				}
			}

			// The hidden "i" field carries the edited item's id. onCommand parses it and throws if
			// it is missing.
			if (actionCommand == 2 || actionCommand == 3) {
				byte[] idField = FileUtils.toBytes("i");
				b.addTextField(idField, FileUtils.toBytes(String.valueOf(catalog)), -1, idField);
			}

			if (newBookmark) {
				byte[] tagField = FileUtils.toBytes("w");
				b.addTextField(tagField, FileUtils.toBytes("1"), -1, tagField);
			}

			b.end();
			b.finish();
		} catch (Exception e) {

		}
	}

	/**
	 * Open root
	 */
	public final void returnToRoot() {
		openFolderId((short) -1);
	}

	/**
	 * Force refresh of current folder (re-rendering), using the current state.
	 */
	private void refreshFolder() {
		openFolderId(folderId);
	}

	/**
	 * Opens folder with given id.
	 * 
	 * @param id
	 *            the id
	 */
	private void openFolderId(short id) {
		folderId = id;

		// backtrack to find current path
		short nextId = folderId;
		MenuItem b = null;
		String path = "/";
		Stack paths = new Stack();

		// Walks up through the parent ids and collects titles. A missing parent ends the walk,
		// which treats it as the root. A cycle in the parent ids would never end.
		while (nextId != -1) {
			b = findBookmarkById(nextId);
			if (b != null) {
				paths.push(b.title);
				nextId = b.parentId;
			} else // bookmark not found
			{
				nextId = -1;
			}
		}

		while (paths.size() != 0) {
			String temp = (String) paths.pop();
			// The titles are popped root-first. For example, folders A > B give the path "/A/B/".
			path += temp + "/";
		}

		currentPath = path;

		MediaItem s = getStateOrNew();

		openFolder(s, currentPath, folderId);

		// apply the state to render list
		applyState(s);

		if (isStandalone()) {
			setSoftKeys(selectCommand, null);
		} else {
			if (lisc_mode != 2) {
				setSoftKeys(selectCommand, backCommand);
			} else {
				setSoftKeys(cmdClose, backCommand);
			}
		}

		getPage().requestFullRepaint();
	}

	/**
	 * Selects the first input item in the form.
	 * 
	 * @param s
	 *            the s
	 */
	private static void selectMatching(MediaItem s) {
		if (s != null) {
			for (int i = 0; i < s.childCount; ++i) {
				if (FileUtils.isInputItem(s.kinds[i],
						s.subtypes[i])) {
					s.anchor = (short) i;
					s.selected = s.anchor;
					break;
				}
			}
		}
	}

	/**
	 * Shows the add/modify form for a bookmark or catalog.
	 * 
	 * @param actionCommand
	 *            the action command
	 * @param title
	 *            the title
	 * @param url
	 *            the url
	 */
	public final void sendForm(int actionCommand, String title, String url) {
		byte[] titlebyte = null;
		byte[] urlbyte = null;

		if (title != null && url != null) {
			try {
				titlebyte = FileUtils.toBytes(title);
				urlbyte = FileUtils.toBytes(url);
			} catch (Exception e) {
			}
		}

		MediaItem s = getStateOrNew();

		sendBookmarkForm(s, actionCommand, titlebyte, urlbyte, -1);

		// apply the state to render list
		applyState(s);

		setSoftKeys(cmdAdd, cmdCancel);

		selectMatching(s);
	}

	/**
	 * Check if item is a subfolder of the given ID.
	 * 
	 * @param folderId
	 *            the folder id
	 * @param itemId
	 *            the item id
	 * 
	 * @return true, if is descendant
	 */
	private final boolean isDescendant(int folderId, int itemId) {
		MenuItem bi;

		int pid = itemId;
		while (true) {
			bi = findBookmarkById(pid);
			// Assumes every id on the chain exists, since a missing id throws a
			// NullPointerException. Returns false for the root and for direct children of the
			// root, unless folderId is -1 itself.
			if (bi.parentId == -1) {
				break;
			}
			if (bi.parentId == folderId) {
				return true;
			}

			pid = bi.parentId;
		}
		return false;
	}

	/**
	 * Get Message for selected menu item.
	 * 
	 * @return the selected
	 */
	public final Message getSelected() {
		MediaItem b = getState();
		return getItem(b.selected);
	}

	/**
	 * Gets the item.
	 * 
	 * @param idx
	 *            the idx
	 * 
	 * @return the item
	 */
	private Message getItem(int idx) {
		if (idx < 0) {
			return null;
		}

		MediaItem s = getState();

		// Only rows of kind -120 are bookmark rows. Other rows, such as the link and form inputs,
		// yield null.
		if (s.kinds[idx] != -120) {
			return null;
		}

		return (Message) s.elements.elementAt(s.elementIndex[idx]);
	}

	/**
	 * Renders an item on the list.
	 * 
	 * @param g
	 *            the g
	 * @param s
	 *            the s
	 * @param idx
	 *            the idx
	 * @param wc
	 *            the wc
	 */
	public static final void paintItem(Painter g, MediaItem s, int idx,
			MainCanvas wc) {
		Message e = (Message) s.elements.elementAt(s.elementIndex[idx]);
		boolean selected = idx == s.selected;

		short startx = s.xs[idx];
		int starty = s.itemY[idx];
		int height = s.itemH[idx];
		// Centres an icon 15 pixels high in the row. For example, a row 25 high at y = 100 puts
		// the icon at y = 105.
		int itemcenter = starty + ((height - 15) >> 1);

		if (selected) {
			g.saveState();
			g.setColor(wc.colors[12]);
			// 13 is the icon width and 2 the gap after it. The highlight and the text both start
			// past them.
			g.fillRect(startx + 13 + 2, starty, s.itemW[idx] - 13 - 2, height);
			g.restoreState();
		}

		Image icon = null;

		// determine icon for item
		if (e.subtype == 1) {
			if (FileUtils.hasFlag(e.buffer[0], 2)) {
				icon = wc.getIcon(23);
			} else {
				icon = wc.getIcon(22);
			}
		} else if (e.subtype == 0) {
			icon = wc.getIcon(24);
		}

		if (icon != null) {
			g.drawImage(icon, startx, itemcenter, 20);
		}

		if (selected) {
			g.setColor(wc.colors[11]);
		} else {
			g.setColor(wc.colors[12]);
		}

		String nameToDraw;

		int lastChar = FileUtils.fitLength(e.text, s.itemW[idx] - 13 - 2, s.font);

		if (lastChar != e.text.length()) {
			// cut the name to the available width
			nameToDraw = FileUtils.join(e.text.substring(0, lastChar), "..");
		} else {
			nameToDraw = e.text;
		}

		g.setFont(FileUtils.getFont(s.font));

		g.drawText(nameToDraw, startx + 13 + 2, starty,
				s.itemW[idx] - 13 - 2, height, 1, 2, true);
	}

	/**
	 * Invoked by the owning context when an action command is invoked
	 * (softkeys, shortcuts etc).
	 * 
	 * @param c
	 *            the c
	 */
	public final void onCommand(SoftKey c) {
		if (c == null) {
			return;
		}

		if (c == selectCommand) {
			getMenu().open(getPage());
			getPage().requestFullRepaint();

			return;
		}

		if (c == backCommand) {
			// let menu handle back command
			if (getMenu() != null && (getMenu().state == 1)) {
				getMenu().close();
				getPage().requestFullRepaint();

				return;
			}

			if (folderId != -1) {
				short parentId = findBookmarkById(folderId).parentId;
				openFolderId(parentId);
			} else {
				closeMenu();
				if (dirty) {
					client.bookmarksChanged();
				}

				client.showMain();
			}

		} else if (c == cmdAdd) {
			MediaItem state = getState();

			Hashtable items = FileUtils.getFormValues(state);
			MenuItem mi = new MenuItem();

			if (state.namespace.equals("ext:bmk-add-bookmark")) {
				String title = (String) items.get(new String("n"));
				String url = (String) items.get(new String("v"));
				Object tag = items.get("w");

				int catalog = -1;

				try {
					catalog = Integer.parseInt((String) items.get("cl"));
				} catch (Exception ecept) {
				}

				// check for null and empty data
				if (title == null || title.length() == 0 || url == null
						|| url.length() == 0) {
					client.showAlert(WebClient.bookmarkLabels[29]);
					return;
				}

				mi.title = FileUtils.normalize(title);
				mi.url = FileUtils.normalize(url);
				mi.flags = 4;

				if (tag != null) {
					// flag as tag
					mi.flags |= 0x10;
				}

				// The counter is bumped before use, so ids handed out here start at nextId + 1.
				// persist saves the bumped value with the list.
				nextId++;
				mi.id = nextId;

				// When the "cl" field is missing or not a number, the bookmark goes to the root
				// (-1).
				mi.parentId = (short) catalog;

				MenuItem sameNamed = findDuplicate(mi, mi.parentId);

				if (sameNamed != null) {
					MenuItem[] olds = new MenuItem[2];

					olds[0] = sameNamed;
					olds[1] = mi;
					// A bookmark with the same title already exists in the target catalog. Action
					// 33 swaps the new item into the old one's slot, and it takes the old item's
					// position in the list.
					onAction((byte) 33, olds);

					client.showMain();
					return;
				} else {
					addBookmark(mi);
				}
			} else if (state.namespace.equals("ext:bmk-add-catalog")) {
				String title = (String) items.get("n");

				// check for null and empty data
				if (title == null || title.length() == 0) {
					client.showAlert(WebClient.bookmarkLabels[29]);
					return;
				}

				mi.title = FileUtils.normalize(title);
				mi.url = "";
				mi.flags = 5;

				nextId++;
				mi.id = nextId;

				// place in current folder
				mi.parentId = folderId;

				addBookmark(mi);

			} else if (state.namespace.equals("ext:bmk-mod-bookmark")) {
				String title = (String) items.get("n");
				String url = (String) items.get("v");

				// check for null and empty data
				if (title == null || title.length() == 0 || url == null
						|| url.length() == 0) {
					client.showAlert(WebClient.bookmarkLabels[29]);
					return;
				}

				int id = Integer.parseInt((String) items.get("i"));

				MenuItem bm = findBookmarkById(id);
				bm.title = FileUtils.normalize(title);
				bm.url = FileUtils.normalize(url);

				persist();
			}

			else if (state.namespace.equals("ext:bmk-mod-catalog")) {
				String title = (String) items.get("n");

				// check for null and empty data
				if (title == null || title.length() == 0) {
					client.showAlert(WebClient.bookmarkLabels[29]);
					return;
				}

				int id = Integer.parseInt((String) items.get("i"));

				MenuItem bm = findBookmarkById(id);
				bm.title = FileUtils.normalize(title);

				persist();
			} else if (state.namespace.equals("ext:bmk-list-catalog")) {
				String itemID = (String) items.get("id");
				Object catalog = items.get("catalog");

				if (catalog != null) {
					String catId = (String) catalog;
					// The "id" field comes from the hidden input written by action 15.
					int itemid = FileUtils.parseNumber(itemID);
					int catID = FileUtils.parseNumber(catId);

					MenuItem item = findBookmarkById(itemid);
					MenuItem sameNamed = findDuplicate(item, catID);

					// item == sameNamed means a bookmark is being moved onto itself. Nothing is
					// moved, and the code falls through to the refresh below.
					if (sameNamed != null && item != sameNamed) {
						MenuItem[] olds = new MenuItem[2];

						olds[0] = sameNamed;
						olds[1] = item;
						onAction((byte) 34, olds);
						client.showMain();
						return;
					}

					if (sameNamed == null) {
						setParent(itemid, catID);
						openFolderId((short) catID);
						return;
					}
				} else {
					// With no radio choice this behaves like Cancel, and the refresh below then
					// runs a second time.
					onCommand(cmdCancel);
				}
			}

			// back to bookmarks
			if (lisc_mode != 2) {
				refreshFolder();
			} else {
				finishEdit();
				client.showMain();
			}

		} else if (c == cmdCancel) {
			if (lisc_mode != 2) {
				refreshFolder();
			} else {
				finishEdit();
				client.showMain();
			}
		} else if (c == cmdClose) {
			enterSelected(false);
		} else {
			if (c != null) {
				getPage().handleCommand(c);
			}
		}
	}

	/**
	 * Closes the menu and reports changed bookmarks to the client.
	 */
	private final void finishEdit() {
		closeMenu();

		if (dirty) {
			client.bookmarksChanged();
		}
	}

	/**
	 * Do a menu action
	 * 
	 * @param actionType
	 *            the action type
	 */
	public final void onAction(byte actionType) {
		onAction(actionType, null);
	}

	/**
	 * Does a menu action.
	 * 
	 * @param actionType
	 *            the action type
	 * @param data
	 *            for 33 and 34 the pair of the same-named item and the new
	 *            item
	 */
	public final void onAction(byte actionType, Object data) {
		// delete and move-onto-duplicate prepare the selection themselves
		if (actionType != 12
				&& actionType != 34) {
			prepareAction(actionType);
		}

		switch (actionType) {
			case 1:
				// open the selected item
				handleKey(8);
				return;

			case 2:
				// move to the top
				if (getState().selected >= 0) {
					moveToEdge(-1);
					refreshFolder();
					return;
				}
				break;

			case 3:
				// move to the bottom
				if (getState().selected >= 0) {
					moveToEdge(1);
					refreshFolder();
					return;
				}
				break;

			case 4:
				if (!getPage().startCommand((byte) -120, actionType, null)) {
					// remove everything except the locked items
					for (int i = bookmarks.size() - 1; i >= 0; --i) {
						if (!isLocked((MenuItem) bookmarks.elementAt(i))) {
							bookmarks.removeElementAt(i);
						}
					}

					persist();

					openFolderId((short) -1);
					return;
				}
				break;

			case 5:
				finishEdit();
				client.openInternalPage("u:bsc");
				return;

			case 6:
				if (getState().selected >= 0) {
					enterSelected(true);
					return;
				}
				break;

			case 7:
				client.onMenuAction((byte) 12);
				return;

			case 11:
				// edit the selected item
				if (getState().selected >= 0) {
					try {
						Message element = getSelected();

						if (element == null || FileUtils.hasFlag(element.buffer[0], 2)) {
							return;
						}

						// subtype 0 (bookmark) maps to form 2 and subtype 1 (folder) to form 3,
						// the matching modify forms.
						int actionCommand = element.subtype + 2;

						byte[] titlebyte = FileUtils.toBytes(element.text);
						byte[] urlbyte = element.payload;

						MediaItem state = getStateOrNew();

						MenuItem bi = findBookmarkById(element.index);

						if (bi == null || isLocked(bi) || FileUtils.hasFlag(bi.flags, 2)) {
							return;
						}

						sendBookmarkForm(state, actionCommand, titlebyte, urlbyte,
								element.index);

						applyState(state);

						setSoftKeys(cmdAdd, cmdCancel);

						selectMatching(state);
						return;
					} catch (Exception ex) {
						return;
					}
				}
				break;

			case 12: {
				// delete the selected item
				if (getState().selected >= 0 && !getPage().startCommand((byte) -120, actionType, null)) {
					// getPage().handleAction returning true means the page handled the action, and
					// the local deletion is skipped.
					Message e = getSelected();

					if (e != null && !FileUtils.hasFlag(e.buffer[0], 2)) {
						int bid = e.index;

						deleteBookmark(bid);
						persist();
					}

					prepareAction(actionType);

					refreshFolder();
					return;
				}
				break;
			}

			case 13:
				// move up
				if (getState().selected >= 0) {
					moveItem(-1);
					refreshFolder();
					return;
				}
				break;

			case 14:
				// move down
				if (getState().selected >= 0) {
					moveItem(1);
					refreshFolder();
					return;
				}
				break;

			case 15:
				// move the selected item to another catalog
				if (getState().selected >= 0) {
					try {
						Message element = getSelected();
						if (element == null || FileUtils.hasFlag(element.buffer[0], 2)) {
							return;
						}
						int itemId = element.index;

						MenuItem bi = findBookmarkById(element.index);

						if (bi == null || isLocked(bi) || FileUtils.hasFlag(bi.flags, 2)) {
							return;
						}

						MediaItem state = getStateOrNew();

						flushState();

						String[] L = WebClient.bookmarkLabels;

						try {
							String in = "ext:bmk";
							String out = "-list-catalog";

							FormWriter b = FormWriter.create(state);

							b.setLayout(512, 0);
							b.begin();

							b.setTitle(FileUtils.toBytes(L[26]));

							state.setNamespace(in + out);
							state.kind = 4;
							state.zoomTop = 0;
							state.setMode(5);

							int items = bookmarks.size();

							// the root folder is offered first, with id -1
							byte[] fieldName = FileUtils.toBytes("catalog");
							b.addRadio(fieldName, FileUtils.toBytes(String.valueOf("-1")), -1, true, 3, fieldName, false, false);
							b.addImage(FileUtils.toBytes("ext:li:22"), 13, 15, false, -1, null);

							b.addText(L[27]);

							b.newLine();

							MenuItem expandedFolder = findBookmarkById(itemId);

							for (int i = 0; i < items; ++i) {
								MenuItem curItem = (MenuItem) bookmarks.elementAt(i);

								if (curItem.id == itemId) {
									continue;
								}

								// only folders can be targets
								if ((curItem.flags & 1) != 1) {
									continue;
								}

								// a folder can't be moved into its own subfolders
								if ((expandedFolder.flags & 1) == 1) {
									if (isDescendant(itemId, curItem.id)) {
										continue;
									}
								}

								// write folder name
								b.addRadio(fieldName, FileUtils.toBytes(String.valueOf(curItem.id)), -1, false, 3, fieldName, false, false);
								b.addImage(FileUtils.toBytes("ext:li:22"), 13, 15, false, -1, null);

								b.addLine(curItem.title, -1);
								b.newLine();
							}

							byte[] idField = FileUtils.toBytes("id");
							b.addTextField(idField, FileUtils.toBytes(String.valueOf(itemId)), -1, idField);

							b.registerImage("ext:li:22", client.getIcon(22));

							b.end();
							b.finish();
						} catch (Exception ex) {
						}

						applyState(state);

						setSoftKeys(cmdAdd, cmdCancel);

						selectMatching(state);
						return;
					} catch (Exception ex) {
						return;
					}
				}
				break;

			case 21:
				// new bookmark
				sendForm(0, null, null);
				return;

			case 22:
				// new catalog
				sendForm(1, null, null);
				return;

			case 31:
				client.onMenuAction((byte) 11);
				return;

			case 32:
				client.onMenuAction((byte) 12);
				return;

			case 33:
				// replace the same-named bookmark by the new one
				if (!getPage().startCommand((byte) -120, actionType, data)) {
					MenuItem[] olds = (MenuItem[]) data;
					MenuItem old = olds[0];
					MenuItem updated = olds[1];

					int index = bookmarks.indexOf(old);

					// The new item takes the old one's index, so its position in the list is kept.
					// indexOf returns -1 if old is gone, and setElementAt then throws.
					bookmarks.setElementAt(updated, index);

					persist();

					if (lisc_mode != 2) {
						refreshFolder();
						return;
					}

					finishEdit();
					client.showMain();
					return;
				}
				break;

			case 34:
				// move the item in place of the same-named one
				if (!getPage().startCommand((byte) -120, actionType, data)) {
					prepareAction(-1);

					MenuItem[] olds = (MenuItem[]) data;
					MenuItem old = olds[0];
					MenuItem updated = olds[1];

					setParent(updated.id, old.parentId);
					// The same-named item is a leaf (findDuplicate skips folders); its removal is
					// persisted too.
					bookmarks.removeElement(old);
					persist();

					if (lisc_mode != 2) {
						openFolderId(updated.parentId);
						return;
					}

					finishEdit();
					client.showMain();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Adds the new bookmark and persists the changes.
	 * 
	 * @param item
	 *            the item
	 */
	private void addBookmark(MenuItem item) {
		bookmarks.addElement(item);
		persist();
	}

	/**
	 * Update the folder location for an item.
	 * 
	 * @param itemId
	 *            the item id
	 * @param parentId
	 *            the parent id
	 */
	private void setParent(int itemId, int parentId) {
		MenuItem bi = findBookmarkById(itemId);
		bi.parentId = (short) parentId;

		persist();
	}

	/**
	 * Deletes an item and its children from the in-memory list. Locked items
	 * and items flagged 2 are kept.
	 * 
	 * @param id
	 *            the id
	 */
	private final void deleteBookmark(int id) {

		MenuItem mi = findBookmarkById(id);

		// Locked items, items with flag 2 and unknown ids are left alone. A locked child is kept
		// while its folder is still removed.
		if (mi == null || isLocked(mi) || FileUtils.hasFlag(mi.flags, 2)) {
			return;
		}

		// delete all children of a folder
		MenuItem[] children = childrenOf(id);

		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				deleteBookmark(children[i].id);
			}
		}

		bookmarks.removeElement(mi);

		return;
	}

	/**
	 * Checks if the item is locked.
	 * 
	 * @param mi
	 *            the mi
	 * 
	 * @return true, if locked
	 */
	private static final boolean isLocked(MenuItem mi) {
		if (mi == null) {
			return false;
		}

		return FileUtils.hasFlag(mi.flags, 8);
	}

	/**
	 * Move item up/down in a folder.
	 * 
	 * @param dir
	 *            Either +1 (down) or -1 (up)
	 */
	private void moveItem(int dir) {

		MenuItem mi = null;

		// not for the ".." row (it carries the parent's id) nor the sync link row
		Message sel = getSelected();
		if (sel == null || FileUtils.hasFlag(sel.buffer[0], 2)) {
			return;
		}

		mi = findBookmarkById(getSelected().index);

		if (mi == null) {
			return;
		}

		if (isLocked(mi)) {
			return;
		}

		int selectIndex = bookmarks.indexOf(mi);

		// find closest element in dir
		int targetIndex = selectIndex + dir;
		int max = bookmarks.size();

		// The scan skips items in other folders and locked items, and swaps with the first match.
		// Reaching either end of the list is a no-op.
		for (; targetIndex >= 0 && targetIndex < max; targetIndex += dir) {
			MenuItem target = (MenuItem) bookmarks.elementAt(targetIndex);
			// move only within a folder
			if (target.parentId == mi.parentId && target != mi && !isLocked(target)) {
				// swap
				bookmarks.setElementAt(target, selectIndex);
				bookmarks.setElementAt(mi, targetIndex);
				persist();
				break;
			}
		}
	}

	/**
	 * Move the item to the beginning or end of the list.
	 * 
	 * @param dir
	 *            Either -1 (first) or 1 (last)
	 */
	private void moveToEdge(int dir) {
		MenuItem mi = null;

		// not for the ".." row (it carries the parent's id) nor the sync link row
		Message sel = getSelected();
		if (sel == null || FileUtils.hasFlag(sel.buffer[0], 2)) {
			return;
		}

		mi = findBookmarkById(getSelected().index);

		if (mi == null) {
			return;
		}

		if (isLocked(mi)) {
			return;
		}

		// The move is to the start or end of the whole list, not of the folder. Within a folder
		// the relative order still ends up first or last.
		bookmarks.removeElement(mi);

		if (dir == -1) {
			bookmarks.insertElementAt(mi, 0);
		}

		else if (dir == 1) {
			bookmarks.insertElementAt(mi, bookmarks.size());
		}

		persist();
	}

	/**
	 * Handles a key press.
	 * 
	 * @param kc
	 *            the key code
	 */
	public final void handleKey(int kc) {
		Menu m = getMenu();

		// an open menu gets the key first
		if (m != null && (m.state == 1)) {
			m.handleKey(kc);

			return;
		}

		if (menu != null && (menu.state == 1)) {
			menu.handleKey(kc);

			return;
		}

		if ((getPage().dialog != null)
				&& (getPage().dialog.state == 1)) {
			getPage().dialog.handleKey(kc);

			return;
		}

		boolean pass = false;

		switch (kc) {
			case -8: {
				// clear key deletes the selected bookmark in standalone mode
				boolean handled;

				if (!isStandalone()) {
					handled = true;
				} else {
					MediaItem s = getState();
					short selected = s.selected;

					if (selected < 0) {
						handled = false;
					} else if (s.kinds[selected] != -120) {
						handled = false;
					} else {
						onAction((byte) 12, null);
						handled = true;
					}
				}

				// Outside standalone mode the clear key is swallowed. In standalone mode it is
				// passed on when no bookmark row is selected.
				pass = !handled;

				getPage().requestFullRepaint();

				break;
			}

			case -7: {
				SoftKey a = getPage().getRightKey();

				if (a == this.cmdCancel) {
					prepareAction(-1);
				}

				onCommand(a);
				break;
			}

			case -6: {
				SoftKey a = getPage().getLeftKey();

				if (a == this.cmdAdd) {
					prepareAction(-1);
				}

				onCommand(a);
				break;
			}

			case 8:
			case 53:
				pass = !enterSelected(false);
				break;

			case 48:
				if (isStandalone()) {
					WebPage page = getPage();
					getState();
					page.goBack();
				}
				break;

			case 49:
				activate();
				break;

			default:
				pass = true;
				break;
		}

		if (pass) {
			getPage().sendKeyRelease(kc);
		}
	}

	/**
	 * Opens the selected folder or bookmark.
	 * 
	 * @param alt
	 *            the alt
	 * 
	 * @return false if the selection can't be handled
	 */
	private boolean enterSelected(boolean alt) {
		MediaItem s = getState();

		short selected = s.selected;

		if (selected < 0) {
			return false;
		}

		if (s.kinds[selected] != -120) {
			return false;
		}

		if (!getPage().isVisibleEnough(s, -1, -1)) {
			return false;
		}

		byte subtype = s.subtypes[selected];

		Message e = (Message) s.elements.elementAt(s.elementIndex[selected]);

		if (subtype == 1) {
			// Entering ".." (folder with flags 2 and 1) uses selectMode -1. Entering a folder uses
			// selectMode 1, so the hash restore is skipped.
			if (FileUtils.hasFlag(e.buffer[0], 2)
					&& FileUtils.hasFlag(e.buffer[0], 1)) {
				prepareAction(-1);
			} else if (FileUtils.hasFlag(e.buffer[0], 1)) {
				prepareAction(1);
			}

			// go to folder
			openFolderId((short) e.index);
		} else if (subtype == 0) {
			prepareAction(53);

			// open the bookmark
			byte mode = 0;

			short itemId = (short) e.index;

			MenuItem item = findBookmarkById(itemId);

			// Flag 16 is the tag flag set from the form's "w" field or from an import's "1".
			int styleChange = FileUtils.hasFlag(item.flags, 16) ? 1 : -1;

			if (lisc_mode == 4) {
				if (alt) {
					client.openUrlInMode(mode, item.url, (byte) styleChange,
							(byte) 1);
				} else {
					client.openUrl(item.url, null, (byte) styleChange);
				}
			} else if (alt) {
				client.openUrlInMode(mode, item.url, (byte) styleChange, (byte) 1);
			} else if (item.url != null && item.url.length() > 0 && StoreHelper.available) {
				client.openUrl(item.url, null, (byte) 1);
			}

			closeMenu();

			client.showMain();
		}

		return true;
	}

	/**
	 * Persist the in-memory bookmarks to the record store.
	 */
	private void persist() {
		dirty = true;

		// dirty is set before the write and stays set even when the write fails. Back and
		// finishEdit then report a change to the client; a failed write is shown as an error.
		if (!saveBookmarks(bookmarks, nextId)) {
			client.showError();
		}
	}

	/**
	 * Saves bookmarks; on failure frees space and tries once more.
	 * 
	 * @param bookmarks
	 *            the bookmarks
	 * @param nextId
	 *            the next id
	 * 
	 * @return true, if the bookmarks were written
	 */
	public static boolean saveBookmarks(Vector bookmarks, int nextId) {
		if (!writeStore(bookmarks, nextId)) {
			// The second write runs once only; its result is the result of the save.
			WebClient.mainCanvas.freeStorage(122880);
			return writeStore(bookmarks, nextId);
		}
		return true;
	}

	/**
	 * Write store.
	 * 
	 * @param bookmarks
	 *            the bookmarks
	 * @param nextId
	 *            the next id
	 * 
	 * @return true, if successful
	 */
	private static boolean writeStore(Vector bookmarks, int nextId) {
		boolean result = false;

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);

		int len = bookmarks.size();

		try {
			// Record layout: int count, short next id, then per item short id, short parent id,
			// byte flags, UTF title and UTF url. readStore reads the fields back in this exact
			// order.
			o.writeInt(len);
			o.writeShort(nextId);

			for (int i = 0; i < len; ++i) {
				MenuItem bi = (MenuItem) bookmarks.elementAt(i);

				o.writeShort(bi.id);
				o.writeShort(bi.parentId);
				o.writeByte(bi.flags);

				// writeUTF rejects a null string and anything over 65535 encoded bytes. The
				// Throwable catch below then turns that into a false result.
				o.writeUTF(bi.title);
				o.writeUTF(bi.url);
			}

			// The bytes reach the store only after every item has been serialized, so a failure
			// while encoding never writes a partial list.
			StoreHelper.writeBookmarks(bo.toByteArray());
			result = true;
		} catch (Throwable ot) {
		}

		try {
			o.close();
			bo.close();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Reload bookmarks, overwriting the in-memory list with the record store.
	 */
	public final void reload() {
		loadState();
	}

	/**
	 * Load bookmarks.
	 */
	private void loadState() {
		// Replaces the in-memory list only when the store holds data. With no stored data
		// readStore returns 0 and leaves the vector untouched, so nextId becomes 0 and the next
		// new item gets id 1.
		nextId = readStore(bookmarks);
	}

	/**
	 * Reads the stored bookmarks into the given vector.
	 * 
	 * @param state
	 *            the vector to fill
	 * 
	 * @return the stored next id
	 */
	private static short readStore(Vector state) {
		byte[] buf = null;

		buf = StoreHelper.readBookmarks();

		if (buf == null) {
			// No stored data: the vector passed in stays as it is and the next id reads as 0.
			return 0;
		}

		ByteArrayInputStream bi = new ByteArrayInputStream(buf);
		DataInputStream i = new DataInputStream(bi);

		short nextId = 0;

		try {
			int len = i.readInt();

			nextId = i.readShort();

			// The vector is cleared only after the header has been read, so a store too short for
			// the header leaves the current list in place.
			state.removeAllElements();

			for (int ii = 0; ii < len; ++ii) {
				MenuItem bm = new MenuItem();

				bm.id = i.readShort();
				bm.parentId = i.readShort();
				bm.flags = i.readByte();
				bm.title = i.readUTF();
				bm.url = i.readUTF();

				// If a record fails to read partway, the items read so far stay in the vector and
				// the stored next id is still returned.
				state.addElement(bm);
			}

		}

		catch (Throwable e) {
		} finally {
			try {
				i.close();
				bi.close();
			} catch (Exception e) {
			}
		}

		return nextId;
	}

	/**
	 * Initialize the menu.
	 */
	private void initMenu() {
		String[] L = WebClient.bookmarkLabels;
		pageMenu = new Menu(10, -120, client);
		pageMenu.addItem(L[8], (byte) 11, null);
		pageMenu.addItem(L[13], (byte) 12, null);
		pageMenu.addItem(L[9], (byte) 13, null);
		pageMenu.addItem(L[10], (byte) 14, null);
		pageMenu.addItem(L[31], (byte) 6, null);

		MenuItem add = pageMenu.addItem(L[7], (byte) 0, null);
		pageMenu.addItem(L[5], (byte) 21, add);
		pageMenu.addItem(L[6], (byte) 22, add);

		pageMenu.addItem(L[33], (byte) 2, add);
		pageMenu.addItem(L[34], (byte) 3, add);

		pageMenu.addItem(L[11], (byte) 15, add);

		pageMenu.addItem(L[14], (byte) 4, add);

		pageMenu.addItem(L[30], (byte) 5, null);
		pageMenu.addItem(L[2], (byte) 7, null);
	}

	/**
	 * Decodes the given data and appends it to the import buffer.
	 * 
	 * @param s
	 *            the s
	 */
	public static void appendImport(String s) {
		if (FileUtils.isEmpty(s)) {
			return;
		}

		try {
			byte[] buf = FileUtils.decode(s.toCharArray());

			LimitedInputStream dis = new LimitedInputStream(
					new ByteArrayInputStream(buf));
			// The limit is lifted so the whole decoded buffer is read.
			dis.limit = Integer.MAX_VALUE;

			ByteBuffer bb = new ByteBuffer();
			int i;

			while ((i = dis.read()) != -1) {
				bb.write(i);
			}

			dis.close();
			bb.close();

			String data = FileUtils.bytesToString(bb.getData())
					.trim();

			if (importBuffer == null) {
				importBuffer = new StringBuffer(data);
			} else {
				// Decoded parts are joined with no separator, so each part must end on a record
				// boundary or a "`".
				importBuffer.append(data);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Parse bookmarks and append them to the given list. Returns the highest
	 * ID seen.
	 * 
	 * @param data
	 *            the data
	 * @param list
	 *            the list
	 * @param lastId
	 *            the last id
	 * 
	 * @return the short
	 */
	private static short parseBookmarks(String data, Vector list, short lastId) {
		String[] items = FileUtils.split(data, "`");

		for (int i = 0; i < items.length; ++i) {
			String[] hierachy = FileUtils.split(items[i], "|");

			String myId = null;
			String parentId = null;
			String name = null;
			String url = null;
			String tag = null;

			try {
				myId = hierachy[0];
				parentId = hierachy[1];
				name = hierachy[2];
				url = hierachy[3];
				tag = hierachy[4];
			} catch (Exception e) {
			}

			try {
				// ignore items without id
				if (FileUtils.isEmpty(myId)) {
					continue;
				}

				short id = Short.parseShort(myId);
				short parent = 0;

				if (FileUtils.isEmpty(parentId)) {
					// An empty parent field means the root. The export writes root items this way.
					parent = -1;
				} else {
					parent = Short.parseShort(parentId);
				}

				// Tracks the largest id or parent id seen. importPending stores it as the next id,
				// so new items get ids above all imported ones.
				if (id > lastId || parent > lastId) {
					lastId = (short) Math.max(id, parent);
				}

				MenuItem bm = new MenuItem();

				bm.id = id;
				bm.parentId = parent;
				bm.title = FileUtils.normalize(name);

				if (FileUtils.isNotEmpty(url)) {
					bm.url = FileUtils.normalize(url);
					bm.flags = 4;
				} else {
					// no url means a catalog
					bm.url = "";

					bm.flags = 5;
				}

				if (("1").equals(tag)) {
					// set tag flag
					bm.flags |= 0x10;
				}

				list.addElement(bm);
			} catch (Exception e) {
			}
		}

		return lastId;
	}

	/**
	 * Add our predefined bookmarks.
	 * 
	 * @param list
	 *            the list
	 * @param lastId
	 *            the last id
	 * 
	 * @return the next free id
	 */
	public final static short addDefaultBookmarks(Vector list, short lastId) {
		String[] title = {"Vendor forum", "Phone forum", "Corner site", "Vendor start page"};
		String[] url = {"http://forum.vendor.example", "http://phones.example/forum", "http://corner.example/wap",
				"http://wap.vendor.example"};

		for (int i = 0; i < title.length; ++i) {
			MenuItem bi = new MenuItem();

			bi.title = FileUtils.normalize(title[i]);

			bi.url = FileUtils.normalize(url[i]);
			bi.flags = 4;
			bi.parentId = -1;

			// Ids start at lastId and go up by one. The return value is one past the last id used.
			// They sit at the root.
			bi.id = lastId++;

			list.addElement(bi);
		}

		return lastId;
	}

	/**
	 * Stores the buffered import data as the bookmarks.
	 * 
	 * @return true, if there was data to import and it was stored
	 */
	public static boolean importPending() {
		boolean imported = false;

		try {
			if (importBuffer != null && importBuffer.length() > 0) {
				imported = true;

				Vector dummy = new Vector();
				short maxId = 1;

				// Starting from 1, the stored next id is never below 1, even when the import is
				// empty or invalid.
				maxId = parseBookmarks(importBuffer.toString(), dummy,
						maxId);
				imported = saveBookmarks(dummy, maxId);

				dummy.removeAllElements();
			}

			// The buffer is cleared whether or not there was data. A throw skips the clearing, and
			// the data stays for a later call.
			importBuffer = null;
		} catch (Throwable t) {
			imported = false;
		}

		return imported;
	}

	/**
	 * Exports the unlocked bookmarks as chunks of text, one record per
	 * bookmark: id | parent id | name | url | direct connect flag, each
	 * followed by "`".
	 * 
	 * @return the chunks
	 */
	public static final String[] exportBookmarks() {

		Vector list = new Vector();
		String url = null;

		readStore(list);

		StringBuffer data = new StringBuffer();
		int chunk_size = 10 * 1024;

		// The header line ends with "`" like a record, so on import it is a record of its own that
		// is skipped (its id does not parse) and the first bookmark is kept.
		data.append("id | parent id | name | url | Direct Connect labeled `");
		Vector chunkData = new Vector(8);

		for (int i = 0; i < list.size(); ++i) {
			MenuItem bi = (MenuItem) list.elementAt(i);

			if (isLocked(bi)) {
				continue;
			}

			data.append(bi.id);
			data.append("|");

			// Root items get an empty parent field, which parseBookmarks reads back as -1.
			data.append(bi.parentId == -1 ? "|" : bi.parentId + "" + "|");
			// A "|" in a title becomes a full-width vertical bar, so it can't split the record.
			// The change is not reversed on import.
			data.append(bi.title.replace('|', '\uff5c'));
			data.append("|");

			// escape occurences of "|" from url
			url = bi.url;

			int pos = 0, ppos = 0;

			if (FileUtils.isNotEmpty(url) && (pos = url.indexOf('|')) != -1) {
				while (pos != -1) {
					// A "|" in a URL is percent-encoded as %7C. For example, "a|b" becomes
					// "a%7Cb".
					data.append(url.substring(ppos, pos)).append("%7C");
					ppos = pos + 1;
					pos = url.indexOf('|', ppos);
				}

				data.append(url.substring(ppos));
			} else {
				// A null URL is appended as the text "null".
				data.append(url);
			}

			data.append("|");

			if (FileUtils.hasFlag(bi.flags, 16)) {
				data.append("1");
			}

			// suffix
			data.append("`");

			// A chunk closes once it passes 10 KB. Each chunk ends on a whole record, so a chunk
			// can be larger than 10 KB by up to one record.
			if (data.length() > chunk_size) {
				chunkData.addElement(data.toString());
				data.setLength(0);
				data = new StringBuffer();
			}
		}

		// add last chunk
		if (data.length() > 0) {
			chunkData.addElement(data.toString());
		}

		String[] ret = new String[chunkData.size()];

		chunkData.copyInto(ret);
		chunkData.removeAllElements();

		return ret;
	}

	/**
	 * Returns the URLs of all stored bookmarks, or null if there are none.
	 * 
	 * @return the urls
	 */
	public static Vector getTitles() {
		Vector list = new Vector();

		readStore(list);

		if (list.size() < 1) {
			return null;
		}

		Vector titles = new Vector();

		for (int i = 0; i < list.size(); i++) {
			titles.addElement(((MenuItem) list.elementAt(i)).url);
		}

		return titles;
	}

	/**
	 * Shows the item menu for the selected bookmark in standalone mode.
	 */
	public final void activate() {
		if (!isStandalone()) {
			return;
		}

		MediaItem b = getState();
		short selected = b.selected;

		if (selected >= 0 && b.kinds[selected] == -120) {
			getPage().showMenu(b, menu);
			getPage().requestFullRepaint();
			return;
		}
	}

	/**
	 * Finds a non-folder item with the same title in the given catalog.
	 * 
	 * @param mi
	 *            the item
	 * @param catalog
	 *            the catalog id
	 * 
	 * @return the same-named item, or null
	 */
	private MenuItem findDuplicate(MenuItem mi, int catalog) {
		if (mi.title == null) {
			return null;
		}

		MenuItem[] items = childrenOf(catalog);
		// The search covers direct children only, and folders (flag 1) never count as duplicates.
		if (mi.title != null && items != null && items.length >= 1) {
			for (int i = 0; i < items.length; i++) {
				if (mi.title.equals(items[i].title) && (!FileUtils.hasFlag(items[i].flags, 1))) {
					return items[i];
				}
			}

			return null;
		}

		return null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ak");
		importBuffer = null;
	}

	public static void staticSuperCleaningRoutine() {
		importBuffer = null;
	}
}
