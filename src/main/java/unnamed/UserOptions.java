package unnamed;

public final class UserOptions {
}
