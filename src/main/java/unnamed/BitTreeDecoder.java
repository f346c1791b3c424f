package unnamed;

final class BitTreeDecoder {
}
