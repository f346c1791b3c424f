package unnamed;

/** Length model of the LZMA decoder: choice bits, low/mid trees per position state, one high tree. */
final class LenDecoder {
	/**
	 * choice[0] picks the low tree against the rest; choice[1] picks mid against high.
	 */
	final short[] choice = new short[2];
	// filled up to numPosStates (at most 1 << 4) by LzmaInputStream.setNumPosStates
	final BitTreeDecoder[] lowCoder = new BitTreeDecoder[16];
	final BitTreeDecoder[] midCoder = new BitTreeDecoder[16];
	final BitTreeDecoder highCoder = new BitTreeDecoder(8);
	int numPosStates = 0;
}
