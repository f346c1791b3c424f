package unnamed;

/** A screen whose list rows (codes -123 and -122) it paints itself, e.g. the download manager. */
public abstract class CustomPaintScreen extends BaseScreen {

    protected CustomPaintScreen(MainCanvas host, WebPage page) {
        super(host, page);
    }

    /** Paints row index of item, whose element code is code. */
    public abstract void paintCustomCell(byte code, Painter painter, MediaItem item, int index);
}
