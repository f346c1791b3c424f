package unnamed;

public final class ByteBuffer {
}
