package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** An InputStream that passes on at most {@link #limit} more bytes of the stream it wraps. */
public final class LimitedInputStream extends InputStream {

    /** Bytes still allowed; nothing is read until the caller sets it. */
    public int limit = 0;

    private final InputStream in;

    public LimitedInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (limit <= 0) {
            return -1;
        }
        int b = in.read();
        // An end of stream (-1) does not use up the limit; only bytes actually returned count
        // against it.
        if (b >= 0) {
            limit--;
        }
        return b;
    }

    public void close() throws IOException {
        in.close();
    }
}
