package unnamed;

public final class BitTreeModel {
}
