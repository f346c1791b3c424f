package unnamed;

public final class StoreHelper {
}
