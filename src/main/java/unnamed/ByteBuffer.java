package unnamed;

/** A growing byte array that bytes are written to, like ByteArrayOutputStream. */
public final class ByteBuffer {
	private byte[] buf = new byte[32];
	private int count = 0;

	private void ensure(int extra) {
		if (count + extra > buf.length) {
			// Grows to at least double (32 to 64), or straight to count + extra when one write
			// needs more.
			byte[] b = new byte[Math.max(buf.length << 1, count + extra)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
	}

	public void write(int b) {
		ensure(1);
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/** A copy of the bytes written, of exactly size() bytes. */
	public byte[] toArray() {
		byte[] b = new byte[count];
		System.arraycopy(buf, 0, b, 0, count);
		return b;
	}

	/** Same as toArray. */
	public byte[] getData() {
		return toArray();
	}

	public int size() {
		return count;
	}

	public void reset() {
		// The array is kept; later writes overwrite the old bytes.
		count = 0;
	}

	/** Nothing to release: the bytes stay readable after close (BookmarkPage reads getData() then). */
	public void close() {
	}
}
