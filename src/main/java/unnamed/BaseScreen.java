package unnamed;

public abstract class BaseScreen {
}
