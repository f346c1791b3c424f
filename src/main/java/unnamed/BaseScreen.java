package unnamed;

/**
 * A screen shown inside a WebPage (bookmarks, file manager, downloads): it owns the page's
 * menu and soft keys and gets the page's keys and commands first.
 */
public abstract class BaseScreen {

    /** The host canvas; BookmarkPage calls it client, FileBrowser page. */
    protected MainCanvas client;
    protected MainCanvas page;
    /** The WebPage the screen is shown in; BookmarkPage calls it context, FileBrowser canvas. */
    protected WebPage context;
    protected WebPage canvas;

    /** Screen menu handed to the page (FileBrowser sets menu, BookmarkPage pageMenu). */
    protected Menu menu;
    protected Menu pageMenu;
    /** Standard "Menu" (left) and "Back" (right) commands; FileBrowser calls them open/close. */
    protected SoftKey selectCommand;
    protected SoftKey backCommand;
    protected SoftKey openCommand;
    protected SoftKey closeCommand;

    /** Soft keys while the screen is the focused item's screen. */
    public SoftKey leftCommand;
    public SoftKey rightCommand;

    /** Path (folder) the screen shows. */
    protected String currentPath;
    /** BookmarkPage's own item when it runs without a page; nothing sets it, so it stays null. */
    public MediaItem browseState;

    protected BaseScreen(MainCanvas host, WebPage page) {
        this.client = host;
        // Each pair of aliases holds the same object, so a subclass may use either name: client
        // and page hold the host, context and canvas the WebPage.
        this.page = host;
        this.context = page;
        this.canvas = page;
    }

    /** The menu the page opens with the select command. */
    public final Menu screenMenu() {
        // menu takes precedence over pageMenu; the result is null only when a subclass set
        // neither.
        return menu != null ? menu : pageMenu;
    }

    /** The screen's own "Menu" command, the one that opens screenMenu(). */
    public final SoftKey menuKey() {
        // openCommand takes precedence over selectCommand, in the same way as screenMenu().
        return openCommand != null ? openCommand : selectCommand;
    }

    /** Stores the soft keys; subclasses override it to route them through the page. */
    public void setSoftKeys(SoftKey left, SoftKey right) {
        setCommands(left, right);
    }

    /** Called by the page: stores the soft keys only, so it cannot loop back into the page. */
    public final void setCommands(SoftKey left, SoftKey right) {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    /** A key the page passes on; by default the page handles it itself. */
    public void handleKey(int key) {
        context.sendKeyRelease(key);
    }

    /** A soft-key command from the page. */
    public void onCommand(SoftKey command) {
        handleCommand(command);
    }

    /** By default a command goes back to the page's own handling. */
    public void handleCommand(SoftKey command) {
        context.handleCommand(command);
    }
}
