package unnamed;

public final class Menu {
}
