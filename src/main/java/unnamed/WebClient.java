/*
 * Acts as the application's lifecycle entry point on the MultiME layer. The first startApp builds
 * the main canvas and the browser screen, runs the FileUtils setup sequence, shows the browser,
 * and then loads and applies settings; if anything throws, it falls back to showing the canvas.
 * Later startApp calls only choose which screen to show, using the paused flag that pauseApp sets
 * together with restoreOnResume and the browser's mode. destroyApp hands teardown to the shared
 * static canvas. A static initializer fills the static label tables and resets the shared
 * references through staticClinitSuperClone, while staticSuperCleaningRoutine clears only those
 * references.
 */
package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Lifecycle callbacks come from the FakeMIDlet base: startApp can run more than once, pauseApp
 * between runs, and destroyApp at the end. The instance fields below carry state from one callback
 * to the next.
 */
public class WebClient extends FakeMIDlet {

    /**
     * Obtained from FakeDisplay on the first startApp and never replaced afterwards. It is null
     * until then, and the setup, fallback and resume paths all call setCurrent on it.
     */
    public FakeDisplay display;
    /**
     * Set only by pauseApp and cleared by the next startApp that finds it set, after that call has
     * picked a screen. It decides whether a repeated startApp counts as a resume or falls to the
     * final else.
     */
    private boolean paused;
    /**
     * True from construction until the first startApp clears it, which routes exactly one call
     * into the setup block.
     */
    private boolean firstRun;
    /**
     * Chooses between the two resume policies in startApp. The constructor sets it false and this
     * class only reads it, so by default a resume shows the browser whenever one exists.
     */
    public boolean restoreOnResume;
    /**
     * Holds the session-file check made during the first start. It matches browser.sessionReady
     * and the value given to mainCanvas.apply.
     */
    public boolean sessionFlag;
    /**
     * Static, so any code that reaches it through the class shares it rather than a per-instance
     * copy. The first startApp assigns it, and both staticClinitSuperClone and
     * staticSuperCleaningRoutine set it back to null.
     */
    public static MainCanvas mainCanvas;
    /**
     * Stays null if the first start throws before BrowserScreen is constructed, which is why the
     * resume paths test it for null before using it.
     */
    public BrowserScreen browser;
    /**
     * Points at the most recently constructed WebClient, because the constructor assigns it; a
     * second construction replaces the earlier value, and both static reset methods null it.
     */
    public static WebClient instance;
    /**
     * The static label tables are filled once per class load by staticClinitSuperClone. Empty
     * strings occupy real slots, so removing or inserting any entry shifts the index of every
     * later entry in the same array.
     */
    public static String mainMenuLabels[];
    public static String commandLabels[];
    public static String editLabels[];
    public static String statusLabels[];
    public static String errorMessages[];
    public static String settingsLabels[];
    public static String alertMessages[];
    public static String bookmarkLabels[];
    public static String restoreLabels[];
    public static String updateLabels[];
    public static String downloadLabels[];
    public static String fileLabels[];
    public static String downloadManagerLabels[];
    public static String displayLabels[];
    public static String aboutLabels[];
    public static String bookmarkMenuLabels[];
    public static String keyHintLabels[];
    public static String shortcutLabels[];

    /**
     * Running the reset from the static initializer means the label arrays exist before the
     * constructor or any lifecycle method runs.
     */
    static
    {
        staticClinitSuperClone();
    }

    /**
     * Only assigns defaults; the display, screens and file setup are left to the first startApp,
     * and the body makes no other calls.
     */
    public WebClient()
    {
        display = null;
        paused = false;
        firstRun = true;
        restoreOnResume = false;
        sessionFlag = false;
        browser = null;
        instance = this;
    }

    /**
     * Three paths, checked in order: the first call does setup and returns, a call after pauseApp
     * restores a screen, and any other call shows mainCanvas. For example, start, pause, start
     * takes the setup path and then the resume path, while start, start takes setup and then the
     * final else.
     */
    public void startApp()
    {
        if(firstRun)
        {
            // Cleared before the try, so even a start that throws part-way takes the resume or
            // default branch next time instead of repeating setup.
            firstRun = false;
            try
            {
                // The display has to exist before anything else here, because both the success
                // path and the catch block call setCurrent on it.
                display = FakeDisplay.getDisplay(this);
                // The canvas is built before the FileUtils steps because FileUtils.load takes it
                // as an argument.
                mainCanvas = new MainCanvas(this);
                // initialize, prepare and configure run in this fixed sequence with no result
                // checked. A throw from any of them skips straight to the catch, so no browser is
                // created.
                FileUtils.initialize();
                FileUtils.prepare();
                FileUtils.configure();
                // The value returned by load goes straight to register together with this
                // instance, so load always completes before register runs.
                FileUtils.register(this, FileUtils.load(mainCanvas));
                // Built only after the FileUtils registration. If construction throws, browser
                // stays null and the catch shows the canvas.
                browser = new BrowserScreen(this);
                // The existence check is done once, and the same value goes to
                // browser.sessionReady, sessionFlag and mainCanvas.apply. This keeps the three
                // from disagreeing even if the file changes during startup.
                boolean ready = FileUtils.exists(MainCanvas.sessionFile);
                browser.sessionReady = ready;
                sessionFlag = ready;
                // The browser becomes the current screen and is started before mainCanvas.load
                // and apply run. As a result, settings are loaded while the browser is already
                // showing.
                display.setCurrent(browser);
                browser.start(1);
                // If load throws, apply is skipped and the catch switches the display from the
                // browser to the canvas, even though the browser was already made current and
                // started.
                mainCanvas.load();
                mainCanvas.apply(ready);
            }
            catch(Throwable throwable)
            {
                // Throwable is caught, so Errors as well as exceptions from any setup step end
                // here. The canvas is shown instead of the failure propagating, and the close in
                // the finally still runs.
                display.setCurrent(mainCanvas);
            }
            finally
            {
                // The null check covers a failure that happens before MainCanvas is constructed.
                // Otherwise close runs on both the success path and the failure path.
                if(mainCanvas != null)
                    mainCanvas.close();
            }
            // Returning here stops the first call from also running the code below. Without it,
            // paused is still false at this point, so the final else would replace the browser
            // that setup just showed with mainCanvas.
            return;
        }
        // Resume branch, taken only when pauseApp has run since the last startApp.
        if(paused)
        {
            // The else after the inner chain belongs to this outer if, so the browser is shown
            // when restoreOnResume is false. When it is true, a browser in mode 1 is shown;
            // otherwise mainCanvas is shown if nothing is current or the current screen is a
            // BrowserScreen, and if neither holds the current screen is kept. Example:
            // restoreOnResume true, browser.mode 2 and a current BrowserScreen give mainCanvas.
            if(restoreOnResume)
                if(browser != null && browser.mode == 1)
                    display.setCurrent(browser);
                else
                if(display.getCurrent() == null || (display.getCurrent() instanceof BrowserScreen))
                    display.setCurrent(mainCanvas);
                else
                    display.setCurrent(display.getCurrent());
            else
            if(browser != null)
                display.setCurrent(browser);
            // Cleared after the screen choice on every resume path, so the next startApp without a
            // pause goes to the final else.
            paused = false;
        } else
        {
            // Reached when startApp runs again without a pauseApp in between; the canvas is shown
            // regardless of what was current.
            display.setCurrent(mainCanvas);
        }
    }

    public void pauseApp()
    {
        // Only records the state. No screen is changed and nothing is released, so the display
        // choice waits for the next startApp.
        paused = true;
    }

    public void destroyApp(boolean flag)
    {
        // The unconditional flag is ignored and all teardown is delegated to the static canvas,
        // which must still be set when this runs.
        mainCanvas.shutdown();
    }

    // Resets all static state to its initial values.
    public static void staticClinitSuperClone()
    {
        // Reports this class to MultiME by its simple name before any state is reset.
        MultiME.classLoaded("WebClient");
        // Only these two references are cleared. A new WebClient instance sets instance again, and
        // a new first start sets mainCanvas again.
        mainCanvas = null;
        instance = null;
        mainMenuLabels = new String[]{"M\u01a1\u0309", "\u0110i\u0323nh h\u01b0\u01a1\u0301ng", "C\u00f4ng cu\u0323",
                "S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i", "Thi\u00ea\u0301t l\u00e2\u0323p", "Thoa\u0301t",
                "Trang chu\u0309", "Nh\u00e2\u0323p \u0111i\u0323a chi\u0309", "Ti\u0300m nhanh",
                "\u0110a\u0301nh d\u00e2\u0301u", "Ti\u0300m ki\u00ea\u0301m", "Site", "Tr\u01a1\u0323 giu\u0301p",
                "La\u0300m m\u01a1\u0301i", "", "Ti\u00ea\u0301n t\u01a1\u0301i", "L\u01b0u nh\u01b0",
                "Ca\u0300i \u0111\u0103\u0323t", "Ca\u0300i \u0111\u0103\u0323t hi\u00ea\u0309n thi\u0323",
                "Ca\u0300i \u0111\u0103\u0323t ma\u0323ng",
                "Ca\u0300i \u0111\u0103\u0323t tri\u0300nh duy\u00ea\u0323t", "Ti\u00ea\u0301n t\u01a1\u0301i",
                "Tr\u01a1\u0309 la\u0323i", "C\u01b0\u0309a s\u00f4\u0309", "Chuy\u00ea\u0309n qua pha\u0309i",
                "Chuy\u00ea\u0309n qua tra\u0301i", "C\u01b0\u0309a s\u00f4\u0309 m\u01a1\u0301i",
                "\u0110o\u0301ng c\u01b0\u0309a s\u00f4\u0309 na\u0300y", "M\u01a1\u0309 trong n\u00ea\u0300n", "", "",
                "Th\u00eam \u0111a\u0301nh d\u00e2\u0301u", "La\u0300m m\u01a1\u0301i",
                "G\u01b0\u0309i tin nh\u0103\u0301n", "Ca\u0300i \u0111\u0103\u0323t ca\u0301 nh\u00e2n",
                "Sao che\u0301p", "Cho\u0323n v\u0103n ba\u0309n", "Cho\u0323n li\u00ean k\u00ea\u0301t",
                "Ma\u0300n hi\u0300nh na\u0300y", "Qua\u0309n ly\u0301 t\u00e2\u0323p tin", "T\u00e2\u0323p tin",
                "Qua\u0309n ly\u0301 ta\u0309i xu\u00f4\u0301ng", "L\u01b0u nh\u01b0", "Phi\u0301m t\u0103\u0301t",
                "Kh\u00f4i phu\u0323c m\u0103\u0323c \u0111i\u0323nh", "Xo\u0301a li\u0323ch s\u01b0\u0309",
                "Ti\u0300m trong trang", "Pho\u0301ng a\u0309nh", "Trang ch\u01b0\u0301a \u0111\u01b0\u0323ng",
                "L\u01b0u t\u01a1\u0301i \u0111i\u0303a ma\u0323ng",
                "Th\u01b0\u0323c hi\u00ea\u0323n cu\u00f4\u0323c go\u0323i", "Giao di\u00ea\u0323n", "",
                "Xoay ma\u0300n hi\u0300nh", "Ki\u00ea\u0309m tra ma\u0323ng",
                "\u0110ang cha\u0323y trong n\u00ea\u0300n", "\u0110o\u0301ng c\u01b0\u0309a s\u00f4\u0309 kha\u0301c",
                "L\u01b0u a\u0309nh", "\u0110o\u0301ng c\u01b0\u0309a s\u00f4\u0309", "Li\u0323ch s\u01b0\u0309",
                "Menu t\u0103\u0301t", "Ki\u0301ch th\u01b0\u01a1\u0301c ph\u00f4ng", "L\u01a1\u0301n",
                "Bi\u0300nh th\u01b0\u01a1\u0300ng", "Nho\u0309", "Th\u00f4ng tin th\u00eam",
                "La\u0300m m\u01a1\u0301i", "G\u01b0\u0309i URL",
                "Ch\u00ea\u0301 \u0111\u00f4\u0323 hoa\u0323t \u0111\u00f4\u0323ng",
                "Ch\u00ea\u0301 \u0111\u00f4\u0323 th\u01b0\u01a1\u0300ng",
                "Ch\u00ea\u0301 \u0111\u00f4\u0323 chu\u00f4\u0323t", "Ti\u00ea\u0323n i\u0301ch mobile"};
        // Several texts recur at different indexes in this array, so each slot has to be kept even
        // when its text matches another.
        commandLabels = new String[]{"Menu", "Huy\u0309", "L\u01b0u", "Ti\u00ea\u0301n t\u01a1\u0301i",
                "Tr\u01a1\u0309 la\u0323i", "\u0110\u00f4\u0300ng y\u0301", "", "Tr\u01a1\u0309 la\u0323i",
                "Chuy\u00ea\u0309n", "Cho\u0323n", "Ti\u0300m ki\u00ea\u0301m", "Nho\u0309", "A\u0309nh",
                "La\u0300m la\u0323i"};
        // Five entries. The first two texts also appear in commandLabels, but the arrays are
        // separate objects, so editing one leaves the other unchanged.
        editLabels = new String[]{"\u0110\u00f4\u0300ng y\u0301", "Huy\u0309", "Tr\u00f4\u0301ng", "Da\u0301n",
                "Nh\u00e2\u0323p va\u0300o li\u0323ch s\u01b0\u0309"};
        // Only the first five slots hold text; the remaining ten are empty strings, which keeps
        // the array at fifteen entries.
        statusLabels = new String[]{"\u0110ang k\u00ea\u0301t n\u00f4\u0301i", "Nh\u00e2\u0323n d\u01b0\u0303 li\u00ea\u0323u",
                "Ta\u0309i xu\u00f4\u0301ng a\u0309nh", "M\u01a1\u0309 trang",
                "Ch\u01a1\u0300 la\u0300m m\u01a1\u0301i", "", "", "", "", "", "", "", "", "", ""};
        String[] storageMessages = {"", "", "", "", "", "RMS using the lack of space"};
        // Mixes full sentences with short lead-in texts that end in a colon. The same text occurs
        // at two positions near the end, so only the index tells those entries apart.
        errorMessages = new String[]{"L\u00f4\u0303i ta\u0309i trang", "Error Code:", "Response Code:",
                "* Xin ha\u0303y ki\u00ea\u0309m tra ca\u0300i \u0111\u0103\u0323t ma\u0323ng cho \u0111u\u0301ng",
                "* Trang kh\u00f4ng cho phe\u0301p ho\u0103\u0323c qua\u0301 b\u00e2\u0323n",
                "Ha\u0303y th\u01b0\u0309 nh\u01b0\u0303ng b\u01b0\u01a1\u0301c sau:", "Tr\u01a1\u0309 la\u0323i",
                "Th\u01b0\u0309 la\u0323i", "Ki\u00ea\u0309m tra ma\u0323ng", "Th\u01b0\u0309 la\u0323i"};
        // Text in more than one language sits side by side here, and some texts repeat at
        // different indexes, so an entry is identified by its position in the array, not by its
        // text.
        settingsLabels = new String[]{"Ki\u0301ch th\u01b0\u01a1\u0301c ph\u00f4ng", "Nho\u0309",
                "Bi\u0300nh th\u01b0\u01a1\u0300ng", "L\u01a1\u0301n",
                "Ch\u00e2\u0301t l\u01b0\u01a1\u0323ng a\u0309nh", "Kh\u00f4ng xem a\u0309nh", "Nho\u0309",
                "Ch\u00e2\u0301t l\u01b0\u01a1\u0323ng th\u00e2\u0301p", "Bi\u0300nh th\u01b0\u01a1\u0300ng",
                "Ch\u00e2\u0301t l\u01b0\u01a1\u0323ng cao", "Ki\u00ea\u0309u ma\u0323ng", "Monternet",
                "Direct internet", "Trang cache", "Ki\u0301ch th\u01b0\u01a1\u0301c trang",
                "Ta\u0309i xu\u00f4\u0301ng theo go\u0301i", "Bring their own browser", "HTTP",
                "Ki\u00ea\u0309u \u0111o\u0323c tr\u01b0\u01a1\u0301c", "Kh\u00f4ng", "Cho phe\u0301p", "",
                "Cu\u00f4\u0323n \u00eam", "Toa\u0300n ma\u0300n hi\u0300nh", "Ca\u0300i \u0111\u0103\u0323t",
                "L\u01b0u tha\u0300nh c\u00f4ng", "K\u00ea\u0301t n\u00f4\u0301i phu\u0323",
                "L\u01b0u th\u00f4ng tin \u0111\u0103ng nh\u00e2\u0323p",
                "\u0110\u0103ng nh\u00e2\u0323p t\u01b0\u0323 \u0111\u00f4\u0323ng", "Ki\u00ea\u0309u duy\u00ea\u0323t",
                "\u0110\u00f4\u0300ng nh\u00e2\u0301t tri\u0300nh duy\u00ea\u0323t (UA)", "Ne\u0301n WAP",
                "Tri\u0300nh duy\u00ea\u0323t", "Page optimization", "Th\u01b0 mu\u0323c ch\u01b0\u0301a",
                "Kh\u00f4ng s\u01b0\u0309 du\u0323ng", "Kh\u00f4ng s\u01b0\u0309 du\u0323ng", "Ki\u00ea\u0309u UA",
                "K\u00ea\u0301t n\u00f4\u0301i ng\u00e2\u0300m(Sony Ericsson - kh\u00f4ng da\u0300nh cho ma\u0301y ma\u0300n hi\u0300nh cha\u0323m)",
                "Ca\u0300i \u0111\u0103\u0323t a\u0301nh sa\u0301ng n\u00ea\u0300n",
                "Ca\u0300i \u0111\u0103\u0323t xoay ma\u0300n hi\u0300nh", "Tra\u0301i", "Pha\u0309i",
                "Thi\u00ea\u0301t l\u00e2\u0323p cu\u00f4\u0323n", "Kh\u00f4ng s\u01b0\u0309 du\u0323ng",
                "Thi\u00ea\u0301t l\u00e2\u0323p proxy", "Default Agent", "Th\u00f4ng tin pop-up",
                "Kh\u00f4ng nh\u00e2\u0323n", "Cho phe\u0301p",
                "T\u01b0\u0323 \u0111\u00f4\u0323ng th\u00eam t\u00ean mi\u00ea\u0300n",
                "Ch\u00ea\u0301 \u0111\u00f4\u0323 pho\u0301ng"};
        // The largest table. One entry carries \n line breaks inside a single string, several
        // entries begin with a space or a colon that is part of the stored text, and empty strings
        // hold further slots.
        alertMessages = new String[]{"Xa\u0301c nh\u00e2\u0323n", "Thi\u00ea\u0301t l\u00e2\u0323p la\u0323i",
                "\u0110i\u0323a chi\u0309", "Ti\u0300m ki\u00ea\u0301m", "Ti\u0309 l\u00ea\u0323 pho\u0301ng",
                "Cho\u0323n", "Ma\u0323ng bi\u0300nh th\u01b0\u01a1\u0300ng",
                "K\u00ea\u0301t n\u00f4\u0301i bi\u0323 l\u00f4\u0303i, li\u00ean h\u00ea\u0323 nha\u0300 ma\u0323ng ho\u0103\u0323c ki\u00ea\u0309m tra la\u0323i k\u00ea\u0301t n\u00f4\u0301i.",
                "UC recommended that you quit the browser and re-initialization,", "\u0110a\u0301nh d\u00e2\u0301u",
                "Li\u0323ch s\u01b0\u0309", "Nhi\u00ea\u0300u h\u01a1n", "Phi\u0301m ca\u0301ch",
                "G\u01a1\u0323i y\u0301: kh\u00f4ng co\u0300n b\u00f4\u0323 nh\u01a1\u0301 cho phe\u0301p, ha\u0303y la\u0300m sa\u0323ch \u0111i\u0303a ma\u0323ng!",
                "", "", "", "",
                "\"\u0110\u00f4\u0300ng y\u0301\" se\u0303 du\u0300ng tri\u0300nh m\u0103\u0323c \u0111i\u0323nh \u0111\u00ea\u0309 ta\u0309i xu\u00f4\u0301ng; \u0111\u00f4\u0301i v\u01a1\u0301i do\u0300ng s40v3 c\u00e2\u0300n thoa\u0301t ch\u01b0\u01a1ng tri\u0300nh va\u0300 click va\u0300o li\u00ean k\u00ea\u0301t \u0111\u00ea\u0309 ta\u0309i xu\u00f4\u0301ng.",
                "Kh\u00f4ng \u0111\u01b0\u01a1\u0323c \u0111\u0103\u0323t t\u00ean",
                "Nh\u00e2\u0323p t\u01b0\u0300 kho\u0301a", "Traffic statistics", "",
                "S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i", "N\u00f4\u0323i dung tin nh\u0103\u0301n",
                "G\u01b0\u0309i", "Gi\u01a1\u0301i thi\u00ea\u0323u t\u01a1\u0301i ba\u0323n be\u0300", "",
                "G\u01b0\u0309i tin nh\u0103\u0301n", "Ca\u0309nh ba\u0301o", "Ba\u0323n mu\u00f4\u0301n thoa\u0301t ?",
                " pixels", "Ca\u0309nh ba\u0301o", "Replication failure",
                "N\u00f4\u0323i dung ba\u0309ng nha\u0301p tr\u00f4\u0301ng!", "Ba\u0309ng nha\u0301p",
                "\u0110\u00f4\u0300ng y\u0301", "Thay \u0111\u00f4\u0309i", "Xo\u0301a",
                "Xo\u0301a t\u00e2\u0301t ca\u0309", "Tr\u01a1\u0309 la\u0323i", "\u0110\u0103ng nh\u00e2\u0323p",
                "Th\u00f4ng tin trang", "Trang URL", "Li\u00ean k\u00ea\u0301t URL", "A\u0309nh URL",
                "B\u00f4\u0323 nh\u01a1\u0301 cho phe\u0301p", "T\u00f4\u0309ng b\u00f4\u0323 nh\u01a1\u0301",
                "Hoa\u0323t \u0111\u00f4\u0323ng tha\u0300nh c\u00f4ng!", "Ch\u0103\u0301c ch\u0103\u0301n?",
                "Hoa\u0323t \u0111\u00f4\u0323ng th\u00e2\u0301t ba\u0323i!", "Duy\u00ea\u0323t...", "Kh\u00f4ng ghi!",
                "Trang URL:", "\u0110i\u0323a chi\u0309 a\u0309nh:",
                "Li\u00ean k\u00ea\u0301t \u0111\u01b0\u01a1\u0323c cho\u0323n:", "Ti\u00eau \u0111\u00ea\u0300 trang:",
                "T\u00f4\u0309ng s\u00f4\u0301 a\u0309nh:", "T\u00f4\u0309ng v\u00e2\u0323t th\u00ea\u0309:",
                "T\u00f4\u0309ng b\u00f4\u0323 nh\u01a1\u0301:", "B\u00f4\u0323 nh\u01a1\u0301 cho phe\u0301p:",
                "Ta\u0309i l\u00ean", "Ta\u0309i xu\u00f4\u0301ng", "Trang cache",
                "Nh\u00e2\u0323p va\u0300o li\u0323ch s\u01b0\u0309", "\u0110a\u0303 truy c\u00e2\u0323p", "Traffics",
                "Cookies", "Xo\u0301a tha\u0300nh c\u00f4ng!", "S\u01b0\u0309a", "Mistake",
                "C\u00f4ng cu\u0323 ti\u0300m ki\u00ea\u0301m",
                "C\u01b0\u0309a s\u00f4\u0309 \u0111\u01b0\u01a1\u0323c gi\u01a1\u0301i ha\u0323n t\u01a1\u0301i",
                "\"\u0110\u00f4\u0300ng y\u0301\" se\u0303 du\u0300ng tri\u0300nh m\u0103\u0323c \u0111i\u0323nh \u0111\u00ea\u0309 ta\u0309i xu\u00f4\u0301ng, ca\u0300i \u0111\u0103\u0323t; \u00e2\u0301n \u0110\u00f4\u0300ng y\u0301 \u0111\u00ea\u0309 ti\u00ea\u0301p tu\u0323c, nokia s40 c\u00e2\u0300n thoa\u0301t \u01b0\u0301ng du\u0323ng. \"Huy\u0309\" se\u0303 s\u01b0\u0309 du\u0323ng HTTP \u0111\u00ea\u0309 ta\u0309i xu\u00f4\u0301ng, kh\u00f4ng th\u00ea\u0309 ca\u0300i \u0111\u0103\u0323t tr\u01b0\u0323c ti\u00ea\u0301p",
                " Ucweb7.1 by Mr.An\n For more info & help : http://forum.example\n For a new version : http://wap.example\n Email : contact@mail.example\n Yahoo : example_user\n Phone : 09000000xx ^^!\n Thanks for used !!\nCopyright \u00a9 Demo Team",
                "Ngu\u00f4\u0300n", "To adapt to the screen", "T\u00ean t\u00e2\u0323p tin", "Install v",
                "M\u01a1\u0309", "L\u01b0u", "Huy\u0309",
                ": Du\u0300ng tri\u0300nh duy\u00ea\u0323t m\u0103\u0323c \u0111i\u0323nh \u0111\u00ea\u0309 ta\u0309i xu\u00f4\u0301ng va\u0300 ca\u0300i \u0111\u0103\u0323t",
                ": Du\u0300ng tri\u0300nh duy\u00ea\u0323t m\u0103\u0323c \u0111i\u0323nh \u0111\u00ea\u0309 ta\u0309i xu\u00f4\u0301ng va\u0300 m\u01a1\u0309 t\u00e2\u0323p tin",
                ": Tri\u0300nh duy\u00ea\u0323t UC ta\u0309i xu\u00f4\u0301ng t\u00e2\u0323p tin va\u0300 l\u01b0u va\u0300o \u0111i\u00ea\u0323n thoa\u0323i cu\u0309a ba\u0323n",
                "G\u01a1\u0323i y\u0301", "", "",
                "Xem tr\u01b0\u01a1\u0301c: ba\u0323n co\u0301 th\u00ea\u0309 xem tr\u01b0\u01a1\u0301c ch\u01b0\u0301a \u0111\u01b0\u0323ng cu\u0309a t\u00e2\u0323p tin",
                ": Kh\u00f4ng ph\u00f4\u0309 bi\u00ea\u0301n, da\u0300nh cho ng\u01b0\u01a1\u0300i du\u0300ng th\u00f4ng minh",
                " Ph\u00f4\u0309 bi\u00ea\u0301n", " Kh\u00f4ng ph\u00f4\u0309 bi\u00ea\u0301n",
                "Ha\u0303y nh\u00e2\u0323p th\u01a1\u0300i gian \u0111\u00ea\u0309 t\u01b0\u0323 \u0111\u00f4\u0323ng la\u0300m m\u01a1\u0301i (gi\u00e2y)",
                "Th\u01a1\u0300i gian ch\u01a1\u0300 la\u0300m m\u01a1\u0301i (30 ~ 999)",
                "UC kh\u00f4i phu\u0323c m\u0103\u0323c \u0111i\u0323nh va\u0300 xo\u0301a h\u00ea\u0301t d\u01b0\u0303 li\u00ea\u0323u ng\u01b0\u01a1\u0300i du\u0300ng?",
                "Phi\u0301m m\u0103\u0323c \u0111i\u0323nh \u0111\u00ea\u0309 duy\u00ea\u0323t a\u0309nh l\u01a1\u0301n",
                "Sao che\u0301p tha\u0300nh c\u00f4ng", "Replication fails, copy the contents of too many",
                "Kh\u00f4ng th\u00ea\u0309 da\u0301n, v\u0103n ba\u0309n qua\u0301 da\u0300i", "Chuy\u00ea\u0309n",
                "Ki\u00ea\u0309u m\u00e2\u0303u",
                "Nh\u00e2\u0323p va\u0300o n\u00f4\u0323i dung ch\u01b0\u0301a \u0111\u01b0\u0323ng",
                "Kh\u00f4ng h\u00f4\u0303 tr\u01a1\u0323 playback",
                "Ba\u0323n se\u0303 pha\u0309i tra\u0309 phi\u0301 nh\u0103\u0301n tin cho nha\u0300 ma\u0323ng.",
                "Ta\u0309i l\u00ean a\u0309nh", "Initialize the camera in ...",
                "Ki\u0301ch th\u01b0\u01a1\u0301c a\u0309nh:", "Ta\u0309i l\u00ean a\u0309nh"};
        // Includes a single "/" entry among the text labels, and some texts appear twice at
        // different indexes.
        bookmarkLabels = new String[]{"\u0110a\u0301nh d\u00e2\u0301u", "Menu", "Tr\u01a1\u0309 la\u0323i", "M\u01a1\u0309",
                "\u0110a\u0303 th\u00eam", "Th\u00eam \u0111a\u0301nh d\u00e2\u0301u",
                "Th\u01b0 mu\u0323c m\u01a1\u0301i", "Qua\u0309n ly\u0301", "S\u01b0\u0309a",
                "Di chuy\u00ea\u0309n l\u00ean", "Di chuy\u00ea\u0309n xu\u00f4\u0301ng",
                "T\u01a1\u0301i th\u01b0 mu\u0323c", "Qua\u0309n ly\u0301 \u0111\u00f4\u0300ng b\u00f4\u0323",
                "Xo\u0301a", "Xo\u0301a t\u00e2\u0301t ca\u0309", "Xu\u00e2\u0301t kh\u00e2\u0309u",
                "Nh\u00e2\u0323p kh\u00e2\u0309u", "Th\u00eam \u0111a\u0301nh d\u00e2\u0301u",
                "Cho\u0323n th\u01b0 mu\u0323c l\u01b0u", "Ti\u00eau \u0111\u00ea\u0300", "\u0110i\u0323a chi\u0309",
                "L\u01b0u", "S\u01b0\u0309a \u0111a\u0301nh d\u00e2\u0301u", "Modify directory",
                "\u0110\u00f4\u0300ng y\u0301", "Xo\u0301a \u0111a\u0301nh d\u00e2\u0301u na\u0300y?",
                "Cho\u0323n th\u01b0 mu\u0323c l\u01b0u", "/",
                "Xo\u0301a t\u00e2\u0301t ca\u0309 \u0111a\u0301nh d\u00e2\u0301u?",
                "Nh\u00e2\u0323p ch\u01b0\u0301a \u0111\u01b0\u0323ng kh\u00f4ng tha\u0300nh c\u00f4ng, loa\u0323i bo\u0309 b\u01a1\u0301t tr\u01b0\u01a1\u0301c khi ti\u00ea\u0301p tu\u0323c!",
                "\u0110\u00f4\u0300ng b\u00f4\u0323 \u0111a\u0301nh d\u00e2\u0301u",
                "M\u01a1\u0309 trong n\u00ea\u0300n",
                "\u0110a\u0301nh d\u00e2\u0301u \u0111a\u0303 t\u00f4\u0300n ta\u0323i, whether you want to overwrite the existing bookmark?",
                "T\u01a1\u0301i \u0111\u00e2\u0300u trang", "T\u01a1\u0301i cu\u00f4\u0301i trang"};
        // Four entries, all text, none of them empty.
        restoreLabels = new String[]{"Kh\u00f4i phu\u0323c m\u0103\u0323c \u0111i\u0323nh", "Phi\u0301m ca\u0301ch",
                "Phi\u0301m t\u0103\u0301t kh\u00f4ng th\u00ea\u0309 thay \u0111\u00f4\u0309i!",
                "L\u01b0u tha\u0300nh c\u00f4ng!"};
        // Seven slots, one of them an empty string in the middle.
        updateLabels = new String[]{"Ki\u00ea\u0309m tra c\u00e2\u0323p nh\u00e2\u0323t", "Xem chi ti\u00ea\u0301t",
                "Ma\u0323ng b\u00e2\u0323n, xin ch\u01a1\u0300 c\u00e2\u0323p nh\u00e2\u0323t!",
                "Ta\u0309i xu\u00f4\u0301ng go\u0301i c\u00e2\u0323p nh\u00e2\u0323t (b\u0103\u0300ng tri\u0300nh m\u0103\u0323c \u0111i\u0323nh, ta\u0309i xu\u00f4\u0301ng tr\u01b0\u0323c ti\u00ea\u0301p):",
                "", "Download Boot Installation Address", "Client upgrade"};
        // Eleven entries with no empty slot. Several of them are OMA download descriptor attribute
        // names such as ObjectURI, kept as literal text.
        downloadLabels = new String[]{"OMA Download", "To determine the agreement by oma download files?", "Ki\u00ea\u0309u",
                "T\u00ean", "Ki\u0301ch th\u01b0\u01a1\u0301c", "Nha\u0300 cung c\u00e2\u0301p", "ObjectURI",
                "InstallNotifyURI", "NextURI", "InstallParam", "OMA describes the error, OjbectURI does not exist"};
        // One of the longer tables. A few entries contain double quotes escaped as \", which
        // become literal quote characters in the stored text.
        fileLabels = new String[]{"T\u00e2\u0323p tin h\u00ea\u0323 th\u00f4\u0301ng", "Tr\u01a1\u0309 la\u0323i", "Menu",
                "M\u01a1\u0309", "Xo\u0301a", "Sao che\u0301p", "Da\u0301n", "S\u01b0\u0309a t\u00ean",
                "Tuy\u0300 cho\u0323n", "Thu\u00f4\u0323c ti\u0301nh", "Vi\u0323 tri\u0301",
                "Ki\u0301ch th\u01b0\u01a1\u0301c", "\u0110a\u0303 s\u01b0\u0309a \u0111\u00f4\u0309i",
                "Cho phe\u0301p \u0111o\u0323c", "Cho phe\u0301p ghi", "\u00c2\u0309n", "T\u00ean",
                "Sao che\u0301p tha\u0300nh c\u00f4ng, cho\u0323n th\u01b0 mu\u0323c \u0111\u00ea\u0309 da\u0301n.",
                "Xin ha\u0303y sao che\u0301p t\u00e2\u0323p tin!", "Cho\u0323n th\u01b0 mu\u0323c na\u0300y",
                "Thoa\u0301t", "Cho\u0323n t\u00e2\u0323p tin",
                "Ta\u0301c \u0111\u00f4\u0323ng t\u00e2\u0323p tin th\u00e2\u0301t ba\u0323i!",
                "Ta\u0309i xu\u00f4\u0301ng", "T\u00ean t\u00e2\u0323p tin",
                "Ha\u0303y nh\u00e2\u0323p t\u00ean t\u00e2\u0323p tin",
                "\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n l\u01b0u", "Ha\u0303y cho\u0323n th\u01b0 mu\u0323c",
                "L\u01b0u", "* Ki\u00ea\u0309m tra t\u00ean t\u00e2\u0323p tin qua\u0301 da\u0300i",
                "* Ki\u00ea\u0309m tra t\u00ean t\u00e2\u0323p tin co\u0301 ch\u01b0\u0301a ki\u0301 t\u01b0\u0323 \u0111\u0103\u0323c bi\u00ea\u0323t",
                "T\u00e2\u0323p tin \u0111a\u0303 t\u00f4\u0300n ta\u0323i, n\u00ea\u0301u mu\u00f4\u0301n l\u01b0u no\u0301 ba\u0323n pha\u0309i s\u01b0\u0309a t\u00ean!",
                "Ta\u0323o t\u00e2\u0323p tin l\u00f4\u0303i:", "Proposed to amend the document management rights.",
                "Th\u01b0\u0309 v\u01a1\u0301i th\u01b0 mu\u0323c kha\u0301c",
                "B\u01a1\u0309i s\u01b0\u0323 ha\u0323n ch\u00ea\u0301 cu\u0309a \u0111i\u00ea\u0323n thoa\u0323i, UC s\u01b0\u0309a t\u00ean t\u00e2\u0323p tin tr\u01b0\u01a1\u0301c khi ta\u0309i xu\u00f4\u0301ng;",
                "Ta\u0309i xong va\u0300o the\u0309 nh\u01a1\u0301 s\u01b0\u0309a \"_\" tha\u0300nh \".\" la\u0300 Ok.",
                "\u0110a\u0303 th\u00eam ta\u0301c vu\u0323 ta\u0309i xu\u00f4\u0301ng",
                "Ta\u0309i xu\u00f4\u0301ng tha\u0300nh c\u00f4ng",
                "Kh\u00f4ng h\u00f4\u0303 tr\u01a1\u0323 HTTP, ta\u0309i xu\u00f4\u0301ng la\u0323i \u0111\u00ea\u0309 ti\u00ea\u0301p tu\u0323c?",
                "\u0110ang ta\u0309i xu\u00f4\u0301ng t\u00e2\u0323p tin, ba\u0323n mu\u00f4\u0301n thoa\u0301t?",
                "Hi\u0300nh ve\u0303", "Nha\u0323c", "Nha\u0323c chu\u00f4ng", "A\u0309nh", "Video",
                "To revoke the election"};
        // Contains a single empty slot partway through; removing it would renumber every entry
        // after it.
        downloadManagerLabels = new String[]{"Chuy\u00ea\u0309n", "Thoa\u0301t", "Qua\u0309n ly\u0301 ta\u0309i xu\u00f4\u0301ng",
                "Ta\u0323m d\u01b0\u0300ng ta\u0309i xu\u00f4\u0301ng", "Ta\u0309i xu\u00f4\u0301ng ti\u00ea\u0301p",
                "Ta\u0309i xu\u00f4\u0301ng la\u0323i", "Xo\u0301a ta\u0301c vu\u0323", "Ch\u01a1\u0300",
                "Ta\u0323m d\u01b0\u0300ng", "Achieve", "Mistake", "Xo\u0301a t\u00e2\u0323p tin g\u00f4\u0301c",
                "Ta\u0301c vu\u0323 \u0111a\u0303 ta\u0309i xu\u00f4\u0301ng",
                "\u0110ang ta\u0309i xu\u00f4\u0301ng ta\u0301c vu\u0323", "", "Chi ti\u00ea\u0301t",
                "\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n l\u01b0u",
                "Ki\u0301ch th\u01b0\u01a1\u0301c t\u00e2\u0323p tin",
                "\u0110a\u0303 \u0111\u01b0\u01a1\u0323c ta\u0309i xu\u00f4\u0301ng",
                "T\u00f4\u0301c \u0111\u00f4\u0323", "Qua\u0309n ly\u0301 t\u00e2\u0323p tin",
                "H\u00f4\u0303 tr\u01a1\u0323 HTTP", "Xo\u0301a t\u00e2\u0301t ca\u0309",
                "Kh\u00f4ng th\u00ea\u0309 ta\u0323o t\u00e2\u0323p tin", "Ta\u0309i l\u00ean",
                "\u0110i\u0303a tr\u00f4\u0301ng", "Co\u0300n la\u0323i", "Ta\u0301c vu\u0323 m\u01a1\u0301i",
                "\u0110ang ta\u0309i xu\u00f4\u0301ng", "\u0110a\u0303 ta\u0309i xu\u00f4\u0301ng",
                "B\u0103\u0301t \u0111\u00e2\u0300u t\u00e2\u0301t ca\u0309",
                "Ta\u0323m d\u01b0\u0300ng t\u00e2\u0301t ca\u0309"};
        // Six entries; the last one ends with a trailing space that is part of the stored text.
        displayLabels = new String[]{"Giao di\u00ea\u0323n", "Ma\u0300u \u0111en", "Ma\u0300u h\u00f4\u0300ng",
                "C\u00f4\u0309 \u0111i\u00ea\u0309n", "Ban \u0111\u00eam", "N\u0103m m\u01a1\u0301i "};
        // Mixes labels that have leading spaces, empty slots, and a few strings that begin with
        // the tel: URI scheme. Those are stored here as plain text like every other entry.
        aboutLabels = new String[]{"Ca\u0300i \u0111\u0103\u0323t", "UC 7.1 by Mr.An",
                "C\u00e2\u0301u hi\u0300nh d\u01b0\u0303 li\u00ea\u0323u",
                " D\u01b0\u0303 li\u00ea\u0323u c\u00e2\u0300n thi\u00ea\u0301t",
                " Ki\u00ea\u0309m tra c\u00e2\u0323p nh\u00e2\u0323t",
                " \u0110ang c\u00e2\u0323p nh\u00e2\u0323t d\u01b0\u0303 li\u00ea\u0323u",
                "Tri\u0300nh duy\u00ea\u0323t truy c\u00e2\u0323p t\u01a1\u0301i UC", "Huy\u0309 qua\u0301 tri\u0300nh",
                " Ki\u00ea\u0309m tra ma\u0323ng", "Cha\u0300o ba\u0323n \u0111\u00ea\u0301n v\u01a1\u0301i UCWEB",
                "B\u0103\u0301t \u0111\u00e2\u0300u", "Ki\u00ea\u0309m tra ma\u0323ng hoa\u0300n tha\u0300nh",
                "\u0110\u00ea\u0309 trang hi\u00ea\u0309n thi\u0323 \u0111e\u0323p, \u0111ang th\u01b0\u0309 ph\u00f4ng ma\u0301y, xin ch\u01a1\u0300",
                "", "l\u00e2\u0300n", "", "Ma\u0323ng l\u00f4\u0303i",
                "Recommendations contact your local carrier data service packages launched", "Mobile Card:",
                "Unicom Card:", "Telecom Card:", "tel:10086", "tel:10010", "tel:10000",
                "Click va\u0300o \u0111\u00e2y \u0111\u00ea\u0309 quay s\u00f4\u0301",
                "Click va\u0300o \u0111\u00e2y \u0111\u00ea\u0309 v\u00ea\u0300 trang chu\u0309"};
        // Six entries; the third contains a literal bracketed asterisk as part of its text.
        bookmarkMenuLabels = new String[]{"\u0110\u00f4\u0300ng y\u0301",
                "M\u01a1\u0309 ta\u0323i c\u01b0\u0309a s\u00f4\u0309 m\u01a1\u0301i",
                "Bi\u00ea\u0309u t\u01b0\u01a1\u0323ng/da\u0301n [*]", "Tr\u00f4\u0301ng", "Tr\u01a1\u0309 la\u0323i",
                "Xo\u0301a"};
        // Each entry quotes a key inside escaped double quotes, such as \" 0 \", with a space on
        // each side of the key character.
        keyHintLabels = new String[]{"\u00c2\u0301n \" 0 \" \u0111\u00ea\u0309 v\u00ea\u0300 trang chu\u0309",
                "\u00c2\u0301n \" 9 \" \u0111\u00ea\u0309 ti\u00ea\u0301n t\u01a1\u0301i",
                "\u00c2\u0301n \" 7 \" \u0111\u00ea\u0309 tr\u01a1\u0309 la\u0323i",
                "\u00c2\u0301n \" * \" \u0111\u00ea\u0309 la\u0300m m\u01a1\u0301i",
                "\u00c2\u0301n \" 1 \" \u0111\u00ea\u0309 th\u00eam c\u01b0\u0309a s\u00f4\u0309 m\u01a1\u0301i",
                "\u00c2\u0301n \" 3 \" \u0111\u00ea\u0309 chuy\u00ea\u0309n c\u01b0\u0309a s\u00f4\u0309",
                "\u00c2\u0301n \" # +2 \" \u0111\u00ea\u0309 m\u01a1\u0309 \u0111a\u0301nh d\u00e2\u0301u",
                "\u00c2\u0301n \" 1 \" \u0111\u00ea\u0309 m\u01a1\u0309 c\u01b0\u0309a s\u00f4\u0309 m\u01a1\u0301i",
                "\u00c2\u0301n \" 1 \" \u0111\u00ea\u0309 \u0111a\u0301nh d\u00e2\u0301u"};
        // The last table assigned. Like the others, it is a new array each time the method runs,
        // replacing the previous array object rather than changing it in place.
        shortcutLabels = new String[]{"Tr\u01a1\u0309 la\u0323i trang chu\u0309", "Menu t\u0103\u0301t", "Di chuy\u00ea\u0309n",
                "Chuy\u00ea\u0309n nhi\u00ea\u0300u c\u01b0\u0309a s\u00f4\u0309", "On the flip/left movement",
                "Xa\u0301c nh\u00e2\u0323n", "Under the next page/right movement", "Tr\u01a1\u0309 la\u0323i",
                "Di chuy\u00ea\u0309n", "Ti\u00ea\u0301n t\u01a1\u0301i", "La\u0300m m\u01a1\u0301i",
                "Nh\u00e2\u0323p \u0111i\u0323a chi\u0309", "M\u01a1\u0309 trong n\u00ea\u0300n",
                "\u0110a\u0301nh d\u00e2\u0301u", "Chuy\u00ea\u0309n qua tra\u0301i",
                "Th\u00eam \u0111a\u0301nh d\u00e2\u0301u", "Ti\u0300m nhanh",
                "\u0110o\u0301ng c\u01b0\u0309a s\u00f4\u0309", "Qua\u0309n ly\u0301 t\u00e2\u0323p tin",
                "Sao che\u0301p", "\u0110\u00e2\u0300u trang/cu\u00f4\u0301i trang",
                "Kh\u00f4ng a\u0309nh/bi\u0300nh th\u01b0\u01a1\u0300ng", "Xem toa\u0300n ma\u0300n hi\u0300nh",
                "Ca\u0300i \u0111\u0103\u0323t", "Pop-up menu", "Th\u00f4ng tin trang",
                "Xo\u0301a li\u0323ch s\u01b0\u0309", "Qua\u0309n ly\u0301 ta\u0309i xu\u00f4\u0301ng",
                "\u0110\u00f4\u0309i giao di\u00ea\u0323n", "Xoay ma\u0300n hi\u0300nh", "L\u01b0u a\u0309nh",
                "M\u01a1\u0309 li\u00ean k\u00ea\u0301t \u0111o\u0323c"};
    }

    /**
     * Clears the same two static references as staticClinitSuperClone but leaves every label array
     * in place. Labels stay readable afterwards, while mainCanvas and instance stay null until a
     * new construction and a new first start assign them.
     */
    public static void staticSuperCleaningRoutine()
    {
        mainCanvas = null;
        instance = null;
    }

}
