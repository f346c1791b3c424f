package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Test harness: starts WebClient once per JVM in MicroEmulator's headless device, the way the
 * emulator starts a MIDlet, and serves the pages under src/test/resources/pages on 127.0.0.1.
 * The path /echo answers with the request's method, query and body; anything missing is a 404.
 */
final class Phone {

    static String base;
    static String lastBody = "";
    /** The same body as bytes (for binary uploads such as a photo). */
    static byte[] lastBytes = new byte[0];
    static String lastContentType = "";

    private Phone() {
    }

    /** Starts the MIDlet (once) and the page server; returns the main canvas. */
    static synchronized MainCanvas start() throws Exception {
        if (WebClient.instance == null) {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "unnamed.WebClient"});
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws java.io.IOException {
                    serve(ex);
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        waitFor(new Check() {
            public boolean ok() {
                return WebClient.appSettings != null && WebClient.appSettings.getActiveWindow() != null
                        && WebClient.instance.display.getCurrent() == WebClient.appSettings;
            }
        });
        return WebClient.appSettings;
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

    /** Waits up to ten seconds for the check to hold, repainting the canvas meanwhile. */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key on the main canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        MainCanvas c = WebClient.appSettings;
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        Thread.sleep(30);
    }
}
