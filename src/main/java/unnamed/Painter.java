package unnamed;

public final class Painter {
}
