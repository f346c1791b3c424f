/*
 * Runs a full-screen camera viewfinder that takes one photo. Starting the camera and taking the
 * photo both go through startAction, which lets only one action be pending at a time and runs it
 * on a new thread. That thread's run() hands the action to ActionThread and then reacts to the
 * state it left: it adds the capture command, or frees the camera and shows
 * MainCanvas.snapshotForm, or removes the capture command. paint() draws a message or the
 * viewfinder corners for each state, and releaseCamera() frees the player and video control
 * whenever the screen is left.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** Full-screen camera viewfinder that takes one photo for a form's photo field. */
public final class CameraScreen extends Canvas implements CommandListener, Runnable {

    /** States: 11 starting, 12 viewfinder on, 13 no camera, 23 photo taken, 24 photo failed. */
    public int state = 11;
    public Player player;
    public VideoControl videoControl;
    public Command closeCommand;

    private final Command captureCommand;
    private final MainCanvas host;
    // ActionThread action for the worker: 0 start the camera, 1 take the photo; -1 none
    private int pending = -1;

    public CameraScreen(MainCanvas host) {
        this.host = host;
        setTitle(WebClient.alertMessages[104]);
        closeCommand = new Command(WebClient.commandLabels[4], Command.BACK, 1);
        captureCommand = new Command(WebClient.alertMessages[107], Command.OK, 1);
        setCommandListener(this);
    }

    /** The camera starts the first time the screen is shown. */
    protected void showNotify() {
        // The camera starts only on the first showing: once state has left 11 or a player exists,
        // showing the screen again does nothing.
        if (state == 11 && player == null) {
            startAction(0);
        }
    }

    /** Runs ActionThread's camera job in its own thread, then reacts to the new state. */
    public void run() {
        int action;
        synchronized (this) {
            action = pending;
        }
        // The ActionThread's run() is called directly, so the camera job runs on this worker
        // thread, and the checks below see the state it left.
        new ActionThread(action, this).run();
        if (action == 0 && state == 12) {
            addCommand(captureCommand);
        }
        else if (action == 1 && state == 23) {
            // the photo is in MainCanvas.snapshotData; the form shows it for acceptance
            releaseCamera();
            host.display.setCurrent(MainCanvas.snapshotForm);
        }
        else if (state == 13 || state == 24) {
            removeCommand(captureCommand);
        }
        // pending is cleared only after the reaction above, so startAction refuses a new action
        // until it is done.
        synchronized (this) {
            pending = -1;
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == captureCommand) {
            capture();
        }
        else if (c == closeCommand) {
            releaseCamera();
            host.display.setCurrent(host);
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            capture();
        }
    }

    private void capture() {
        if (state == 12) {
            startAction(1);
        }
    }

    private void startAction(int action) {
        synchronized (this) {
            // A second request while one is pending is dropped; for example, a capture pressed
            // while the camera is still starting has no effect.
            if (pending != -1) {
                return;
            }
            pending = action;
        }
        // The repaint comes before the thread starts, so with pending == 1 paint shows the "taking
        // photo..." text instead of the corners.
        repaint();
        new Thread(this).start();
    }

    /** Stops the viewfinder and frees the camera. */
    public void releaseCamera() {
        VideoControl vc = videoControl;
        // Each field is nulled before its object is closed, so a second call, such as the close
        // command after a capture, skips them.
        videoControl = null;
        if (vc != null) {
            try {
                vc.setVisible(false);
            }
            catch (Throwable t) {
            }
        }
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.close();
            }
            catch (Throwable t) {
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        String text = null;
        switch (state) {
            case 11:
                text = WebClient.alertMessages[105];
                break;
            case 12:
                if (pending == 1) {
                    text = WebClient.alertMessages[107] + "...";
                }
                else {
                    // viewfinder corners; the video itself is drawn by the camera
                    int m = 10;
                    int l = 16;
                    g.drawLine(m, m, m + l, m);
                    g.drawLine(m, m, m, m + l);
                    g.drawLine(w - m, m, w - m - l, m);
                    g.drawLine(w - m, m, w - m, m + l);
                    g.drawLine(m, h - m, m + l, h - m);
                    g.drawLine(m, h - m, m, h - m - l);
                    g.drawLine(w - m, h - m, w - m - l, h - m);
                    g.drawLine(w - m, h - m, w - m, h - m - l);
                }
                break;
            case 23:
                // A missing snapshot is shown as a size of 0.
                text = WebClient.alertMessages[106] + FileUtils.formatSize(MainCanvas.snapshotData == null ? 0L : MainCanvas.snapshotData.length);
                break;
            case 13:
            case 24:
                text = WebClient.alertMessages[50];
                break;
        }
        if (text != null) {
            Font f = Font.getDefaultFont();
            g.setFont(f);
            // The text is centred in both directions: with h = 320 and a 20-pixel font, its top
            // sits at y = 150.
            g.drawString(text, w / 2, (h - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
