package unnamed;

public final class UploadScreen extends CustomPaintScreen {
}
