package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.FakeDisplay;

/**
 * The browser's main Canvas: holds the WebPage windows, paints the active one, routes keys, pointer
 * events and commands to it, and runs the screens and actions the windows ask for by id.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {

   /** Menu type of the host menus: a pick comes back as showScreen(id). */
   private static final int MENU_TYPE = 0;

   /** Name of the record store that keeps the open windows between runs. */
   public static String sessionFile = StoreHelper.storeNames[StoreHelper.SESSION];
   /** Active window of the session readSession read last. */
   private static int savedActive;
   private static final String HOME_URL = "ext:start";
   private static final String SETTINGS_URL = "ext:set";
   private static final int MAX_WINDOWS = 5;
   private static final int MAX_HISTORY = 20;
   private static final int MAX_CACHED_IMAGES = 40;

   private static MainCanvas instance;

   // ---- layout (recomputed from getWidth()/getHeight() and the font) ----
   public static int screenWidth;
   /** Height of the content viewport (between the title band and the status band). */
   public static int screenHeight;
   public static int contentTop;
   public static int contentHeight;
   public static int contentWidth;
   public static int viewWidth;
   public static int bodyHeight;
   public static int halfWidth;
   public static int sideWidth;
   public static int margin;
   public static int scrollBarWidth;
   public static int scrollMargin;
   public static byte borderWidth;
   public static int softKeyTop;
   public static int softKeyHeight;
   public static int rowSpacing;
   public static int tabBarHeight;
   public static int tabBarWidth;
   public static int rowHeight;
   public static int headerTop;
   public static int headerHeight;
   public static int headerY;
   public static int panelW;
   public static int panelBottom;
   public static int popupTop;
   public static int maxPopupHeight;
   public static int barY;
   public static int barSize;
   public static int fullHeight;
   public static int statusHeight;
   public static int overlayX;
   public static int overlayY;
   public static int overlayExtent;
   public static int tapSlop;
   public static int tapSlopX;
   public static int tapSlopY;
   public static int[] rowBounds = new int[2];
   public static int[] columnBounds = new int[2];
   public static int[] edgeBounds = new int[2];
   public static int[] scrollBounds = new int[2];
   private static int titleHeight;

   // ---- theme ----
   /** Theme colours; colors, iconImages, themeColors and palette are one array. */
   public static int[] colors = new int[64];
   public static int[] iconImages = colors;
   public static int[] themeColors = colors;
   public static int[] palette = colors;
   public static int defaultColor = 0xFFFFFF;
   public static int backgroundColor = 0xFFFFFF;
   public static int highlightColor = 0x1C86EE;
   /** Skin index: 0 black, 1 pink, 2 classic, 3 night, 4 new year (displayLabels[1..5]). */
   public static int theme;
   public static int displayType;
   public static int screenMode;
   public static int colorMode;
   /** 2 while images are switched off (queued image loads are skipped). */
   public static int viewMode;
   public static byte selectStyle;

   // ---- fonts ----
   public static int font;
   public static int defaultFont;
   public static int fontId;
   public static Font context;

   // ---- input state ----
   public static boolean needsRepaint;
   public static boolean keyActivity;
   public static boolean dragPending;
   public static boolean longPressPending;
   public static boolean selectionEnabled = true;
   public static boolean pointerEnabled;
   private static boolean touch;
   private static boolean keyboard;
   private static int heldKey = Integer.MIN_VALUE;
   public static int dragSpeed;
   public static int scrollState;
   public static int repaintFlags;
   /** Index of the search engine in use: always 0, the one of UserOptions.searchUrl (getKeyIcon). */
   public static int keyIndex;
   public static int maxTextLength = 5000;
   private static boolean fullScreen;

   public static byte[] itemOrder;
   public static byte[] columnMap;

   // ---- camera snapshot ----
   public static byte[] snapshotData;
   public static Form snapshotForm;

   // ---- image cache shared with QueueWorker ----
   private static final Hashtable imageCache = new Hashtable();
   private static final Vector imageOrder = new Vector();

   // ---- windows ----
   public Vector pages = new Vector();
   public Vector tabs = pages;
   public Vector entries = pages;
   public int activeTab;
   public WebPage rootPage;
   public WebPage downloadPage;
   public Image[] buffers = new Image[18];
   private PageLoader lastLoader;

   public FakeDisplay display;
   private final WebClient client;

   // ---- commands ----
   public SoftKey selectCommand;
   public SoftKey optionsCommand;
   public SoftKey menuCommand;
   public SoftKey previousCommand;
   public SoftKey stopCommand;
   public SoftKey cancelCommand;
   public SoftKey moreCommand;
   public SoftKey backCommand;
   public SoftKey yesCommand;
   public SoftKey noCommand;
   public SoftKey okCommand;
   public SoftKey clearCommand;
   public SoftKey exitCommand;
   public SoftKey confirmCommand;
   /** Commands WebPage.handleCommand tests for but that no screen offers: they stay null. */
   public SoftKey resetCommand;
   public SoftKey openItemCommand;
   public SoftKey sendItemCommand;
   public SoftKey nextItemCommand;
   public SoftKey auxCommand;
   public SoftKey firstModeCommand;
   public SoftKey secondModeCommand;
   public SoftKey toggleCommand;

   // ---- menus ----
   public Menu mainMenu;
   public Menu defaultMenu;
   public Menu imageMenu;
   public Menu imageLinkMenu;
   public Menu formMenu;
   public Menu tabMenu;
   public Menu toolbarMenu;

   // ---- text entry, lists and forms shown instead of the canvas ----
   private static final int TEXT_FIELD = 0;
   private static final int TEXT_URL = 1;
   private static final int TEXT_SEARCH = 2;
   private static final int TEXT_FIND = 3;
   private static final int LIST_COPY = 1;
   private static final int LIST_SKIN = 2;
   private static final int LIST_OPTIONS = 3;
   private static final int LIST_TEXT_MENU = 4;
   private static final int LIST_HISTORY = 5;
   private TextBox textBox;
   private int textMode;
   private List choiceList;
   private int listMode;
   private Displayable listReturn;
   private MediaItem optionsItem;
   private Message optionsControl;
   private static String clipboard;
   private static final Vector inputHistory = new Vector();
   private String lastFind;

   // ---- sub-screens ----
   private final Vector pickedFiles = new Vector();
   private String uploadFolder;
   private WebPage pendingFieldWindow;
   private CameraScreen camera;

   // ---- chrome state ----
   private int focusArea;
   private int pressedTab = -1;
   private boolean hashArmed;
   private String noticeText;
   private long noticeUntil;
   private String nextMessageTitle;
   private int lastPointerY;
   private long lastPointerTime;
   private final Hashtable icons = new Hashtable();
   private Image keyIcon;
   private char keyLetter;
   private int layoutWidth = -1;
   private int layoutHeight = -1;

   // ---- threads ----
   private QueueWorker worker;
   private Thread ticker;
   private Thread restoring;
   private volatile boolean running;
   private final Object tick = new Object();

   /** The start page's tool rows: address, the screen it opens, its mainMenuLabels index. */
   private static final String[] TOOL_URLS = {"ext:uip", "keyword", "ext:bmk", "ext:fls"};
   private static final byte[] TOOL_SCREENS = {2, 5, 4, 44};
   private static final int[] TOOL_LABELS = {7, 8, 9, 39};

   public MainCanvas(WebClient client) {
      this.client = client;
      instance = this;
      this.display = client.display;
      // Set before computeLayout, which reads getWidth()/getHeight() of the full-screen canvas.
      setFullScreenMode(true);
      touch = hasPointerEvents();
      String kb = System.getProperty("com.nokia.keyboard.type");
      // A missing property counts as no keyboard, as do "None" and "PhoneKeypad".
      keyboard = kb != null && !"None".equals(kb) && !"PhoneKeypad".equals(kb);
      itemOrder = new byte[64];
      columnMap = new byte[64];
      // Both maps start as the identity, 0..63.
      for (int i = 0; i < 64; i++) {
         itemOrder[i] = (byte)i;
         columnMap[i] = (byte)i;
      }
      // The colour array is filled with skin 0 before anything can paint; load() applies the
      // stored skin later.
      applyTheme(0);
      computeLayout();
      createCommands();
      createMenus();
      snapshotForm = new Form(WebClient.alertMessages[104]);
      snapshotForm.addCommand(okCommand);
      snapshotForm.addCommand(backCommand);
      snapshotForm.setCommandListener(this);
   }

   private void createCommands() {
      String[] cl = WebClient.commandLabels;
      String[] el = WebClient.editLabels;
      String[] mm = WebClient.mainMenuLabels;
      // options and select are one object, so the "Menu" key opens the side menu everywhere
      selectCommand = new SoftKey(cl[0], (short)-1);
      optionsCommand = selectCommand;
      menuCommand = new SoftKey(cl[4], (short)-1);
      previousCommand = new SoftKey(cl[4], (short)12);
      stopCommand = new SoftKey(cl[1], (short)-1);
      cancelCommand = new SoftKey(el[1], (short)3);
      moreCommand = new SoftKey(WebClient.alertMessages[11], (short)7);
      backCommand = new SoftKey(cl[7], (short)-1);
      yesCommand = new SoftKey(cl[5], (short)-1);
      noCommand = new SoftKey(cl[1], (short)-1);
      okCommand = new SoftKey(el[0], (short)-1);
      clearCommand = new SoftKey(el[2], (short)-1);
      // Id -127 is the exit action of showScreen/runCommand, which asks for confirmation before
      // the MIDlet ends.
      exitCommand = new SoftKey(mm[5], (short)-127);
      confirmCommand = new SoftKey(cl[5], (short)9);
   }

   private void createMenus() {
      String[] mm = WebClient.mainMenuLabels;
      String[] am = WebClient.alertMessages;
      // Each label's byte is the showScreen id its pick runs. Items added with id 0 are submenu
      // headings, and addItems hangs the following entries under them.
      Menu m = menu(new String[]{mm[7], mm[9], mm[31], mm[46]}, new byte[]{2, 4, 13, 46});
      addItems(m, m.addItem(mm[1], (byte)0, null), new String[]{mm[22], mm[21], mm[13], mm[6]},
         new byte[]{12, 11, 14, 1});
      addItems(m, m.addItem(mm[23], (byte)0, null), new String[]{mm[26], mm[24], mm[25], mm[27], mm[56]},
         new byte[]{26, 21, 22, 24, 56});
      addItems(m, m.addItem(mm[2], (byte)0, null), new String[]{mm[35], am[42], mm[45], mm[39], mm[41], mm[57]},
         new byte[]{30, 33, 34, 44, 45, 61});
      // -100 opens the settings page (showScreen).
      addItems(m, m.addItem(mm[4], (byte)0, null), new String[]{mm[17], mm[51], mm[44]}, new byte[]{-100, 53, 52});
      m.addItem(mm[5], (byte)-127, null);
      mainMenu = m;

      String newWindow = WebClient.bookmarkMenuLabels[1];
      defaultMenu = menu(new String[]{mm[0], mm[28], newWindow, mm[31], mm[35], am[42]}, new byte[]{9, 28, 27, 13, 30, 33});
      imageMenu = menu(new String[]{mm[57], am[42]}, new byte[]{61, 33});
      imageLinkMenu = menu(new String[]{mm[0], mm[28], newWindow, mm[57], am[42]}, new byte[]{9, 28, 27, 61, 33});
      formMenu = menu(new String[]{mm[0], mm[35], am[42]}, new byte[]{9, 30, 33});
      tabMenu = menu(new String[]{mm[26], mm[24], mm[25], mm[58], mm[56]}, new byte[]{26, 21, 22, 24, 56});
      toolbarMenu = menu(new String[]{mm[0], mm[13]}, new byte[]{9, 14});
   }

   /** A host menu with the given entries (label, id). */
   private Menu menu(String[] labels, byte[] ids) {
      Menu m = new Menu(10, MENU_TYPE, this);
      addItems(m, null, labels, ids);
      return m;
   }

   /**
    * The loop runs over ids, so labels must be at least as long as ids.
    */
   private static void addItems(Menu m, MenuItem parent, String[] labels, byte[] ids) {
      for (int i = 0; i < ids.length; i++) {
         m.addItem(labels[i], ids[i], parent);
      }
   }

   // =====================================================================================
   // start-up hooks called by WebClient
   // =====================================================================================

   /** Loads the preferences and the skin while the start screen is shown. */
   public void load() {
      BrowserScreen splash = client.browser;
      splash.setStatus(WebClient.aboutLabels[2], 1, 3);
      // The session record is read first because it restores fullScreen, which computeLayout below
      // needs for the band heights.
      readSession(true);
      // Image quality 0 means images are off; viewMode 2 makes queued image loads be skipped.
      viewMode = UserOptions.imageQuality == 0 ? 2 : 0;
      applyTheme(UserOptions.skin);
      computeLayout();
      splash.setStatus(WebClient.aboutLabels[3], 2, 3);
   }

   /** Opens the first window: the saved session when one exists, else the home page. */
   public void apply(boolean restore) {
      // There must always be one window before the start screen hands over to the canvas.
      if (pages.isEmpty()) {
         newWindow(true);
      }
      BrowserScreen splash = client.browser;
      splash.setStatus(WebClient.aboutLabels[5], 3, 3);
      // With restore false the session store is not read again here.
      Vector saved = restore ? readSession(false) : null;
      if (saved != null && !saved.isEmpty()) {
         // the start screen stays (mode 1) and offers the saved windows; answerSession follows
         splash.offerSession(saved);
         return;
      }
      // No saved windows: the offer is withdrawn and the home page is shown.
      splash.sessionReady = false;
      showScreen((byte)1);
      splash.mode = 0;
      display.setCurrent(this);
   }

   /** The start screen's answer to its offer: reopen the saved windows, or show the home page. */
   public void answerSession(boolean reopen) {
      if (reopen) {
         // The reopening runs on its own thread, so the canvas is shown and repainted at once
         // while the pages load.
         restoring = new ActionThread(1, this);
         restoring.start();
      } else {
         showScreen((byte)1);
      }
      display.setCurrent(this);
      refresh();
   }

   /** Ends the start-up: the threads run and a usable window exists even after a failed start. */
   public void close() {
      if (pages.isEmpty()) {
         newWindow(true);
      }
      BrowserScreen splash = client.browser;
      // The start screen still offers the saved session; the answer comes through answerSession,
      // so nothing here may replace it.
      boolean asking = splash != null && splash.mode == 1 && splash.sessionReady;
      WebPage main = mainWindow();
      // The home page is opened only when nothing else is about to fill the main window: no page,
      // no running load and no restore in progress.
      if (!asking && main != null && main.getFocusedItem() == null && main.loader == null
            && (restoring == null || !restoring.isAlive())) {
         showScreen((byte)1);
      }
      if (splash != null && splash.mode == 1 && !asking) {
         splash.mode = 0;
         // The display is taken from the start screen only if it is still current; a screen opened
         // meanwhile stays.
         if (display.getCurrent() == splash) {
            display.setCurrent(this);
         }
      }
      // from now on a resume shows the screen that was current (WebClient.startApp)
      client.restoreOnResume = true;
      startThreads();
      refresh();
   }

   /** Called when the MIDlet is destroyed: stops the threads and keeps the session and settings. */
   public void shutdown() {
      // Clearing running and waking the ticker lets run() leave its loop now instead of after a
      // wait of up to a second.
      running = false;
      synchronized (tick) {
         tick.notifyAll();
      }
      if (worker != null) {
         synchronized (worker.lock) {
            // Pending image loads are dropped and the worker is woken so it sees the empty queue.
            worker.queue.removeAllElements();
            worker.lock.notifyAll();
         }
      }
      // The session is written while the windows still hold their pages, before the loaders are
      // stopped.
      savePrefs();
      for (int i = 0; i < pages.size(); i++) {
         WebPage w = (WebPage)pages.elementAt(i);
         if (w.loader != null) {
            w.loader.stop();
         }
      }
   }

   private void startThreads() {
      // Each thread is created only once, so this is safe to call again; storeImage calls it
      // before close() may have run.
      if (worker == null) {
         worker = new QueueWorker(this);
         worker.start();
      }
      if (ticker == null) {
         // Set before start(), or run() would find it false and end at once.
         running = true;
         ticker = new Thread(this);
         ticker.start();
      }
   }

   /** Deletes the cached-data and session stores, in that order, until at least bytes are free. */
   public void freeStorage(int bytes) {
      // The cached data goes first. The session store is deleted only if that is still not enough.
      String[] names = {StoreHelper.storeNames[StoreHelper.DATA], sessionFile};
      for (int i = 0; i < names.length; i++) {
         try {
            // If freeSpace throws, the space counts as too small and the store is deleted.
            if (StoreHelper.freeSpace(names[i]) >= bytes) {
               return;
            }
         } catch (Exception e) {
         }
         StoreHelper.delete(names[i]);
      }
      // Reached only when neither store left enough room; the image cache is dropped as well.
      clearImageCache();
      System.gc();
   }

   // =====================================================================================
   // session and preferences (RMS)
   // =====================================================================================

   /**
    * Writes the session store: the URLs of the open windows, the active tab, the full-screen
    * switch and the input history.
    */
   public static void saveState() {
      // Static, so the constructor must have set instance before this is called.
      MainCanvas c = instance;
      try {
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bo);
         Vector urls = new Vector();
         int active = 0;
         for (int i = 0; i < c.pages.size(); i++) {
            String url = urlOf((WebPage)c.pages.elementAt(i));
            // internal pages (start page, settings) are not worth reopening
            if (url != null && !url.startsWith("ext:")) {
               if (i == c.activeTab) {
                  // active is a position in the saved list, not a tab index. If the active tab is
                  // internal and so skipped, the saved active stays 0.
                  active = urls.size();
               }
               urls.addElement(url);
            }
         }
         // The leading format byte is 1; readSession skips it without checking.
         out.writeByte(1);
         // writeByte keeps the low 8 bits, which is enough for at most MAX_WINDOWS entries.
         out.writeByte(active);
         out.writeShort(urls.size());
         for (int i = 0; i < urls.size(); i++) {
            // writeUTF throws for more than 65535 encoded bytes; the catch below then drops the
            // whole save.
            out.writeUTF((String)urls.elementAt(i));
         }
         // The field order here must match readSession: format, active, URLs, fullScreen, history.
         out.writeBoolean(fullScreen);
         out.writeShort(inputHistory.size());
         for (int i = 0; i < inputHistory.size(); i++) {
            out.writeUTF((String)inputHistory.elementAt(i));
         }
         out.flush();
         StoreHelper.write(sessionFile, bo.toByteArray());
      } catch (Exception e) {
      }
   }

   /** Reopens the windows of the saved session; falls back to the home page. */
   public static void restoreState() {
      MainCanvas c = instance;
      Vector urls = readSession(false);
      int opened = 0;
      // At most MAX_WINDOWS addresses are reopened. Existing windows are reused in order before
      // new ones are made.
      for (int i = 0; i < urls.size() && i < MAX_WINDOWS; i++) {
         // newWindow returns null at the window limit; such an address is skipped.
         WebPage w = i < c.pages.size() ? (WebPage)c.pages.elementAt(i) : c.newWindow(false);
         if (w != null) {
            c.openUrl(w, (String)urls.elementAt(i), null, (byte)-1, null);
            opened++;
         }
      }
      // Nothing was reopened (empty or missing store), so the home page is shown.
      if (opened == 0) {
         c.showScreen((byte)1);
      } else if (savedActive >= 0 && savedActive < c.pages.size()) {
         c.switchTo(savedActive);
      }
   }

   /**
    * The window addresses kept in the session store (empty when none); sets savedActive, and with
    * prefs the full-screen switch and the input history.
    */
   private static Vector readSession(boolean prefs) {
      Vector urls = new Vector();
      // Reset first, so a missing or unreadable store leaves tab 0.
      savedActive = 0;
      byte[] data = StoreHelper.read(sessionFile);
      if (data != null) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readByte();
            // readByte is signed; restoreState range-checks the value.
            savedActive = in.readByte();
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
               urls.addElement(in.readUTF());
            }
            // Without prefs the rest of the record is not read, so fullScreen and the history keep
            // their current values.
            if (prefs) {
               fullScreen = in.readBoolean();
               n = in.readShort();
               // The history is cleared only after the URLs and the switch were read. A record cut
               // short inside the history keeps the entries read so far, and the URLs read before
               // a failure are returned too.
               inputHistory.removeAllElements();
               for (int i = 0; i < n; i++) {
                  inputHistory.addElement(in.readUTF());
               }
            }
         } catch (Exception e) {
         }
      }
      return urls;
   }

   /** Stores the user's preferences and the session switches. */
   private static void savePrefs() {
      UserOptions.save();
      saveState();
   }

   // =====================================================================================
   // layout and theme
   // =====================================================================================

   private void computeLayout() {
      int w = getWidth();
      int h = getHeight();
      layoutWidth = w;
      layoutHeight = h;
      context = AppSetup.getFont(0);
      int fh = context.getHeight();
      // Full screen hides both bands: their heights become 0 and the content takes the whole
      // canvas. Example: a 240x320 canvas with a 16 px font gives titleHeight 22, barSize 24, barY
      // 296 and contentHeight 274.
      titleHeight = fullScreen ? 0 : fh + 6;
      barSize = fullScreen ? 0 : fh + 8;
      screenWidth = w;
      halfWidth = w;
      contentTop = titleHeight;
      barY = h - barSize;
      contentHeight = barY - contentTop;
      screenHeight = contentHeight;
      contentWidth = w;
      viewWidth = w;
      bodyHeight = w;
      scrollBarWidth = 4;
      scrollMargin = scrollBarWidth;
      borderWidth = (byte)scrollBarWidth;
      margin = scrollBarWidth;
      sideWidth = w - scrollBarWidth - 1;
      softKeyTop = contentTop;
      softKeyHeight = contentHeight;
      tabBarHeight = fh + 6;
      rowSpacing = tabBarHeight;
      rowHeight = tabBarHeight;
      tabBarWidth = w;
      headerTop = contentTop;
      headerHeight = tabBarHeight;
      headerY = 0;
      panelW = w;
      panelBottom = barY;
      popupTop = contentTop;
      maxPopupHeight = contentHeight;
      statusHeight = barSize;
      fullHeight = barSize;
      // rowBounds and edgeBounds span the title band [0, titleHeight); columnBounds and
      // scrollBounds span the status band [barY, h), which hitSoftKey tests.
      rowBounds[0] = 0;
      rowBounds[1] = titleHeight;
      edgeBounds[0] = 0;
      edgeBounds[1] = titleHeight;
      columnBounds[0] = barY;
      columnBounds[1] = h;
      scrollBounds[0] = barY;
      scrollBounds[1] = h;
      // the message box body: hitTest(x, y, 0, top, width, height)
      overlayX = contentTop;
      overlayY = w;
      overlayExtent = contentHeight;
      tapSlop = contentTop;
      tapSlopX = w;
      tapSlopY = contentHeight;
      // Buffers 16 and 17 are dropped on every layout, so whatever fills them builds them again at
      // the new size.
      buffers[16] = null;
      buffers[17] = null;
   }

   /**
    * Rows are in skin order (see theme); applyTheme reads nine entries from each row.
    */
   private static final int[][] THEME_BASE = {
      // background, text, link, highlight, highlight text, frame, scroll thumb, grad top, grad bottom
      {0xFFFFFF, 0x000000, 0x0000CC, 0x1C86EE, 0xFFFFFF, 0x7F9DB9, 0x606060, 0x404040, 0x101010},
      {0xFFF5F8, 0x301020, 0xC0206A, 0xE0508A, 0xFFFFFF, 0xC08098, 0xB04070, 0xF7B0CB, 0xE06090},
      {0xFFFFFF, 0x000000, 0x0000EE, 0x3366CC, 0xFFFFFF, 0x808080, 0x404080, 0x6A8AC8, 0x2A4A88},
      {0x1E1E1E, 0xC8C8C8, 0x6FA8FF, 0x37781E, 0xFFFFFF, 0x505050, 0x909090, 0x303030, 0x181818},
      {0xFFFDF0, 0x400000, 0xB00000, 0xD02020, 0xFFF0A0, 0xC09030, 0xA02010, 0xE04020, 0x900000}
   };

   /** Fills the shared colour array for the skin t, keeping the array object (aliases share it). */
   private static void applyTheme(int t) {
      // Any stored skin outside the table falls back to skin 0.
      if (t < 0 || t >= THEME_BASE.length) {
         t = 0;
      }
      int[] b = THEME_BASE[t];
      theme = t;
      displayType = t;
      screenMode = t;
      colorMode = t;
      // Every slot not set below gets the text colour, so an unassigned index draws like text.
      for (int i = 0; i < colors.length; i++) {
         colors[i] = b[1];
      }
      // Slot map: 0 background, 1/47 text, 10/12/22 highlight, 11 highlight text, 14 scroll thumb,
      // 16/17 gradient, 18/40 frame, 48 link.
      colors[0] = b[0];
      colors[1] = b[1];
      colors[10] = b[3];
      colors[11] = b[4];
      colors[12] = b[3];
      colors[14] = b[6];
      colors[16] = b[7];
      colors[17] = b[8];
      colors[18] = b[5];
      colors[22] = b[3];
      colors[40] = b[5];
      // input fields: text colour 43 on background 44
      colors[43] = b[1];
      colors[44] = b[0];
      colors[47] = b[1];
      colors[48] = b[2];
      defaultColor = b[0];
      backgroundColor = b[0];
      highlightColor = b[3];
      // the chrome (bars, menus, tabs) and the download list follow the skin too
      Skin.setTheme(t);
      // Dark backgrounds switch the download list to scheme 1. The night skin's 0x1E1E1E has
      // brightness 30, which gives 1; white gives 255, which gives 0.
      DownloadManager.colorScheme = brightness(b[0]) < 128 ? 1 : 0;
   }

   private static int brightness(int rgb) {
      // Weighted 3:6:1 out of 10, range 0..255. Example: 0x1C86EE gives (28*3 + 134*6 + 238) / 10
      // = 112.
      return (((rgb >> 16) & 0xFF) * 3 + ((rgb >> 8) & 0xFF) * 6 + (rgb & 0xFF)) / 10;
   }

   protected void sizeChanged(int w, int h) {
      // The relayout runs on ActionThread 2 (redraw), off the event thread; paint also relayouts
      // when it sees a new size.
      new ActionThread(2, this).start();
   }

   /** Re-lays out every window for the current geometry and repaints (run by ActionThread 2). */
   public void redraw() {
      computeLayout();
      for (int i = 0; i < pages.size(); i++) {
         WebPage w = (WebPage)pages.elementAt(i);
         // Each tab's whole chain of child windows is walked through next, not only the shown one.
         for (WebPage c = w; c != null; c = c.next) {
            MediaItem item = c.getCurrentItem();
            if (item != null) {
               // Bit 2 is set in both flag fields of each window's current page, the same bit
               // chooseOption sets after a change.
               item.flags |= 2;
               item.repaintFlags |= 2;
            }
            refreshKeys(c);
         }
      }
      refresh();
   }

   // =====================================================================================
   // windows
   // =====================================================================================

   /** The deepest window of the active tab (the one shown). */
   public WebPage getActiveWindow() {
      WebPage w = mainWindow();
      if (w == null) {
         return null;
      }
      // A tab with sub-windows (bookmarks, files, downloads) shows its deepest one.
      WebPage child = w.getDeepestChild();
      return child != null ? child : w;
   }

   public WebPage getActivePage() {
      return getActiveWindow();
   }

   public WebPage currentPage() {
      return getActiveWindow();
   }

   public WebPage currentContext() {
      return getActiveWindow();
   }

   /** Recomputes a window's soft keys; a window without a page keeps the keys it has. */
   private static void refreshKeys(WebPage w) {
      if (w != null && w.getFocusedItem() != null) {
         w.refreshSoftKeys();
      }
   }

   /** The top-level window of the active tab. */
   private WebPage mainWindow() {
      if (pages.isEmpty()) {
         return null;
      }
      // Windows may have been removed since activeTab was set, so an out-of-range index is clamped
      // to 0.
      if (activeTab < 0 || activeTab >= pages.size()) {
         activeTab = 0;
      }
      return (WebPage)pages.elementAt(activeTab);
   }

   private WebPage newWindow(boolean activate) {
      // At the limit the user gets an alert and null comes back; every caller checks for null.
      if (pages.size() >= MAX_WINDOWS) {
         showAlert(WebClient.alertMessages[72] + " " + MAX_WINDOWS);
         return null;
      }
      WebPage w = new WebPage(this);
      pages.addElement(w);
      // rootPage is always the first window.
      rootPage = (WebPage)pages.elementAt(0);
      if (activate) {
         switchTo(pages.size() - 1);
      }
      return w;
   }

   private void switchTo(int index) {
      activeTab = index;
      // Switching also takes the focus off the tab band.
      focusArea = 0;
      resetScroll();
      refreshKeys(getActiveWindow());
      refresh();
   }

   private void closeWindow(int index) {
      // Closing the last window means exit, which asks for confirmation first.
      if (pages.size() <= 1) {
         runCommand((byte)-127, (byte)-128, null);
         return;
      }
      WebPage w = (WebPage)pages.elementAt(index);
      pages.removeElementAt(index);
      // The download window is unhooked before destroy so it outlives the tab; it is kept while
      // downloads run.
      if (w == downloadPage || w.getDeepestChild() == downloadPage) {
         detachDownloadPage();
      }
      w.destroy();
      rootPage = (WebPage)pages.elementAt(0);
      // The same window stays active. Example: with tabs 0..3 and tab 2 active, closing tab 0
      // makes tab 1 active. Closing tab 2 itself keeps index 2, which is now the next tab. Closing
      // tab 3 while it is active moves to the new last tab.
      if (activeTab >= pages.size()) {
         activeTab = pages.size() - 1;
      } else if (activeTab > index) {
         activeTab--;
      }
      switchTo(activeTab);
   }

   private void closeOtherWindows() {
      WebPage keep = mainWindow();
      // The loop runs backwards so removeElementAt does not shift indices not yet visited.
      for (int i = pages.size() - 1; i >= 0; i--) {
         WebPage w = (WebPage)pages.elementAt(i);
         if (w != keep) {
            pages.removeElementAt(i);
            w.destroy();
         }
      }
      rootPage = keep;
      // The kept window is now the only one, at index 0.
      switchTo(0);
   }

   /** Opens a window of mode 1 over the shown one, for a bookmark, file or download screen. */
   private WebPage openSubWindow() {
      WebPage parent = getActiveWindow();
      WebPage w = new WebPage(this, (byte)1);
      // Without a shown window the new one is made but hangs under no parent.
      if (parent != null) {
         parent.setChildWindow(w);
      }
      return w;
   }

   /**
    * Leaves a sub-screen (bookmarks, files, downloads) and returns to the window that opened it.
    * On a page window, which has no sub-screen to leave, it is the "Browse…" button of a file
    * upload field (kind 12/61) and opens the file picker.
    */
   public void goBack() {
      WebPage w = getActiveWindow();
      if (w == null) {
         return;
      }
      // The page-window case comes first: such a window has no parent to return to.
      if (w.parent == null) {
         pickFileForField();
         return;
      }
      WebPage parent = w.parent;
      // The download window is only unhooked, never destroyed, so running downloads keep their
      // screen.
      if (w == downloadPage) {
         detachDownloadPage();
      } else {
         w.destroy();
      }
      focusArea = 0;
      refreshKeys(parent);
      // After leaving a picker its choice goes into the field that opened it; with no pending
      // field nothing is written.
      finishPicks();
      refresh();
   }

   /** BookmarkPage's name for goBack; kept back while the window asks a question (its "yes" replays the action). */
   public void showMain() {
      WebPage w = getActiveWindow();
      if (w != null && w.displayMode == 1) {
         return;
      }
      goBack();
   }

   private void detachDownloadPage() {
      if (downloadPage != null && downloadPage.parent != null) {
         // Both links are cleared so the old parent no longer shows it as its child.
         downloadPage.parent.next = null;
         downloadPage.parent = null;
      }
   }

   /** Puts the file or folder a picker chose into the form field that opened it. */
   private void finishPicks() {
      // A picked file wins over a folder; of several files the last one is used.
      String path = !pickedFiles.isEmpty() ? (String)pickedFiles.lastElement() : uploadFolder;
      if (pendingFieldWindow != null && path != null) {
         try {
            pendingFieldWindow.setItemText(path);
         } catch (Exception e) {
         }
      }
      // Cleared every time, so a later goBack cannot write a stale path.
      pickedFiles.removeAllElements();
      pendingFieldWindow = null;
      uploadFolder = null;
   }

   /** Folder chosen in a FileBrowser of mode 1 (kept until the browser is left). */
   public void setUploadFolder(String path) {
      uploadFolder = path;
   }

   /** Paths chosen in a FileBrowser of mode 2; "" clears the field. */
   public Vector getBookmarks() {
      return pickedFiles;
   }

   public void bookmarksChanged() {
      // the start page lists the bookmarks, so rebuild it wherever it is shown
      for (int i = 0; i < pages.size(); i++) {
         WebPage w = (WebPage)pages.elementAt(i);
         MediaItem item = w.getFocusedItem();
         if (item != null && HOME_URL.equals(item.namespace)) {
            // The fresh page is put into the same slot before the old one is released, so the
            // window never holds a released page.
            MediaItem fresh = new MediaItem();
            buildStartPage(fresh);
            w.setItemAt(w.indexOfItem(item), fresh);
            item.release(false);
         }
      }
      refresh();
   }

   // =====================================================================================
   // page loading (the task itself is PageLoader)
   // =====================================================================================

   /** The load task of the shown window, or the last one started; never null. */
   public PageLoader getLoader() {
      WebPage w = getActiveWindow();
      if (w != null && w.loader != null) {
         return w.loader;
      }
      if (lastLoader == null) {
         // A placeholder task with no address, so callers such as showScreen 3 can always call
         // cancel() without a null check.
         lastLoader = new PageLoader(this, w, null, null, null, null, 0);
      }
      return lastLoader;
   }

   /**
    * Starts a PageLoader task (it attaches itself to win and shows the loading state). The low byte
    * of flags is the link type or submit mode; PageLoader.RELOAD reloads form into its history slot.
    */
   private void startLoad(WebPage win, String url, byte[] post, MediaItem form, int flags) {
      lastLoader = new PageLoader(this, win, url, post, null, form, flags);
      lastLoader.start();
      refresh();
   }

   /** Opens url in win (linkType 1 = direct connection; extra is the link's second string). */
   public void openUrl(WebPage win, String url, byte[] post, byte linkType, Object extra) {
      if (url == null) {
         return;
      }
      url = url.trim();
      if (url.length() == 0) {
         return;
      }
      // Internal and phone addresses are handled before any network load.
      if (handleLocalUrl(win, url)) {
         return;
      }
      // The mask turns the signed byte into the low byte of flags; (byte)-1 becomes 255.
      startLoad(win, url, post, null, linkType & 0xFF);
   }

   /** Opens url in the main window of the active tab (bookmark pages call this). */
   public void openUrl(String url, byte[] post, byte linkType) {
      openUrl(mainWindow(), url, post, linkType, null);
   }

   /** Opens url in a new window; background 1 keeps the current window shown. */
   public void openUrlInMode(byte mode, String url, byte linkType, byte background) {
      // With background 1 the window is made without switching to it, and a notice says so.
      WebPage w = newWindow(background != 1);
      if (w != null) {
         openUrl(w, url, null, linkType, null);
         if (background == 1) {
            showNotice(WebClient.mainMenuLabels[55]);
         }
      }
   }

   /** Internal pages: "u:bsc" syncs the bookmarks, anything else is opened as a page. */
   public void openInternalPage(String url) {
      if ("u:bsc".equals(url)) {
         WebPage w = getActiveWindow();
         if (w != null && w.parent != null && w.listener == null) {
            // chosen from the list's Menu, whose finishEdit closed the list: the list comes back
            openBookmarks(w);
         }
         syncBookmarks();
         return;
      }
      // Any other address is loaded with link type 1 (direct connection).
      openUrl(mainWindow(), url, null, (byte)1, null);
   }

   /**
    * Bookmark sync: posts the exported bookmarks to the sync server (UserOptions.syncUrl), which
    * keeps them and answers with the kept list in Base64, one chunk a line; the answer is imported
    * and replaces the stored bookmarks.
    */
   private void syncBookmarks() {
      // Exported on the calling thread, before the connection thread starts.
      final String[] chunks = BookmarkPage.exportBookmarks();
      showNotice(WebClient.bookmarkLabels[30]);
      // The network round trip runs on its own thread so keys and painting are not blocked by the
      // connection.
      new Thread() {
         public void run() {
            String reply = postText(UserOptions.syncUrl, chunks);
            boolean ok = false;
            if (reply != null) {
               String[] lines = FileUtils.split(reply, "\n");
               for (int i = 0; i < lines.length; i++) {
                  // Lines are trimmed, so replies with "\r\n" line ends import the same way.
                  BookmarkPage.appendImport(lines[i].trim());
               }
               // Success depends only on the import; a null reply (failure or non-200) counts as
               // failed.
               ok = BookmarkPage.importPending();
            }
            if (ok) {
               // an open bookmark list still holds the old list; read the imported one
               for (int i = 0; i < pages.size(); i++) {
                  for (WebPage w = (WebPage)pages.elementAt(i); w != null; w = w.next) {
                     if (w.listener instanceof BookmarkPage) {
                        ((BookmarkPage)w.listener).reload();
                        ((BookmarkPage)w.listener).returnToRoot();
                     }
                  }
               }
               bookmarksChanged();
            }
            // 48 is the success text and 50 the failure text, as in showSuccess/showError.
            showNotice(WebClient.alertMessages[ok ? 48 : 50]);
         }
      }.start();
   }

   /** POSTs the chunks as one UTF-8 text; returns the reply text, or null unless the answer is 200. */
   private static String postText(String url, String[] chunks) {
      HttpConnection c = null;
      InputStream in = null;
      try {
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < chunks.length; i++) {
            sb.append(chunks[i]);
         }
         byte[] body = sb.toString().getBytes("UTF-8");
         // The third argument asks for timeout exceptions, so a dead connection ends in the catch
         // instead of hanging.
         c = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
         c.setRequestMethod(HttpConnection.POST);
         c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
         // The length is in UTF-8 bytes, not characters.
         c.setRequestProperty("Content-Length", String.valueOf(body.length));
         OutputStream out = c.openOutputStream();
         out.write(body);
         out.close();
         // Any code but 200, redirects included, gives null.
         if (c.getResponseCode() != HttpConnection.HTTP_OK) {
            return null;
         }
         in = c.openInputStream();
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         // read returns -1 at the end; the loop also stops on 0.
         for (int n; (n = in.read(buf)) > 0; ) {
            bo.write(buf, 0, n);
         }
         return new String(bo.toByteArray(), "UTF-8");
      } catch (Throwable t) {
         return null;
      } finally {
         // The input is closed before the connection, and close failures are ignored.
         try {
            if (in != null) {
               in.close();
            }
            if (c != null) {
               c.close();
            }
         } catch (Throwable t) {
         }
      }
   }

   /** Submits the form of the item's focused control (action overrides the form's target). */
   public void requestPage(String action, MediaItem item, byte mode) {
      WebPage w = getActiveWindow();
      // Settings-page forms never reach the network; they are applied locally.
      if (w != null && item != null && SETTINGS_URL.equals(item.namespace)) {
         applySettings(item);
         return;
      }
      // As in openUrl, the mode byte becomes an unsigned low byte of flags.
      startLoad(w, action, null, item, mode & 0xFF);
   }

   /** Loads url into target without a history entry (lazy tab content). */
   public void sendRequest(WebPage win, String url, byte[] post, int flags, MediaItem target) {
      startLoad(win, url, post, target, flags);
   }

   /** Fetches a history entry again after it was released for memory. */
   public void showItem(MediaItem item) {
      WebPage w = getActiveWindow();
      if (item != null && w != null) {
         reloadItem(w, item);
      }
   }

   /** Builds the internal page again, or fetches the page again into its history slot. */
   private void reloadItem(WebPage w, MediaItem item) {
      // Internal pages are built again in the same item. Anything else is fetched into the same
      // history slot (RELOAD).
      if (buildLocal(item, item.namespace)) {
         refresh();
      } else {
         startLoad(w, item.namespace, null, item, PageLoader.RELOAD);
      }
   }

   /** Builds the start or settings page into item; false for any other address. */
   private boolean buildLocal(MediaItem item, String url) {
      if (HOME_URL.equals(url)) {
         buildStartPage(item);
      } else if (SETTINGS_URL.equals(url)) {
         buildSettingsPage(item);
      } else {
         return false;
      }
      return true;
   }

   /** Internal addresses handled here instead of by the loader. */
   private boolean handleLocalUrl(WebPage win, String url) {
      if (HOME_URL.equals(url) || SETTINGS_URL.equals(url)) {
         // A new history entry is added, so Back returns to the previous page.
         MediaItem item = new MediaItem();
         buildLocal(item, url);
         win.addItem(item);
         refreshKeys(win);
         refresh();
         return true;
      }
      // The start page's tool rows open screens instead of pages.
      for (int i = 0; i < TOOL_URLS.length; i++) {
         if (TOOL_URLS[i].equals(url)) {
            showScreen(TOOL_SCREENS[i]);
            return true;
         }
      }
      // The six-character prefix is cut off: "ext:e:u:bsc" becomes "u:bsc".
      if (url.startsWith("ext:e:")) {
         openInternalPage(url.substring(6));
         return true;
      }
      // The scheme is compared in lower case, but the address is passed on as written.
      String lower = url.toLowerCase();
      if (lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("mailto:")
            || lower.startsWith("wtai:")) {
         platformRequest(url);
         return true;
      }
      return false;
   }

   private void platformRequest(String url) {
      try {
         // platformRequest returns true when the request can run only after the MIDlet exits; the
         // notice tells the user.
         if (client.platformRequest(url)) {
            showNotice(WebClient.alertMessages[8]);
         }
      } catch (Exception e) {
         showAlert(WebClient.alertMessages[102]);
      }
   }

   /** Builds the start page: address and search entries, tools and the stored bookmarks. */
   private void buildStartPage(MediaItem item) {
      String[] mm = WebClient.mainMenuLabels;
      try {
         item.setTag(HOME_URL);
         FormWriter b = FormWriter.create(item);
         b.setLayout(512, 2);
         b.begin();
         b.setTitle(FileUtils.toBytes(WebClient.aboutLabels[1]));
         for (int i = 0; i < TOOL_URLS.length; i++) {
            addStartLink(b, TOOL_URLS[i], mm[TOOL_LABELS[i]]);
         }
         Vector urls = BookmarkPage.getTitles();
         // At most ten bookmarks are listed, and a null list is allowed.
         for (int i = 0; urls != null && i < urls.size() && i < 10; i++) {
            String u = (String)urls.elementAt(i);
            // Empty entries are left out.
            if (u != null && u.length() > 0) {
               addStartLink(b, u, u);
            }
         }
         b.end();
         b.finish();
      } catch (Exception e) {
      }
   }

   private static void addStartLink(FormWriter b, String url, String text) {
      int m = b.beginLink(FileUtils.toBytes(url), null, null, (byte)1, (byte)0);
      b.addLinkText(null, null, FileUtils.toBytes(text), m, 4, null, null);
      b.newLine();
   }

   // =====================================================================================
   // screens
   // =====================================================================================

   /** BookmarkPage's name for showScreen. */
   public void onMenuAction(byte id) {
      showScreen(id);
   }

   /** Runs the screen or action with the given id (keys, menus and SoftKey.id use these). */
   public void showScreen(byte id) {
      WebPage w = getActiveWindow();
      // The page of the deepest window, the one on screen.
      MediaItem item = w != null ? w.getCurrentItem() : null;
      switch (id) {
      case 1:
         openUrl(mainWindow(), HOME_URL, null, (byte)-1, null);
         return;
      case 2:
         openTextBox(TEXT_URL, WebClient.alertMessages[2], currentUrl(w), 1024, TextField.URL);
         return;
      case 3:
         // getLoader never returns null, so this is safe even with no load running.
         getLoader().cancel();
         if (w != null) {
            w.setState(0);
         }
         refresh();
         return;
      case 4:
         openBookmarks(openSubWindow());
         return;
      case 5:
         openTextBox(TEXT_SEARCH, WebClient.alertMessages[20], "", 256, TextField.ANY);
         return;
      case 7:
         if (item != null && item.canZoom()) {
            item.toggleZoom();
            refreshKeys(w);
         }
         refresh();
         return;
      case 9:
         if (w != null) {
            w.sendKey(8);
         }
         return;
      case 11:
         if (w != null) {
            w.moveFocus((byte)1);
         }
         return;
      case 12:
         if (w != null && w.listener instanceof BookmarkPage) {
            // the bookmark manager's Back: up one folder, or leave at the root
            w.listener.onCommand(w.listener.backCommand);
            return;
         }
         // Back first moves the focus back in the page; it leaves a sub-window only when there is
         // nowhere to move.
         if (w != null && !w.moveFocus((byte)-1) && w.parent != null) {
            goBack();
         }
         return;
      case 13:
         addBookmark(w, item);
         return;
      case 14:
         reload(w);
         return;
      case 21:
         if (pages.size() > 1) {
            // Wraps around: with 3 tabs, (2 + 1) % 3 = 0.
            switchTo((activeTab + 1) % pages.size());
         }
         return;
      case 22:
         if (pages.size() > 1) {
            // Adding size keeps the value non-negative: (0 + 3 - 1) % 3 = 2.
            switchTo((activeTab + pages.size() - 1) % pages.size());
         }
         return;
      case 24:
         if (w != null && w.parent != null) {
            goBack();
         } else {
            closeWindow(activeTab);
         }
         return;
      case 26:
         // The new window is active, so the home page opens in it.
         if (newWindow(true) != null) {
            showScreen((byte)1);
         }
         return;
      case 27:
      case 28: {
         String url = focusedLink(item);
         if (url == null) {
            showAlert(WebClient.alertMessages[50]);
         } else {
            // Id 28 opens the link in the background, id 27 in front.
            openUrlInMode((byte)0, url, (byte)-1, (byte)(id == 28 ? 1 : 0));
         }
         return;
      }
      case 30:
         openList(LIST_COPY, WebClient.mainMenuLabels[35], new String[]{
            WebClient.mainMenuLabels[37], WebClient.mainMenuLabels[38], WebClient.mainMenuLabels[36]}, List.IMPLICIT);
         return;
      case 33:
         showPageInfo(w, item);
         return;
      case 34:
         clearHistory();
         return;
      case 44:
         openFileBrowser(0);
         return;
      case 45:
         openDownloads();
         return;
      case 46:
         openTextBox(TEXT_FIND, WebClient.mainMenuLabels[46], lastFind == null ? "" : lastFind, 256, TextField.ANY);
         return;
      case 53:
         openList(LIST_SKIN, WebClient.displayLabels[0], skinNames(), List.IMPLICIT);
         // List index equals skin index because skinNames drops the title entry.
         choiceList.setSelectedIndex(theme, true);
         return;
      case 56:
         closeOtherWindows();
         return;
      case 61:
         saveImage(item);
         return;
      case 102:
         if (w != null) {
            w.activateCurrentItem();
         }
         return;
      case 120:
         // The next key press is read as a "#" shortcut (keyPressed).
         hashArmed = true;
         showNotice(WebClient.keyHintLabels[6]);
         return;
      case -100:
         openUrl(mainWindow(), SETTINGS_URL, null, (byte)-1, null);
         return;
      case -127:
      case 52:
         runCommand(id, (byte)-128, null);
         return;
      default:
         return;
      }
   }

   private void openBookmarks(WebPage w) {
      BookmarkPage bp = new BookmarkPage(this, w, null, 0);
      w.setRootContainer(bp);
      MediaItem item = new MediaItem();
      w.addItem(item);
      bp.showRoot(item);
      refreshKeys(w);
      refresh();
   }

   private void addBookmark(WebPage w, MediaItem item) {
      // Read from the page before the sub-window covers it.
      String url = currentUrl(w);
      String title = titleOf(item);
      WebPage sub = openSubWindow();
      BookmarkPage bp = new BookmarkPage(this, sub);
      sub.setRootContainer(bp);
      // the form saves the whole list, so read the stored one first
      bp.reload();
      bp.sendForm(0, title == null ? "" : title, url);
      refreshKeys(sub);
      refresh();
   }

   private void openFileBrowser(int mode) {
      WebPage w = openSubWindow();
      FileBrowser fb = new FileBrowser(this, w, mode);
      w.setRootContainer(fb);
      fb.reload(new MediaItem());
      refreshKeys(w);
      refresh();
   }

   /** The download manager's window (kept while downloads run, shown only by id 45). */
   private DownloadManager downloads() {
      // Made once, lazily, and kept; openDownloads re-attaches this same window.
      if (downloadPage == null) {
         downloadPage = new WebPage(this, (byte)1);
         downloadPage.setRootContainer(new DownloadManager(this, downloadPage));
      }
      return (DownloadManager)downloadPage.listener;
   }

   private DownloadManager openDownloads() {
      WebPage parent = getActiveWindow();
      DownloadManager screen = downloads();
      // When the download window is itself shown it stays where it is. Otherwise it is moved from
      // its old parent to the shown window.
      if (parent != null && parent != downloadPage) {
         detachDownloadPage();
         parent.setChildWindow(downloadPage);
      }
      MediaItem item = downloadPage.getFocusedItem();
      // Its existing page is reused, if it has one.
      screen.reload(item != null ? item : new MediaItem());
      refreshKeys(downloadPage);
      refresh();
      return screen;
   }

   /**
    * Content that is not a page (called by the loader): the download manager's dialog asks for
    * the file name and folder; its Save adds the download.
    */
   public void startDownload(String url, String name, String mime, long length) {
      openDownloads().showAddForm(url, null, name, length);
      refresh();
   }

   private void reload(WebPage w) {
      if (w == null) {
         return;
      }
      if (w.listener instanceof FileBrowser) {
         ((FileBrowser)w.listener).reload(w.getFocusedItem());
         refresh();
         return;
      }
      if (w.listener instanceof BookmarkPage) {
         ((BookmarkPage)w.listener).reload();
         ((BookmarkPage)w.listener).returnToRoot();
         refresh();
         return;
      }
      MediaItem item = w.getFocusedItem();
      if (item == null || item.namespace == null) {
         return;
      }
      // The start page is rebuilt from the bookmarks; other pages reload.
      if (HOME_URL.equals(item.namespace)) {
         bookmarksChanged();
      } else {
         reloadItem(w, item);
      }
   }

   private void clearHistory() {
      // every window keeps only the page it shows; the Back key goes away
      for (int i = 0; i < pages.size(); i++) {
         WebPage p = (WebPage)pages.elementAt(i);
         p.removeAllItems();
         p.clearNamedItems();
         refreshKeys(p);
      }
      clearImageCache();
      inputHistory.removeAllElements();
      savePrefs();
      System.gc();
      showNotice(WebClient.alertMessages[68]);
   }

   private void showPageInfo(WebPage w, MediaItem item) {
      if (w == null) {
         return;
      }
      String[] am = WebClient.alertMessages;
      Vector lines = new Vector();
      String url = urlOf(w);
      lines.addElement(am[53] + (url == null ? "" : url));
      String title = titleOf(item);
      if (title != null) {
         lines.addElement(am[56] + title);
      }
      String link = focusedLink(item);
      if (link != null) {
         lines.addElement(am[55] + link);
      }
      if (item != null && item.selected >= 0) {
         String image = WebPage.getStringData(item, item.selected);
         if (image != null) {
            lines.addElement(am[54] + image);
         }
      }
      if (item != null && item.images != null) {
         lines.addElement(am[57] + item.images.size());
      }
      Runtime rt = Runtime.getRuntime();
      lines.addElement(am[59] + FileUtils.formatSize(rt.totalMemory()));
      lines.addElement(am[60] + FileUtils.formatSize(rt.freeMemory()));
      String[] out = new String[lines.size()];
      lines.copyInto(out);
      nextMessageTitle = am[42];
      w.showMessage(out);
      refresh();
   }

   private void saveImage(MediaItem item) {
      byte[] data = item != null && item.selected >= 0 ? WebPage.getBinaryData(item, item.selected) : null;
      if (data == null) {
         showAlert(WebClient.alertMessages[50]);
         return;
      }
      String src = WebPage.getStringData(item, item.selected);
      String name = src == null ? "image" : src;
      int q = name.indexOf('?');
      if (q >= 0) {
         name = name.substring(0, q);
      }
      name = name.substring(name.lastIndexOf('/') + 1);
      if (name.length() == 0) {
         name = "image";
      }
      if (name.indexOf('.') < 0) {
         name = name + ".jpg";
      }
      openDownloads().showAddForm(null, data, name, data.length);
      refresh();
   }

   /** Writes data as folder+name; an existing name gets a "(n)" suffix. */
   void saveFile(String folder, String name, byte[] data) {
      FileHandle fh = null;
      OutputStream out = null;
      try {
         String base = name;
         String ext = "";
         int dot = name.lastIndexOf('.');
         // dot > 0 keeps a name like ".cfg" whole, so the counter then goes at its end.
         if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
         }
         // folder must end with its separator, since the name is joined directly.
         String path = folder + name;
         // Up to 99 names are tried: "a.png", "a(1).png", ... "a(98).png". If all of them exist,
         // fh is null and "a(99).png" is opened without a check.
         for (int n = 1; n < 100; n++) {
            fh = FileHandle.open(path, 3);
            if (!fh.exists()) {
               break;
            }
            fh.close();
            fh = null;
            path = folder + base + "(" + n + ")" + ext;
         }
         if (fh == null) {
            fh = FileHandle.open(path, 3);
         }
         // If that last name exists too, create throws and the catch shows the error.
         fh.create();
         out = fh.openOutputStream();
         out.write(data);
         out.flush();
         showSuccess();
      } catch (Throwable t) {
         showError();
      } finally {
         try {
            if (out != null) {
               out.close();
            }
            if (fh != null) {
               fh.close();
            }
         } catch (Exception e) {
         }
      }
   }

   private String currentUrl(WebPage w) {
      MediaItem item = w != null ? w.getFocusedItem() : null;
      String url = item != null ? item.namespace : null;
      return url == null || url.startsWith("ext:") ? "http://" : url;
   }

   private static String urlOf(WebPage w) {
      // w must not be null.
      MediaItem item = w.getFocusedItem();
      return item != null ? item.namespace : null;
   }

   private static String titleOf(MediaItem item) {
      if (item == null || item.encodedTitle == null) {
         return null;
      }
      try {
         return AppSetup.decodeText(item.encodedTitle);
      } catch (Exception e) {
         return null;
      }
   }

   private static String focusedLink(MediaItem item) {
      if (item == null || item.selected < 0) {
         return null;
      }
      Object[] info = WebPage.readCurrentLinkInfo(item);
      return info != null ? (String)info[0] : null;
   }

   // =====================================================================================
   // commands, confirmations and menu picks
   // =====================================================================================

   /**
    * Runs an action. Exit (-127) and restore defaults (52) first ask through the window's
    * startCommand; its "yes" replays the call. -120/-121/-122/-123 go to the bookmark/file/download
    * screen, which asks for itself.
    */
   public void runCommand(byte type, byte arg, Object data) {
      WebPage w = getActiveWindow();
      switch (type) {
      case -120:
         if (w != null && w.listener instanceof BookmarkPage) {
            ((BookmarkPage)w.listener).onAction(arg, data);
         }
         refresh();
         return;
      case -121:
         if (w != null && w.listener instanceof FileBrowser) {
            ((FileBrowser)w.listener).handleAction(arg);
         }
         refresh();
         return;
      case -122:
      case -123:
         downloads().onAction(arg, data);
         refresh();
         return;
      case -127:
      case 52:
         // true means the window is now asking the question, so nothing more runs here.
         if (w != null && w.startCommand(type, arg, data)) {
            refresh();
         } else if (type == 52) {
            restoreDefaults();
         } else {
            // notifyDestroyed does not call destroyApp, so it is called first.
            client.destroyApp(true);
            client.notifyDestroyed();
         }
         return;
      case 99:
         openOptionsList((MediaItem)data);
         return;
      default:
         return;
      }
   }

   /** Restore defaults, after its confirm box: settings, stores and session switches. */
   private void restoreDefaults() {
      // ActionThread 0 on a UserOptions erases the stores and puts the defaults back, then
      // ActionThread 1 reads the stored settings back
      for (int a = 0; a < 2; a++) {
         Thread job = new ActionThread(a, UserOptions.task());
         job.start();
         try {
            // Each job is joined so the erase ends before the re-read, and the re-read ends before
            // the values below are used.
            job.join();
         } catch (InterruptedException e) {
         }
      }
      viewMode = UserOptions.imageQuality == 0 ? 2 : 0;
      // Full screen is turned off before the relayout, so the bands come back.
      fullScreen = false;
      inputHistory.removeAllElements();
      clearImageCache();
      applyTheme(UserOptions.skin);
      relayoutPages();
      redraw();
      // the start pages list the (erased) bookmarks; settings pages show the old values
      bookmarksChanged();
      for (int i = 0; i < pages.size(); i++) {
         MediaItem shown = ((WebPage)pages.elementAt(i)).getFocusedItem();
         if (shown != null && SETTINGS_URL.equals(shown.namespace)) {
            buildSettingsPage(shown);
         }
      }
      showNotice(WebClient.alertMessages[48]);
   }

   /** Lays out every page of the open windows again at the current font, as WebPage's command 44 does. */
   private void relayoutPages() {
      for (int i = 0; i < pages.size(); i++) {
         for (WebPage w = (WebPage)pages.elementAt(i); w != null; w = w.next) {
            for (int k = 0; k < w.items.size(); k++) {
               MediaItem item = (MediaItem)w.items.elementAt(k);
               // Laid out again from the top.
               item.layoutStart = 0;
               FormWriter fw = FormWriter.create(item, false);
               fw.layout();
               fw.apply();
               // The scroll is clamped to [0, contentHeight - viewHeight]. Example: 900 with
               // content 800 and view 300 becomes 500. Content shorter than the view gives 0.
               item.y = item.hScroll = Math.max(0, Math.min(item.hScroll, item.contentHeight - item.viewHeight));
            }
         }
      }
   }

   public void showDialog(byte type, byte arg, MediaItem item) {
      runCommand(type, arg, item);
   }

   /** Lists, the snapshot Form and TextBoxes report here. */
   public void commandAction(Command c, Displayable d) {
      if (d == snapshotForm) {
         // Only OK attaches the photo; both keys release the camera.
         if (c == okCommand) {
            attachPhoto();
         }
         closeCamera();
         display.setCurrent(this);
         refresh();
         return;
      }
      if (d == choiceList) {
         int index = choiceList.getSelectedIndex();
         // An IMPLICIT list reports SELECT_COMMAND; a MULTIPLE list reports the added OK.
         if (c == List.SELECT_COMMAND || c == okCommand) {
            listChosen(listMode, index);
         } else {
            // Back returns to the screen recorded in listReturn, the TextBox in the text menus.
            display.setCurrent(listReturn);
         }
         return;
      }
      if (d instanceof TextBox) {
         textCommand(c, (TextBox)d);
      }
   }

   private void openTextBox(int mode, String title, String text, int max, int constraints) {
      // TextBox throws if the text is longer than maxSize, so the text is cut first.
      if (text != null && text.length() > max) {
         text = text.substring(0, max);
      }
      TextBox tb;
      try {
         tb = new TextBox(title, text, max, constraints);
      } catch (IllegalArgumentException e) {
         // Text that breaks the constraints (e.g. URL) makes TextBox throw, so an empty ANY box is
         // used instead.
         tb = new TextBox(title, "", max, TextField.ANY);
      }
      tb.addCommand(okCommand);
      tb.addCommand(cancelCommand);
      tb.addCommand(clearCommand);
      tb.addCommand(optionsCommand);
      tb.setCommandListener(this);
      textBox = tb;
      textMode = mode;
      display.setCurrent(tb);
   }

   private void textCommand(Command c, TextBox tb) {
      // WebPage's own form-field TextBox reports here too
      int mode = tb == textBox ? textMode : TEXT_FIELD;
      WebPage w = getActiveWindow();
      if (c == clearCommand) {
         tb.setString("");
         return;
      }
      if (c == optionsCommand) {
         openList(LIST_TEXT_MENU, WebClient.commandLabels[0],
            new String[]{WebClient.editLabels[3], WebClient.editLabels[4]}, List.IMPLICIT);
         // Set after openList, which resets listReturn to the canvas.
         listReturn = tb;
         return;
      }
      if (c == okCommand) {
         String s = tb.getString();
         // Every non-empty OK entry, from any mode, goes into the input history.
         remember(s);
         display.setCurrent(this);
         switch (mode) {
         case TEXT_URL:
            if (s.length() > 0) {
               if (s.indexOf(':') < 0) {
                  s = "http://" + s;
               }
               if (!UrlUtil.isValid(s)) {
                  // as for a link whose address is invalid (WebPage.handleCommand)
                  showScreen((byte)102);
               } else {
                  openUrl(mainWindow(), s, null, (byte)-1, null);
               }
            }
            break;
         case TEXT_SEARCH:
            if (s.length() > 0) {
               String template = UserOptions.searchUrl;
               // The encoded query replaces the first "%s", or is appended when the template has
               // none.
               int at = template.indexOf("%s");
               String url = at < 0 ? template + urlEncode(s)
                  : template.substring(0, at) + urlEncode(s) + template.substring(at + 2);
               openUrl(mainWindow(), url, null, (byte)-1, null);
            }
            break;
         case TEXT_FIND:
            lastFind = s;
            if (w != null && s.length() > 0) {
               w.findText(s);
            }
            break;
         default:
            if (w != null) {
               w.setItemText(s);
            }
            break;
         }
      } else {
         display.setCurrent(this);
      }
      // Cleared so a later form-field TextBox from WebPage counts as TEXT_FIELD.
      textBox = null;
      refresh();
   }

   private static void remember(String s) {
      if (s.length() == 0) {
         return;
      }
      // A repeated entry moves to the front. The newest is at index 0, and at most MAX_HISTORY
      // (20) are kept.
      inputHistory.removeElement(s);
      inputHistory.insertElementAt(s, 0);
      while (inputHistory.size() > MAX_HISTORY) {
         inputHistory.removeElementAt(inputHistory.size() - 1);
      }
   }

   private static String urlEncode(String s) {
      StringBuffer sb = new StringBuffer();
      byte[] b;
      try {
         // UTF-8 bytes, with the platform encoding as fallback.
         b = s.getBytes("UTF-8");
      } catch (Exception e) {
         b = s.getBytes();
      }
      for (int i = 0; i < b.length; i++) {
         int c = b[i] & 0xFF;
         // Only letters, digits and "-", "_", "." stay as they are. A space becomes "+" and any
         // other byte becomes %XX in capitals: "a b" gives "a+b", and "é" (UTF-8 C3 A9) gives
         // "%C3%A9".
         if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
            sb.append((char)c);
         } else if (c == ' ') {
            sb.append('+');
         } else {
            sb.append('%');
            sb.append("0123456789ABCDEF".charAt(c >> 4));
            sb.append("0123456789ABCDEF".charAt(c & 15));
         }
      }
      return sb.toString();
   }

   /** Shows a List of the given type (IMPLICIT, or MULTIPLE with an OK); the pick goes to listChosen. */
   private void openList(int mode, String title, String[] entries, int type) {
      choiceList = new List(title, type, entries, null);
      if (type == List.MULTIPLE) {
         choiceList.addCommand(okCommand);
      }
      choiceList.addCommand(backCommand);
      choiceList.setCommandListener(this);
      listMode = mode;
      // The list returns to the canvas by default; callers coming from a TextBox set listReturn
      // afterwards.
      listReturn = this;
      display.setCurrent(choiceList);
   }

   private void listChosen(int mode, int index) {
      WebPage w = getActiveWindow();
      // Read before openList in a case below replaces it.
      Displayable back = listReturn;
      switch (mode) {
      case LIST_COPY: {
         MediaItem item = w != null ? w.getCurrentItem() : null;
         String text = null;
         if (w != null && item != null) {
            // The entries are word, selection and text to the end, in list order.
            text = index == 0 ? w.getWordAtCursor(item) : index == 1 ? w.getSelectedText(item) : w.getTextToEnd(item);
         }
         display.setCurrent(this);
         if (text == null || text.length() == 0) {
            showNotice(WebClient.alertMessages[34]);
         } else if (text.length() > maxTextLength) {
            showNotice(WebClient.alertMessages[97]);
         } else {
            clipboard = text;
            showNotice(WebClient.alertMessages[96]);
         }
         return;
      }
      case LIST_SKIN:
         applyTheme(index);
         // theme, not index, is stored: applyTheme has clamped it.
         UserOptions.skin = theme;
         savePrefs();
         display.setCurrent(this);
         redraw();
         return;
      case LIST_OPTIONS:
         chooseOption(index);
         display.setCurrent(this);
         refresh();
         return;
      case LIST_TEXT_MENU: {
         // the list of a TextBox's options: 0 paste, 1 input history
         TextBox tb = (TextBox)back;
         if (index == 0) {
            if (clipboard != null) {
               try {
                  // An insert that would exceed the box's maxSize throws and is ignored.
                  tb.insert(clipboard, tb.getCaretPosition());
               } catch (IllegalArgumentException e) {
               }
            }
            display.setCurrent(tb);
         } else {
            String[] items = new String[inputHistory.size()];
            inputHistory.copyInto(items);
            openList(LIST_HISTORY, WebClient.editLabels[4], items, List.IMPLICIT);
            // Set after openList, so Back and a pick return to the TextBox.
            listReturn = tb;
         }
         return;
      }
      case LIST_HISTORY: {
         TextBox tb = (TextBox)back;
         // An empty history list gives index -1.
         if (index >= 0) {
            String s = (String)inputHistory.elementAt(index);
            // Cut to the box's maxSize, which setString would reject.
            if (s.length() > tb.getMaxSize()) {
               s = s.substring(0, tb.getMaxSize());
            }
            try {
               tb.setString(s);
            } catch (IllegalArgumentException e) {
            }
         }
         display.setCurrent(tb);
         return;
      }
      }
   }

   /** The option list of a drop-down control (Message.items = Object[]{label, Boolean selected, ...}). */
   private void openOptionsList(MediaItem item) {
      try {
         // links maps the focused index to the control's position in controls.
         Message msg = (Message)item.controls.elementAt(item.links[item.selected]);
         if (msg.items == null || msg.items.isEmpty()) {
            return;
         }
         String[] labels = new String[msg.items.size()];
         for (int i = 0; i < labels.length; i++) {
            Object[] entry = (Object[])msg.items.elementAt(i);
            labels[i] = entry[0] == null ? "" : entry[0].toString();
         }
         boolean many = isMultiple(msg);
         openList(LIST_OPTIONS, WebClient.alertMessages[5], labels, many ? List.MULTIPLE : List.IMPLICIT);
         if (many) {
            // a multiple select: tick the options, OK takes them (iv[k] = option k chosen)
            for (int i = 0; i < labels.length && i < msg.iv.length; i++) {
               // Options beyond iv's length stay unticked.
               choiceList.setSelectedIndex(i, msg.iv[i] != 0);
            }
         } else if (msg.iv != null && msg.iv.length > 0 && (msg.iv[0] & 0xFF) < labels.length) {
            choiceList.setSelectedIndex(msg.iv[0] & 0xFF, true);
         }
         optionsItem = item;
         optionsControl = msg;
      } catch (Exception e) {
      }
   }

   private static boolean isMultiple(Message msg) {
      return msg.buffer != null && msg.buffer.length > 0 && msg.buffer[0] != 0 && msg.iv != null;
   }

   private void chooseOption(int index) {
      Message msg = optionsControl;
      MediaItem item = optionsItem;
      // Cleared first, so a second report cannot apply to the same control.
      optionsControl = null;
      optionsItem = null;
      // a MULTIPLE list has no selected index
      boolean many = msg != null && isMultiple(msg);
      // A dismissed single list (index -1) changes nothing. A MULTIPLE list always goes on, since
      // its index is -1.
      if (msg == null || index < 0 && !many) {
         return;
      }
      for (int i = 0; i < msg.items.size(); i++) {
         Object[] entry = (Object[])msg.items.elementAt(i);
         boolean on = many ? choiceList.isSelected(i) : i == index;
         if (entry.length > 1) {
            // Only entries that hold a selected flag are updated.
            entry[1] = new Boolean(on);
         }
         if (many && i < msg.iv.length) {
            msg.iv[i] = (byte)(on ? 1 : 0);
         }
      }
      // iv[0] is the option a drop-down shows and submits
      if (!many && msg.iv != null && msg.iv.length > 0) {
         // (byte) turns an index above 127 negative; it is read back with & 0xFF.
         msg.iv[0] = (byte)index;
      }
      item.repaintFlags |= 2;
      // A control marked closed submits its form right after the choice.
      if (msg.closed) {
         requestPage(null, item, AppSetup.submitMode(item));
      }
   }

   /** A drop-down opens its option list; a button submits its form (the HTML default). */
   public void activateControl(Message msg) {
      WebPage w = getActiveWindow();
      MediaItem item = w != null ? w.getCurrentItem() : null;
      if (item == null || msg == null) {
         return;
      }
      // A control with options is a drop-down; one without submits.
      if (msg.items != null && !msg.items.isEmpty()) {
         openOptionsList(item);
      } else {
         requestPage(null, item, AppSetup.submitMode(item));
      }
   }

   /** An embedded object: hand its address to the phone. */
   public void activateObject(MediaItem item) {
      String url = item != null && item.selected >= 0 ? WebPage.getStringData(item, item.selected) : null;
      if (url == null) {
         showAlert(WebClient.alertMessages[102]);
         return;
      }
      platformRequest(url);
   }

   /** The "Browse…" field of a file upload: pick a file (FileBrowser mode 2). */
   private void pickFileForField() {
      // Taken before openFileBrowser puts the picker window on top.
      pendingFieldWindow = getActiveWindow();
      openFileBrowser(2);
   }

   /** Folder field ("Browse…" of kind 12/-121): pick a folder (FileBrowser mode 1). */
   public void openOptions() {
      pendingFieldWindow = getActiveWindow();
      openFileBrowser(1);
   }

   /**
    * Photo field (kind 12/62): shows the camera, which starts itself and shows snapshotForm after
    * a capture; its OK puts the photo into the field (commandAction).
    */
   public void goHome() {
      try {
         camera = new CameraScreen(this);
         display.setCurrent(camera);
      } catch (Throwable t) {
         camera = null;
         showAlert(WebClient.alertMessages[102]);
      }
   }

   private void attachPhoto() {
      WebPage w = getActiveWindow();
      MediaItem item = w != null ? w.getCurrentItem() : null;
      if (item == null || snapshotData == null) {
         return;
      }
      if (item.photos == null) {
         item.photos = new Vector();
      }
      item.photos.addElement(snapshotData);
      w.setItemText("photo://" + (item.photos.size() - 1) + ".png");
      // Cleared so the same snapshot cannot be attached twice.
      snapshotData = null;
   }

   private void closeCamera() {
      if (camera != null) {
         try {
            camera.releaseCamera();
         } catch (Throwable t) {
         }
      }
      // Forgotten even when the release threw.
      camera = null;
   }

   /** Polled by the ticker: forgets the camera once the user has left it without a photo. */
   private void pollCamera() {
      // Local copy: commandAction may clear the field meanwhile.
      CameraScreen cam = camera;
      if (cam == null) {
         return;
      }
      Displayable cur = display.getCurrent();
      // Any screen other than the camera or its snapshot form means the user has left.
      if (cur != null && cur != cam && cur != snapshotForm) {
         closeCamera();
      }
   }

   /**
    * The settings page, a FormWriter form like BookmarkPage's: one drop-down per preference that
    * the browser reads, and the skin; each one submits (and so applies) as soon as it is chosen.
    */
   private void buildSettingsPage(MediaItem item) {
      String[] sl = WebClient.settingsLabels;
      String[] onOff = {sl[19], sl[20]};
      try {
         item.setTag(SETTINGS_URL);
         FormWriter b = FormWriter.create(item);
         b.setLayout(512, 2);
         b.begin();
         b.setTitle(FileUtils.toBytes(sl[24]));
         // The one-letter names are the keys applySettings reads back from data[0].
         addSetting(b, "f", sl[0], new String[]{sl[1], sl[2], sl[3]}, UserOptions.fontSize);
         // Image quality shows only off (0) or on (any other value).
         addSetting(b, "i", sl[4], new String[]{sl[5], sl[8]}, UserOptions.imageQuality == 0 ? 0 : 1);
         addSetting(b, "p", sl[18], onOff, UserOptions.prefetch ? 1 : 0);
         addSetting(b, "c", sl[13], onOff, UserOptions.pageCache != 0 ? 1 : 0);
         addSetting(b, "a", sl[22], onOff, UserOptions.animationsEnabled ? 1 : 0);
         addSetting(b, "s", WebClient.displayLabels[0], skinNames(), theme);
         b.end();
         b.finish();
      } catch (Exception e) {
      }
   }

   /** The skin names of displayLabels (its first entry is the title). */
   private static String[] skinNames() {
      String[] d = WebClient.displayLabels;
      // displayLabels must have at least the title entry.
      String[] names = new String[d.length - 1];
      System.arraycopy(d, 1, names, 0, names.length);
      return names;
   }

   private static void addSetting(FormWriter b, String name, String label, String[] options, int selected) {
      b.addText(label);
      b.newLine();
      Vector v = new Vector();
      for (int i = 0; i < options.length; i++) {
         // Option values are "0".."n-1", and the one at selected is marked.
         v.addElement(FormWriter.createOption(options[i], String.valueOf(i), i == selected));
      }
      byte[] key = FileUtils.toBytes(name);
      b.addSelect(key, key, false, true, 0, -1, (byte)selected, v, selectStyle);
      b.newLine();
   }

   /** A drop-down of the settings page was changed: applies and stores every choice on it. */
   private void applySettings(MediaItem item) {
      int oldFont = UserOptions.fontSize;
      int skin = theme;
      for (int i = 0; i < item.controls.size(); i++) {
         Message m = (Message)item.controls.elementAt(i);
         // Only drop-downs (type 12, subtype 14) that have a value and a key are read.
         if (m == null || m.type != 12 || m.subtype != 14 || m.iv == null || m.data == null) {
            continue;
         }
         // Every drop-down on the page is applied, not only the one changed.
         int v = m.iv[0];
         switch (m.data[0]) {
         case 'f':
            UserOptions.fontSize = v;
            break;
         case 'i':
            // On maps to quality 3, the same value runAltShortcut uses.
            UserOptions.imageQuality = v == 0 ? 0 : 3;
            break;
         case 'p':
            UserOptions.prefetch = v == 1;
            break;
         case 'c':
            UserOptions.pageCache = v;
            break;
         case 'a':
            UserOptions.animationsEnabled = v == 1;
            break;
         case 's':
            skin = v;
            break;
         default:
            break;
         }
      }
      viewMode = UserOptions.imageQuality == 0 ? 2 : 0;
      // applyTheme clamps a bad skin value, and theme gets the value actually used.
      applyTheme(skin);
      UserOptions.skin = theme;
      // Fonts are reset before redraw so computeLayout measures the new font size.
      AppSetup.resetFonts();
      UserOptions.save();
      redraw();
      // Pages are laid out again only when the font size changed.
      if (oldFont != UserOptions.fontSize) {
         relayoutPages();
      }
      showNotice(WebClient.settingsLabels[25]);
   }

   // =====================================================================================
   // shortcuts and small actions WebPage calls
   // =====================================================================================

   /** Full-screen toggle (#-#): hides or shows the title and status bands. */
   public void runShortcut() {
      fullScreen = !fullScreen;
      // Saved at once so the switch survives a restart, then the bands are recomputed.
      savePrefs();
      redraw();
   }

   /** No-images / normal toggle (#-*). */
   public void runAltShortcut() {
      // Toggles between 0 (off) and 3.
      UserOptions.imageQuality = UserOptions.imageQuality != 0 ? 0 : 3;
      viewMode = UserOptions.imageQuality == 0 ? 2 : 0;
      UserOptions.save();
      showNotice(UserOptions.imageQuality == 0 ? WebClient.settingsLabels[5] : WebClient.settingsLabels[8]);
   }

   /** The aux command: load the shown page again. */
   public void runAux() {
      showScreen((byte)14);
   }

   public void showText(String text) {
      if (text != null) {
         showAlert(text);
      }
   }

   public void showAlert(String text) {
      WebPage w = getActiveWindow();
      // Without a window the text becomes a two-second notice instead.
      if (w != null) {
         w.showMessage(new String[]{text});
         refresh();
      } else {
         showNotice(text);
      }
   }

   public void showError() {
      showAlert(WebClient.alertMessages[50]);
   }

   public void showSuccess() {
      showAlert(WebClient.alertMessages[48]);
   }

   /** A short text over the bottom of the page that goes away after two seconds. */
   public void showNotice(String text) {
      noticeText = text;
      // run() clears the notice once this time has passed.
      noticeUntil = System.currentTimeMillis() + 2000;
      refresh();
   }

   /** Fills item with a message box of the given lines (style 0 = confirmation). */
   public void buildMessage(MediaItem item, String[] lines, int style) {
      try {
         String title = nextMessageTitle;
         // The title is used once, by the next message only.
         nextMessageTitle = null;
         if (title == null && style == 0) {
            title = WebClient.alertMessages[0];
         }
         if (title != null) {
            item.encodedTitle = FileUtils.encode(title);
         }
         // the box is as wide as the screen and at most as high as the content area
         item.setScroll(panelW - scrollBarWidth, maxPopupHeight - titleHeight);
         FormWriter b = FormWriter.create(item);
         b.setLayout(512, 2);
         b.begin();
         for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
               b.addLine(lines[i], -1);
               b.newLine();
            }
         }
         b.end();
         b.finish();
         // 8 px of padding below the text.
         item.preferredHeight = item.contentHeight + 8;
      } catch (Exception e) {
      }
   }

   /** Label and icon of the label box index: {text, second string, link type, null, icon}. */
   public Object[] getItemLabel(boolean full, MediaItem item, int index) {
      if (item == null || index < 0) {
         return null;
      }
      try {
         // Kind 4 is a link. readLinkInfo gives text, type and second string; the result lists
         // text, second string, type.
         if (item.kinds[index] == 4) {
            Object[] info = WebPage.readLinkInfo(item, index);
            if (info == null || info[0] == null) {
               return null;
            }
            return new Object[]{info[0], info[2], info[1], null, getImage(13)};
         }
         String image = WebPage.getStringData(item, index);
         if (image != null) {
            return new Object[]{image, null, null, null, null};
         }
      } catch (Exception e) {
      }
      return null;
   }

   public void notifyFocus(byte area, boolean back) {
      focusArea = back ? 0 : area;
      refresh();
   }

   // =====================================================================================
   // image cache and the deferred image queue (QueueWorker)
   // =====================================================================================

   public static Image cachedImage(Long key) {
      return (Image)slotOf(key);
   }

   public static Object slotOf(Object key) {
      // Hashtable does not accept null keys, so null is answered here.
      if (key == null) {
         return null;
      }
      synchronized (imageCache) {
         return imageCache.get(key);
      }
   }

   public static void setSlot(Object key, Object image) {
      if (key == null || image == null) {
         return;
      }
      synchronized (imageCache) {
         // put returns the old value: only new keys join the order list, so a replaced image keeps
         // its age.
         if (imageCache.put(key, image) == null) {
            imageOrder.addElement(key);
         }
         // Eviction goes by insertion order, oldest first, not by last use; at most
         // MAX_CACHED_IMAGES (40) are kept.
         while (imageOrder.size() > MAX_CACHED_IMAGES) {
            imageCache.remove(imageOrder.elementAt(0));
            imageOrder.removeElementAt(0);
         }
      }
   }

   private static void clearImageCache() {
      synchronized (imageCache) {
         imageCache.clear();
         imageOrder.removeAllElements();
      }
   }

   /** Queues the image texId of item for QueueWorker; index is the cell it is drawn in. */
   public void storeImage(MediaItem item, Long key, int index, short texId) {
      // The worker may not exist yet if this comes before close().
      startThreads();
      synchronized (worker.lock) {
         Vector q = worker.queue;
         for (int i = 0; i < q.size(); i++) {
            Object[] t = (Object[])q.elementAt(i);
            // A key already queued is not queued again; null keys are never matched.
            if (key != null && key.equals(t[2])) {
               return;
            }
         }
         // Task layout QueueWorker reads: {int[]{index, texId}, item, key}.
         q.addElement(new Object[]{new int[]{index, texId}, item, key});
         // notify is enough: there is one worker thread.
         worker.lock.notify();
      }
   }

   /** Drops queued image loads (their cells move when a node is expanded or collapsed). */
   public void cancelPending() {
      if (worker != null) {
         synchronized (worker.lock) {
            worker.queue.removeAllElements();
         }
      }
      longPressPending = false;
   }

   /** Before a batch of images for item (kind 1): trims the cache to make room. */
   public static void notifyItem(int kind, MediaItem item) {
      if (kind == 1) {
         synchronized (imageCache) {
            // Oldest images are dropped, but never below half the cache (20), and only while
            // memory is low.
            int keep = MAX_CACHED_IMAGES / 2;
            while (imageOrder.size() > keep && isMemoryLow(-1)) {
               imageCache.remove(imageOrder.elementAt(0));
               imageOrder.removeElementAt(0);
            }
         }
      }
   }

   public static boolean hasMemory(int bytes) {
      Runtime rt = Runtime.getRuntime();
      if (rt.freeMemory() >= bytes) {
         return true;
      }
      // One garbage collection, then a second check.
      System.gc();
      return rt.freeMemory() >= bytes;
   }

   /** True when free memory is below need bytes (-1: an eighth of the heap, at least 200 KB). */
   public static boolean isMemoryLow(int need) {
      Runtime rt = Runtime.getRuntime();
      // Example: a 2 MB heap gives 256 KB (an eighth). A 1 MB heap's eighth, 128 KB, is below the
      // floor, so 200 KB is used.
      long limit = need > 0 ? need : Math.max(rt.totalMemory() / 8, 200 * 1024);
      return rt.freeMemory() < limit;
   }

   /** Frees the history pages of the hidden windows and the image cache. */
   public void releaseMemory() {
      WebPage shown = getActiveWindow();
      for (int i = 0; i < pages.size(); i++) {
         WebPage w = (WebPage)pages.elementAt(i);
         if (w != shown) {
            // Only hidden windows release; the shown window keeps its history.
            w.dispatchEvent(-1, 4);
         }
      }
      clearImageCache();
      buffers[17] = null;
      System.gc();
   }

   public static boolean isPrefetchEnabled() {
      return UserOptions.prefetch && UserOptions.imageQuality != 0;
   }

   public static boolean useImageCapture() {
      String s = System.getProperty("supports.video.capture");
      String enc = System.getProperty("video.snapshot.encodings");
      // false only when video capture is reported as "true" and no snapshot encodings are listed.
      return enc != null || s == null || !"true".equals(s);
   }

   public static boolean isFileAccessAllowed() {
      return System.getProperty("microedition.io.file.FileConnection.version") != null;
   }

   public static boolean hasTouch() {
      return touch;
   }

   public static boolean hasKeyboard() {
      return keyboard;
   }

   /** True while key is held down; -1 (no key) always counts as held. */
   public static boolean isKeyHeld(int key) {
      return key == -1 || key == heldKey;
   }

   // =====================================================================================
   // icons (drawn in code)
   // =====================================================================================

   public Image getIcon(int id) {
      return getImage(id);
   }

   public Image getImage(int id) {
      Integer key = new Integer(id);
      Image img = (Image)icons.get(key);
      // A null icon is not cached, so it is tried again next time.
      if (img == null) {
         img = createIcon(id);
         if (img != null) {
            icons.put(key, img);
         }
      }
      return img;
   }

   /** Icon of the search engine of UserOptions.searchUrl: its host's initial on a coloured square. */
   public Image getKeyIcon() {
      String url = UserOptions.searchUrl;
      // Without "://" indexOf gives -1, so the letter is read from position 2.
      int at = url.indexOf("://") + 3;
      if (url.startsWith("www.", at)) {
         at += 4;
      }
      // An address that ends here has no letter, so no icon.
      if (at >= url.length()) {
         return null;
      }
      char c = Character.toUpperCase(url.charAt(at));
      // Redrawn only when the letter changes.
      if (keyIcon == null || c != keyLetter) {
         Image m = Image.createImage(16, 16);
         Graphics g = m.getGraphics();
         // The magenta ground becomes transparent in transparent(); nothing drawn on it may use
         // that exact colour.
         g.setColor(0xFF00FF);
         g.fillRect(0, 0, 16, 16);
         g.setColor(0x1C86EE);
         g.fillRoundRect(0, 0, 16, 16, 5, 5);
         g.setColor(0xFFFFFF);
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         g.drawString(String.valueOf(c), 8, 1, Graphics.TOP | Graphics.HCENTER);
         keyIcon = transparent(m);
         keyLetter = c;
      }
      return keyIcon;
   }

   private Image createIcon(int id) {
      // Ids 38-41 are the dark variants of the radio and check boxes 18-21.
      boolean dark = id == 38 || id == 39 || id == 40 || id == 41;
      int w;
      int h;
      switch (id) {
      case 22: case 23: case 24: w = 13; h = 15; break;
      case 20: case 21: case 40: case 41: w = 14; h = 14; break;
      case 18: case 19: case 38: case 39: w = 14; h = 14; break;
      case 102: w = 20; h = 20; break;
      case 45: w = 14; h = 8; break;
      default: w = 16; h = 16; break;
      }
      Image m = Image.createImage(w, h);
      Graphics g = m.getGraphics();
      g.setColor(0xFF00FF);
      g.fillRect(0, 0, w, h);
      switch (id) {
      case 11: // search: magnifier
         g.setColor(0x2060C0);
         g.drawArc(1, 1, 10, 10, 0, 360);
         g.drawArc(2, 2, 8, 8, 0, 360);
         g.drawLine(10, 10, 14, 14);
         g.drawLine(10, 11, 13, 14);
         break;
      case 13: // address: globe
         g.setColor(0x2E8B57);
         g.fillArc(1, 1, 14, 14, 0, 360);
         g.setColor(0xFFFFFF);
         g.drawLine(1, 8, 14, 8);
         g.drawArc(5, 1, 6, 14, 0, 360);
         break;
      case 18: case 19: case 38: case 39: // radio button (19/39 chosen), drawn by WebPage.drawArrow
         g.setColor(dark ? 0x333333 : 0xFFFFFF);
         g.fillArc(0, 0, w - 1, h - 1, 0, 360);
         g.setColor(dark ? 0xA0A0A0 : 0x7F9DB9);
         g.drawArc(0, 0, w - 1, h - 1, 0, 360);
         if (id == 19 || id == 39) {
            g.setColor(dark ? 0x7CFC00 : 0x21A121);
            g.fillArc(3, 3, w - 7, h - 7, 0, 360);
         }
         break;
      case 20: case 21: case 40: case 41: // check box
         g.setColor(dark ? 0x333333 : 0xFFFFFF);
         g.fillRect(0, 0, w - 1, h - 1);
         g.setColor(dark ? 0xA0A0A0 : 0x7F9DB9);
         g.drawRect(0, 0, w - 1, h - 1);
         if (id == 21 || id == 41) {
            g.setColor(dark ? 0x7CFC00 : 0x21A121);
            g.drawLine(3, 7, 5, 10);
            g.drawLine(3, 6, 5, 9);
            g.drawLine(5, 10, 10, 3);
            g.drawLine(5, 9, 10, 2);
         }
         break;
      case 22: case 23: // folder ("..": with an up arrow)
         g.setColor(0xE8B830);
         g.fillRect(0, 3, w, h - 5);
         g.fillRect(0, 2, 5, 2);
         g.setColor(0xA07810);
         g.drawRect(0, 3, w - 1, h - 6);
         if (id == 23) {
            g.setColor(0x203080);
            g.fillTriangle(6, 5, 2, 9, 10, 9);
            g.fillRect(5, 9, 3, 3);
         }
         break;
      case 24: // file: page with a folded corner
         g.setColor(0xFFFFFF);
         g.fillRect(1, 0, w - 3, h - 1);
         g.setColor(0x606060);
         g.drawRect(1, 0, w - 3, h - 1);
         g.drawLine(w - 5, 0, w - 2, 3);
         g.drawLine(3, 5, w - 4, 5);
         g.drawLine(3, 8, w - 4, 8);
         g.drawLine(3, 11, w - 4, 11);
         break;
      case 45: // popup text: three dots
         g.setColor(0x404040);
         g.fillRect(1, 3, 2, 2);
         g.fillRect(6, 3, 2, 2);
         g.fillRect(11, 3, 2, 2);
         break;
      case 102: // zoom frame: magnifier with a plus
         g.setColor(0x1C86EE);
         g.drawArc(1, 1, 13, 13, 0, 360);
         g.drawLine(12, 12, 18, 18);
         g.drawLine(5, 7, 10, 7);
         g.drawLine(7, 5, 7, 10);
         break;
      case 103: // camera
         g.setColor(0x404040);
         g.fillRect(1, 4, 14, 10);
         g.fillRect(5, 2, 6, 3);
         g.setColor(0xFFFFFF);
         g.drawArc(5, 6, 6, 6, 0, 360);
         break;
      default:
         g.setColor(0xC0C0C0);
         g.drawRect(0, 0, w - 1, h - 1);
         break;
      }
      return transparent(m);
   }

   /** Turns the 0xFF00FF background of a drawn icon transparent. */
   private static Image transparent(Image m) {
      int w = m.getWidth();
      int h = m.getHeight();
      int[] argb = new int[w * h];
      m.getRGB(argb, 0, w, 0, 0, w, h);
      for (int i = 0; i < argb.length; i++) {
         // Alpha is ignored in the test; matching pixels become fully transparent.
         if ((argb[i] & 0xFFFFFF) == 0xFF00FF) {
            argb[i] = 0;
         }
      }
      // The alpha flag keeps the cleared pixels transparent.
      return Image.createRGBImage(argb, w, h, true);
   }

   // =====================================================================================
   // painting
   // =====================================================================================

   public void refresh() {
      // 30 = 0x1E sets bits 1-4, the mask flush() and run() test.
      repaintFlags |= 30;
      repaint();
   }

   public void refreshCanvas() {
      // Bit 1 only, the content, which is not part of the 0x1E mask.
      repaintFlags |= 2;
      repaint();
   }

   public void repaintNow() {
      repaint();
   }

   public void flushScreen() {
      refresh();
      serviceRepaints();
   }

   /** End of a content paint: wakes the ticker while an animation still asks for frames. */
   public void flush() {
      if ((repaintFlags & 0x1e) != 0) {
         synchronized (tick) {
            tick.notify();
         }
      }
   }

   /** Resets the scroll and drag state when a window shows another page. */
   public void resetScroll() {
      dragSpeed = 0;
      scrollState = 0;
      dragPending = false;
      longPressPending = false;
      repaintFlags |= 30;
   }

   protected void paint(Graphics g) {
      // sizeChanged relayouts on another thread, so a paint may come first; the size is checked
      // here too.
      if (layoutWidth != getWidth() || layoutHeight != getHeight()) {
         computeLayout();
      }
      // Cleared before painting, so requests made during the paint survive for the next frame.
      repaintFlags = 0;
      try {
         // barY + barSize is the full canvas height.
         paintScreen(g, screenWidth, barY + barSize);
      } catch (Throwable t) {
      }
   }

   private static Painter painter(Graphics g, int w, int h) {
      // Undoes any translation an earlier painter left, so each painter starts at the origin with
      // the whole screen as its clip.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, w, h);
      return new Painter(g);
   }

   private void paintScreen(Graphics g, int w, int h) {
      WebPage win = getActiveWindow();
      g.setColor(defaultColor);
      g.fillRect(0, 0, w, h);
      if (win == null) {
         return;
      }
      boolean empty = win.getFocusedItem() == null;
      // content
      try {
         Painter p = painter(g, w, h);
         // A slide show takes the whole content area instead of the page.
         if (win.hasSlideImages()) {
            win.paintSlide(p);
         } else if (!empty) {
            // The page is clipped to the content viewport, between the bands.
            g.setClip(0, contentTop, w, contentHeight);
            win.paintNode(p);
            win.paintScrollBars(painter(g, w, h));
            // the focus frame is in content coordinates: p keeps the page's translation from paintNode
            win.paintFocus(p);
            win.paintSelection(painter(g, w, h));
         }
      } catch (Throwable t) {
      }
      if (!fullScreen) {
         // title band: the window tabs when several windows are open, else the page title
         try {
            Skin.paintBackground(painter(g, w, h), w, titleHeight, 0, 0);
            // Tabs are shown only on a top-level window, and only when more than one window is
            // open.
            if (pages.size() > 1 && win.parent == null) {
               paintTabs(g, w);
            } else {
               win.paintTitle(painter(g, w, h));
            }
         } catch (Throwable t) {
         }
         // status band with the soft-key labels
         try {
            Skin.paintBackground(painter(g, w, h), w, barSize, 0, barY);
            // A window with no page yet gets the plain status band, with its own key labels.
            if (empty) {
               paintEmptyStatus(g, w, win);
            } else {
               win.paintStatus(painter(g, w, h));
            }
         } catch (Throwable t) {
         }
      }
      try {
         if (!empty) {
            win.paintSelected(painter(g, w, h));
         }
         win.paintMenu(painter(g, w, h));
         win.paintDialog(painter(g, w, h));
         win.paintExpanded(painter(g, w, h));
      } catch (Throwable t) {
      }
      // Resets translation and clip for paintOverlay, which draws directly on g.
      painter(g, w, h);
      paintOverlay(g, w);
   }

   /** Status band of a window that has no page yet (the first load is running). */
   private void paintEmptyStatus(Graphics g, int w, WebPage win) {
      Font f = context;
      // The labels are centred vertically in the status band.
      int y = barY + (barSize - f.getHeight()) / 2;
      g.setFont(f);
      g.setColor(Skin.colors[7]);
      g.drawString(selectCommand.getLabel(), 4, y, Graphics.TOP | Graphics.LEFT);
      if (win.loader != null && win.loader.isRunning()) {
         g.drawString(WebClient.statusLabels[0], w / 2, y, Graphics.TOP | Graphics.HCENTER);
         g.drawString(stopCommand.getLabel(), w - 4, y, Graphics.TOP | Graphics.RIGHT);
      } else if (win.parent != null || pages.size() > 1) {
         g.drawString(backCommand.getLabel(), w - 4, y, Graphics.TOP | Graphics.RIGHT);
      }
   }

   /** Width of each window tab but the last, as WebPage.showMenuAt places the tab menu. */
   private int tabWidth() {
      int n = pages.size();
      // Example on a 240 px bar: 2 tabs get 119 px each. 3 tabs get 72 px, and the last takes the
      // rest, 94. 5 tabs get 44 px, and the last 62.
      return n == 2 ? (tabBarWidth - 2) / 2 : 10 * (tabBarWidth - 2) / (n * 10 + 3);
   }

   private void paintTabs(Graphics g, int w) {
      int n = pages.size();
      int tabW = tabWidth();
      Font f = context;
      g.setFont(f);
      for (int i = 0; i < n; i++) {
         int x = 1 + i * tabW;
         // The last tab takes whatever width is left.
         int tw = i == n - 1 ? tabBarWidth - 2 - tabW * (n - 1) : tabW;
         WebPage page = (WebPage)pages.elementAt(i);
         String title = titleOf(page.getFocusedItem());
         if (title == null || title.length() == 0) {
            String url = urlOf(page);
            title = url == null ? String.valueOf(i + 1) : url;
         }
         boolean active = i == activeTab;
         if (active || i == pressedTab) {
            g.setColor(colors[12]);
            g.fillRoundRect(x, 2, tw - 1, titleHeight - 3, 6, 6);
         }
         if (active && focusArea == 8) {
            g.setColor(colors[11]);
            g.drawRoundRect(x, 2, tw - 2, titleHeight - 4, 6, 6);
         }
         g.setColor(active ? colors[11] : Skin.colors[6]);
         g.setClip(x + 2, 0, tw - 4, titleHeight);
         g.drawString(AppSetup.truncate(title, tw - 6, 0, ".."), x + 3, 3, Graphics.TOP | Graphics.LEFT);
         // The clip goes back to the whole screen for the next tab.
         g.setClip(0, 0, w, barY + barSize);
      }
   }

   private void paintOverlay(Graphics g, int w) {
      Font f = context;
      if (hashArmed) {
         g.setColor(colors[12]);
         g.fillRect(w - f.stringWidth("#") - 6, contentTop, f.stringWidth("#") + 6, f.getHeight() + 2);
         g.setColor(colors[11]);
         g.setFont(f);
         g.drawString("#", w - 3, contentTop + 1, Graphics.TOP | Graphics.RIGHT);
      }
      String text = noticeText;
      if (text != null && System.currentTimeMillis() < noticeUntil) {
         g.setFont(f);
         String s = AppSetup.truncate(text, w - 16, 0, "..");
         int tw = f.stringWidth(s) + 12;
         int th = f.getHeight() + 6;
         int x = (w - tw) / 2;
         // 6 px above the status band; in full screen barY is the screen bottom.
         int y = barY - th - 6;
         g.setColor(colors[12]);
         g.fillRoundRect(x, y, tw, th, 8, 8);
         g.setColor(colors[11]);
         g.drawString(s, x + 6, y + 3, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Repaint ticker: animation frames, notice expiry, the clock and the camera. */
   public void run() {
      long lastClock = System.currentTimeMillis();
      while (running) {
         try {
            synchronized (tick) {
               // The ticker waits up to a second only when idle: no animation flag, no notice and
               // no camera.
               if ((repaintFlags & 0x1e) == 0 && noticeText == null && camera == null) {
                  tick.wait(1000);
               }
            }
            // About 25 passes a second while something is active.
            Thread.sleep(40);
         } catch (InterruptedException e) {
         }
         long now = System.currentTimeMillis();
         if (noticeText != null && now >= noticeUntil) {
            noticeText = null;
            refresh();
         }
         // Every 30 s bit 8 repaints the clock.
         if (now - lastClock >= 30000) {
            lastClock = now;
            repaintFlags |= 8;
         }
         pollCamera();
         // No repaint while another Displayable (list, TextBox, camera) is shown.
         if (repaintFlags != 0 && isShown()) {
            repaint();
         }
      }
   }

   // =====================================================================================
   // keys
   // =====================================================================================

   /** MIDP key code → the key WebPage.handleKey understands (0 = ignore). */
   private int mapKey(int keyCode) {
      // Codes of 32 and up are characters: digits 48-57, "*" 42, "#" 35. They pass as they are.
      if (keyCode >= 32) {
         return keyCode;
      }
      switch (keyCode) {
      // Vendors' soft-key codes are reduced to -6 (left) and -7 (right).
      case -6: case -21: case 21: return -6;
      case -7: case -22: case 22: return -7;
      case -8: case -11: return keyCode;
      default: break;
      }
      int ga;
      try {
         // getGameAction throws for a code that is not a valid key code.
         ga = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         return 0;
      }
      // MIDP game actions are below 32, so they cannot clash with the character codes above. Any
      // other action is ignored.
      return ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT || ga == FIRE ? ga : 0;
   }

   protected void keyPressed(int keyCode) {
      int k = mapKey(keyCode);
      if (k == 0) {
         return;
      }
      // Set before dispatch, so isKeyHeld is true while the key is handled.
      heldKey = k;
      WebPage w = getActiveWindow();
      if (w == null) {
         return;
      }
      // The tab band takes keys first while it has the focus.
      if (focusArea == 8 && tabBarKey(k)) {
         return;
      }
      if (hashArmed) {
         // The armed "#" is used up by any key. A key without a shortcut is then handled as
         // itself.
         hashArmed = false;
         noticeText = null;
         int v = shortcutFor(k);
         if (v != 0) {
            dispatch(w, v, 0);
            return;
         }
      }
      dispatch(w, k, 0);
   }

   /** Hands a key to the window; a window without a page yet only knows its menu and soft keys. */
   private void dispatch(WebPage w, int k, int action) {
      if (w.getFocusedItem() != null) {
         w.dispatchCommand(k, action);
      } else {
         Menu open = w.getActiveNode();
         // An open menu or dialog gets the key even without a page.
         if (open != null && open.state == 1 || w.dialog != null && w.dialog.state == 1) {
            try {
               w.sendKeyRelease(k);
            } catch (RuntimeException e) {
               // the page handling after the menu needs a page this window does not have yet
            }
         } else if (k == -6 && open != null) {
            open.open(w);
            refresh();
         } else if (k == -7 || k == -8) {
            if (w.loader != null && w.loader.isRunning()) {
               w.loader.cancel();
            } else if (w.parent != null) {
               goBack();
            } else if (pages.size() > 1) {
               closeWindow(activeTab);
            }
         }
      }
      afterKey();
   }

   protected void keyRepeated(int keyCode) {
      int k = mapKey(keyCode);
      // Only the arrows and 2/4/6/8 repeat. Action 1 marks a repeat, and nothing repeats on the
      // tab band.
      if (k == UP || k == DOWN || k == LEFT || k == RIGHT || k == 50 || k == 52 || k == 54 || k == 56) {
         WebPage w = getActiveWindow();
         if (w != null && focusArea != 8) {
            scrollState = 1;
            dispatch(w, k, 1);
         }
      }
   }

   protected void keyReleased(int keyCode) {
      int k = mapKey(keyCode);
      heldKey = Integer.MIN_VALUE;
      scrollState = 0;
      // Only the -11 key's release reaches the window (action 2).
      if (k == -11) {
         WebPage w = getActiveWindow();
         if (w != null) {
            dispatch(w, -11, 2);
         }
      }
   }

   private void afterKey() {
      if (needsRepaint) {
         needsRepaint = false;
         refresh();
      }
      keyActivity = false;
   }

   /** "#" then a key: digits 0-9 give -1001…-1010, "*" -1011, "#" -1012. */
   private static int shortcutFor(int k) {
      if (k >= 48 && k <= 57) {
         // "0" (48) gives -1001 and "9" (57) gives -1010.
         return -(1001 + (k - 48));
      }
      if (k == 42) {
         return -1011;
      }
      if (k == 35) {
         return -1012;
      }
      return 0;
   }

   /** Keys while the window tab band has the focus. */
   private boolean tabBarKey(int k) {
      switch (k) {
      case LEFT:
      case 52:
         showScreen((byte)22);
         // Set again after showScreen, because switchTo resets the focus to 0.
         focusArea = 8;
         refresh();
         return true;
      case RIGHT:
      case 54:
         showScreen((byte)21);
         focusArea = 8;
         refresh();
         return true;
      case FIRE:
      case 53:
         focusArea = 0;
         openTabMenu();
         return true;
      case UP:
         // Up stays on the band, which is already at the top.
         return true;
      default:
         focusArea = 0;
         refresh();
         // The focus leaves the band. Down and 8 are used up by that; other keys go on to the
         // page.
         return k == DOWN || k == 56;
      }
   }

   // =====================================================================================
   // pointer
   // =====================================================================================

   protected void pointerPressed(int x, int y) {
      WebPage w = getActiveWindow();
      if (w == null) {
         return;
      }
      dragPending = true;
      longPressPending = true;
      dragSpeed = 0;
      lastPointerY = y;
      lastPointerTime = System.currentTimeMillis();
      try {
         w.handlePointerPress(x, y);
      } catch (RuntimeException e) {
      }
   }

   protected void pointerDragged(int x, int y) {
      WebPage w = getActiveWindow();
      if (w == null) {
         return;
      }
      long now = System.currentTimeMillis();
      long dt = now - lastPointerTime;
      // A zero interval keeps the previous speed instead of dividing by zero.
      if (dt > 0) {
         // Pixels per second: 30 px in 20 ms gives 1500.
         dragSpeed = (int)(Math.abs(y - lastPointerY) * 1000L / dt);
      }
      lastPointerY = y;
      lastPointerTime = now;
      scrollState = 2;
      try {
         w.handlePointerDrag(x, y);
      } catch (RuntimeException e) {
      }
   }

   protected void pointerReleased(int x, int y) {
      WebPage w = getActiveWindow();
      scrollState = 0;
      if (w == null) {
         return;
      }
      try {
         w.handlePointerRelease(x, y);
      } catch (RuntimeException e) {
      }
      // Reset after the window has handled the release.
      pressedTab = -1;
      refresh();
   }

   /** A press on the title or status band is taken here (true) and finished on release. */
   public boolean handlePointer(int x, int y, int type) {
      // In full screen contentTop is 0 and barY is the screen height, so no press lands on a band.
      if (y < contentTop) {
         pressedTab = tabAt(x);
         refresh();
         return true;
      }
      return y >= barY;
   }

   /** True when (x, y) lies on the soft-key band (a swipe there is not a page gesture). */
   public boolean hitSoftKey(int x, int y, int mode) {
      return !fullScreen && y >= scrollBounds[0] && y < scrollBounds[1];
   }

   public void cancelPointer() {
      pressedTab = -1;
      dragPending = false;
      longPressPending = false;
   }

   /** A tap on the window tab band: another tab switches, the active tab opens the tab menu. */
   public void handleBarTap(int x) {
      int i = tabAt(x);
      if (i == activeTab) {
         openTabMenu();
      } else if (i >= 0) {
         switchTo(i);
      }
   }

   private void openTabMenu() {
      // Assumes a shown window exists.
      getActiveWindow().showMenuAt(null, tabMenu, -1, -1, 0);
      refresh();
   }

   private int tabAt(int x) {
      int n = pages.size();
      if (n < 2) {
         return -1;
      }
      // The last tab is wider, so positions past the equal-width grid are clamped to it. Example:
      // with 3 tabs of 72 px, x = 200 gives 199 / 72 = 2.
      int i = (x - 1) / Math.max(tabWidth(), 1);
      return i < 0 ? 0 : i >= n ? n - 1 : i;
   }
}
