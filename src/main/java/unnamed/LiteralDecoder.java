package unnamed;

/** Literal model of the LZMA decoder for one context: 0x300 probabilities (plain and matched mode). */
final class LiteralDecoder {
	/**
	 * That is 3 * 256 entries: one 256-slot tree for plain literals, two more for matched mode.
	 */
	final short[] decoders = new short[0x300];
}
