package unnamed;

/** Probability tree of the LZMA decoder: a numBits-bit symbol, one probability per tree node. */
final class BitTreeDecoder {
	final int numBits;
	final short[] probs;

	BitTreeDecoder(int numBits) {
		this.numBits = numBits;
		// 2^numBits entries; numBits 3 gives 8.
		probs = new short[1 << numBits];
	}
}
