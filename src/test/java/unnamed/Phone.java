package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Test harness: starts WebClient once per JVM in MicroEmulator's headless device, the way the
 * emulator starts a MIDlet, and serves the pages under src/test/resources/pages on 127.0.0.1.
 * The path /echo answers with the request's method, query and body; anything missing is a 404.
 */
final class Phone {

    /**
     * base is set once, in the first start, and every test builds its addresses from it.
     */
    static String base;
    /**
     * lastBody, lastBytes and lastContentType are written by the /echo handler on the server's
     * thread and read by the tests.
     */
    static String lastBody = "";
    /** The same body as bytes (for binary uploads such as a photo). */
    static byte[] lastBytes = new byte[0];
    static String lastContentType = "";

    private Phone() {
    }

    /** Starts the MIDlet (once) and the page server; returns the main canvas. */
    static synchronized MainCanvas start() throws Exception {
        // The MIDlet and server start only once per JVM; later calls only wait, so all tests share
        // one running MIDlet.
        if (WebClient.instance == null) {
            // user.home is set before the emulator starts, so anything it writes under the home
            // folder lands in a fresh directory.
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "unnamed.WebClient"});
            // Port 0 lets the system pick a free port; the real port is read back from getAddress
            // for base.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws java.io.IOException {
                    serve(ex);
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        // This wait runs on every call, so a test begins only when the main canvas is current and
        // has a window.
        waitFor(new Check() {
            public boolean ok() {
                return WebClient.mainCanvas != null && WebClient.mainCanvas.getActiveWindow() != null
                        && WebClient.instance.display.getCurrent() == WebClient.mainCanvas;
            }
        });
        return WebClient.mainCanvas;
    }

    private static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        byte[] out;
        String type = "text/html; charset=utf-8";
        if (path.equals("/echo")) {
            lastBody = new String(body, "UTF-8");
            lastBytes = body;
            lastContentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String q = ex.getRequestURI().getRawQuery();
            // The echo page body reads as "method query body", for example "POST a=1 x=2"; a
            // missing query leaves an empty field.
            out = ("<html><head><title>Echo</title></head><body>" + ex.getRequestMethod() + " " + (q == null ? "" : q)
                    + " " + lastBody + "</body></html>").getBytes("UTF-8");
        } else {
            InputStream in = Phone.class.getResourceAsStream("/pages" + path);
            if (in == null) {
                status = 404;
                out = "<html><body>Not found</body></html>".getBytes("UTF-8");
            } else {
                out = readAll(in);
                if (path.endsWith(".png")) {
                    type = "image/png";
                } else if (!path.endsWith(".html")) {
                    type = "application/octet-stream";
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // With HttpServer a length of 0 means chunked, so an empty page file would be sent chunked
        // rather than with Content-Length 0.
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to twenty seconds for the check to hold. */
    static void waitFor(Check check) throws Exception {
        // The check always runs at least once, is polled every 50 ms, and any exception it throws
        // ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key on the main canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        MainCanvas c = WebClient.mainCanvas;
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        // The short pause gives the MIDlet time to react before the next press or check.
        Thread.sleep(30);
    }

    /** Waits until window w shows the page of url, loaded with its images, and returns it. */
    static MediaItem waitPage(final WebPage w, final String url) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                MediaItem item = w.getFocusedItem();
                // The page counts as loaded only when no loader is still running, so its images
                // are in as well.
                return item != null && url.equals(item.namespace) && (w.loader == null || !w.loader.isRunning());
            }
        });
        return w.getFocusedItem();
    }

    /** Address of the page window w shows, or null. */
    static String url(WebPage w) {
        MediaItem item = w.getFocusedItem();
        return item == null ? null : item.namespace;
    }

    /** Opens url in the active window and waits until it is loaded; returns the window. */
    static WebPage open(String url) throws Exception {
        MainCanvas host = start();
        WebPage w = host.getActiveWindow();
        host.openUrl(w, url, null, (byte) -1, null);
        waitPage(w, url);
        return w;
    }

    /** Waits until the display shows a screen of the given type and returns it. */
    static Displayable shown(final Class type) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return type.isInstance(WebClient.instance.display.getCurrent());
            }
        });
        return WebClient.instance.display.getCurrent();
    }

    /** Types text into the TextBox the host shows and presses its OK command. */
    static void type(String text) throws Exception {
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString(text);
        WebClient.mainCanvas.commandAction(WebClient.mainCanvas.okCommand, box);
    }

    /**
     * Moves the focus with the Down key (then Up) to the control (or file row) whose data is `name`
     * and whose value is `value` (null = any).
     */
    static void focus(String name, String value) throws Exception {
        // Up to 60 presses: 30 with -2 and then 30 with -1, so a control in the other direction
        // from the start is still reached.
        for (int i = 0; i < 60; i++) {
            MediaItem item = WebClient.mainCanvas.getActiveWindow().getCurrentItem();
            int f = item.selected;
            // The bounds and link checks come before elementAt, because unfocused rows or elements
            // without a control have no Message.
            if (f >= 0 && f < item.childCount && item.links[f] >= 0 && (item.codes[f] == 12 || item.codes[f] == -121)) {
                Message m = (Message) item.elements.elementAt(item.links[f]);
                // Rows with code -121 have no data text, so they match only when name is null.
                String text = item.codes[f] == -121 ? null : FileUtils.toText(m.data);
                // Subtypes 4 and 5 are matched on text, and all others on name.
                String v = m.subtype == 4 || m.subtype == 5 ? m.text : m.name;
                if ((name == null || name.equals(text)) && (value == null || value.equals(v))) {
                    return;
                }
            }
            // The press comes after the check, so the control focused at the start counts without
            // moving.
            press(i < 30 ? -2 : -1);
        }
        throw new AssertionError("no control " + name + "=" + value);
    }

    /** The form control of item whose data is `name` and whose value is `value` (null = any). */
    static Message control(MediaItem item, String name, String value) {
        for (int i = 0; i < item.elements.size(); i++) {
            Message m = (Message) item.elements.elementAt(i);
            // Only type 12 is searched; name must not be null here, unlike in focus.
            if (m.type == 12 && name.equals(FileUtils.toText(m.data)) && (value == null || value.equals(m.name))) {
                return m;
            }
        }
        throw new AssertionError("no control " + name);
    }

    /** The message box window w shows over its page (waits for it): WebPage's private currentItem. */
    static MediaItem box(final WebPage w) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return w.displayMode == 1;
            }
        });
        // The field is private and read by its name, so renaming currentItem breaks this helper.
        Field f = WebPage.class.getDeclaredField("currentItem");
        f.setAccessible(true);
        return (MediaItem) f.get(w);
    }

    /** The text pieces of item, joined and trimmed. */
    static String text(MediaItem item) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < item.texts.size(); i++) {
            sb.append((char[]) item.texts.elementAt(i));
        }
        // The pieces are joined with no separator, unlike PageLoadTest.text, which puts a space
        // after each.
        return sb.toString().trim();
    }
}
