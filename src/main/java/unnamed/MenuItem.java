package unnamed;

public final class MenuItem {
}
