package unnamed;

public final class FileHandle {
}
