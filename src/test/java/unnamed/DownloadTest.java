/*
 * Drives the saving of non-page responses through the download dialog ("ext:dlm-add") and the
 * download manager ("ext:dlm"), checking that files land under the emulator's c root in the user
 * home. Each test starts a host, sets DownloadManager.downloadFolder, opens a URL and presses
 * keys, polling with waitForPage or focusField between steps because screens change
 * asynchronously. The pause test runs a local HttpServer whose handler records every Range header
 * and holds the first full answer after 2000 bytes until released is set on gate. Created files
 * are deleted at the end, and leave closes any box and returns from the manager.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import org.junit.Test;

/** The download job: a file that is not a page saved through the download dialog and the download manager. */
public class DownloadTest {

    @Test
    public void linkDownloadedToTheEnd() throws Exception {
        final MainCanvas host = Phone.start();
        // Folder "/" makes the Browse step below begin at the roots, where fire opens "c".
        DownloadManager.downloadFolder = "/";
        host.openUrl(Phone.base + "dl.html", null, (byte) -1);
        waitForPage(host, "dl.html");
        Phone.press(-2);
        Phone.press(-5); // follow the link
        waitForPage(host, "ext:dlm-add");
        // Subtype -121 is the folder field according to focusField's doc; the name field is 0.
        focusField(host, -121);
        Phone.press(-5); // the folder field's "Browse..."
        waitForPage(host, "ext:fls");
        Phone.press(-5); // open "c"
        Phone.press(-6); // Menu
        Phone.press(-5); // "Select this folder"
        waitForPage(host, "ext:dlm-add");
        Phone.press(-6); // Save
        waitForPage(host, "ext:dlm");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MediaItem list = host.downloadPage.getCurrentItem();
                return list.selected >= 0 && list.codes[list.selected] == -123; // the finished section
            }
        });
        // Choosing c as the folder and taking the name from the URL puts the file at
        // hostHome()/dl.bin, compared byte for byte with the resource.
        File f = new File(hostHome(), "dl.bin");
        assertArrayEquals(Phone.readAll(Phone.class.getResourceAsStream("/pages/dl.bin")), Phone.readAll(new FileInputStream(f)));
        leave(host);
        f.delete();
    }

    // server side of the pause test: the first full answer stops after 2000 bytes until released
    private static final byte[] BODY = new byte[6000];
    /**
     * Monitor shared by the handler thread, which waits on it, and the test thread, which sets
     * released and notifies under it.
     */
    private static final Object gate = new Object();
    private static boolean released;
    /**
     * Each request appends its Range header and ";"; a request without one appends "null;". After
     * a pause and resume the text is "null;bytes=2000-;".
     */
    private static String ranges = "";

    @Test
    public void pausedAndResumed() throws Exception {
        final MainCanvas host = Phone.start();
        for (int i = 0; i < BODY.length; i++) {
            // Fills BODY with a byte pattern (i = 0 gives 7, i = 1 gives 38) so the final
            // comparison checks content, not only length.
            BODY[i] = (byte) (i * 31 + 7);
        }
        // Port 0 lets the system pick a free port, read back through getAddress for the URL. The
        // cached pool lets the resume request run while the first exchange is still blocked in its
        // wait.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serveSlowly(ex);
            }
        });
        server.start();
        try {
            DownloadManager.downloadFolder = "/c/";
            host.openUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.bin", null, (byte) -1);
            waitForPage(host, "ext:dlm-add");
            Phone.press(-6); // Save
            final File f = new File(hostHome(), "slow.bin");
            // Exactly 2000 bytes on disk means the client received everything the handler sent
            // before blocking.
            Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return f.length() == 2000;
                }
            });
            final DownloadManager screen = (DownloadManager) host.downloadPage.listener;
            assertTrue(screen.hasActive());
            Phone.press(-7); // closes "Download added"
            host.showScreen((byte) -127); // Exit asks first
            assertEquals(WebClient.fileLabels[40], boxText(host));
            Phone.press(-7); // no
            Phone.press(-5); // fire on the running row pauses it
            assertFalse(screen.hasActive());
            // Releasing after the pause wakes the handler so it closes the first connection; the
            // sleep leaves it time to do so before the resume request.
            synchronized (gate) {
                released = true;
                gate.notifyAll();
            }
            Thread.sleep(300);
            Phone.press(-5); // resume
            Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return !screen.hasActive() && f.length() == BODY.length;
                }
            });
            // The resume must ask for the range starting at the 2000 bytes already on disk.
            assertTrue(ranges, ranges.endsWith("bytes=2000-;"));
            assertArrayEquals(BODY, Phone.readAll(new FileInputStream(f)));
            leave(host);
            f.delete();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Serves BODY (6000 bytes). Without a Range header it answers 200 with length 6000 but writes
     * only 2000 bytes, waits, then closes the exchange, so the client receives a short body. With
     * "bytes=2000-", substring(6, indexOf('-')) gives "2000", and it answers 206 with
     * "Content-Range: bytes 2000-5999/6000" and the remaining 4000 bytes.
     */
    private static void serveSlowly(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges += range + ";";
        int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
        OutputStream os = ex.getResponseBody();
        if (from > 0) {
            os.write(BODY, from, BODY.length - from);
            os.close();
            return;
        }
        os.write(BODY, 0, 2000);
        // Flushing pushes the first 2000 bytes to the client so they can reach the file while the
        // handler waits.
        os.flush();
        synchronized (gate) {
            // The 8-second deadline and the break on interrupt keep an unreleased handler from
            // holding its thread forever.
            long end = System.currentTimeMillis() + 8000;
            while (!released && System.currentTimeMillis() < end) {
                try {
                    gate.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        ex.close(); // the rest never comes on this connection
    }

    @Test
    public void nameWithForbiddenCharacterRefused() throws Exception {
        final MainCanvas host = Phone.start();
        DownloadManager.downloadFolder = "/c/";
        host.openUrl(Phone.base + "dl.bin", null, (byte) -1);
        waitForPage(host, "ext:dlm-add");
        focusField(host, 0);
        Phone.press(-5); // edit the name
        Phone.type("a:b.bin");
        Phone.press(-6); // Save
        // A ':' in the name is refused with fileLabels[30]; the dialog stays active and no such
        // file is created.
        assertEquals(WebClient.fileLabels[30], boxText(host));
        assertEquals("ext:dlm-add", host.getActiveWindow().getCurrentItem().namespace);
        assertFalse(new File(hostHome(), "a:b.bin").exists());
        Phone.press(-7); // close the message
        Phone.press(-7); // cancel the dialog
        // Cancelling the dialog returns to a window other than the download manager.
        assertTrue(host.getActiveWindow() != host.downloadPage);
    }

    private static File hostHome() {
        // The emulator keeps its c root in this folder in the user home, so app paths under "/c/"
        // map to files here.
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    }

    /**
     * The match is on the end of the namespace, so "dl.html" matches the full URL. "ext:dlm" does
     * not match "ext:dlm-add", which keeps the two waits distinct.
     */
    private static void waitForPage(final MainCanvas host, final String ns) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                MediaItem it = host.getActiveWindow().getCurrentItem();
                return it != null && it.namespace != null && it.namespace.endsWith(ns);
            }
        });
    }

    /** Moves down the dialog to its field of the given subtype (0 name, -121 folder). */
    private static void focusField(final MainCanvas host, final int subtype) throws Exception {
        // The poll walks the dialog itself: each check that finds no code-12 row with the wanted
        // subcode presses Down once before the next check.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                MediaItem it = host.getActiveWindow().getCurrentItem();
                if (it.selected >= 0 && it.codes[it.selected] == 12 && it.subcodes[it.selected] == subtype) {
                    return true;
                }
                Phone.press(-2);
                return false;
            }
        });
    }

    /** Text of the message box shown in the active window. */
    private static String boxText(MainCanvas host) throws Exception {
        WebPage w = host.getActiveWindow();
        // displayMode 1 is the message-box state, the same one leave tests before closing a box.
        assertEquals(1, w.displayMode);
        return w.getTextToEnd(Phone.box(w)).trim();
    }

    /** Closes a message box and leaves the download manager. */
    private static void leave(MainCanvas host) throws Exception {
        if (host.getActiveWindow().displayMode == 1) {
            Phone.press(-7);
        }
        if (host.getActiveWindow() == host.downloadPage) {
            host.goBack();
        }
    }
}
