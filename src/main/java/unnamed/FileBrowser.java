/*
 * Shows a file system browser screen on the canvas. loadDirectory lists a directory, or the
 * storage roots at "/", through FileHandle; it writes one row per entry into a MediaItem with
 * FormWriter and adds that item to the canvas, and paintItem draws each row with an icon and a
 * clipped name. handleKey, handleCommand and handleAction route key presses, soft keys and menu
 * actions: they move between folders with navigate and, in mode 0, copy, paste, rename, delete and
 * show attributes; in modes 1 and 2 they hand a chosen folder or file back to the page. Paste,
 * rename and delete are started on an ActionThread, while paste, applyRename and deleteSelected do
 * the file work and reload the listing. These methods share currentPath, the clipboard fields,
 * renameArgs and the static lastDirectory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Uses the inherited canvas, page, menu, openCommand, closeCommand and currentPath members of
 * BaseScreen.
 */
public final class FileBrowser extends BaseScreen
{
    /**
     * Action codes passed to handleAction. The mode-0 menu uses the literals 21, 23, 24 and 25,
     * and buildMenu and handleKey use the literals 100 to 102, so those literals must stay equal
     * to these constants.
     */
    private static final byte ACTION_OPEN = 1;
    private static final byte ACTION_SELECT_FOLDER = 100;
    private static final byte ACTION_CLOSE = 101;
    private static final byte ACTION_START_PASTE = 3;
    private static final byte ACTION_START_RENAME = 24;
    private static final byte ACTION_ATTRIBUTES = 25;
    private static final byte ACTION_START_COPY = 23;
    private static final byte ACTION_DELETE = 21;
    private static final byte ACTION_SELECT_FILE = 102;
    private static final byte ACTION_CLEAR_SELECTION = 103;
    /**
     * Values of mode; 0 is the full file manager and has no constant of its own.
     */
    private static final byte MODE_UPLOAD = 1;
    private static final byte MODE_RAW = 2;
    
    /**
     * Operation codes given to each ActionThread started for paste, rename and delete.
     */
    private static final byte THREAD_PASTE = 0;
    private static final byte THREAD_RENAME = 1;
    private static final byte THREAD_DELETE = 2;
    
    /**
     * Built only in mode 0: renameCommand confirms the rename form and backCommand leaves the
     * rename or attribute form.
     */
    private SoftKey renameCommand = null;
    private SoftKey backCommand = null;
    /**
     * A String[] of {new name, full path}, read from the rename form's "n" and "h" fields in
     * handleCommand and unpacked by applyRename.
     */
    private Object renameArgs = null;
    /**
     * Full path and bare name of the file picked by the copy action; paste writes a copy of
     * clipboardPath to currentPath + clipboardName. Both stay null until a file is copied.
     */
    private String clipboardPath = null;
    private String clipboardName = null;
    
    // directory shown when the browser was last left
    public static String lastDirectory;
    
    /**
     * One of 0, MODE_UPLOAD or MODE_RAW, cast from the constructor argument. It decides the menu,
     * what selecting a file row does, and whether leaving stores a folder back.
     */
    private byte mode = 0;
    /**
     * Up to five shortcut rows that buildRootEntries builds once and shows at the top of the root
     * listing; null slots are skipped there.
     */
    private MenuItem[] rootEntries;
    
    static {
        // Registers the class with MultiME under "f" and starts the remembered folder at the root
        // list; staticClinitSuperClone repeats both steps.
        MultiME.classLoaded("f");
        lastDirectory = "/";
    }
    
    /**
     * Mode 0 is the full file manager with a file action submenu. Upload and raw modes start from
     * the shared DownloadManager.downloadFolder path and only pick a folder or a file.
     */
    public FileBrowser(final MainCanvas mainCanvas, final WebPage webPage, final int n) {
        super(mainCanvas, webPage);
        // Any value other than 0, 1 or 2 builds no menu and sets no soft keys.
        this.mode = (byte)n;
        this.currentPath = "/";
        if (this.mode == 0) {
            // Mode 0 reopens the folder that was current when a browser last left through end().
            this.currentPath = FileBrowser.lastDirectory;
            super.openCommand = new SoftKey(WebClient.commandLabels[0], (short)(-1));
            super.closeCommand = new SoftKey(WebClient.commandLabels[7], (short)(-1));
            this.renameCommand = new SoftKey(WebClient.commandLabels[5], (short)(-1));
            this.backCommand = new SoftKey(WebClient.commandLabels[1], (short)(-1));
            final FileBrowser fileBrowser = this;
            final String[] fileLabels = WebClient.fileLabels;
            // The -121 here equals the group value handleKey requires on a selected row and the
            // value handed to startCommand for delete.
            fileBrowser.menu = new Menu(10, -121, fileBrowser.page);
            // The fileLabels[8] item, with action 0, is the parent under which delete, copy,
            // rename and attributes are added; paste and close sit at the top level.
            final MenuItem addItem = fileBrowser.menu.addItem(fileLabels[8], (byte)0, null);
            fileBrowser.menu.addItem(fileLabels[4], (byte)21, addItem);
            fileBrowser.menu.addItem(fileLabels[5], (byte)23, addItem);
            fileBrowser.menu.addItem(fileLabels[7], (byte)24, addItem);
            fileBrowser.menu.addItem(fileLabels[9], (byte)25, addItem);
            fileBrowser.menu.addItem(fileLabels[6], ACTION_START_PASTE, null);
            fileBrowser.menu.addItem(fileLabels[20], ACTION_CLOSE, null);
            this.setSoftKeys(super.openCommand, super.closeCommand);
        }
        else if (this.mode == MODE_UPLOAD) {
            // Upload and raw modes open in the shared download folder instead of lastDirectory.
            this.currentPath = DownloadManager.downloadFolder;
            super.openCommand = new SoftKey(WebClient.commandLabels[0], (short)(-1));
            super.closeCommand = new SoftKey(WebClient.commandLabels[7], (short)(-1));
            this.buildMenu(1);
            this.setSoftKeys(super.openCommand, super.closeCommand);
        }
        else if (this.mode == MODE_RAW) {
            this.currentPath = DownloadManager.downloadFolder;
            super.openCommand = new SoftKey(WebClient.commandLabels[0], (short)(-1));
            super.closeCommand = new SoftKey(WebClient.commandLabels[7], (short)(-1));
            this.buildMenu(MODE_RAW);
            this.setSoftKeys(super.openCommand, super.closeCommand);
        }
        // Built once per browser and reused each time the root list is shown.
        this.rootEntries = buildRootEntries();
    }
    
    public final void setSoftKeys(final SoftKey left, final SoftKey right) {
        // At the root list only the right key is shown; in any folder both keys are shown.
        if (this.isRoot()) {
            super.canvas.setSoftKeys(null, right);
            return;
        }
        super.canvas.setSoftKeys(left, right);
    }
    
    public final void reload(final MediaItem item) {
        // Re-lists currentPath into the given item instead of a new one.
        this.loadDirectory(item, this.currentPath);
    }
    
    private final boolean isRoot() {
        return "/".equals(this.currentPath);
    }
    
    /**
     * Makes path the current folder only if it lists. A path that cannot be opened or listed falls
     * back to the root list from listRoots; if that also yields nothing, an alert or error is
     * shown and the browser closes. Paths are expected to end in '/', as navigate builds them,
     * because child paths are made by plain concatenation.
     */
    private void loadDirectory(MediaItem item, String path) {
        String[] list = null;
        FileHandle fileHandle = null;
        try {
            if (!"/".equals(path)) {
                fileHandle = FileHandle.open(path, 3);
                try {
                    if (fileHandle != null) {
                        list = fileHandle.list();
                    }
                }
                catch (Exception ex) {
                    // Any failure while listing, like a null list, drops back to the root list
                    // instead of failing outright.
                    path = "/";
                }
                if (list == null) {
                    path = "/";
                }
            }
            if ("/".equals(path)) {
                final FileHandle rootHandle;
                // The handle opened with a null path and -1 serves only for listRoots and is
                // closed at once.
                list = ((rootHandle = FileHandle.open(null, -1)) != null) ? rootHandle.listRoots() : null;
                if (rootHandle != null) {
                    rootHandle.close();
                }
            }
            if (list == null) {
                // With no list at all, the message depends on whether file access is permitted;
                // either way end() stores currentPath and closes the view.
                if (!MainCanvas.isFileAccessAllowed()) {
                    super.page.showAlert(WebClient.alertMessages[50] + WebClient.fileLabels[33]);
                }
                else {
                    super.page.showError();
                }
                this.end();
                return;
            }
            // Reached only with a non-null list, so currentPath changes only to a folder, or "/",
            // that actually listed.
            this.currentPath = path;
            if (item == null) {
                item = new MediaItem();
            }
            // The rename and attribute forms reuse this "ext:fls" tag with "-rename" and
            // "-attribute" added.
            item.setTag("ext:fls");
            item.encodedTitle = FileUtils.encode(this.currentPath);
            item.kind = 4;
            item.flags |= 0x8;
            final FormWriter create;
            (create = FormWriter.create(item)).setLayout(512, 2);
            create.begin();
            // Outside the root a ".." row of kind 3 comes first; at the root the shortcut rows
            // take its place.
            if (!this.isRoot()) {
                create.addEntry(createEntry("..", "..", (byte)3));
            }
            else {
                for (int i = 0; i < this.rootEntries.length; ++i) {
                    if (this.rootEntries[i] != null) {
                        create.addEntry(this.rootEntries[i]);
                    }
                }
            }
            // The listing starts with its first row selected and no photos.
            item.selected = 0;
            item.photoCount = 0;
            // directories are listed in the first pass, files in the second
            for (int n = 0; n < 2; ++n) {
                for (int j = 0; list != null && j < list.length; ++j) {
                    String s = list[j];
                    // b is true for files; a listed name ending in '/' is a directory.
                    final boolean b = !s.endsWith("/");
                    // Keeps directories only in pass 0 and files only in pass 1, so "Music/" is
                    // added in the first pass and "a.txt" in the second.
                    if ((!b || n != 0) && (b || n != 1)) {
                        final int index;
                        // Skips names with a '/' before their last character, such as "a/b/", so
                        // only direct children appear; "Music/" has its only '/' at the end and is
                        // kept.
                        if ((index = s.indexOf('/', 0)) >= 0 && index < s.length() - 1) {
                            continue;
                        }
                        if (!b) {
                            // Directory names lose the trailing '/' for display; getSelectedPath
                            // adds it back from the directory flag.
                            s = s.substring(0, s.length() - 1);
                        }
                        // Kind 1 marks a directory row and kind 0 a file row.
                        create.addEntry(createEntry(s, s, b ? ((byte)0) : ((byte)1)));
                    }
                }
            }
            create.end();
            create.finish();
            super.canvas.addItem(item);
            // Soft keys are refreshed because the root list shows only the right key.
            this.setSoftKeys(super.openCommand, super.closeCommand);
        }
        catch (Exception ex2) {
            this.end();
            // A SecurityException is recognised by its text and gets the same permission alert as
            // above; any other failure shows the generic error. end() runs first, so the view
            // closes in both cases.
            if (ex2.toString().toLowerCase().indexOf("securityexception") != -1) {
                super.page.showAlert(WebClient.alertMessages[50] + WebClient.fileLabels[33]);
            }
            else {
                super.page.showError();
            }
        }
        finally {
            try {
                // The listing handle is closed on every path, and errors from close are ignored.
                if (fileHandle != null && !fileHandle.isClosed()) {
                    fileHandle.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Open passes to the active child. Close steps out of an open child first, then up one folder,
     * then out of the browser. Back restores the listing keys after a form, rename reads the
     * rename form, and any other key goes to the canvas.
     */
    public final void handleCommand(final SoftKey command) {
        if (command == null) {
            return;
        }
        if (command == super.openCommand) {
            super.canvas.activeChild.open(super.canvas);
            super.canvas.requestFullRepaint();
            return;
        }
        if (command == super.closeCommand) {
            // A child in state 1 is closed first; only at "/" does close end the browser and
            // return to the previous page.
            if (super.canvas.activeChild != null && super.canvas.activeChild.state == 1) {
                super.canvas.activeChild.close();
                super.canvas.requestFullRepaint();
                return;
            }
            if (!this.isRoot()) {
                this.navigate(null);
                return;
            }
            this.end();
            super.page.goBack();
        }
        else if (command == this.backCommand) {
            // Leaving a rename or attribute form puts the listing's open and close keys back.
            this.setSoftKeys(super.openCommand, super.closeCommand);
            super.canvas.moveFocusTo((byte)(-1), true);
        }
        else if (command == this.renameCommand) {
            final MediaItem currentItem = super.canvas.getCurrentItem();
            final Hashtable parseParams = FileUtils.parseParams(currentItem);
            // Only the form built for ACTION_START_RENAME is acted on: "n" holds the edited new
            // name and "h" the full path of the file. Both must be present, or no rename starts.
            if (currentItem.namespace.equals("ext:fls-rename")) {
                final String s = (String)parseParams.get("n");
                final String s2 = (String)parseParams.get("h");
                if (s != null && s2 != null) {
                    this.renameArgs = new String[] { s, s2 };
                    new ActionThread(THREAD_RENAME, this).start();
                }
            }
            // The listing is reloaded at once whether or not a rename was started; applyRename
            // reloads it again itself.
            this.navigate("");
        }
        else if (command != null && super.canvas != null) {
            super.canvas.handleCommand(command);
        }
    }
    
    /**
     * Stores currentPath for the next mode-0 browser, then closes the canvas view.
     */
    private final void end() {
        FileBrowser.lastDirectory = this.currentPath;
        super.canvas.closeView();
    }
    
    private boolean hasSelection() {
        // The selected index is -1 when no row is selected.
        return super.canvas.getCurrentItem().selected != -1;
    }
    
    /**
     * Joins currentPath and the selected name, adding '/' for directories: in "/E:/", folder
     * "Music" gives "/E:/Music/" and file "a.txt" gives "/E:/a.txt". A row must be selected.
     */
    private String getSelectedPath() {
        return this.currentPath + this.getSelectedName() + (FileUtils.hasFlag(this.getSelectedAttr(), 1) ? "/" : "");
    }
    
    /**
     * Maps the selected row through indexes to its Message and returns that message's name;
     * selected must be 0 or more.
     */
    private String getSelectedName() {
        final MediaItem currentItem = super.canvas.getCurrentItem();
        final short index = currentItem.indexes[currentItem.selected];
        return ((Message) currentItem.messages.elementAt(index)).name;
    }
    
    /**
     * Runs a menu or key action code. Actions on a row first require a selection and
     * canModifySelected, which refuses rows carrying flag 2, the flag handleKey treats as the up
     * entry.
     */
    public final void handleAction(final byte b) {
        switch (b) {
            case ACTION_OPEN: {
                // Open behaves exactly like pressing key 8 on the selected row.
                this.handleKey(8);
                return;
            }
            case ACTION_CLEAR_SELECTION: {
                // Raw mode's clear item returns an empty string through the page's bookmark list,
                // where SELECT_FILE would add a path, then closes and goes back.
                if (super.page != null) {
                    super.page.getBookmarks().add("");
                }
                this.end();
                super.page.goBack();
                break;
            }
            case ACTION_SELECT_FOLDER: {
                // Only upload mode stores the folder: the page gets currentPath as its upload
                // folder and the shared download folder follows it. Other modes go back without
                // end(), so lastDirectory is left unchanged.
                if (this.mode == MODE_UPLOAD) {
                    super.page.setUploadFolder(this.currentPath);
                    this.end();
                    DownloadManager.downloadFolder = this.currentPath;
                }
                super.page.goBack();
                return;
            }
            case ACTION_CLOSE: {
                this.end();
                super.page.goBack();
                return;
            }
            case ACTION_START_PASTE: {
                // Paste needs a copied name; without one a message is shown and no thread starts.
                if (!this.hasClipboardName()) {
                    super.page.showAlert(WebClient.fileLabels[18]);
                    return;
                }
                new ActionThread(THREAD_PASTE, this).start();
                return;
            }
            case ACTION_START_COPY: {
                // Copy only records the selected file's path and name; no data moves until paste.
                // A directory row gets the error instead.
                final int selectedAttr = this.getSelectedAttr();
                boolean b2 = false;
                if (selectedAttr == -1) {
                    b2 = false;
                }
                if (!FileUtils.hasFlag(selectedAttr, 1)) {
                    b2 = true;
                }
                if (b2) {
                    this.clipboardPath = this.getSelectedPath();
                    this.clipboardName = this.getSelectedName();
                    super.page.showAlert(WebClient.fileLabels[17]);
                    return;
                }
                super.page.showError();
                return;
            }
            case ACTION_DELETE: {
                if (!this.hasSelection() || !this.canModifySelected()) {
                    return;
                }
                // If startCommand returns false the delete thread starts at once; if it returns
                // true nothing more is done here.
                if (!this.canvas.startCommand((byte)(-121), b, null)) {
                    new ActionThread(THREAD_DELETE, this).start();
                    return;
                }
                break;
            }
            case ACTION_START_RENAME: {
                if (!this.hasSelection() || !this.canModifySelected()) {
                    return;
                }
                // Builds a form whose "n" field starts with the current name and whose "h" field
                // holds the full path; handleCommand reads both back when renameCommand is
                // pressed.
                final MediaItem mediaItem = new MediaItem();
                try {
                    mediaItem.setMode(7);
                    mediaItem.setTag("ext:fls" + "-rename");
                    mediaItem.kind = 4;
                    mediaItem.encodedTitle = FileUtils.encode(WebClient.fileLabels[7]);
                    final FormWriter create;
                    (create = FormWriter.create(mediaItem)).setLayout(512, 2);
                    create.begin();
                    create.addLine(this.getSelectedPath(), -1);
                    create.newLine();
                    final byte[] nameKey;
                    // The same encoded "n" serves as this field's key and its label.
                    create.addField(nameKey = FileUtils.encode("n"), FileUtils.encode(this.getSelectedName()), nameKey, 4, 0, 512, 18, -1, -1, false);
                    final byte[] pathKey;
                    create.addTextField(pathKey = FileUtils.encode("h"), FileUtils.encode(this.getSelectedPath()), -1, pathKey);
                    create.end();
                    create.finish();
                    super.canvas.addItem(mediaItem);
                    // The form's keys replace the listing's until back or rename is pressed.
                    this.canvas.setSoftKeys(this.renameCommand, this.backCommand);
                }
                catch (Exception ex) {
                    // On a failure no form is shown, but the finally block still repaints.
                    return;
                }
                finally {
                    this.canvas.requestFullRepaint();
                }
                return;
            }
            case ACTION_ATTRIBUTES: {
                if (!this.hasSelection() || !this.canModifySelected()) {
                    return;
                }
                // Builds a read-only form with the selected row's name, folder, size,
                // last-modified time and read, write and hidden flags. Folders show their whole
                // directory size, files their file size.
                final MediaItem mediaItem = new MediaItem();
                FileHandle open = null;
                try {
                    mediaItem.setMode(7);
                    mediaItem.setTag("ext:fls" + "-attribute");
                    mediaItem.kind = 4;
                    mediaItem.encodedTitle = FileUtils.encode(WebClient.fileLabels[9]);
                    final FormWriter create;
                    (create = FormWriter.create(mediaItem)).setLayout(512, 0);
                    create.begin();
                    create.setColor(1602765, true);
                    create.addLine(WebClient.fileLabels[16] + ':', -1);
                    create.setBold(true);
                    create.addLine(this.getSelectedName(), -1);
                    create.newLine();
                    create.setColor(5215437, true);
                    create.addLine(WebClient.fileLabels[10] + ':', -1);
                    create.setBold(true);
                    create.addLine(this.currentPath, -1);
                    create.newLine();
                    // The handle on the selected path is used only for the size, date and flags,
                    // and the finally block closes it even when building the form fails.
                    open = FileHandle.open(this.getSelectedPath(), 3);
                    create.setColor(6535423, true);
                    create.addLine(WebClient.fileLabels[11] + ':', -1);
                    create.setBold(true);
                    create.addLine(FileUtils.formatSize(open.isDirectory() ? open.getDirectorySize() : open.getFileSize()), -1);
                    create.endGroup();
                    create.addLine(WebClient.fileLabels[12] + ':', -1);
                    create.addLine(FileUtils.formatDate(-1, 0, open.lastModified()), -1);
                    create.endGroup();
                    create.addLine(WebClient.fileLabels[13] + ':', -1);
                    create.addLine(open.canRead() ? "Yes" : "No", -1);
                    create.newLine();
                    create.addLine(WebClient.fileLabels[14] + ':', -1);
                    create.addLine(open.canWrite() ? "Yes" : "No", -1);
                    create.newLine();
                    create.addLine(WebClient.fileLabels[15] + ':', -1);
                    create.addLine(open.isHidden() ? "Yes" : "No", -1);
                    create.newLine();
                    create.end();
                    create.finish();
                    super.canvas.addItem(mediaItem);
                    this.canvas.setSoftKeys(null, this.backCommand);
                }
                catch (Exception ex) {
                    return;
                }
                finally {
                    try {
                        if (open != null && !open.isClosed()) {
                            open.close();
                        }
                    }
                    catch (Exception ex2) {}
                    this.canvas.requestFullRepaint();
                }
                return;
            }
            case ACTION_SELECT_FILE: {
                // Picking a file needs a selection, a modifiable row and a non-directory row; an
                // attribute of -1 also stops it.
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.canModifySelected()) {
                    return;
                }
                final int attr = this.getSelectedAttr();
                boolean b3;
                if (attr == -1) {
                    b3 = false;
                }
                else {
                    b3 = !FileUtils.hasFlag(attr, 1);
                }
                if (!b3) {
                    return;
                }
                // Only raw mode hands the path back, by adding it to the page's bookmark list and
                // setting the shared download folder to currentPath. Other modes just go back.
                if (this.mode == 2) {
                    if (super.page != null) {
                        super.page.getBookmarks().add(this.getSelectedPath());
                        DownloadManager.downloadFolder = this.currentPath;
                    }
                    this.end();
                }
                super.page.goBack();
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Copies the clipboard file into currentPath and reports success or error; the listing is
     * reloaded in both cases.
     */
    public final void paste() {
        if (this.copyClipboardFile()) {
            this.navigate("");
            super.page.showSuccess();
            return;
        }
        this.navigate("");
        super.page.showError();
    }
    
    public final boolean hasClipboardName() {
        // True only for a non-empty clipboardName.
        return this.clipboardName != null && this.clipboardName.length() > 0;
    }
    
    public static final void copyStream(final String s, final OutputStream outputStream, final PageLoader loader, final MediaItem mediaItem, final int n, final int n2, final boolean b) throws IOException {
        byte[] array = null;
        ByteArrayInputStream byteArrayInputStream = null;
        InputStream openInputStream = null;
        FileHandle open = null;
        try {
            if (b) {
                if (mediaItem != null && mediaItem.photos != null) {
                    array = (byte[])mediaItem.photos.elementAt(Integer.parseInt(s.substring("photo://".length(), s.indexOf(".png"))));
                }
                if (array != null) {
                    openInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(array));
                }
            }
            else if (!(open = FileHandle.open(s, 3)).isDirectory() && open.exists()) {
                openInputStream = open.openInputStream();
            }
            if (openInputStream != null) {
                // Data is copied in 10240-byte chunks.
                final byte[] array2 = new byte[10240];
                final StringBuffer sb = new StringBuffer(WebClient.downloadManagerLabels[24]);
                // Total shown in the status: the photo array length, or the file size.
                final long n3 = b ? array.length : open.getFileSize();
                int read;
                int i = 0;
                // n4 starts at 0, so the first chunk always updates the status; after that it
                // updates at most about once a second.
                long n4 = 0L;
                // Copying also stops when loader reports it is no longer running. A read or write
                // error is passed on to the caller; any other Throwable is swallowed.
                while ((read = openInputStream.read(array2)) != -1 && loader.isRunning()) {
                    outputStream.write(array2, 0, read);
                    i += read;
                    if (System.currentTimeMillis() - n4 > 1000L) {
                        sb.setLength(WebClient.downloadManagerLabels[24].length());
                        // The batch counter appears only when n2 is more than 1; for example n 0
                        // and n2 3 give " [1/3] " before "done/total".
                        if (n2 > 1) {
                            sb.append(" [").append(n + 1).append('/').append(n2).append("] ");
                        }
                        sb.append(FileUtils.formatSize((long)i)).append('/').append(FileUtils.formatSize(n3));
                        final String string = sb.toString();
                        // The status is set only while the loader is still running.
                        if (loader.isRunning()) {
                            loader.setStatus(string);
                        }
                        n4 = System.currentTimeMillis();
                    }
                }
                FileUtils.flushAll();
            }
        }
        catch (Throwable t) {
            if (t instanceof IOException) {
                throw (IOException)t;
            }
        }
        finally {
            // Closes the streams and the file handle, ignoring close errors.
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (Exception ex) {}
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (IOException ex2) {}
            }
            if (open != null && !open.isClosed()) {
                try {
                    open.close();
                }
                catch (IOException ex3) {}
            }
        }
    }
    
    /**
     * Pasting into the root list is refused because the root holds only mount entries, and so is
     * pasting a file onto itself. The target is currentPath + clipboardName and is created when it
     * does not already exist.
     */
    private final boolean copyClipboardFile() {
        // For example, a clipboardPath of "/E:/a.txt" pasted while in "/E:/" targets "/E:/a.txt"
        // itself and is refused.
        if (this.clipboardName == null || this.clipboardName.length() == 0 || this.isRoot() || (this.currentPath + this.clipboardName).equals(this.clipboardPath)) {
            return false;
        }
        FileHandle target = null;
        FileHandle source = null;
        OutputStream openOutputStream = null;
        InputStream openInputStream = null;
        boolean b;
        try {
            target = FileHandle.open(this.currentPath + this.clipboardName, 3);
            source = FileHandle.open(this.clipboardPath, 3);
            // An existing target is reused; only a missing one is created.
            if (!target.exists()) {
                target.create();
            }
            openInputStream = source.openInputStream();
            openOutputStream = target.openOutputStream();
            // The loop stops when read returns 0 or -1.
            final byte[] array = new byte[1024];
            int read;
            while ((read = openInputStream.read(array, 0, array.length)) > 0) {
                openOutputStream.write(array, 0, read);
            }
            // The streams are closed before b is set, so a failing close makes the paste report
            // failure; the finally block closes them again and ignores errors.
            openInputStream.close();
            openOutputStream.close();
            b = true;
        }
        catch (Exception ex2) {
            b = false;
        }
        finally {
            try {
                if (openInputStream != null) {
                    openInputStream.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (openOutputStream != null) {
                    openOutputStream.close();
                }
            }
            catch (Exception ex2) {}
            try {
                if (source != null && !source.isClosed()) {
                    source.close();
                }
            }
            catch (Exception ex3) {}
            try {
                if (target != null && !target.isClosed()) {
                    target.close();
                }
            }
            catch (Exception ex4) {}
        }
        return b;
    }
    
    /**
     * renameArgs[1] is the path and renameArgs[0] the new name, matching renameFile(path,
     * newName); renameArgs must already be set by handleCommand.
     */
    public final void applyRename() {
        final String[] array = (String[])this.renameArgs;
        if (renameFile(array[1], array[0])) {
            this.navigate("");
            super.page.showSuccess();
            return;
        }
        this.navigate("");
        super.page.showError();
    }
    
    /**
     * Renames the file at path s to the name s2. Both strings must pass FileUtils.isValidName,
     * otherwise false is returned without opening anything. Any exception from open or rename
     * gives false, and the handle is closed either way.
     */
    public static boolean renameFile(final String s, final String s2) {
        boolean b = false;
        FileHandle open = null;
        try {
            if (!FileUtils.isValidName(s) || !FileUtils.isValidName(s2)) {
                return b;
            }
            (open = FileHandle.open(s, 3)).rename(s2);
            b = true;
        }
        catch (Exception ex) {
            b = false;
        }
        finally {
            try {
                if (open != null && !open.isClosed()) {
                    open.close();
                }
            }
            catch (Exception ex2) {}
        }
        return b;
    }
    
    /**
     * Deletes the selected row's full path, then reloads and reports; a row must still be selected
     * when this runs.
     */
    public final void deleteSelected() {
        if (deleteFile(this.getSelectedPath())) {
            this.navigate("");
            super.page.showSuccess();
            return;
        }
        this.navigate("");
        super.page.showError();
    }
    
    /**
     * Returns false for an Exception and true for any other Throwable; the handle is closed in
     * finally.
     */
    public static boolean deleteFile(final String s) {
        FileHandle open = null;
        try {
            (open = FileHandle.open(s, 3)).delete();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        catch (Throwable t) {
            return true;
        }
        finally {
            try {
                if (open != null && !open.isClosed()) {
                    open.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * An open child, then an open dialog, gets the key first. -6 and -7 run the left and right
     * soft keys, -8 deletes, and 8 and 53 select the current row. Keys not consumed here go on to
     * canvas.sendKeyRelease.
     */
    public final void handleKey(final int n) {
        if (super.canvas.activeChild != null && super.canvas.activeChild.state == 1) {
            super.canvas.activeChild.handleKey(n);
            return;
        }
        if (super.canvas.dialog != null && super.canvas.dialog.state == 1) {
            super.canvas.dialog.handleKey(n);
            return;
        }
        switch (n) {
            case -6: {
                this.handleCommand(super.canvas.getLeftKey());
                return;
            }
            case -7: {
                this.handleCommand(super.canvas.getRightKey());
                return;
            }
            // Key -8 requests a delete; the confirm box answers it.
            case -8: {
                this.handleAction((byte)21);
                return;
            }
            case 8:
            case 53: {
                final MediaItem item;
                final short selected;
                boolean handled;
                // Only rows in group -121 are handled here; a row from another group falls through
                // to sendKeyRelease, while no selection at all consumes the key.
                if ((selected = (item = super.canvas.getCurrentItem()).selected) >= 0) {
                    if (item.groups[selected] != -121) {
                        handled = false;
                    }
                    else {
                        final byte b = item.types[selected];
                        final Message message = (Message)item.messages.elementAt(item.indexes[selected]);
                        // Type 1 rows are folders: flag 2 moves up as ".." does, and any other
                        // folder is entered by name.
                        if (b == 1) {
                            if (FileUtils.hasFlag(message.buffer[0], 2)) {
                                this.navigate(null);
                            }
                            else {
                                this.navigate(message.name);
                            }
                        }
                        else if (b == 0) {
                            // A file row in upload mode picks the current folder and in raw mode
                            // picks the file; in mode 0 the key is consumed and nothing happens.
                            if (this.mode == 1) {
                                this.handleAction((byte)100);
                            }
                            else if (this.mode == MODE_RAW) {
                                this.handleAction((byte)102);
                            }
                        }
                        handled = true;
                    }
                }
                else {
                    handled = true;
                }
                if (!handled) {
                    break;
                }
                return;
            }
            default:
                break;
        }
        super.canvas.sendKeyRelease(n);
    }
    
    /**
     * False with no selection or for a row with flag 2, which handleKey treats as the up entry.
     */
    public final boolean canModifySelected() {
        final int selectedAttr;
        if ((selectedAttr = this.getSelectedAttr()) == -1) {
            return false;
        }
        return !FileUtils.hasFlag(selectedAttr, 2);
    }
    
    /**
     * Attribute byte of the selected row, taken from the first byte of its Message buffer, or -1
     * when nothing is selected. Flag 1 marks a directory for getSelectedPath.
     */
    private final int getSelectedAttr() {
        final MediaItem currentItem;
        final short selected;
        if ((selected = (currentItem = super.canvas.getCurrentItem()).selected) < 0) {
            return -1;
        }
        return ((Message) currentItem.messages.elementAt(currentItem.indexes[selected])).buffer[0];
    }
    
    /**
     * null moves to the parent (nothing happens at root), "" reloads currentPath, and any other
     * name enters currentPath + name with '/' added when missing, so "/E:/" and "Music" load
     * "/E:/Music/".
     */
    private void navigate(final String s) {
        final StringBuffer sb = new StringBuffer(30);
        if (s == null) {
            if (this.isRoot()) {
                return;
            }
            sb.append(parentPath(this.currentPath));
        }
        else {
            sb.append(this.currentPath).append(s);
            if (!"".equals(s) && !s.endsWith("/")) {
                sb.append('/');
            }
        }
        this.loadDirectory(null, sb.toString());
        super.canvas.requestFullRepaint();
    }
    
    /**
     * Cuts s just after its second-to-last '/', scanning from the end: "/E:/Music/" has its last
     * '/' at 9 and the one before at 3, giving "/E:/", and "/E:/" gives "/". navigate calls it
     * only when not at root.
     */
    private static String parentPath(final String s) {
        String substring = s;
        int n = 0;
        for (int i = s.length() - 1; i >= 0; --i) {
            if (s.charAt(i) == '/') {
                if (n == 1) {
                    n = i;
                    break;
                }
                ++n;
            }
        }
        if (n >= 0) {
            substring = substring.substring(0, n + 1);
        }
        return substring;
    }
    
    /**
     * Draws row n: selection background, icon and name. The first 15 pixels form the icon column,
     * so the highlight and text start at x + 15.
     */
    public static final void paintItem(final Painter painter, final MediaItem mediaItem, final int n, final int background, final MainCanvas mainCanvas) {
        final Message message = (Message)mediaItem.messages.elementAt(mediaItem.indexes[n]);
        final boolean b = n == mediaItem.selected;
        final short n2 = mediaItem.xs[n];
        final int n3 = mediaItem.ys[n];
        final int height = mediaItem.heights[n];
        // Centres a 15-pixel icon: a row 25 high puts it at y + 5.
        final int iconY = n3 + (height - 15 >> 1);
        if (b) {
            painter.save();
            painter.setColor(background);
            painter.fillRect(n2 + 15, n3, mediaItem.widths[n] - 15, height);
            painter.restore();
        }
        Image image = null;
        // Folders (subtype 1) use icon 23 when they carry flag 2 and icon 22 otherwise; files
        // (subtype 0) use icon 24.
        if (message.subtype == 1) {
            if (FileUtils.hasFlag(message.buffer[0], 2)) {
                image = mainCanvas.getIcon(23);
            }
            else {
                image = mainCanvas.getIcon(22);
            }
        }
        else if (message.subtype == 0) {
            image = mainCanvas.getIcon(24);
        }
        painter.drawImage(image, n2, iconY, 20);
        if (b) {
            // Text is white on the highlight.
            painter.setColor(16777215);
        }
        else {
            painter.setColor(1869550);
        }
        String s = null;
        try {
            s = FileUtils.decodeText(message.data);
        }
        catch (IOException ex) {}
        final int fitLength;
        // Names too wide for the row width minus 15 are cut to the length that fits and ellipsized
        // with "..".
        if ((fitLength = FileUtils.fitLength(s, mediaItem.widths[n] - 15, mediaItem.font)) != s.length()) {
            s = FileUtils.ellipsize(s.substring(0, fitLength), "..");
        }
        painter.setFont(FileUtils.fontFor(mediaItem.font));
        painter.drawText(s, n2 + 15, n3, mediaItem.widths[n] - 15, height, 1, 2, true);
    }
    
    /**
     * Upload mode gets choose-folder and close; raw mode gets choose-file, clear and close.
     */
    private final void buildMenu(final int n) {
        final String[] fileLabels = WebClient.fileLabels;
        this.menu = new Menu(10, -121, this.page);
        if (n == 1) {
            this.menu.addItem(fileLabels[19], (byte)100, null);
            this.menu.addItem(fileLabels[20], (byte)101, null);
        }
        else if (n == MODE_RAW) {
            this.menu.addItem(fileLabels[21], (byte)102, null);
            this.menu.addItem(fileLabels[46], (byte)103, null);
            this.menu.addItem(fileLabels[20], (byte)101, null);
        }
    }
    
    /**
     * Fills five slots: graphics, music, tones, photos and videos. When FileUtils.fileApi is 0, or
     * 3 with a variant other than 1, names and paths come from the FileConnection fileconn.dir
     * system properties. Variant 1 of api 3 uses three fixed "Nand/" folders, and any other api
     * gives none. Slots without a path stay null.
     */
    private static MenuItem[] buildRootEntries() {
        final MenuItem[] array = new MenuItem[5];
        final String[] array2 = new String[5];
        final String[] array3 = new String[5];
        if (FileUtils.fileApi == 0 || (FileUtils.fileApi == 3 && FileUtils.fileApiVariant != 1)) {
            array2[0] = FileUtils.getSystemProperty("fileconn.dir.graphics.name");
            array3[0] = FileUtils.getSystemProperty("fileconn.dir.graphics");
            array2[1] = FileUtils.getSystemProperty("fileconn.dir.music.name");
            array3[1] = FileUtils.getSystemProperty("fileconn.dir.music");
            array2[2] = FileUtils.getSystemProperty("fileconn.dir.tones.name");
            array3[2] = FileUtils.getSystemProperty("fileconn.dir.tones");
            array2[3] = FileUtils.getSystemProperty("fileconn.dir.photos.name");
            array3[3] = FileUtils.getSystemProperty("fileconn.dir.photos");
            array2[4] = FileUtils.getSystemProperty("fileconn.dir.videos.name");
            array3[4] = FileUtils.getSystemProperty("fileconn.dir.videos");
            final String substring = "file://";
            try {
                for (int i = 0; i < array2.length; ++i) {
                    array2[i] = baseName(array2[i]);
                    if (array2[i] == null || (array2[i] != null && array2[i].charAt(0) <= '\u0100')) {
                        array2[i] = WebClient.fileLabels[i + 41];
                    }
                }
                final int length = substring.length();
                for (int j = 0; j < array3.length; ++j) {
                    if (array3[j] != null && array3[j].startsWith(substring)) {
                        array3[j] = array3[j].substring(length + 1);
                    }
                }
            }
            catch (Exception ex) {}
        }
        else if (FileUtils.fileApi == 3 && FileUtils.fileApiVariant == 1) {
            // Labels 41, 42 and 45 are the ones the other branch gives the graphics, music and
            // videos slots; tones and photos stay null.
            array2[0] = WebClient.fileLabels[41];
            array3[0] = "Nand/picture/";
            array2[1] = WebClient.fileLabels[42];
            array3[1] = "Nand/music/";
            array2[2] = WebClient.fileLabels[45];
            array3[2] = "Nand/video/";
        }
        for (int k = 0; k < array2.length; ++k) {
            array[k] = createEntry(array2[k], array3[k], (byte)1);
        }
        return array;
    }
    
    /**
     * A null path gives null, which loadDirectory skips. The kind is stored in flags: 0 for a
     * file, 1 for a folder, 3 for "..".
     */
    private static MenuItem createEntry(final String label, final String path, final byte kind) {
        if (path == null) {
            return null;
        }
        final MenuItem bookmark;
        (bookmark = new MenuItem()).url = path;
        bookmark.text = label;
        bookmark.flags = kind;
        return bookmark;
    }
    
    /**
     * Returns the last path segment, ignoring a trailing '/', so "root/Images/" gives "Images";
     * null and strings of length 0 or 1 come back unchanged. 47 is '/'.
     */
    private static String baseName(String substring) {
        if (substring == null || substring.length() <= 1) {
            return substring;
        }
        try {
            if (substring.endsWith("/")) {
                substring = substring.substring(0, substring.length() - 1);
            }
            final int lastIndex;
            if ((lastIndex = substring.lastIndexOf(47)) >= 0 && lastIndex < substring.length()) {
                substring = substring.substring(lastIndex + 1);
            }
        }
        catch (Exception ex) {}
        return substring;
    }
    
    /**
     * Repeats the two steps of the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
        lastDirectory = "/";
    }
    
    /**
     * Clears lastDirectory; staticClinitSuperClone sets it back to "/".
     */
    public static void staticSuperCleaningRoutine() {
        lastDirectory = null;
    }
    
}
