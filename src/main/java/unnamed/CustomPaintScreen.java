package unnamed;

public abstract class CustomPaintScreen extends BaseScreen {
}
