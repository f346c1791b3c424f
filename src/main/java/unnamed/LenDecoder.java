package unnamed;

final class LenDecoder {
}
