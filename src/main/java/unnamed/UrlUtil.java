package unnamed;

public final class UrlUtil {
}
