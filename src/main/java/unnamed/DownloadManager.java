package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

/**
 * The download manager: HTTP download tasks saved into files, with pause, resume (Range request)
 * and restart. Its list rows are codes -122 (unfinished) and -123 (finished).
 */
public final class DownloadManager extends CustomPaintScreen {

    /** Folder that downloads are saved in and the file pickers start at ("/" = not chosen). */
    public static String downloadFolder = "/";

    /**
     * Colour schemes of the list (0 light, 1 dark), each: 0 row, 1 selected row, 2 name,
     * 3 selected name, 4 status, 5 selected status, 6 error status, 7 finished status, 8 bar frame,
     * 9 bar background, 10 bar running, 11 bar waiting, 12 bar paused, 13 bar error, 14 row
     * separator, 15 finished row, 16 section header, 17 background of an unfocused label box.
     */
    public static int[][] colors = {
        { 0xFFFFFF, 0x1C86EE, 0x1C86EE, 0xFFFFFF, 0x666666, 0xE8E8E8, 0xCC0000, 0x228B22, 0x808080,
          0xE8E8E8, 0x1C86EE, 0xB0B0B0, 0xFFA500, 0xCC0000, 0xDDDDDD, 0xF4FFF4, 0x4F94CD, 0xEEEEEE },
        { 0x000000, 0x1C86EE, 0x87CEFA, 0xFFFFFF, 0xAAAAAA, 0xE8E8E8, 0xFF5555, 0x66DD66, 0x808080,
          0x303030, 0x1C86EE, 0x606060, 0xFFA500, 0xFF5555, 0x333333, 0x0A1A0A, 0x87CEFA, 0x222222 } };

    /** Row of {@link #colors} in use. */
    public static int colorScheme = 0;

    // task states = downloadManagerLabels index of their name
    private static final int WAITING = 7;
    private static final int PAUSED = 8;
    private static final int FAILED = 10;
    private static final int RUNNING = 28;
    private static final int DONE = 29;

    // actions (menu ids = downloadManagerLabels index of their label; 7 = fileLabels[7] rename)
    private static final byte ACTION_PAUSE = 3;
    private static final byte ACTION_RESUME = 4;
    private static final byte ACTION_RESTART = 5;
    private static final byte ACTION_DELETE = 6;
    private static final byte ACTION_RENAME = 7;

    /**
     * ActionThread codes: 0 runs resumeTask, 1 runs applyRename.
     */
    private static final byte THREAD_RESUME = 0;
    private static final byte THREAD_RENAME = 1;

    /**
     * The longest name, in characters, that checkName accepts.
     */
    private static final int MAX_NAME = 64;

    private final Vector tasks = new Vector();
    // tasks in the order of the list rows (row Message.index = position here)
    private final Vector rows = new Vector();
    /**
     * Guarded by tasks. It is true from startWorker until nextTask finds nothing waiting, so at
     * most one worker downloads.
     */
    private boolean workerRunning;
    private SoftKey renameCommand;
    private String[] renameArgs;
    private SoftKey saveCommand;
    // what the download dialog saves: a URL to fetch, or bytes already loaded (Save image)
    private String pendingUrl;
    private byte[] pendingData;
    // task the list selects when next rebuilt (a newly added one)
    private Task focusTask;

    /** One download. */
    private static final class Task {
        String url;
        String folder;
        String name;
        // name the server gave when the file had to be saved under another one ('.' -> '_')
        String wantedName;
        long size = -1;
        long done;
        int state = WAITING;
        InputStream in;
        // the task made (or wrote) its file, so deleting the task may delete it
        boolean ownsFile;
    }

    public DownloadManager(MainCanvas host, WebPage window) {
        super(host, window);
        this.openCommand = new SoftKey(WebClient.commandLabels[0], (short) -1);
        this.closeCommand = new SoftKey(WebClient.commandLabels[7], (short) -1);
        this.renameCommand = new SoftKey(WebClient.commandLabels[5], (short) -1);
        this.backCommand = new SoftKey(WebClient.commandLabels[1], (short) -1);
        this.saveCommand = new SoftKey(WebClient.fileLabels[28], (short) -1);
        String[] l = WebClient.downloadManagerLabels;
        this.menu = new Menu(10, -122, host);
        this.menu.addItem(l[3], ACTION_PAUSE, null);
        this.menu.addItem(l[4], ACTION_RESUME, null);
        this.menu.addItem(WebClient.fileLabels[7], ACTION_RENAME, null);
        this.menu.addItem(l[6], ACTION_DELETE, null);
    }

    // ---- entry points for MainCanvas ----

    /**
     * The download dialog (form "ext:dlm-add") over the list: file name, folder picked with the
     * file manager (mode 1), Save. It saves url, or data when the bytes are already loaded.
     */
    public final void showAddForm(String url, byte[] data, String name, long length) {
        this.pendingUrl = url;
        this.pendingData = data;
        MediaItem item = new MediaItem();
        FormWriter w = beginForm(item, "ext:dlm-add", WebClient.fileLabels[23]);
        if (length > 0) {
            w.addLine(WebClient.downloadManagerLabels[17] + ": " + FileUtils.formatSize(length), -1);
            w.newLine();
        }
        w.addLine(WebClient.fileLabels[24], -1);
        byte[] n = FileUtils.encode("n");
        // A missing or empty name is offered as "download".
        w.addField(n, FileUtils.encode(name == null || name.length() == 0 ? "download" : name), n, 1, 0, 128, 0, -1, -1, false);
        w.addLine(WebClient.fileLabels[26], -1);
        // a "Browse..." folder field (12/-121): firing it opens FileBrowser mode 1
        byte[] f = FileUtils.encode("f");
        // The root counts as no folder chosen, so the field starts empty.
        w.addField(f, "/".equals(downloadFolder) ? null : FileUtils.encode(downloadFolder), f, 1, 0, 256, -121, -1, -1, false);
        showForm(item, w, this.saveCommand);
    }

    /** Form page item ("ext:dlm-…") with its title; returns its writer, begun. */
    private static FormWriter beginForm(MediaItem item, String tag, String title) {
        item.setMode(7);
        item.setTag(tag);
        item.kind = 4;
        item.encodedTitle = FileUtils.encode(title);
        FormWriter w = FormWriter.create(item);
        w.setLayout(512, 2);
        w.begin();
        return w;
    }

    /** Ends the form and shows it with left and Back as soft keys. */
    private void showForm(MediaItem item, FormWriter w, SoftKey left) {
        w.end();
        w.finish();
        this.canvas.addItem(item);
        this.canvas.setSoftKeys(left, this.backCommand);
        this.canvas.requestFullRepaint();
    }

    /** Save of the download dialog: a download task for a URL, the file itself for loaded bytes. */
    private void saveForm(MediaItem form) {
        String name = (String) FileUtils.parseParams(form).get("n");
        String folder = null;
        for (int i = 0; i < form.elements.size(); i++) {
            Message m = (Message) form.elements.elementAt(i);
            // The folder is read from the Browse field's element, not from the form parameters. If
            // there are several, the last one wins.
            if (m.type == 12 && m.subtype == -121) {
                folder = m.name;
            }
        }
        // A missing name becomes empty, which checkName rejects.
        name = name == null ? "" : name.trim();
        folder = folderOf(folder);
        String problem = folder == null ? WebClient.fileLabels[27] : checkName(folder, name);
        if (problem != null) {
            this.page.showAlert(problem);
            return;
        }
        // Taken only after the checks pass and cleared at once, so a second Save cannot write the
        // same bytes again.
        byte[] data = this.pendingData;
        this.pendingData = null;
        if (data != null) {
            closeForm();
            this.page.goBack();
            this.page.saveFile(folder, name, data);
            return;
        }
        Task t = new Task();
        t.url = this.pendingUrl;
        t.folder = folder;
        t.name = name;
        this.pendingUrl = null;
        tasks.addElement(t);
        // The next rebuild of the list selects the new task.
        this.focusTask = t;
        closeForm();
        this.page.showAlert(WebClient.fileLabels[37]);
        startWorker();
        refreshList();
    }

    /** Back from a form (dialog, rename) to the list. */
    private void closeForm() {
        this.canvas.setSoftKeys(this.openCommand, this.closeCommand);
        this.canvas.moveFocusTo((byte) -1, true);
        refreshList();
    }

    /** folder with a trailing '/', or null when none was chosen (empty or the root). */
    private static String folderOf(String folder) {
        if (folder == null || folder.length() == 0) {
            return null;
        }
        if (!folder.endsWith("/")) {
            folder = folder + "/";
        }
        // For example, "/e" becomes "/e/" and "/" becomes null.
        return "/".equals(folder) ? null : folder;
    }

    /** True while a task is downloading or waiting for its turn. */
    public final boolean hasActive() {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                int s = ((Task) tasks.elementAt(i)).state;
                if (s == RUNNING || s == WAITING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the task list in the window: rebuilt in item when given (added to the window unless it
     * is the page shown), else in place of the list shown, else as a new page of the window.
     */
    public final void reload(MediaItem item) {
        MediaItem current = this.canvas.getCurrentItem();
        // The list is replaced in place only when no item is given and the page shown is already
        // the list.
        boolean replace = item == null && current != null && "ext:dlm".equals(current.namespace);
        if (item == null) {
            item = new MediaItem();
        }
        // Keeps the selection across rebuilds; a newly added task wins over the current row.
        Task selected = this.focusTask != null ? this.focusTask : selectedTask();
        this.focusTask = null;
        item.setTag("ext:dlm");
        item.encodedTitle = FileUtils.encode(WebClient.downloadManagerLabels[2]);
        item.kind = 4;
        item.flags |= 0x8;
        int[] c = palette();
        Font font = FileUtils.fontFor(item.font);
        // Room for the name line, the status line, 4 pixels of bar, the gaps and the separator. A
        // 15-pixel font gives 39-pixel rows.
        int rowHeight = 2 * font.getHeight() + 9;
        FormWriter w = FormWriter.create(item);
        w.setLayout(512, 2);
        w.begin();
        int select = -1;
        synchronized (tasks) {
            rows.removeAllElements();
            // Pass 0 adds the unfinished tasks (-122), pass 1 the finished ones (-123). rows
            // follows this order, so Message.index points into rows, not into tasks.
            for (int pass = 0; pass < 2; pass++) {
                int count = 0;
                for (int i = 0; i < tasks.size(); i++) {
                    if ((((Task) tasks.elementAt(i)).state == DONE) == (pass == 1)) {
                        count++;
                    }
                }
                w.setColor(c[16], true);
                w.addLine(WebClient.downloadManagerLabels[pass == 0 ? 13 : 12] + " (" + count + ")", -1);
                w.newLine();
                for (int i = 0; i < tasks.size(); i++) {
                    Task t = (Task) tasks.elementAt(i);
                    if ((t.state == DONE) == (pass == 1)) {
                        Message m = new Message((byte) (pass == 0 ? -122 : -123), (byte) 0);
                        m.index = rows.size();
                        m.name = t.name;
                        rows.addElement(t);
                        int e = w.addCustomRow(m, rowHeight);
                        // Selects the wanted task, else the first row.
                        if (t == selected || select < 0) {
                            select = e;
                        }
                    }
                }
            }
        }
        // -1 when there are no tasks.
        item.selected = (short) select;
        w.end();
        w.finish();
        if (replace) {
            // Puts the list in place of the page shown instead of adding another page.
            this.canvas.setItemAt(this.canvas.focusIndex, item);
        }
        else if (item != current) {
            this.canvas.addItem(item);
        }
        this.canvas.setSoftKeys(this.openCommand, this.closeCommand);
        this.canvas.requestFullRepaint();
    }

    // ---- keys, commands and actions ----

    public void handleKey(int n) {
        // An open child or dialog gets every key before the list does.
        if (this.canvas.activeChild != null && this.canvas.activeChild.state == 1) {
            this.canvas.activeChild.handleKey(n);
            return;
        }
        if (this.canvas.dialog != null && this.canvas.dialog.state == 1) {
            this.canvas.dialog.handleKey(n);
            return;
        }
        if (this.canvas.displayMode == 1 && n != -6 && n != -7) {
            // a message box is shown: the page gives it the key
            super.handleKey(n);
            return;
        }
        switch (n) {
            case -6:
                handleCommand(this.canvas.getLeftKey());
                return;
            case -7:
                handleCommand(this.canvas.getRightKey());
                return;
            // 8 and 53 act as fire.
            case 8:
            case 53: {
                // fire on a row pauses a running task and resumes a stopped one
                Task t = selectedTask();
                if (t != null) {
                    if (t.state == RUNNING || t.state == WAITING) {
                        onAction(ACTION_PAUSE, null);
                    }
                    else if (t.state != DONE) {
                        onAction(ACTION_RESUME, null);
                    }
                    return;
                }
                break;
            }
            default:
                break;
        }
        super.handleKey(n);
    }

    public void handleCommand(SoftKey command) {
        if (command == null) {
            return;
        }
        if (command == this.openCommand) {
            this.canvas.activeChild.open(this.canvas);
            this.canvas.requestFullRepaint();
        }
        else if (command == this.closeCommand) {
            // Close first closes an open child; only when there is none does it leave the manager.
            if (this.canvas.activeChild != null && this.canvas.activeChild.state == 1) {
                this.canvas.activeChild.close();
                this.canvas.requestFullRepaint();
                return;
            }
            this.page.goBack();
        }
        else if (command == this.backCommand) {
            // Read before closeForm, which moves the focus away from the form.
            boolean dialog = "ext:dlm-add".equals(this.canvas.getCurrentItem().namespace);
            closeForm();
            if (dialog) {
                // cancelling the download dialog leaves the manager
                this.pendingUrl = null;
                this.pendingData = null;
                this.page.goBack();
            }
        }
        else if (command == this.saveCommand) {
            saveForm(this.canvas.getCurrentItem());
        }
        else if (command == this.renameCommand) {
            MediaItem form = this.canvas.getCurrentItem();
            Hashtable params = FileUtils.parseParams(form);
            String n = (String) params.get("n");
            String h = (String) params.get("h");
            // Any other form, or missing fields, just rebuilds the list.
            if ("ext:dlm-rename".equals(form.namespace) && n != null && h != null) {
                this.renameArgs = new String[] { n, h };
                // Renaming runs on its own thread; the arguments wait for it in renameArgs.
                new ActionThread(THREAD_RENAME, this).start();
            }
            else {
                reload(null);
            }
        }
        else {
            super.handleCommand(command);
        }
    }

    /**
     * Runs a menu action (MainCanvas.runCommand(-122 or -123, id, data) comes here). A confirmed
     * action comes back with the task (or null for all) as data.
     */
    public final void onAction(byte id, Object data) {
        // Without a task as data, the task of the selected row is used.
        Task t = data instanceof Task ? (Task) data : selectedTask();
        switch (id) {
            case ACTION_PAUSE:
                if (t != null) {
                    pause(t);
                }
                break;
            case ACTION_RESUME:
                // Only paused or failed tasks go back to waiting; running and finished tasks are
                // left as they are.
                if (t != null && t.state != DONE && t.state != RUNNING) {
                    t.state = WAITING;
                    startWorker();
                }
                break;
            case ACTION_RESTART:
                // the worker asked (startCommand); the answer yes comes here and this call clears the question
                if (this.canvas.startCommand((byte) -122, id, data)) {
                    return;
                }
                // Stops any read, then fetches again from byte 0 with the size unknown.
                pause(t);
                t.done = 0;
                t.size = -1;
                t.state = WAITING;
                startWorker();
                break;
            case ACTION_DELETE:
                // The first call asks for confirmation and returns. The confirmed call comes back
                // with the task as data.
                if (t == null || this.canvas.startCommand((byte) -123, id, t)) {
                    return;
                }
                remove(t);
                break;
            case ACTION_RENAME:
                if (t != null && t.state == DONE) {
                    showRenameForm(t);
                }
                // Rename shows its own form, so the list is not rebuilt.
                return;
            default:
                return;
        }
        reload(null);
    }

    /** Downloads the waiting tasks one after another (ActionThread 0 runs this). */
    public final void resumeTask() {
        Task t;
        while ((t = nextTask()) != null) {
            download(t);
            if (t.state == DONE) {
                // a box still open (e.g. "Download added") would drop the alert
                WebPage w = this.page.getActiveWindow();
                if (w != null && w.displayMode == 1) {
                    this.page.showNotice(WebClient.fileLabels[38]);
                }
                else {
                    this.page.showAlert(WebClient.fileLabels[38]);
                }
            }
            // The list is rebuilt after every task, whether it finished or not.
            refreshList();
        }
    }

    /** Renames a finished download as the rename form asked (ActionThread 1 runs this). */
    public final void applyRename() {
        // Taken and cleared, so a later rename starts fresh.
        String[] args = this.renameArgs;
        this.renameArgs = null;
        Task t = null;
        synchronized (tasks) {
            for (int i = 0; args != null && i < tasks.size(); i++) {
                Task k = (Task) tasks.elementAt(i);
                // Matched by full path; if several tasks match, the last one wins.
                if ((k.folder + k.name).equals(args[1])) {
                    t = k;
                }
            }
        }
        String problem = t == null ? WebClient.fileLabels[22] : checkName(t.folder, args[0]);
        if (problem == null && FileBrowser.renameFile(args[1], args[0])) {
            // The task takes the new name only after the file was renamed.
            t.name = args[0];
            t.wantedName = null;
            reload(null);
            this.page.showSuccess();
            return;
        }
        reload(null);
        if (problem != null) {
            this.page.showAlert(problem);
        }
        else {
            this.page.showError();
        }
    }

    // ---- painting ----

    /** Paints task row i: name, state with sizes, and a progress bar while unfinished. */
    public void paintCustomCell(byte code, Painter painter, MediaItem item, int i) {
        Task t;
        synchronized (tasks) {
            // The element link gives the index into rows. An index out of range (the list changed
            // since it was built) paints nothing.
            int r = ((Message) item.elements.elementAt(item.links[i])).index;
            if (r < 0 || r >= rows.size()) {
                return;
            }
            t = (Task) rows.elementAt(r);
        }
        int[] c = palette();
        boolean sel = i == item.selected;
        int x = item.xs[i];
        int y = item.ys[i];
        int w = item.widths[i];
        int h = item.heights[i];
        Font font = FileUtils.fontFor(item.font);
        int lineH = font.getHeight();

        painter.setColor(sel ? c[1] : (code == -123 ? c[15] : c[0]));
        painter.fillRect(x, y, w, h);
        // Centres a 15-pixel icon on the first line: lineH 19 puts it at y + 4.
        painter.drawImage(this.page.getIcon(24), x + 1, y + 2 + (lineH - 15 >> 1), 20);

        int tx = x + 18;
        int tw = w - 20;
        painter.setFont(font);
        String name = t.name;
        // A name that does not fit in tw is cut and ends in "..".
        int fit = FileUtils.fitLength(name, tw, item.font);
        if (fit != name.length()) {
            name = FileUtils.ellipsize(name.substring(0, fit), "..");
        }
        painter.setColor(sel ? c[3] : c[2]);
        painter.drawText(name, tx, y + 2, tw, lineH, 1, 2, true);

        // The state value is the index of its label.
        StringBuffer sb = new StringBuffer(WebClient.downloadManagerLabels[t.state]);
        if (t.size > 0 && t.state != DONE) {
            // The percentage is shown only when the size is known: 512 of 2048 bytes gives 25%.
            sb.append(' ').append(t.done * 100 / t.size).append('%');
        }
        sb.append("  ").append(FileUtils.formatSize(t.done));
        if (t.size > 0 && t.state != DONE) {
            sb.append('/').append(FileUtils.formatSize(t.size));
        }
        painter.setColor(t.state == FAILED ? c[6] : t.state == DONE ? c[7] : sel ? c[5] : c[4]);
        painter.drawText(sb.toString(), tx, y + 2 + lineH, tw, lineH, 1, 2, true);

        if (code == -122) {
            int by = y + 4 + 2 * lineH;
            painter.setColor(c[9]);
            painter.fillRect(tx, by, tw, 4);
            if (t.size > 0) {
                painter.setColor(t.state == RUNNING ? c[10] : t.state == WAITING ? c[11] : t.state == PAUSED ? c[12] : c[13]);
                // min keeps the bar inside its frame when more bytes arrived than the size said.
                // The long arithmetic keeps tw * done from overflowing.
                painter.fillRect(tx, by, (int) (tw * Math.min(t.done, t.size) / t.size), 4);
            }
            painter.setColor(c[8]);
            painter.drawRect(tx, by, tw, 4);
        }
        painter.setColor(c[14]);
        painter.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    // ---- helpers ----

    private static int[] palette() {
        // A scheme out of range falls back to scheme 0.
        return colors[colorScheme >= 0 && colorScheme < colors.length ? colorScheme : 0];
    }

    private Task selectedTask() {
        MediaItem item = this.canvas.getCurrentItem();
        if (item == null || item.selected < 0 || item.selected >= item.childCount) {
            return null;
        }
        byte code = item.codes[item.selected];
        if (code != -122 && code != -123) {
            return null;
        }
        synchronized (tasks) {
            int r = ((Message) item.elements.elementAt(item.links[item.selected])).index;
            return r >= 0 && r < rows.size() ? (Task) rows.elementAt(r) : null;
        }
    }

    /** Rebuilds the list unless the window shows one of the forms (details, rename). */
    private void refreshList() {
        MediaItem current = this.canvas.getCurrentItem();
        // A null namespace counts as the list too. The forms keep the list from being rebuilt over
        // them.
        if (current == null || current.namespace == null || "ext:dlm".equals(current.namespace)) {
            reload(null);
        }
    }

    private void startWorker() {
        synchronized (tasks) {
            if (workerRunning) {
                return;
            }
            workerRunning = true;
        }
        new ActionThread(THREAD_RESUME, this).start();
    }

    /** The first waiting task, now marked running; null (worker done) when there is none. */
    private Task nextTask() {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                Task t = (Task) tasks.elementAt(i);
                if (t.state == WAITING) {
                    t.state = RUNNING;
                    workerRunning = true;
                    return t;
                }
            }
            // Cleared under the same lock as the search, so a task added after this starts a new
            // worker and is never missed.
            workerRunning = false;
            return null;
        }
    }

    private void pause(Task t) {
        // Only active tasks pause. The state change ends the read loop, and closing the stream
        // frees a read that is blocked.
        if (t.state == RUNNING || t.state == WAITING) {
            t.state = PAUSED;
            closeQuietly(t);
        }
    }

    private void remove(Task t) {
        int s = t.state;
        // FAILED is set before the close, so the worker's loop stops and its catch does not treat
        // the close as a running failure.
        t.state = FAILED;
        closeQuietly(t);
        tasks.removeElement(t);
        // an unfinished file is useless; a finished one is kept
        if (t.ownsFile && s != DONE) {
            FileBrowser.deleteFile(t.folder + t.name);
        }
    }

    /** Closes the stream t reads from, so its worker stops; not on the caller's thread, as the close may wait for the read. */
    private static void closeQuietly(Task t) {
        final InputStream in = t.in;
        if (in != null) {
            new Thread() {
                public void run() {
                    try {
                        in.close();
                    }
                    catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    /**
     * null when name can be saved in folder, else the alert text: empty, too long, special
     * characters, or the file exists or a task saves under that name.
     */
    private String checkName(String folder, String name) {
        if (name == null || name.trim().length() == 0) {
            return WebClient.fileLabels[25];
        }
        if (name.length() > MAX_NAME) {
            return WebClient.fileLabels[29];
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Control characters and \ / : * ? " < > | are refused.
            if (ch < ' ' || "\\/:*?\"<>|".indexOf(ch) >= 0) {
                return WebClient.fileLabels[30];
            }
        }
        FileHandle f = null;
        try {
            f = FileHandle.open(folder + name, 3);
            if (f.exists()) {
                return WebClient.fileLabels[31];
            }
        }
        catch (Exception e) {
            // An error opening the path is shown together with its message.
            return WebClient.fileLabels[32] + " " + e.getMessage();
        }
        finally {
            closeFile(f);
        }
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                Task k = (Task) tasks.elementAt(i);
                // A task that has not yet made its file can still claim the name.
                if ((k.folder + k.name).equals(folder + name)) {
                    return WebClient.fileLabels[31];
                }
            }
        }
        return null;
    }

    /** Fetches t into its file, from t.done on (a Range request) when part of it is there. */
    private void download(Task t) {
        HttpConnection conn = null;
        OutputStream out = null;
        FileHandle file = null;
        try {
            // Resuming needs the partial file; without it the download starts from 0.
            checkPartial(t);
            String url = t.url;
            int code = 0;
            // Follows up to 6 redirects and sends the Range header again on each hop. If all 6
            // redirect, conn is null and the task fails.
            for (int hop = 0; hop < 6; hop++) {
                conn = (HttpConnection) Connector.open(url, Connector.READ);
                conn.setRequestMethod(HttpConnection.GET);
                if (t.done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + t.done + "-");
                }
                code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // The loop stops on a code outside 300-399, or on a 3xx without a Location.
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                conn.close();
                conn = null;
                url = PageLoader.resolve(url, location);
            }
            if (conn == null) {
                t.state = FAILED;
                return;
            }
            long length = conn.getLength();
            // 206 continues the file at t.done.
            if (code == HttpConnection.HTTP_PARTIAL) {
                t.size = totalOfRange(conn.getHeaderField("Content-Range"), t.done, length);
                if ((file = openTarget(t)) == null) {
                    return;
                }
                out = file.openOutputStream(t.done);
            }
            else if (code == HttpConnection.HTTP_OK) {
                if (t.done > 0) {
                    // the server sent the whole file again: ask whether to start over
                    t.state = PAUSED;
                    conn.close();
                    conn = null;
                    this.canvas.startCommand((byte) -122, ACTION_RESTART, t);
                    return;
                }
                t.size = length;
                if ((file = openTarget(t)) == null) {
                    return;
                }
                // A fresh download writes from byte 0 and drops whatever the file held.
                file.truncate(0);
                out = file.openOutputStream();
            }
            else {
                t.state = FAILED;
                return;
            }
            // Keeps the final URL, so a resume skips the redirects.
            t.url = url;
            // t.in is what closeQuietly closes from another thread to stop this loop.
            t.in = conn.openInputStream();
            byte[] buf = new byte[4096];
            long mark = System.currentTimeMillis();
            int n;
            // The state is checked before each block, so a pause or delete ends the loop.
            while (t.state == RUNNING && (n = t.in.read(buf)) != -1) {
                out.write(buf, 0, n);
                t.done += n;
                long now = System.currentTimeMillis();
                // the list shows the progress about once a second
                if (now - mark >= 1000) {
                    mark = now;
                    this.canvas.requestFullRepaint();
                }
            }
            out.flush();
            if (t.state == RUNNING) {
                // With an unknown size, whatever arrived is the whole file. A short file fails but
                // keeps done, so a resume continues from there.
                if (t.size < 0 || t.done >= t.size) {
                    t.size = t.done;
                    t.state = DONE;
                }
                else {
                    t.state = FAILED;
                }
            }
        }
        catch (Throwable e) {
            // a pause or delete closes the stream under the reader; that is no failure
            if (t.state == RUNNING) {
                t.state = FAILED;
            }
        }
        finally {
            InputStream in = t.in;
            t.in = null;
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
            }
            closeFile(file);
        }
    }

    /** Starts t over (done = 0) when its partial file is gone or shorter than what was fetched. */
    private static void checkPartial(Task t) {
        if (t.done <= 0) {
            return;
        }
        FileHandle file = null;
        try {
            file = FileHandle.open(t.folder + t.name, 3);
            // A partial file that is missing or shorter than done cannot be continued.
            if (!file.exists() || file.getFileSize() < t.done) {
                t.done = 0;
            }
        }
        catch (Exception e) {
            t.done = 0;
        }
        finally {
            closeFile(file);
        }
    }

    /**
     * Opens (creating it when needed) the file of t; null (t failed) when it cannot be made. When
     * the phone refuses the name, the file is saved with '_' for '.' and the user is told to
     * rename it afterwards (fileLabels[35-36]).
     */
    private FileHandle openTarget(Task t) {
        FileHandle file = openFile(t.folder + t.name);
        if (file == null && t.name.indexOf('.') >= 0) {
            String safe = t.name.replace('.', '_');
            file = openFile(t.folder + safe);
            if (file != null) {
                t.wantedName = t.name;
                t.name = safe;
                this.page.showAlert(WebClient.fileLabels[35] + " " + WebClient.fileLabels[36]);
            }
        }
        if (file == null) {
            t.state = FAILED;
        }
        else {
            t.ownsFile = true;
        }
        return file;
    }

    /** The file at path, made when missing; null when it cannot be made. */
    private static FileHandle openFile(String path) {
        FileHandle f = null;
        try {
            f = FileHandle.open(path, 3);
            if (!f.exists()) {
                f.create();
            }
            return f;
        }
        catch (Exception e) {
            closeFile(f);
            return null;
        }
    }

    private static void closeFile(FileHandle f) {
        try {
            if (f != null && !f.isClosed()) {
                f.close();
            }
        }
        catch (Exception e) {
        }
    }

    /** Total size from "Content-Range: bytes a-b/total", else offset + length (or -1). */
    private static long totalOfRange(String range, long offset, long length) {
        if (range != null) {
            int slash = range.lastIndexOf('/');
            if (slash >= 0) {
                try {
                    // "bytes 100-199/1000" gives 1000. A "*" total fails to parse and falls back,
                    // giving 100 + 100 = 200 for a 100-byte body.
                    return Long.parseLong(range.substring(slash + 1).trim());
                }
                catch (NumberFormatException e) {
                }
            }
        }
        // Unknown when the server gives no length.
        return length < 0 ? -1 : offset + length;
    }

    /** Form "ext:dlm-rename": "n" the new name (the wanted name when '_' replaced '.'), "h" the path. */
    private void showRenameForm(Task t) {
        MediaItem item = new MediaItem();
        FormWriter w = beginForm(item, "ext:dlm-rename", WebClient.fileLabels[7]);
        w.addLine(t.folder + t.name, -1);
        w.newLine();
        byte[] n = FileUtils.encode("n");
        // The wanted name is offered when the file had to be saved with '_' for '.'.
        w.addField(n, FileUtils.encode(t.wantedName != null ? t.wantedName : t.name), n, 4, 0, 512, 18, -1, -1, false);
        byte[] h = FileUtils.encode("h");
        // The current path goes in field "h", so applyRename can find the task by it.
        w.addTextField(h, FileUtils.encode(t.folder + t.name), -1, h);
        showForm(item, w, this.renameCommand);
    }
}
