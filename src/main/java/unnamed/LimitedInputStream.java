package unnamed;

import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
}
