package unnamed;

final class LiteralDecoder {
}
