package unnamed;

public final class MediaItem {
}
