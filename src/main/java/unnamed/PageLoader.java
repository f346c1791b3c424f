/*
 * Loads one web page for a window on a worker thread and renders it. start() handles the error
 * page's own links or starts run(), which resolves the URL or builds a form request with
 * prepareSubmit. connect() sends the request and follows redirects. load() either hands a non-HTML
 * response to the host as a download or decodes the body, which buildHtml scans tag by tag and
 * writes out through a FormWriter. publish() puts the page into the window, then loadImages()
 * fetches each picture and, when some pictures had no declared size, relayout() builds the page
 * again at their real sizes. The volatile running flag, cleared by stop() from another thread, is
 * checked between steps; cookies and the last failed request are static and shared by all loaders.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The page-load task of one window: fetches a URL over HTTP on its own thread, turns the HTML
 * into a MediaItem with FormWriter, adds it to the window and then fetches the page's images.
 */
public final class PageLoader implements Runnable {
    /** flags bit: reload `form` (a history entry) from its URL and put the result in its place. */
    static final int RELOAD = 0x100;
    /** Internal URL of the error page's Back link. */
    private static final String BACK_URL = "ext:back";
    /** Internal URL of the error page's Retry link. */
    private static final String RETRY_URL = "ext:retry";
    /** Name of the hidden record that carries a form's method, enctype, charset and action. */
    private static final String FORM_FIELD = "ext:form";

    /**
     * Load modes set in the constructor: OPEN adds a new page, SUBMIT first builds the request
     * from a form, INTO writes the result into the existing source page, and REFRESH replaces the
     * source page's history slot. start() also switches a Retry to REFRESH.
     */
    private static final int OPEN = 0, SUBMIT = 1, INTO = 2, REFRESH = 3;
    /**
     * A page body is read up to 1 << 20 = 1048576 bytes, an image up to 512 << 10 = 524288 bytes,
     * and at most five redirects are followed per request.
     */
    private static final int MAX_PAGE = 1 << 20, MAX_IMAGE = 512 << 10, MAX_REDIRECTS = 5;
    /**
     * Marker for "no colour set", held in textColor until a body text attribute replaces it;
     * flush() then skips setColor. parseColor never returns this value.
     */
    private static final int NO_COLOR = 0xBBFFFFFF;
    /** The error page of the last failed request and that request, for Retry. */
    private static MediaItem failedItem;
    /**
     * Same order that start() unpacks for Retry: URL, POST flag as a Boolean, body, content type
     * (or multipart boundary), multipart parts and referer. Every error page of any loader
     * overwrites both statics, so only the latest failure can be repeated exactly.
     */
    private static Object[] failedRequest;
    /**
     * Guards UserOptions.cookies, which every loader thread reads and writes through storeCookies
     * and cookieHeader.
     */
    private static final Object cookieLock = new Object();

    /** The page this task builds. WebPage shows the "loading" image icon while it is its page. */
    MediaItem item;

    /**
     * Receives non-HTML responses as downloads, decoded images for its cache and refresh requests.
     */
    private MainCanvas host;
    private WebPage win;
    private String url;
    /**
     * The page the request comes from: the page to fill in INTO mode, the page to replace in
     * REFRESH mode, and the form page in SUBMIT mode.
     */
    private MediaItem source;
    private int mode;
    /**
     * Written by stop() on another thread and polled by the loader thread between steps and inside
     * read loops; once false, no further window updates are made.
     */
    private volatile boolean running;
    /**
     * True only while bytes go over the connection (request body sent, response read), so isActive
     * lets the status bar show the byte count.
     */
    private volatile boolean active;
    /**
     * The current connection and its stream. Each new request first closes the previous one, and
     * closeConnection clears both.
     */
    private HttpConnection conn;
    private InputStream input;
    /**
     * Last percentage given to progress(), so setStatus can change the text without moving the
     * bar.
     */
    private int done;

    // request
    private boolean post;
    /**
     * Body of a URL-encoded or raw POST; null for a GET and for multipart, whose content lives in
     * parts.
     */
    private byte[] body;
    /**
     * For multipart this holds only the boundary string; connect() builds the full Content-Type
     * header from it.
     */
    private String contentType;
    /**
     * Multipart fields as Object[] {name, value, photo}. photo is null for a plain field and a
     * Boolean for a file field, whose value is the path to stream.
     */
    private Vector parts;
    /**
     * Sent as the Referer header: the shown page's URL for links and the form page's URL for
     * submits.
     */
    private String referer;

    // page build state
    private FormWriter fw;
    private MediaItem page;
    /**
     * URL that links, images and form actions resolve against: the page URL, changed by a <base
     * href>.
     */
    private String base;
    /**
     * Page charset; forms without accept-charset encode their values in it.
     */
    private String charset;
    /**
     * Text gathered since the last flush, written as one element in the current style.
     */
    private StringBuffer run;
    /**
     * Nesting count of bold tags (headings, b, strong, th); stray closing tags cannot push it
     * below zero.
     */
    private int bold;
    /**
     * Stack of Integer colours pushed by <font> and popped by </font>.
     */
    private Vector colors;
    private int textColor;
    /**
     * Id returned by fw.beginLink for the open link, or -1 outside links; text flushed while it is
     * set becomes link text.
     */
    private int link;
    private boolean pre;
    /**
     * The current line already holds an element, so a block boundary must start a new line and a
     * pending space is kept.
     */
    private boolean lineUsed;
    /**
     * White space was seen and is still pending; it becomes one space only before more text on a
     * non-empty line.
     */
    private boolean space;
    /** Element count right after a text run that ended without a space; -1 = none. */
    private int joinAt;
    /**
     * Number of the open <form>, -1 outside any, stored with each control so a submit can pick the
     * controls of one form; formCount numbers forms in document order from 0.
     */
    private int form;
    private int formCount;
    private String title;
    /**
     * One entry per <img> written: Object[] {absolute src, int[] {element index, image slot,
     * width, height, 1 if the tag declared both sizes else 0}}.
     */
    private Vector images;
    /**
     * Real sizes {width, height} by absolute src. loadImages fills it after decoding images whose
     * tag gave no size, and image() reads it when the page is built again.
     */
    private Hashtable sizes;
    private boolean noImages;
    /**
     * Open <select>: its name, non-null only inside it, its multiple flag and the options
     * collected so far. optLabel, optValue and optSelected describe the option being read.
     */
    private String selName;
    private boolean selMultiple;
    private Vector options;
    private StringBuffer optLabel;
    private String optValue;
    private boolean optSelected;
    private boolean inOption;

    /**
     * A load for window `win`. With `url` set it opens that URL (a GET, or a POST of `body` with
     * `contentType` when body is not null); a "t:slp:" URL fills the existing page `form` instead
     * of adding a page. With `url` null it submits the form of the focused control of `form`.
     * With RELOAD in `flags` it reloads `form` from its URL into its history slot. The low byte of
     * `flags` is the link type / submit mode of the caller and is not needed for plain HTTP.
     */
    PageLoader(MainCanvas host, WebPage win, String url, byte[] body, String contentType, MediaItem form, int flags) {
        this.host = host;
        this.win = win;
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        // post depends on body alone: a null body makes a GET, even when a content type is given.
        this.post = body != null;
        this.source = form;
        // RELOAD takes precedence, then a "t:slp:" URL, then a missing URL; anything else is a
        // plain OPEN. For example, "t:slp:frame.html" with a form gives INTO and the URL
        // "frame.html", which run() resolves against the form page's URL.
        if ((flags & RELOAD) != 0 && form != null) {
            this.mode = REFRESH;
        } else if (url != null && url.startsWith("t:slp:") && form != null) {
            this.mode = INTO;
            this.url = url.substring(6);
        } else if (url == null && form != null) {
            this.mode = SUBMIT;
        } else {
            this.mode = OPEN;
        }
    }

    /** Starts the load on its own thread; the error page's Back and Retry are handled here. */
    public final void start() {
        // Without a window there is nothing to update, so the load is dropped before any thread
        // starts.
        if (this.win == null) {
            return;
        }
        if (this.mode == OPEN) {
            // The error page's links come back here as ordinary link URLs and are handled without
            // any network request.
            String u = this.url.trim();
            if (BACK_URL.equals(u)) {
                // Back moves the window's focus one step back and returns without starting a
                // thread.
                this.win.moveFocus((byte) -1);
                return;
            }
            if (RETRY_URL.equals(u)) {
                // Retry reloads into the slot of the page now shown. If that page is the last
                // recorded error page, the failed request is repeated exactly, POST body and
                // multipart parts included; otherwise the shown page is fetched again from its
                // namespace URL.
                MediaItem cur = this.win.getCurrentItem();
                this.source = cur;
                this.mode = REFRESH;
                Object[] req = failedRequest;
                if (cur != null && cur == failedItem && req != null) {
                    this.url = (String) req[0];
                    this.post = ((Boolean) req[1]).booleanValue();
                    this.body = (byte[]) req[2];
                    this.contentType = (String) req[3];
                    this.parts = (Vector) req[4];
                    this.referer = (String) req[5];
                } else if (cur != null) {
                    this.url = cur.namespace;
                }
                // With no URL to retry, the load ends before any window state is changed.
                if (this.url == null) {
                    return;
                }
            }
        }
        // running is set before setLoader so the window sees a live task; state 1 and the first
        // status label stay until the thread reports progress.
        this.running = true;
        this.win.setLoader(this);
        this.win.setState(1);
        this.progress(WebClient.statusLabels[0], 2);
        Thread t = new Thread(this);
        t.start();
    }

    /** Stops the task: no more window updates, and the open connection is closed. */
    public final void stop() {
        this.running = false;
        this.active = false;
        this.closeConnection();
    }

    /** Stop requested by the user: stops and gives the window back its normal state. */
    public final void cancel() {
        // The window state is reset only if the window still points at this loader; a newer loader
        // that took its place keeps its own state. Errors are ignored so cancelling never throws
        // into the caller.
        this.stop();
        try {
            if (this.win != null && this.win.loader == this) {
                this.win.setState(0);
            }
            this.host.refresh();
        } catch (Throwable t) {
        }
    }

    /** True until the task ends or is stopped. */
    public final boolean isRunning() {
        return this.running;
    }

    /** True while data is being transferred (the status bar shows the byte count then). */
    public final boolean isActive() {
        return this.running && this.active;
    }

    /** Status-bar text, e.g. the upload progress written by FileBrowser.copyStream. */
    public final void setStatus(String text) {
        // After the task ends or is stopped, status texts are ignored.
        if (this.running) {
            this.progress(text, this.done);
        }
    }

    public final void run() {
        try {
            if (this.mode == SUBMIT) {
                this.prepareSubmit();
            } else {
                // Links are stored absolute, so only a tab source is relative (to its page).
                MediaItem cur = this.win.getCurrentItem();
                String base = this.mode == INTO ? this.source.namespace : null;
                this.url = resolve(isHttp(base) ? base : null, this.url);
                // The referer defaults to the shown page's URL when that is http(s); a Retry has
                // already restored the failed request's referer.
                if (this.referer == null && cur != null && isHttp(cur.namespace)) {
                    this.referer = cur.namespace;
                }
            }
            if (this.url == null) {
                return;
            }
            // Any URL that resolve() leaves with another scheme is not fetched; the error page
            // shows the URL as its detail.
            if (!isHttp(this.url)) {
                this.showError(0, this.url);
                return;
            }
            this.load();
        } catch (Throwable t) {
            // Any exception, including one caused by stop() closing the connection, becomes the
            // error page, but only while the task still runs, so a cancelled task shows nothing.
            if (this.running) {
                this.showError(0, t.getMessage() != null ? t.getMessage() : t.toString());
            }
        } finally {
            // Cleanup runs on every exit: the connection is closed and the built page's loading
            // flag is cleared, which ends its loading icon even when images were still expected.
            this.closeConnection();
            MediaItem built = this.item;
            if (built != null) {
                built.loading = false;
            }
            // Only a task that ended by itself resets the window; stop() has already cleared
            // running, and cancel() restores the window state itself.
            if (this.running) {
                this.running = false;
                this.active = false;
                try {
                    if (this.win.loader == this) {
                        this.win.setState(0);
                    }
                    this.win.requestFullRepaint();
                    this.host.refresh();
                } catch (Throwable t) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- loading

    private void load() throws IOException {
        int code = this.connect();
        if (!this.running) {
            return;
        }
        // Any status outside 200..299 becomes an error page, including 304 and a 3xx left over
        // after the redirect limit or sent without a Location.
        if (code < 200 || code >= 300) {
            this.showError(code, null);
            return;
        }
        String type = this.conn.getType();
        // The media type is the part of Content-Type before ';', lower-cased and trimmed:
        // "Text/HTML; charset=UTF-8" gives "text/html" and the charset "UTF-8". A missing type is
        // treated as HTML.
        String mime = type == null ? "" : type.toLowerCase();
        int semi = mime.indexOf(';');
        if (semi >= 0) {
            mime = mime.substring(0, semi);
        }
        mime = mime.trim();
        String cs = param(type, "charset");
        boolean html = mime.length() == 0 || mime.equals("text/html") || mime.indexOf("xhtml") >= 0 || mime.equals("text/vnd.wap.wml")
                || mime.equals("text/xml");
        if (!html) {
            // Other types go to the host's download handling with a file name from
            // Content-Disposition or the URL and the announced length. The connection is closed
            // first, so the download opens its own.
            String name = fileName(this.conn.getHeaderField("Content-Disposition"), this.url);
            long length = this.conn.getLength();
            this.closeConnection();
            this.host.startDownload(this.url, name, mime, length);
            return;
        }
        // The body fills the progress bar from 10 to 70 percent; parsing then shows 75, and images
        // run from 80 to 100.
        byte[] data = this.readBody(MAX_PAGE, 10, 70);
        this.closeConnection();
        if (!this.running) {
            return;
        }
        this.progress(WebClient.statusLabels[3], 75);
        MediaItem target = this.newPage();
        // The header charset wins. Without one, the start of the body is searched for a meta tag
        // or XML declaration, and decode() falls back when neither names a usable charset.
        if (cs == null) {
            cs = sniffCharset(data);
        }
        String text = decode(data, cs);
        // The raw bytes are released before parsing, so only the decoded text stays in memory
        // while the page is built.
        data = null;
        // Forms default to "utf-8" even when decoding used the fallback.
        this.charset = cs == null ? "utf-8" : cs;
        // A fresh size table per load means the first build lays out undeclared images at
        // placeholder size.
        this.sizes = new Hashtable();
        this.buildHtml(target, text);
        // The page is shown before any image is fetched; loadImages then fills the images in and
        // may rebuild the page.
        this.publish(target);
        this.loadImages(target, text);
    }

    /** Opens the connection, sends the request and follows redirects; returns the status code. */
    private int connect() throws IOException {
        // Each hop opens a new connection; the bar starts at 2 percent and moves up one per
        // redirect.
        for (int hop = 0;; hop++) {
            this.progress(WebClient.statusLabels[0], 2 + hop);
            this.closeConnection();
            HttpConnection c = (HttpConnection) Connector.open(requestUrl(this.url), Connector.READ_WRITE, true);
            this.conn = c;
            // If stop() came during Connector.open, the new connection stays in conn, where
            // run()'s finally block closes it, and load() sees running false and returns.
            if (!this.running) {
                return -1;
            }
            c.setRequestMethod(this.post ? HttpConnection.POST : HttpConnection.GET);
            setHeaders(c, this.url, this.referer);
            // For multipart, contentType holds only the boundary, so the header becomes
            // "multipart/form-data; boundary=" plus that string. A raw POST uses its own type, and
            // form bodies default to URL encoding.
            if (this.post) {
                c.setRequestProperty("Content-Type", this.parts != null ? "multipart/form-data; boundary=" + this.contentType
                        : this.contentType != null ? this.contentType : "application/x-www-form-urlencoded");
                // active is set before the body goes out so an upload shows its byte count.
                this.active = true;
                OutputStream out = c.openOutputStream();
                if (this.parts != null) {
                    this.writeMultipart(out);
                } else {
                    out.write(this.body);
                }
                out.close();
            }
            this.active = true;
            int code = c.getResponseCode();
            // Cookies are stored for every response, redirects included, so a cookie set by a
            // redirect goes out with the next hop through setHeaders.
            storeCookies(c, this.url);
            if (code >= 300 && code < 400 && code != 304) {
                String location = c.getHeaderField("Location");
                if (location != null && hop < MAX_REDIRECTS) {
                    this.url = resolve(this.url, location.trim());
                    // 303, and 301/302 after a POST, continue as a GET without the body.
                    if (code == 303 || ((code == 301 || code == 302) && this.post)) {
                        // 303 always, and 301 or 302 after a POST, switch to GET and drop body and
                        // parts; 307 or 308 keep the method and send the same body again.
                        this.post = false;
                        this.body = null;
                        this.parts = null;
                    }
                    continue;
                }
            }
            return code;
        }
    }

    /** The response body, at most about max bytes; from..to is its share of the progress bar (none when from < 0). */
    private byte[] readBody(int max, int from, int to) throws IOException {
        // The stream is kept in input so closeConnection can close it when stop() is called.
        this.input = this.conn.openInputStream();
        long length = this.conn.getLength();
        // The buffer starts at the announced length when that is below max, otherwise at 4096
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < max ? (int) length : 4096);
        byte[] buf = new byte[4096];
        long last = 0;
        int total = 0;
        int r;
        // Reading stops at end of stream, on stop(), or once total reaches max. A whole chunk of
        // up to 4096 bytes is written before the check, so the result can pass max; fetch()
        // therefore asks for MAX_IMAGE + 1 and rejects anything longer than MAX_IMAGE.
        while (this.running && total < max && (r = this.input.read(buf)) != -1) {
            out.write(buf, 0, r);
            total += r;
            long now = System.currentTimeMillis();
            // The bar is updated at most every 250 ms, and never when from is negative, as for
            // image fetches.
            if (now - last > 250 && from >= 0) {
                last = now;
                int span = to - from;
                // With a known length the share is proportional: from 10 to 70 with 50000 of
                // 100000 bytes gives 10 + 50000 * 60 / 100000 = 40. Without a length it moves one
                // percent per 4096 bytes and stops one short of `to`: 20480 bytes give 10 + 5 =
                // 15.
                int p = length > 0 ? (int) (from + (long) total * span / length) : from + Math.min(span - 1, total / 4096);
                this.progress(WebClient.statusLabels[1], Math.min(to, p));
            }
        }
        this.active = false;
        return out.toByteArray();
    }

    /** GET of one image, following redirects; null when it fails or is over MAX_IMAGE bytes. */
    private byte[] fetch(String u) {
        try {
            // At most six requests (hop 0 to MAX_REDIRECTS); any 3xx with a Location is followed
            // whatever its code, and running out of hops returns null.
            for (int hop = 0; hop <= MAX_REDIRECTS && this.running; hop++) {
                this.closeConnection();
                HttpConnection c = (HttpConnection) Connector.open(requestUrl(u), Connector.READ, true);
                this.conn = c;
                c.setRequestMethod(HttpConnection.GET);
                // The page URL goes out as the referer, along with the cookies stored for the
                // image's host.
                setHeaders(c, u, this.url);
                this.active = true;
                int code = c.getResponseCode();
                storeCookies(c, u);
                String location = c.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    u = resolve(u, location.trim());
                    continue;
                }
                // Only 200 counts; any other status gives null.
                if (code != 200) {
                    return null;
                }
                byte[] data = this.readBody(MAX_IMAGE + 1, -1, 0);
                // A stopped task or an image over MAX_IMAGE bytes gives null.
                return this.running && data.length <= MAX_IMAGE ? data : null;
            }
        } catch (Throwable t) {
        } finally {
            // The catch above makes any exception count as a failed image; this block closes the
            // connection whether the fetch worked or not.
            this.active = false;
            this.closeConnection();
        }
        return null;
    }

    private void closeConnection() {
        // Both fields are cleared before closing, so a later call finds nothing to close; close
        // errors are ignored.
        InputStream in = this.input;
        HttpConnection c = this.conn;
        this.input = null;
        this.conn = null;
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable t) {
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
        }
    }

    private static void setHeaders(HttpConnection c, String u, String referer) throws IOException {
        // The User-Agent names the device platform from the microedition.platform property, or
        // "J2ME" when the property is missing.
        String platform = System.getProperty("microedition.platform");
        String agent = "Mozilla/5.0 (" + (platform != null ? platform : "J2ME") + ") Profile/MIDP-2.0 Configuration/CLDC-1.1";
        c.setRequestProperty("User-Agent", agent);
        c.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/plain,image/*,*/*;q=0.5");
        c.setRequestProperty("Accept-Charset", "utf-8,iso-8859-1;q=0.5");
        c.setRequestProperty("Accept-Language", "vi,en;q=0.8");
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        // The Cookie header gathers every stored jar whose domain matches the host of u; nothing
        // is sent when no cookie matches.
        String cookies = cookieHeader(u);
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
    }

    /** Status-bar text and progress (0-100) of the window. */
    private void progress(String text, int percent) {
        // done keeps the unclamped value while the window gets it clamped to 0..100. Errors from
        // the window are swallowed so a failing update does not stop the load.
        this.done = percent;
        try {
            this.win.setProgress(text, Math.max(0, Math.min(100, percent)), 100);
            this.win.markDirty();
        } catch (Throwable t) {
        }
    }

    /** Shows the finished page: a new history entry, the replaced entry, or the filled target. */
    private void publish(MediaItem target) {
        if (!this.running) {
            return;
        }
        // Setting item makes run()'s finally block clear this page's loading flag later.
        this.item = target;
        target.status = 1;
        // images still to come: the page shows the loading state until the task ends
        target.loading = this.images != null && !this.images.isEmpty();
        try {
            // REFRESH copies the old scroll position and takes the old page's history slot, or is
            // appended when that page is no longer in the window. INTO adds nothing because the
            // target is the source page itself; OPEN and SUBMIT append a new entry.
            if (this.mode == REFRESH) {
                keepScroll(this.source, target);
                int index = this.win.indexOfItem(this.source);
                if (index >= 0) {
                    this.win.setItemAt(index, target);
                } else {
                    this.win.addItem(target);
                }
            } else if (this.mode != INTO) {
                this.win.addItem(target);
            }
            this.win.requestFullRepaint();
            this.host.refresh();
        } catch (Throwable t) {
        }
    }

    /** The new page of a reload keeps the scroll position of the old one. */
    private static void keepScroll(MediaItem from, MediaItem to) {
        to.x = to.targetX = from.x;
        to.y = to.hScroll = from.y;
    }

    private MediaItem newPage() {
        // In INTO mode the source page is reused and rewritten; every other mode gets a new item.
        // Either way its tag and name become the request URL as it stands after redirects.
        MediaItem p = this.mode == INTO ? this.source : new MediaItem();
        if (this.mode != INTO) {
            // The builder lays out for the view width, so the new page takes the current one's.
            MediaItem cur = this.win.getCurrentItem();
            if (cur != null && cur.viewWidth > 0) {
                p.viewWidth = cur.viewWidth;
                p.viewHeight = cur.viewHeight;
            }
        }
        p.setTag(this.url);
        p.name = this.url;
        return p;
    }

    // ---------------------------------------------------------------- error page

    /** Builds the error page of url: code > 0 is an HTTP status, otherwise `detail` names the failure. */
    private void showError(int code, String detail) {
        if (!this.running) {
            return;
        }
        try {
            // In INTO mode the error page is written into the source page, like a normal result.
            MediaItem p = this.newPage();
            FormWriter w = FormWriter.create(p);
            // Uses the same layout settings as buildHtml.
            w.setLayout(512, 2);
            w.begin();
            // The texts come from WebClient.errorMessages: a bold title line, the URL, then the
            // HTTP status or the failure detail ("-1" when there is none), two further lines, and
            // the Retry and Back links that start() recognises.
            w.setTitle(FileUtils.toBytes(WebClient.errorMessages[0]));
            w.setBold(true);
            w.setColor(0xCC0000, true);
            w.addLine(WebClient.errorMessages[0], -1);
            w.newLine();
            if (this.url != null) {
                w.setColor(0x666666, true);
                w.addLine(this.url, -1);
                w.newLine();
            }
            if (code > 0) {
                w.addLine(WebClient.errorMessages[2] + " " + code, -1);
            } else {
                w.addLine(WebClient.errorMessages[1] + " " + (detail != null ? detail : "-1"), -1);
            }
            w.newLine();
            w.addLine(WebClient.errorMessages[5], -1);
            w.newLine();
            w.addLine(WebClient.errorMessages[code > 0 ? 4 : 3], -1);
            w.endGroup();
            int retry = w.beginLink(FileUtils.toBytes(RETRY_URL), null, null, (byte) 0, (byte) 0);
            w.addLinkText(null, null, FileUtils.toBytes(WebClient.errorMessages[7]), retry, 4, null, null);
            w.newLine();
            int back = w.beginLink(FileUtils.toBytes(BACK_URL), null, null, (byte) 0, (byte) 0);
            w.addLinkText(null, null, FileUtils.toBytes(WebClient.errorMessages[6]), back, 4, null, null);
            w.end();
            w.finish();
            // The request is saved together with the page that shows it, so Retry on that page can
            // send the same request again.
            failedRequest = new Object[] {this.url, new Boolean(this.post), this.body, this.contentType, this.parts, this.referer};
            failedItem = p;
            this.publish(p);
            // The error page waits for no images, so its loading flag is cleared at once, and item
            // is reset so run()'s cleanup does not treat it as a built page.
            p.loading = false;
            this.item = null;
        } catch (Throwable t) {
        }
    }

    // ---------------------------------------------------------------- form submission

    /** Turns the form of the focused control of `source` into the request (url, method, body). */
    private void prepareSubmit() {
        MediaItem p = this.source;
        int formNo = -1;
        Message pressed = null;
        // The focused element decides the form. When its code is 12, it is the pressed control and
        // its index is the form number; otherwise formNo stays -1, which selects the controls
        // written outside any form.
        int f = p.selected;
        if (f >= 0 && f < p.childCount && p.codes[f] == 12) {
            pressed = (Message) p.elements.elementAt(p.links[f]);
            formNo = pressed.index;
        }
        // Defaults when no form record matches: GET, URL encoding, UTF-8, and the page's own URL
        // as the action.
        String method = "get", enctype = "", cs = "utf-8", action = p.namespace;
        Vector controls = p.elements;
        int size = controls == null ? 0 : controls.size();
        for (int i = 0; i < size; i++) {
            Message m = (Message) controls.elementAt(i);
            if (m != null && m.type == 12 && m.subtype == 7 && m.index == formNo && FORM_FIELD.equals(FileUtils.toText(m.data))) {
                String[] rec = FileUtils.split(m.name, "\n");
                if (rec.length == 4) {
                    method = rec[0];
                    enctype = rec[1];
                    cs = rec[2];
                    action = rec[3];
                }
                break;
            }
        }
        this.referer = p.namespace;
        boolean multipart = "post".equals(method) && enctype.startsWith("multipart/");
        StringBuffer query = new StringBuffer();
        Vector list = multipart ? new Vector() : null;
        for (int i = 0; i < size; i++) {
            Message m = (Message) controls.elementAt(i);
            // The name is the control's data as text. Besides needing a name, a control is sent
            // only if its code is 12, its index equals formNo and its sent flag is clear.
            String name = m == null || m.data == null ? "" : FileUtils.toText(m.data);
            // controls without a name are not sent
            if (name.length() == 0 || m.type != 12 || m.index != formNo || m.sent) {
                continue;
            }
            String value = m.name == null ? "" : m.name;
            // Subtypes follow what the builder passes to FormWriter: 0 and 1 for text and password
            // fields, 18 for a textarea, 2 and 3 for checkboxes and radios, 4 and 9 for submit and
            // image buttons, 61 and 62 for file fields. Any subtype not listed is skipped.
            switch (m.subtype) {
                case 7:
                    if (FORM_FIELD.equals(name)) {
                        continue;
                    }
                    break;
                case 0:
                case 1:
                case 18:
                    break;
                case 2:
                case 3:
                    // A checkbox or radio goes out only when its dirty flag is set.
                    if (!m.dirty) {
                        continue;
                    }
                    break;
                case 14: {
                    // a select sends the value of each chosen option
                    boolean many = m.buffer != null && m.buffer.length > 0 && m.buffer[0] != 0;
                    // A non-zero buffer[0] marks a multiple select, where iv holds one non-zero
                    // byte per chosen option. A single select holds the chosen index in iv[0], so
                    // iv[0] = 2 sends the value of the third option. Each option's value is entry
                    // 2 of its array.
                    int n = m.items == null ? 0 : m.items.size();
                    for (int k = 0; k < n; k++) {
                        Object[] opt = (Object[]) m.items.elementAt(k);
                        boolean chosen = many ? m.iv != null && k < m.iv.length && m.iv[k] != 0
                                : m.iv != null && m.iv.length > 0 && (m.iv[0] & 0xFF) == k;
                        if (chosen) {
                            this.addPair(query, list, name, (String) opt[2], cs);
                        }
                    }
                    continue;
                }
                case 4:
                case 8:
                case 9:
                    // only the pressed button is sent; an image button sends its click point
                    if (m != pressed) {
                        continue;
                    }
                    // An image button sends "name.x=1" and "name.y=1" instead of its value.
                    if (m.subtype == 9 || m.subtype == 8) {
                        this.addPair(query, list, name + ".x", "1", cs);
                        this.addPair(query, list, name + ".y", "1", cs);
                        continue;
                    }
                    break;
                case 61:
                case 62:
                    if (list != null) {
                        list.addElement(new Object[] {name, value, new Boolean(m.subtype == 62 || value.startsWith("photo://"))});
                    }
                    continue;
                default:
                    continue;
            }
            this.addPair(query, list, name, value, cs);
        }
        // An empty action in the record falls back to the page URL.
        if (action == null || action.length() == 0) {
            action = p.namespace;
        }
        if ("post".equals(method)) {
            this.url = action;
            this.post = true;
            // The boundary is made unique per submit from the clock and kept in contentType for
            // connect() and writeMultipart().
            if (multipart) {
                this.parts = list;
                this.contentType = "----J2meBoundary" + System.currentTimeMillis();
            } else {
                this.body = FileUtils.toBytes(query.toString());
                this.contentType = "application/x-www-form-urlencoded";
            }
        } else {
            // a GET replaces the query of the action
            int cut = action.indexOf('#');
            if (cut >= 0) {
                action = action.substring(0, cut);
            }
            cut = action.indexOf('?');
            if (cut >= 0) {
                action = action.substring(0, cut);
            }
            this.url = action + '?' + query.toString();
            this.post = false;
        }
    }

    private void addPair(StringBuffer query, Vector list, String name, String value, String cs) {
        // For multipart, the pair is collected with a null third entry, which marks a plain field.
        // Otherwise name and value are URL-encoded in the form charset and joined with '&', giving
        // for example "a=1&b=x+y".
        if (list != null) {
            list.addElement(new Object[] {name, value, null});
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(urlEncode(name, cs)).append('=').append(urlEncode(value, cs));
    }

    /** Writes the multipart body; file fields are streamed by FileBrowser.copyStream. */
    private void writeMultipart(OutputStream out) throws IOException {
        String boundary = this.contentType;
        int n = this.parts.size();
        // File parts are counted first so copyStream can report progress as file k of the total.
        int files = 0;
        for (int i = 0; i < n; i++) {
            if (((Object[]) this.parts.elementAt(i))[2] != null) {
                files++;
            }
        }
        int file = 0;
        // The loop ends early between parts when the task is stopped.
        for (int i = 0; i < n && this.running; i++) {
            Object[] part = (Object[]) this.parts.elementAt(i);
            String name = (String) part[0];
            String value = (String) part[1];
            StringBuffer head = new StringBuffer();
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
            if (part[2] != null) {
                boolean photo = ((Boolean) part[2]).booleanValue();
                String fname = value.substring(value.lastIndexOf('/') + 1);
                head.append("; filename=\"").append(fname).append("\"\r\nContent-Type: ")
                        .append(photo ? "image/png" : "application/octet-stream");
                head.append("\r\n\r\n");
                out.write(FileUtils.toBytes(head.toString()));
                // An empty path writes an empty file part. copyStream gets this loader for status
                // text, the source page, the file's position and the file count.
                if (value.length() > 0) {
                    FileBrowser.copyStream(value, out, this, this.source, file, files, photo);
                }
                file++;
            } else {
                head.append("\r\n\r\n").append(value);
                out.write(FileUtils.toBytes(head.toString()));
            }
            out.write(FileUtils.toBytes("\r\n"));
        }
        // The closing delimiter "--boundary--" ends the body.
        out.write(FileUtils.toBytes("--" + boundary + "--\r\n"));
    }

    // ---------------------------------------------------------------- images

    /** Fetches the page's images and hands their bytes to the page and the image queue. */
    private void loadImages(MediaItem p, String html) {
        int n = this.images == null ? 0 : this.images.size();
        if (n == 0) {
            return;
        }
        // fetched maps each src to its bytes, or to Boolean.FALSE after a failure, so a picture
        // used several times is requested once and a failed one is not retried.
        Hashtable fetched = new Hashtable();
        boolean relayout = false;
        for (int k = 0; k < n && this.running; k++) {
            // The bar runs from 80 to 100 percent over the images: the third of four (k = 2) shows
            // 80 + 20 * 2 / 4 = 90.
            this.progress(WebClient.statusLabels[2] + " " + (k + 1) + "/" + n, 80 + 20 * k / n);
            Object[] img = (Object[]) this.images.elementAt(k);
            String src = (String) img[0];
            int[] at = (int[]) img[1];
            Object got = fetched.get(src);
            if (got == null) {
                byte[] bytes = this.fetch(src);
                got = bytes != null ? (Object) bytes : (Object) Boolean.FALSE;
                fetched.put(src, got);
                if (bytes != null && at[4] == 0) {
                    // no width/height in the tag: decode once for the real size
                    try {
                        // If decoding throws, no size is recorded and this image requests no
                        // relayout.
                        Image im = Image.createImage(bytes, 0, bytes.length);
                        this.sizes.put(src, new int[] {im.getWidth(), im.getHeight()});
                        relayout = true;
                    } catch (Throwable t) {
                    }
                }
            }
            // an image without a size in the tag is shown after the relayout, at its real size
            if (got instanceof byte[] && this.running && at[4] != 0) {
                // Declared-size images get their bytes at once; undeclared ones wait for the
                // rebuilt page.
                this.setImage(p, at, src, (byte[]) got);
            }
        }
        // The rebuild happens once, after all fetches, and only if at least one undeclared image
        // decoded.
        if (relayout && this.running && html != null) {
            this.relayout(p, html, fetched);
        }
    }

    /**
     * Gives image slot at[1] its bytes and queues it for element at[0]. An image whose cell
     * (at[2] x at[3]) differs from its real size is decoded and scaled to the cell here.
     */
    private void setImage(MediaItem p, int[] at, String src, byte[] bytes) {
        try {
            // The raw bytes go into slot at[1]. When the decoded size differs from the cell, a
            // scaled copy replaces the slot's image; a decode failure leaves only the bytes.
            p.imageBytes.setElementAt(bytes, at[1]);
            try {
                Image im = Image.createImage(bytes, 0, bytes.length);
                if (im.getWidth() != at[2] || im.getHeight() != at[3]) {
                    p.images.setElementAt(resize(im, at[2], at[3]), at[1]);
                }
            } catch (Throwable t) {
            }
            // The host caches the image under a key made of src and cell size and queues it for
            // element at[0]. Any exception is swallowed so one bad image does not stop the rest.
            this.host.storeImage(p, AppSetup.cacheKey(src, at[2], at[3]), at[0], (short) at[1]);
            this.win.requestPartialRepaint();
        } catch (Throwable t) {
        }
    }

    /** Nearest-neighbour scaling to w x h (keeps transparency). */
    private static Image resize(Image src, int w, int h) {
        // Each target pixel takes the source pixel at the proportional position, reading one
        // source row at a time. Scaling 100x80 to 50x40, target row 10 reads source row 10 * 80 /
        // 40 = 20 and target column 10 reads column 10 * 100 / 50 = 20. Alpha survives because the
        // RGB image is created with processAlpha true.
        int sw = src.getWidth(), sh = src.getHeight();
        int[] line = new int[sw];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            src.getRGB(line, 0, sw, 0, y * sh / h, sw, 1);
            for (int x = 0; x < w; x++) {
                out[y * w + x] = line[x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /** Builds the page again with the decoded image sizes and swaps it in, keeping form values. */
    private void relayout(MediaItem old, String html, Hashtable fetched) {
        // INTO rewrites the same item; otherwise a new item takes the old one's view size, tag and
        // name.
        MediaItem p = this.mode == INTO ? old : new MediaItem();
        if (p != old) {
            p.viewWidth = old.viewWidth;
            p.viewHeight = old.viewHeight;
            p.setTag(old.namespace);
            p.name = old.name;
        }
        // Form state (value, dirty flag, selection bytes) is saved by element position, since the
        // user may have typed into the page while images loaded.
        Vector before = old.elements;
        Vector values = new Vector();
        int nc = before == null ? 0 : before.size();
        for (int i = 0; i < nc; i++) {
            Message m = (Message) before.elementAt(i);
            values.addElement(new Object[] {m.name, new Boolean(m.dirty), m.iv});
        }
        int focus = old.selected;
        // buildHtml resets all build state, images included, so this.images now describes the new
        // page with real sizes.
        this.buildHtml(p, html);
        Vector after = p.elements;
        // Values are restored only when the rebuilt page has the same element count, so positions
        // correspond one to one; otherwise the form returns to its HTML defaults.
        if (after != null && after.size() == nc) {
            for (int i = 0; i < nc; i++) {
                Message m = (Message) after.elementAt(i);
                Object[] v = (Object[]) values.elementAt(i);
                m.name = (String) v[0];
                m.dirty = ((Boolean) v[1]).booleanValue();
                m.iv = (byte[]) v[2];
            }
        }
        // Focus is kept when the old index still exists, and the scroll position is kept as on a
        // reload.
        if (focus < p.childCount) {
            p.selected = (short) focus;
        }
        keepScroll(old, p);
        int n = this.images.size();
        // Every fetched image, declared or not, is set again because the rebuilt page has its own
        // slots.
        for (int k = 0; k < n && this.running; k++) {
            Object[] img = (Object[]) this.images.elementAt(k);
            Object got = fetched.get(img[0]);
            if (got instanceof byte[]) {
                this.setImage(p, (int[]) img[1], (String) img[0], (byte[]) got);
            }
        }
        if (!this.running) {
            return;
        }
        // A new item takes the old one's history slot, and item now points to it so run()'s
        // finally block clears its loading flag.
        if (p != old) {
            old.loading = false;
            p.loading = true;
            p.status = 1;
            this.item = p;
            int index = this.win.indexOfItem(old);
            if (index >= 0) {
                this.win.setItemAt(index, p);
            }
        }
        this.win.requestFullRepaint();
    }

    // ---------------------------------------------------------------- HTML

    /** Scans the HTML and writes the page with FormWriter. */
    private void buildHtml(MediaItem p, String html) {
        // All build state is reset here because relayout() calls buildHtml a second time on the
        // same loader.
        this.page = p;
        this.base = this.url;
        this.fw = FormWriter.create(p);
        this.fw.setLayout(512, 2);
        this.fw.begin();
        this.run = new StringBuffer();
        this.bold = 0;
        this.colors = new Vector();
        this.textColor = NO_COLOR;
        this.link = -1;
        this.pre = false;
        this.lineUsed = false;
        this.space = false;
        this.joinAt = -1;
        this.form = -1;
        this.formCount = 0;
        this.title = null;
        this.images = new Vector();
        this.selName = null;
        this.options = null;
        this.inOption = false;
        // With UserOptions.imageQuality at 0, images are not written; only their alt text appears.
        this.noImages = UserOptions.imageQuality == 0;
        int n = html.length();
        int i = 0;
        // A single pass over the text: comments and "<!" or "<?" constructs are skipped, '<'
        // followed by a letter or "/letter" starts a tag, '&' starts an entity, and every other
        // character, a lone '<' included, goes to text(). Stopping the task ends the scan early.
        while (i < n && this.running) {
            char c = html.charAt(i);
            if (c == '<' && i + 1 < n) {
                char d = html.charAt(i + 1);
                if (html.startsWith("<!--", i)) {
                    int end = html.indexOf("-->", i + 4);
                    // An unclosed comment swallows the rest of the page.
                    i = end < 0 ? n : end + 3;
                    continue;
                }
                if (d == '!' || d == '?') {
                    int end = html.indexOf('>', i);
                    i = end < 0 ? n : end + 1;
                    continue;
                }
                if (isLetter(d) || (d == '/' && i + 2 < n && isLetter(html.charAt(i + 2)))) {
                    i = this.tag(html, i);
                    continue;
                }
                this.text(c);
                i++;
            } else if (c == '&') {
                int[] end = new int[1];
                // entity() always moves at least one character on, so the loop cannot stall.
                String s = entity(html, i, end);
                for (int k = 0; k < s.length(); k++) {
                    this.text(s.charAt(k));
                }
                i = end[0];
            } else {
                this.text(c);
                i++;
            }
        }
        // A <select> still open at the end of the page is written anyway.
        if (this.selName != null) {
            this.endSelect();
        }
        this.flush();
        // The title falls back to the URL when the page has none or an empty one.
        String t = this.title;
        if (t == null || t.length() == 0) {
            t = this.url;
        }
        this.fw.setTitle(FileUtils.toBytes(t));
        this.fw.end();
        this.fw.finish();
        this.fw = null;
        this.run = null;
    }

    /** Parses the tag at `i`, acts on it and returns the index after it. */
    private int tag(String html, int i) {
        int n = html.length();
        int j = i + 1;
        // Tag names are letters, digits, ':' and '-', lower-cased: "<BR/>" gives "br", and the '/'
        // is skipped by the attribute loop.
        boolean close = html.charAt(j) == '/';
        if (close) {
            j++;
        }
        int start = j;
        while (j < n && (isLetter(html.charAt(j)) || Character.isDigit(html.charAt(j)) || html.charAt(j) == ':' || html.charAt(j) == '-')) {
            j++;
        }
        String name = html.substring(start, j).toLowerCase();
        Hashtable attrs = new Hashtable();
        // attributes: name, name=value, name="value", name='value'
        while (j < n) {
            char c = html.charAt(j);
            if (c == '>') {
                j++;
                break;
            }
            // White space and '/' between attributes are skipped, so "<br/>" and "<img ... />"
            // parse like their plain forms.
            if (c <= ' ' || c == '/') {
                j++;
                continue;
            }
            int a = j;
            while (j < n && html.charAt(j) > ' ' && html.charAt(j) != '=' && html.charAt(j) != '>') {
                j++;
            }
            String key = html.substring(a, j).toLowerCase();
            while (j < n && html.charAt(j) <= ' ') {
                j++;
            }
            String value = "";
            if (j < n && html.charAt(j) == '=') {
                j++;
                while (j < n && html.charAt(j) <= ' ') {
                    j++;
                }
                // An unclosed quote takes the rest of the document as the value.
                if (j < n && (html.charAt(j) == '"' || html.charAt(j) == '\'')) {
                    char q = html.charAt(j);
                    int end = html.indexOf(q, j + 1);
                    if (end < 0) {
                        end = n;
                    }
                    value = html.substring(j + 1, end);
                    j = Math.min(n, end + 1);
                } else {
                    a = j;
                    while (j < n && html.charAt(j) > ' ' && html.charAt(j) != '>') {
                        j++;
                    }
                    value = html.substring(a, j);
                }
                // Values are entity-decoded, so href="a?x=1&amp;y=2" becomes "a?x=1&y=2".
                value = decodeEntities(value);
            }
            // The first occurrence of an attribute wins. An attribute without '=' is stored with
            // an empty value, so containsKey detects flags such as "selected" or "checked".
            if (key.length() > 0 && !attrs.containsKey(key)) {
                attrs.put(key, value);
            }
        }
        if (!close) {
            // elements whose content is not markup
            if (name.equals("script") || name.equals("style") || name.equals("title") || name.equals("textarea")) {
                // The raw content runs to the next "</name" in any case. Script and style content
                // is dropped, the first <title> sets the title, and textarea content becomes the
                // field value.
                int end = indexOfIgnoreCase(html, "</" + name, j);
                if (end < 0) {
                    end = n;
                }
                String raw = html.substring(j, end);
                int after = html.indexOf('>', end);
                int next = after < 0 ? n : after + 1;
                if (name.equals("title")) {
                    if (this.title == null) {
                        this.title = collapse(decodeEntities(raw));
                    }
                } else if (name.equals("textarea")) {
                    this.textarea(attrs, decodeEntities(raw));
                }
                return next;
            }
            // A <button>'s inner markup is reduced to text: tags become spaces, entities are
            // decoded and white space collapses, so "<b>Go</b> now" gives "Go now".
            if (name.equals("button")) {
                int end = indexOfIgnoreCase(html, "</button", j);
                if (end < 0) {
                    end = n;
                }
                this.button(attrs, collapse(decodeEntities(stripTags(html.substring(j, end)))));
                int after = html.indexOf('>', end);
                return after < 0 ? n : after + 1;
            }
        }
        // Closing tags of the raw-content elements and all other tags end up here.
        this.element(name, close, attrs);
        return j;
    }

    private void element(String name, boolean close, Hashtable attrs) {
        if (this.selName != null) {
            // inside <select> only options matter
            if (name.equals("option")) {
                // An option ends at the next <option>, at </option> or at </select>. Its
                // attributes give the value and selected flag, and its label is the text collected
                // meanwhile; other tags inside the select are ignored.
                this.endOption();
                if (!close) {
                    this.inOption = true;
                    this.optLabel = new StringBuffer();
                    this.optValue = (String) attrs.get("value");
                    this.optSelected = attrs.containsKey("selected");
                }
            } else if (name.equals("select") && close) {
                this.endSelect();
            }
            return;
        }
        // <br> always ends the line, even an empty one, unlike block().
        if (name.equals("br")) {
            this.flush();
            this.fw.newLine();
            this.lineUsed = false;
            this.space = false;
        } else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
            this.block();
            // Headings are blocks in bold; because bold is a counter, a heading inside <b> stays
            // bold until both close.
            this.bold += close ? -1 : 1;
            if (this.bold < 0) {
                this.bold = 0;
            }
        } else if (name.equals("b") || name.equals("strong") || name.equals("th")) {
            this.flush();
            this.bold += close ? -1 : 1;
            if (this.bold < 0) {
                this.bold = 0;
            }
            // A <th> also leaves a pending space so adjacent header cells do not run together;
            // <td> does the same below.
            if (name.equals("th")) {
                this.space = true;
            }
        } else if (name.equals("font")) {
            this.flush();
            if (close) {
                // </font> pops one level. Each <font> pushes a value, the current colour when its
                // own is missing or unreadable, so opening and closing tags stay paired.
                if (!this.colors.isEmpty()) {
                    this.colors.removeElementAt(this.colors.size() - 1);
                }
            } else {
                int color = parseColor((String) attrs.get("color"));
                this.colors.addElement(new Integer(color != -1 ? color : this.color()));
            }
        } else if (name.equals("a")) {
            // the space before a link belongs to the text before it
            if (!close && this.space && (this.lineUsed || this.run.length() > 0)) {
                this.run.append(' ');
                this.space = false;
            }
            this.flush();
            // Any <a> or </a> first ends the open link. An empty or missing href, or one starting
            // with "javascript:", gives plain text.
            this.link = -1;
            String href = (String) attrs.get("href");
            if (!close && href != null && href.trim().length() > 0 && !startsWithIgnoreCase(href.trim(), "javascript:")) {
                String target = this.absolute(href);
                // The target is resolved against the base and percent-encoded before it is stored.
                this.link = this.fw.beginLink(FileUtils.toBytes(target), null, null, (byte) 0, (byte) 0);
            }
        } else if (name.equals("img")) {
            if (!close) {
                this.image(attrs);
            }
        } else if (name.equals("hr")) {
            this.flush();
            // <hr> closes the current group and starts a fresh line.
            this.fw.endGroup();
            this.lineUsed = false;
            this.space = false;
        } else if (name.equals("li")) {
            this.block();
            if (!close) {
                // Each list item starts on its own line with a bullet.
                this.run.append("\u2022 ");
            }
        } else if (name.equals("td")) {
            this.flush();
            this.space = true;
        } else if (name.equals("pre")) {
            this.block();
            this.pre = !close;
        } else if (name.equals("body")) {
            if (!close) {
                // bgcolor sets the page background, and text becomes the default text colour
                // wherever no <font> applies.
                int bg = parseColor((String) attrs.get("bgcolor"));
                if (bg != -1) {
                    this.page.backgroundColor = bg;
                }
                int fg = parseColor((String) attrs.get("text"));
                if (fg != -1) {
                    this.textColor = fg;
                }
            }
        } else if (name.equals("base")) {
            String href = (String) attrs.get("href");
            if (href != null && href.length() > 0) {
                // <base> changes only where later links, images and form actions resolve; the page
                // URL is unchanged.
                this.base = resolve(this.base, href.trim());
            }
        } else if (name.equals("form")) {
            this.block();
            if (close) {
                this.form = -1;
            } else {
                // Controls after this tag get the new form number. Method, enctype, charset and
                // action go into the hidden FORM_FIELD record that prepareSubmit reads back; a
                // missing action submits to the page URL, and a missing accept-charset uses the
                // page charset.
                this.form = this.formCount++;
                String method = ((String) (attrs.get("method") != null ? attrs.get("method") : "get")).trim().toLowerCase();
                String enctype = ((String) (attrs.get("enctype") != null ? attrs.get("enctype") : "")).trim().toLowerCase();
                String action = (String) attrs.get("action");
                action = action == null || action.trim().length() == 0 ? this.url : this.absolute(action);
                String cs = (String) attrs.get("accept-charset");
                cs = cs == null || cs.trim().length() == 0 ? this.charset : cs.trim();
                byte[] key = FileUtils.toBytes(FORM_FIELD);
                this.fw.addTextField(key, FileUtils.toBytes(method + '\n' + enctype + '\n' + cs + '\n' + action), this.form, key);
            }
        } else if (name.equals("input")) {
            if (!close) {
                this.input(attrs);
            }
        } else if (name.equals("select")) {
            if (!close) {
                this.flush();
                String n = (String) attrs.get("name");
                // A <select> without a name gets "", so it is skipped on submit like any unnamed
                // control.
                this.selName = n == null ? "" : n;
                this.selMultiple = attrs.containsKey("multiple");
                this.options = new Vector();
                this.inOption = false;
            }
        } else if (name.equals("p") || name.equals("div") || name.equals("ul") || name.equals("ol") || name.equals("table")
                || name.equals("tr") || name.equals("center") || name.equals("blockquote") || name.equals("dl") || name.equals("dt")
                || name.equals("dd") || name.equals("address") || name.equals("section") || name.equals("article")
                || name.equals("header") || name.equals("footer") || name.equals("nav") || name.equals("fieldset")
                || name.equals("h") || name.equals("caption") || name.equals("main") || name.equals("aside")) {
            // Other block elements only break the line; unknown tags are ignored while their text
            // is kept.
            this.block();
        }
    }

    private void endOption() {
        if (this.inOption) {
            // The label is the collapsed text; without a value attribute the label itself is sent.
            String label = collapse(this.optLabel.toString());
            String value = this.optValue != null ? this.optValue : label;
            this.options.addElement(FormWriter.createOption(label, value, this.optSelected));
            this.inOption = false;
        }
    }

    private void endSelect() {
        this.endOption();
        Vector opts = this.options;
        byte[] key = FileUtils.toBytes(this.selName);
        this.selName = null;
        this.options = null;
        // A select without options writes nothing.
        if (opts.isEmpty()) {
            return;
        }
        int selected = 0;
        // Walking backwards and overwriting keeps the first option marked selected: with the
        // second and third marked, selected ends as 1. Entry 1 of each option array is read as its
        // selected flag; with none marked, the first option is chosen.
        for (int k = opts.size() - 1; k >= 0; k--) {
            if (((Boolean) ((Object[]) opts.elementAt(k))[1]).booleanValue()) {
                selected = k;
            }
        }
        // The select counts as content on the line and is followed by a pending space.
        this.fw.addSelect(key, key, this.selMultiple, false, this.form, -1, (byte) selected, opts, MainCanvas.selectStyle);
        this.lineUsed = true;
        this.space = true;
    }

    private void input(Hashtable attrs) {
        // The type defaults to "text", and disabled implies read-only.
        String type = attrs.get("type") == null ? "text" : ((String) attrs.get("type")).trim().toLowerCase();
        String name = attrs.get("name") == null ? "" : (String) attrs.get("name");
        String value = (String) attrs.get("value");
        boolean disabled = attrs.containsKey("disabled");
        boolean readonly = disabled || attrs.containsKey("readonly");
        byte[] key = FileUtils.toBytes(name);
        // <input type=button> writes nothing.
        if (type.equals("button")) {
            return;
        }
        if (type.equals("hidden")) {
            // A hidden input becomes a text record of the form holding its value, "" when absent.
            // It adds nothing visible, so the line state stays as it was.
            this.fw.addTextField(key, FileUtils.toBytes(value == null ? "" : value), this.form, key);
            return;
        }
        this.flush();
        if (type.equals("checkbox") || type.equals("radio")) {
            // Checkboxes and radios are written as kinds 2 and 3, with the value "on" when none is
            // given; "checked" sets their initial state.
            this.fw.addRadio(key, FileUtils.toBytes(value == null ? "on" : value), this.form, attrs.containsKey("checked"),
                    type.equals("radio") ? 3 : 2, key, false, disabled);
        } else if (type.equals("submit") || type.equals("image") || type.equals("reset")) {
            // The caption is the value, the alt text for image buttons, or else a default text
            // from WebClient.alertMessages. The submitted value is the value attribute or, failing
            // that, the caption. The kinds are 4 for submit, 9 for image and 5 for reset.
            String caption = value;
            if (type.equals("image") && attrs.get("alt") != null) {
                caption = (String) attrs.get("alt");
            }
            if (caption == null || caption.length() == 0) {
                caption = type.equals("reset") ? WebClient.alertMessages[1] : WebClient.alertMessages[25];
            }
            int sub = type.equals("reset") ? 5 : type.equals("image") ? 9 : 4;
            this.fw.addButton(key, FileUtils.toBytes(value == null ? caption : value), FileUtils.toBytes(caption), this.form, sub);
        } else if (type.equals("file")) {
            // <input type=file capture> takes a camera photo (62); other file inputs pick a file (61)
            int sub = attrs.containsKey("capture") ? 62 : 61;
            this.fw.addField(key, null, key, 1, this.form, 0, sub, -1, -1, disabled);
        } else {
            // A missing, zero, negative or over-4096 maxlength gives 1024, and "50%" counts as
            // missing. Password fields are written as kind 1, other text inputs as kind 0.
            int max = parseInt((String) attrs.get("maxlength"), 1024);
            if (max <= 0 || max > 4096) {
                max = 1024;
            }
            this.fw.addField(key, FileUtils.toBytes(value == null ? "" : value), key, 1, this.form, max,
                    type.equals("password") ? 1 : 0, -1, -1, readonly);
        }
        this.lineUsed = true;
        this.space = true;
    }

    private void textarea(Hashtable attrs, String value) {
        this.flush();
        // One line break right after <textarea> is dropped, so "<textarea>\nabc" yields "abc".
        if (value.startsWith("\r\n")) {
            value = value.substring(2);
        } else if (value.startsWith("\n")) {
            value = value.substring(1);
        }
        String name = attrs.get("name") == null ? "" : (String) attrs.get("name");
        byte[] key = FileUtils.toBytes(name);
        // rows is clamped to 1..6 with a default of 3, so rows="10" gives 6. maxlength defaults to
        // 5000, is capped at 65535, and becomes 5000 when zero or negative.
        int rows = Math.max(1, Math.min(6, parseInt((String) attrs.get("rows"), 3)));
        int max = parseInt((String) attrs.get("maxlength"), 5000);
        boolean readonly = attrs.containsKey("readonly") || attrs.containsKey("disabled");
        this.fw.addField(key, FileUtils.toBytes(value), key, rows, this.form, max > 0 ? Math.min(max, 65535) : 5000, 18, -1, -1, readonly);
        this.lineUsed = true;
        this.space = true;
    }

    private void button(Hashtable attrs, String caption) {
        String type = attrs.get("type") == null ? "submit" : ((String) attrs.get("type")).trim().toLowerCase();
        // type=button puts its caption into the text flow as plain text and adds no control.
        if (type.equals("button")) {
            if (caption.length() > 0) {
                for (int k = 0; k < caption.length(); k++) {
                    this.text(caption.charAt(k));
                }
            }
            return;
        }
        this.flush();
        String name = attrs.get("name") == null ? "" : (String) attrs.get("name");
        String value = (String) attrs.get("value");
        // An empty caption falls back to the value, then to a default text; the sent value falls
        // back to the caption.
        if (caption.length() == 0) {
            caption = value != null ? value : type.equals("reset") ? WebClient.alertMessages[1] : WebClient.alertMessages[25];
        }
        byte[] key = FileUtils.toBytes(name);
        this.fw.addButton(key, FileUtils.toBytes(value != null ? value : caption), FileUtils.toBytes(caption), this.form,
                type.equals("reset") ? 5 : 4);
        this.lineUsed = true;
        this.space = true;
    }

    private void image(Hashtable attrs) {
        String src = (String) attrs.get("src");
        if (src == null || src.trim().length() == 0) {
            return;
        }
        String alt = attrs.get("alt") == null ? "" : collapse((String) attrs.get("alt"));
        if (this.noImages) {
            // no images: the alt text stands in, so image links stay usable
            String s = alt.length() > 0 ? "[" + alt + "]" : this.link >= 0 ? "[IMG]" : null;
            // The text is "[alt]" when alt text exists, "[IMG]" for a linked image without alt,
            // and nothing otherwise.
            if (s != null) {
                for (int k = 0; k < s.length(); k++) {
                    this.text(s.charAt(k));
                }
            }
            return;
        }
        String target = this.absolute(src);
        int w = parseInt((String) attrs.get("width"), -1);
        int h = parseInt((String) attrs.get("height"), -1);
        // A declared box needs both sizes. Otherwise, once loadImages has recorded the real size,
        // a single given dimension keeps the aspect ratio: real 200x100 with width 50 gives height
        // 100 * 50 / 200 = 25. Anything still unknown becomes 24 pixels.
        boolean declared = w > 0 && h > 0;
        int[] real = (int[]) this.sizes.get(target);
        if (!declared && real != null) {
            if (w > 0) {
                h = real[0] > 0 ? real[1] * w / real[0] : real[1];
            } else if (h > 0) {
                w = real[1] > 0 ? real[0] * h / real[1] : real[0];
            } else {
                w = real[0];
                h = real[1];
            }
        }
        if (w <= 0) {
            w = 24;
        }
        if (h <= 0) {
            h = 24;
        }
        // no wider than the view
        int max = Math.max(16, (this.page.viewWidth > 0 ? this.page.viewWidth : MainCanvas.screenWidth) - 2 * FormWriter.rowOffset - 4);
        // A box wider than the limit shrinks with its ratio kept, so 400x300 with a limit of 200
        // becomes 200x150. The limit is the view width (or the screen width) minus twice
        // FormWriter.rowOffset and 4, but never below 16.
        if (w > max) {
            h = Math.max(1, h * max / w);
            w = max;
        }
        this.flush();
        this.fw.addImage(FileUtils.toBytes(target), w, h, false, this.link, alt.length() > 0 ? FileUtils.toBytes(alt) : null);
        // The indexes of the last element and last image slot are recorded as this image's;
        // setImage and storeImage later address it by them.
        int element = this.page.childCount - 1;
        int slot = this.page.images.size() - 1;
        this.images.addElement(new Object[] {target, new int[] {element, slot, w, h, declared ? 1 : 0}});
        this.lineUsed = true;
    }

    /** Text character: collapses white space (except in <pre>) into the current run. */
    private void text(char c) {
        // Inside a select, only option text counts.
        if (this.selName != null) {
            if (this.inOption) {
                this.optLabel.append(c);
            }
            return;
        }
        // In <pre> each '\n' breaks the line, a tab becomes one space and '\r' is dropped; other
        // white space is kept as is.
        if (this.pre) {
            if (c == '\n') {
                this.flush();
                this.fw.newLine();
                this.lineUsed = false;
            } else if (c != '\r') {
                this.run.append(c == '\t' ? ' ' : c);
            }
            return;
        }
        // Control characters and spaces only mark a pending space.
        if (c <= ' ') {
            this.space = true;
            return;
        }
        // A no-break space is written as a literal space and does not collapse with its
        // neighbours.
        if (c == '\u00a0') {
            c = ' ';
        }
        // The pending space is written only when the line already has content or text is waiting,
        // so a line never starts with a space.
        if (this.space && (this.lineUsed || this.run.length() > 0)) {
            this.run.append(' ');
        }
        this.space = false;
        this.run.append(c);
    }

    /** Writes the pending text run with the current style. */
    private void flush() {
        if (this.run == null || this.run.length() == 0) {
            return;
        }
        String s = this.run.toString();
        this.run.setLength(0);
        // the spaces stay in the text, where FormWriter leaves out its gap between elements;
        // text that touches the text before it (no space between them) is joined to it
        if (!this.pre && s.charAt(0) != ' ' && this.lineUsed && this.joinAt == this.page.childCount) {
            // joinAt equals childCount only when nothing was added since the previous run.
            // "foo<b>bar</b>" flushes "foo" and then "bar" and shows "foobar", while "foo <b>bar"
            // starts with a space and stays separate.
            this.fw.join();
        }
        // Link text goes through addLinkText without the bold and colour settings, which apply
        // only to plain text.
        if (this.link >= 0) {
            this.fw.addLinkText(null, null, FileUtils.toBytes(s), this.link, 4, null, null);
        } else {
            if (this.bold > 0) {
                this.fw.setBold(true);
            }
            int color = this.color();
            if (color != NO_COLOR) {
                this.fw.setColor(color, true);
            }
            this.fw.addLine(s, -1);
        }
        // The next run may join only after a run that did not end with a space, and never in
        // <pre>.
        this.joinAt = this.pre || s.charAt(s.length() - 1) == ' ' ? -1 : this.page.childCount;
        this.lineUsed = true;
    }

    /** Block boundary: ends the current line if it has content. */
    private void block() {
        this.flush();
        // A new line starts only when the line has content, so nested blocks such as <div><p> give
        // one break and no empty lines.
        if (this.lineUsed) {
            this.fw.newLine();
            this.lineUsed = false;
        }
        // Pending white space before a block boundary is dropped.
        this.space = false;
    }

    private int color() {
        // The innermost <font> colour wins, then the body text colour, then NO_COLOR.
        return this.colors.isEmpty() ? this.textColor : ((Integer) this.colors.lastElement()).intValue();
    }

    // ---------------------------------------------------------------- cookies

    /** Keeps the Set-Cookie headers of a response in UserOptions.cookies (host -> name -> value). */
    private static void storeCookies(HttpConnection c, String u) {
        try {
            String host = hostOf(u);
            // Header fields are read by index until one is missing, at most 100 of them.
            for (int i = 0; i < 100; i++) {
                String value = c.getHeaderField(i);
                if (value == null) {
                    break;
                }
                String key = c.getHeaderFieldKey(i);
                if (key == null || !key.equalsIgnoreCase("set-cookie")) {
                    continue;
                }
                String[] fields = FileUtils.split(value, ";");
                // Only the first ';'-separated field is the cookie itself, so "sid=abc; Path=/;
                // Domain=.a.com" stores sid = abc. A field with no name before '=' is skipped.
                int eq = fields[0].indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = fields[0].substring(0, eq).trim();
                String val = fields[0].substring(eq + 1).trim();
                String domain = host;
                boolean remove = false;
                for (int k = 1; k < fields.length; k++) {
                    String f = fields[k].trim();
                    String lower = f.toLowerCase();
                    if (lower.startsWith("domain=")) {
                        String d = lower.substring(7).trim();
                        while (d.startsWith(".")) {
                            d = d.substring(1);
                        }
                        if (d.length() > 0 && (host.equals(d) || host.endsWith("." + d))) {
                            domain = d;
                        }
                    } else if (lower.startsWith("max-age=")) {
                        // A Max-Age of 0 or below removes the cookie, and an unreadable number
                        // counts as 1 and keeps it. Expires and Path are not read.
                        remove = parseInt(lower.substring(8).trim(), 1) <= 0;
                    }
                }
                synchronized (cookieLock) {
                    if (UserOptions.cookies == null) {
                        UserOptions.cookies = new Hashtable();
                    }
                    // Cookies are kept per domain as name-to-value tables, so a new value replaces
                    // the old one of the same name.
                    Hashtable jar = (Hashtable) UserOptions.cookies.get(domain);
                    if (jar == null) {
                        jar = new Hashtable();
                        UserOptions.cookies.put(domain, jar);
                    }
                    if (remove) {
                        jar.remove(name);
                    } else {
                        jar.put(name, val);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    private static String cookieHeader(String u) {
        String host = hostOf(u);
        StringBuffer sb = new StringBuffer();
        synchronized (cookieLock) {
            // A URL without "://" has host "" and gets no cookies.
            if (UserOptions.cookies == null || host.length() == 0) {
                return null;
            }
            for (Enumeration domains = UserOptions.cookies.keys(); domains.hasMoreElements();) {
                String d = (String) domains.nextElement();
                if (!host.equals(d) && !host.endsWith("." + d)) {
                    continue;
                }
                Hashtable jar = (Hashtable) UserOptions.cookies.get(d);
                for (Enumeration names = jar.keys(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(name).append('=').append((String) jar.get(name));
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    // ---------------------------------------------------------------- URLs

    private static boolean isHttp(String u) {
        return u != null && (startsWithIgnoreCase(u, "http://") || startsWithIgnoreCase(u, "https://"));
    }

    /** Resolves `ref` against `base` (RFC 3986 style); a bare host name gets "http://". */
    static String resolve(String base, String ref) {
        if (ref == null) {
            return null;
        }
        ref = ref.trim();
        int colon = ref.indexOf(':');
        if (colon > 0) {
            boolean scheme = true;
            for (int k = 0; k < colon; k++) {
                char c = ref.charAt(k);
                if (!(isLetter(c) || Character.isDigit(c) || c == '+' || c == '-' || c == '.')) {
                    scheme = false;
                    break;
                }
            }
            // "host:8080/x" is not a scheme
            if (scheme && !(colon + 1 < ref.length() && Character.isDigit(ref.charAt(colon + 1)))) {
                return ref;
            }
        }
        if (base == null || !isHttp(base)) {
            if (ref.startsWith("//")) {
                return "http:" + ref;
            }
            return "http://" + ref;
        }
        // The base's fragment never carries over, and an empty reference gives the base without
        // it.
        int hash = base.indexOf('#');
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        if (ref.length() == 0) {
            return base;
        }
        int schemeEnd = base.indexOf("://") + 3;
        int pathStart = base.indexOf('/', schemeEnd);
        int queryStart = base.indexOf('?', schemeEnd);
        if (queryStart >= 0 && (pathStart < 0 || queryStart < pathStart)) {
            pathStart = -1;
        }
        String origin = pathStart < 0 ? (queryStart < 0 ? base : base.substring(0, queryStart)) : base.substring(0, pathStart);
        String path = pathStart < 0 ? "/" : base.substring(pathStart, queryStart > pathStart ? queryStart : base.length());
        if (ref.startsWith("//")) {
            return base.substring(0, schemeEnd - 3) + ":" + ref;
        }
        if (ref.charAt(0) == '#') {
            return base + ref;
        }
        if (ref.charAt(0) == '?') {
            return origin + path + ref;
        }
        String merged;
        if (ref.charAt(0) == '/') {
            merged = ref;
        } else {
            // A relative path replaces the last segment: "../img/p.png" on "/dir/page.html" merges
            // to "/dir/../img/p.png", which removeDots turns into "/img/p.png".
            merged = path.substring(0, path.lastIndexOf('/') + 1) + ref;
        }
        return origin + removeDots(merged);
    }

    private static String removeDots(String path) {
        // Query and fragment are split off at whichever comes first and appended unchanged.
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        int cut = q >= 0 ? q : h;
        if (q >= 0 && h >= 0 && h < q) {
            cut = h;
        }
        String rest = cut >= 0 ? path.substring(cut) : "";
        String p = cut >= 0 ? path.substring(0, cut) : path;
        String[] segs = FileUtils.split(p, "/");
        Vector out = new Vector();
        // Pieces after the first are processed: "." disappears, ".." drops the last kept segment
        // but never climbs above the root, and a trailing "." or ".." leaves a trailing slash, so
        // "/a/b/.." gives "/a/".
        for (int k = 1; k < segs.length; k++) {
            String s = segs[k];
            if (s.equals(".")) {
                if (k == segs.length - 1) {
                    out.addElement("");
                }
            } else if (s.equals("..")) {
                if (!out.isEmpty()) {
                    out.removeElementAt(out.size() - 1);
                }
                if (k == segs.length - 1) {
                    out.addElement("");
                }
            } else {
                out.addElement(s);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < out.size(); k++) {
            sb.append('/').append((String) out.elementAt(k));
        }
        // An empty result becomes "/".
        if (sb.length() == 0) {
            sb.append('/');
        }
        return sb.toString() + rest;
    }

    /** The URL as sent: no fragment, and spaces and non-ASCII characters percent-encoded. */
    private static String requestUrl(String u) {
        int hash = u.indexOf('#');
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        return escape(u);
    }

    /** Absolute URL of a link or image, with spaces and non-ASCII characters percent-encoded. */
    private String absolute(String ref) {
        return escape(resolve(this.base, ref.trim()));
    }

    private static String escape(String u) {
        // The buffer is created only at the first character that needs escaping; a URL without
        // such characters comes back as the same string.
        StringBuffer sb = null;
        for (int k = 0; k < u.length(); k++) {
            char c = u.charAt(k);
            // Control characters, space, '"', '<', '>' and everything above '~' become %XX for
            // each of their FileUtils.toBytes bytes, so a space becomes "%20".
            if (c <= ' ' || c > '~' || c == '"' || c == '<' || c == '>') {
                if (sb == null) {
                    sb = new StringBuffer(u.substring(0, k));
                }
                byte[] b = FileUtils.toBytes(String.valueOf(c));
                for (int m = 0; m < b.length; m++) {
                    appendHex(sb, b[m]);
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? u : sb.toString();
    }

    private static String hostOf(String u) {
        if (u == null) {
            return "";
        }
        int s = u.indexOf("://");
        if (s < 0) {
            return "";
        }
        s += 3;
        int e = s;
        while (e < u.length() && "/?#".indexOf(u.charAt(e)) < 0) {
            e++;
        }
        String host = u.substring(s, e);
        int at = host.indexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        return host.toLowerCase();
    }

    /** File name from a Content-Disposition header, else the last path segment of the URL. */
    private static String fileName(String disposition, String u) {
        String name = param(disposition, "filename");
        if (name != null && name.length() > 0) {
            // Any directory part in the header's name is removed, whether split by '/' or '\', so
            // "C:\tmp\a.pdf" gives "a.pdf".
            return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        String path = u;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : hostOf(u);
    }

    private static String urlEncode(String s, String cs) {
        byte[] b;
        try {
            // An unknown charset falls back to FileUtils.toBytes.
            b = s.getBytes(cs);
        } catch (Throwable t) {
            b = FileUtils.toBytes(s);
        }
        StringBuffer sb = new StringBuffer(b.length + 8);
        for (int k = 0; k < b.length; k++) {
            int c = b[k] & 0xFF;
            // Letters, digits and "-_.*" stay as they are, a space becomes '+', and every other
            // byte becomes %XX, so "a b&c" gives "a+b%26c".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                appendHex(sb, b[k]);
            }
        }
        return sb.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        final String hex = "0123456789ABCDEF";
        // Masking after the shift handles negative bytes, so (byte) 0xC3 gives "%C3".
        sb.append('%').append(hex.charAt((b >> 4) & 15)).append(hex.charAt(b & 15));
    }

    // ---------------------------------------------------------------- text decoding

    /** Value of `name` in a header like "text/html; charset=utf-8"; null if absent. */
    private static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        String lower = header.toLowerCase();
        // A match counts only at the start or after ';' or white space, so "xcharset=" is passed
        // over. The value keeps the header's case, may be quoted, and ends at ';', so "text/html;
        // charset=\"UTF-8\"" gives UTF-8.
        int k = lower.indexOf(name + "=");
        while (k > 0 && lower.charAt(k - 1) != ';' && lower.charAt(k - 1) > ' ') {
            k = lower.indexOf(name + "=", k + 1);
        }
        if (k < 0) {
            return null;
        }
        String v = header.substring(k + name.length() + 1).trim();
        if (v.startsWith("\"")) {
            int end = v.indexOf('"', 1);
            return end < 0 ? v.substring(1) : v.substring(1, end);
        }
        int end = v.indexOf(';');
        return (end < 0 ? v : v.substring(0, end)).trim();
    }

    /** Charset named by a <meta> tag or an XML declaration near the start of the page. */
    private static String sniffCharset(byte[] data) {
        // Only the first 4096 bytes are read, with ASCII capitals lower-cased byte by byte.
        // "charset=" is searched before "encoding="; quotes and spaces before the name are
        // skipped, so '<meta charset="Shift_JIS">' gives "shift_jis".
        int n = Math.min(data.length, 4096);
        char[] head = new char[n];
        for (int k = 0; k < n; k++) {
            int c = data[k] & 0xFF;
            head[k] = c >= 'A' && c <= 'Z' ? (char) (c + 32) : (char) c;
        }
        String s = new String(head);
        int k = s.indexOf("charset=");
        int skip = 8;
        if (k < 0) {
            k = s.indexOf("encoding=");
            skip = 9;
        }
        if (k < 0) {
            return null;
        }
        k += skip;
        while (k < n && (s.charAt(k) == '"' || s.charAt(k) == '\'' || s.charAt(k) == ' ')) {
            k++;
        }
        int e = k;
        while (e < n && (isLetter(s.charAt(e)) || Character.isDigit(s.charAt(e)) || s.charAt(e) == '-' || s.charAt(e) == '_')) {
            e++;
        }
        return e > k ? s.substring(k, e) : null;
    }

    /** Decodes bytes in charset `cs` (UTF-8 when unknown or unsupported). */
    private static String decode(byte[] b, String cs) {
        if (cs != null) {
            try {
                // An unsupported charset name throws, and the bytes are then decoded with
                // FileUtils.toText.
                return new String(b, cs.trim());
            } catch (Throwable t) {
            }
        }
        return FileUtils.toText(b);
    }

    /** Named entities other than Latin-1: names and their characters at the same index. */
    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "hellip", "ndash", "mdash", "lsquo", "rsquo",
            "ldquo", "rdquo", "bull", "trade", "euro"};
    /**
     * ENTITY_NAMES and ENTITY_CHARS each hold 15 entries in matching order, so
     * ENTITY_CHARS.charAt(k) is the character of ENTITY_NAMES[k].
     */
    private static final String ENTITY_CHARS = "&<>\"'\u2026\u2013\u2014\u2018\u2019\u201c\u201d\u2022\u2122\u20ac";
    /** Latin-1 entity names; entry k is the character 160 + k. */
    private static final String[] LATIN1_NAMES = {
            "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy", "ordf", "laquo", "not", "shy",
            "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot", "cedil", "sup1", "ordm",
            "raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig",
            "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve",
            "Oacute", "Ocirc", "Otilde", "Ouml", "times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN",
            "szlig", "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc",
            "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml",
            "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"};

    /** Decodes the entity at `i` ('&'); end[0] receives the index after it. */
    private static String entity(String s, int i, int[] end) {
        int n = s.length();
        int semi = -1;
        // The name must end with ';' within 11 characters after '&' and contain only letters,
        // digits and '#'. Otherwise the '&' is taken literally and scanning resumes right after
        // it, so "AT&T" stays as written.
        for (int k = i + 1; k < n && k < i + 12; k++) {
            char c = s.charAt(k);
            if (c == ';') {
                semi = k;
                break;
            }
            if (!(isLetter(c) || Character.isDigit(c) || c == '#')) {
                break;
            }
        }
        if (semi > i + 1) {
            String name = s.substring(i + 1, semi);
            end[0] = semi + 1;
            if (name.charAt(0) == '#') {
                try {
                    // "&#65;" and "&#x41;" both give 'A'. Code points from 0x10000 become a
                    // surrogate pair: 0x1F600 gives 0xD83D then 0xDE00. A zero value or a
                    // malformed number falls through to the literal '&'.
                    int v = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X') ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    if (v >= 0x10000) {
                        v -= 0x10000;
                        return new String(new char[] {(char) (0xD800 + (v >> 10)), (char) (0xDC00 + (v & 0x3FF))});
                    }
                    if (v > 0) {
                        return String.valueOf((char) v);
                    }
                } catch (Throwable t) {
                }
            } else {
                for (int k = 0; k < ENTITY_NAMES.length; k++) {
                    if (ENTITY_NAMES[k].equals(name)) {
                        return ENTITY_CHARS.substring(k, k + 1);
                    }
                }
                // Latin-1 names are matched case-sensitively, so "&Eacute;" and "&eacute;" differ;
                // "&copy;" is entry 9 and gives character 169. An unknown name gives the literal
                // '&'.
                for (int k = 0; k < LATIN1_NAMES.length; k++) {
                    if (LATIN1_NAMES[k].equals(name)) {
                        return String.valueOf((char) (160 + k));
                    }
                }
            }
        }
        end[0] = i + 1;
        return "&";
    }

    private static String decodeEntities(String s) {
        // Strings without '&' are returned unchanged.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int[] end = new int[1];
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append(entity(s, i, end));
                i = end[0];
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** Collapses runs of white space to one space and trims. */
    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean gap = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c <= ' ' || c == '\u00a0') {
                // gap is set only after some text has been written, so leading white space is
                // dropped and a trailing gap is never written: "  a \n b " gives "a b".
                gap = sb.length() > 0;
            } else {
                if (gap) {
                    sb.append(' ');
                }
                gap = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String stripTags(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean inTag = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '<') {
                // Each tag becomes a single space, so words separated only by tags stay apart
                // before collapse().
                inTag = true;
            } else if (c == '>') {
                inTag = false;
                sb.append(' ');
            } else if (!inTag) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Colour from "#rrggbb", "#rgb", "rrggbb" or an HTML colour name; -1 if none. */
    private static int parseColor(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim().toLowerCase();
        final String[] names = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver", "maroon", "navy", "purple",
                "teal", "olive", "lime", "aqua", "fuchsia", "orange"};
        final int[] values = {0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080, 0xC0C0C0, 0x800000,
                0x000080, 0x800080, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500};
        // Colour names are matched first, and "gray" and "grey" give the same value.
        for (int k = 0; k < names.length; k++) {
            if (names[k].equals(s)) {
                return values[k];
            }
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        try {
            if (s.length() == 3) {
                // Three hex digits are each doubled: "#f80" gives 0xFF8800 (15 * 17 = 255, 8 * 17
                // = 136). Any other length or bad digits give -1.
                int v = Integer.parseInt(s, 16);
                int r = (v >> 8) & 15, g = (v >> 4) & 15, b = v & 15;
                return (r * 17) << 16 | (g * 17) << 8 | b * 17;
            }
            if (s.length() == 6) {
                return Integer.parseInt(s, 16);
            }
        } catch (Throwable t) {
        }
        return -1;
    }

    // ---------------------------------------------------------------- small helpers

    private static int parseInt(String s, int fallback) {
        if (s == null) {
            return fallback;
        }
        s = s.trim();
        int e = 0;
        // Reads an optional '-' and the digits after it and ignores the rest: "120px" gives 120
        // and "50%" the fallback, while "" or "abc" give the fallback because an empty number
        // fails to parse.
        if (e < s.length() && s.charAt(e) == '-') {
            e++;
        }
        while (e < s.length() && Character.isDigit(s.charAt(e))) {
            e++;
        }
        // "50%" is relative, so it gives no size
        if (e < s.length() && s.charAt(e) == '%') {
            return fallback;
        }
        try {
            return Integer.parseInt(s.substring(0, e));
        } catch (Throwable t) {
            return fallback;
        }
    }

    private static boolean isLetter(char c) {
        // Only ASCII letters count, so tag names, schemes and entity names containing other
        // letters are not recognised.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean startsWithIgnoreCase(String s, String prefix) {
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        // Returns the first case-insensitive match at or after from, or -1.
        int n = s.length() - what.length();
        for (int k = from; k <= n; k++) {
            if (s.regionMatches(true, k, what, 0, what.length())) {
                return k;
            }
        }
        return -1;
    }
}
