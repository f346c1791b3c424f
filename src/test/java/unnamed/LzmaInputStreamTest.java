package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * LzmaInputStream on .lzma files made by Python: lzma.compress(data, format=lzma.FORMAT_ALONE,
 * filters=[{'id': lzma.FILTER_LZMA1, 'dict_size': 65536}]) (lc3 lp0 pb2, 64 KB window). Python writes the
 * size as -1 and ends with the end marker; all files but large-unknown-size.lzma got the real size patched
 * into header bytes 5..12, so the decoder stops before the marker. The original bytes come from data().
 */
public class LzmaInputStreamTest {

	/** 1000 pseudo-random letters a..p, then copies of the byte 1000 back, except a new letter every 997th. */
	static byte[] data(int n) {
		byte[] b = new byte[n];
		int x = 12345;
		for (int i = 0; i < n; i++) {
			// Position 1001 copies position 1, and position 1994, a multiple of 997, gets a new
			// letter instead.
			if (i < 1000 || i % 997 == 0) {
				// This is a linear congruential step. Bits 16..19 of x pick one of the 16 letters
				// a..p.
				x = x * 1103515245 + 12345;
				b[i] = (byte) ('a' + ((x >>> 16) & 15));
			} else
				b[i] = b[i - 1000];
		}
		return b;
	}

	private static byte[] file(String name) throws IOException {
		InputStream in = LzmaInputStreamTest.class.getResourceAsStream("/lzma/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			out.write(b);
		in.close();
		return out.toByteArray();
	}

	private static byte[] decode(byte[] lzma, int length) throws IOException {
		LzmaInputStream in = new LzmaInputStream(new ByteArrayInputStream(lzma, 0, length));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			out.write(b);
		// A read after the end must keep returning -1.
		assertEquals(-1, in.read());
		in.close();
		return out.toByteArray();
	}

	private static byte[] decode(String name) throws IOException {
		byte[] f = file(name);
		return decode(f, f.length);
	}

	@Test
	public void endsInLiteral() throws IOException {
		byte[] d = data(2900);
		d[2899] = '!'; // a byte never seen before can only be a literal
		assertArrayEquals(d, decode("literal-end.lzma"));
	}

	@Test
	public void endsInLongMatch() throws IOException {
		assertArrayEquals(data(2900), decode("match-end.lzma")); // last 900 bytes repeat
	}

	@Test
	public void largerThanWindow() throws IOException {
		assertArrayEquals(data(150000), decode("large.lzma"));
		// the window fills with the literal '#' and the last literal '!' is decoded right after
		byte[] d = data(65537);
		d[65535] = '#';
		d[65536] = '!';
		assertArrayEquals(d, decode("window-edge.lzma"));
	}

	@Test
	public void unknownSizeEndsAtEndMarker() throws IOException {
		byte[] f = file("large-unknown-size.lzma");
		// The AND is -1 only when all eight size bytes are 0xFF, which is the unknown size. The
		// int -1 is promoted to -1L for the comparison.
		assertEquals(-1L, f[5] & f[6] & f[7] & f[8] & f[9] & f[10] & f[11] & f[12]);
		assertArrayEquals(data(150000), decode(f, f.length));
	}

	@Test
	public void truncatedGivesErrorOrShortRead() throws IOException {
		String[] names = { "match-end.lzma", "large.lzma", "large-unknown-size.lzma" };
		byte[][] datas = { data(2900), data(150000), data(150000) };
		for (int k = 0; k < names.length; k++) {
			byte[] f = file(names[k]);
			// Every cut is tried within 20 bytes of either end, and every 9th byte in between. A
			// cut of 0 gives an empty stream.
			for (int cut = 0; cut < f.length; cut += cut < 20 || cut > f.length - 20 ? 1 : 9) {
				byte[] out;
				try {
					out = decode(f, cut);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) { // IOException, or the header's Exception
					continue;
				}
				String at = names[k] + " cut at " + cut;
				// A short output must be a prefix of the original data.
				assertTrue(at, out.length <= datas[k].length);
				for (int i = 0; i < out.length; i++)
					assertEquals(at + ", byte " + i, datas[k][i], out[i]);
			}
		}
	}
}
