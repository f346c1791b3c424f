package sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

/**
 * Stand-in for the vendor's bookmark sync service (runs on the host, not the phone): a POST to /bsc
 * keeps its body, the exported bookmark text; any request to /bsc answers with the kept text in
 * Base64 on one line, which the browser imports. Run: java -cp CLASSES sync.SyncServer [port]
 * (default 8091, the browser's UserOptions.syncUrl).
 */
public final class SyncServer implements HttpHandler {

    private final HttpServer server;
    private String kept = "";

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bsc", this);
        server.start();
    }

    /** The port it listens on (useful with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The text of the last upload. */
    public synchronized String kept() {
        return kept;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            synchronized (this) {
                kept = new String(b.toByteArray(), "UTF-8");
            }
        }
        byte[] out = (Base64.getEncoder().encodeToString(kept().getBytes("UTF-8")) + "\n").getBytes("US-ASCII");
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        SyncServer s = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("bookmark sync stand-in on http://127.0.0.1:" + s.port() + "/bsc");
    }
}
