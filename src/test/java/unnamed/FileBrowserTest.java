/*
 * Tests the file manager against real folders under the emulator's c root. The dir helper empties
 * and recreates a folder, file writes UTF-8 content, and open sets FileBrowser.lastDirectory
 * before showing screen 44. The rows helper reads the listed names from the current item, and
 * select moves the highlight to a named row with key presses. Actions go through act as command
 * -121 with an id; results are read with message and closed with back, which also checks that the
 * list is shown again. The After method runs action 101 while the file manager is still the active
 * window.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** The file manager (FileBrowser mode 0, screen 44) over MicroEmulator's JSR-75 roots, driven through MainCanvas. */
public class FileBrowserTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5;
    /**
     * Set by open and used by every instance helper; close treats a null host as a test that never
     * opened the manager.
     */
    private MainCanvas host;
    private WebPage win;

    @Test
    public void foldersListBeforeFilesAndFolderOpens() throws Exception {
        File d = dir("order");
        file(d, "b.txt", "b");
        file(d, "a.txt", "a");
        new File(d, "zeta").mkdir();
        file(new File(d, "alpha"), "in.txt", "in");
        open("/c/order/");
        Vector rows = rows();
        // Five rows: "..", the two folders and the two files.
        assertEquals(5, rows.size());
        assertEquals("..", rows.elementAt(0));
        // Folders must take indexes 1 and 2 and files 3 and 4; the order within each group is not
        // checked.
        assertTrue(rows.indexOf("alpha") < 3 && rows.indexOf("zeta") < 3);
        assertTrue(rows.indexOf("a.txt") >= 3 && rows.indexOf("b.txt") >= 3);
        select("alpha");
        Phone.press(FIRE);
        // Entering alpha lists only ".." and in.txt; ".." then goes back to the five-row list.
        assertEquals("[.., in.txt]", rows().toString());
        select("..");
        Phone.press(FIRE);
        assertEquals(5, rows().size());
    }

    @Test
    public void copyThenPasteInAnotherFolder() throws Exception {
        File d = dir("copy");
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(i * 7);
        }
        new File(d, "src").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(new File(d, "src"), "x.bin"));
        out.write(data);
        out.close();
        new File(d, "dst").mkdir();
        open("/c/copy/src/");
        // nothing copied yet: paste only asks for a copy
        act(3);
        assertEquals(WebClient.fileLabels[18], message());
        back();
        select("x.bin");
        act(23);
        assertEquals(WebClient.fileLabels[17], message());
        back();
        select("..");
        Phone.press(FIRE);
        select("dst");
        Phone.press(FIRE);
        act(3);
        // alertMessages[48] is the message these tests expect after a successful paste, rename or
        // delete, and [50] after the failed ones.
        assertEquals(WebClient.alertMessages[48], message());
        back();
        assertTrue(rows().contains("x.bin"));
        assertArrayEquals(data, read(new File(new File(d, "dst"), "x.bin")));
    }

    @Test
    public void pasteIntoItsOwnFolderKeepsTheFile() throws Exception {
        File f = file(dir("same"), "x.txt", "keep me");
        open("/c/same/");
        select("x.txt");
        act(23);
        back();
        act(3);
        // Pasting a file into its own folder reports alertMessages[50] and leaves the content as
        // "keep me".
        assertEquals(WebClient.alertMessages[50], message());
        back();
        assertEquals("keep me", new String(read(f), "UTF-8"));
    }

    @Test
    public void renameWithItsForm() throws Exception {
        File d = dir("ren");
        file(d, "old.txt", "keep me");
        open("/c/ren/");
        rename("old.txt", "new.txt");
        assertEquals(WebClient.alertMessages[48], message());
        back();
        assertEquals("[.., new.txt]", rows().toString());
        assertEquals("keep me", new String(read(new File(d, "new.txt")), "UTF-8"));
    }

    @Test
    public void renameToAForbiddenNameFails() throws Exception {
        File d = dir("bad");
        file(d, "old.txt", "x");
        open("/c/bad/");
        // A '?' in the new name makes the rename fail, and the list still shows old.txt.
        rename("old.txt", "a?b.txt");
        assertEquals(WebClient.alertMessages[50], message());
        back();
        assertEquals("[.., old.txt]", rows().toString());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        File d = dir("del");
        File f = file(d, "gone.txt", "x");
        new File(d, "sub").mkdir();
        open("/c/del/");
        select("gone.txt");
        // the clear key asks; "no" keeps the file and the file manager
        Phone.press(-8);
        // The question is the decoded title of the message box, not its body text.
        assertEquals(WebClient.alertMessages[0], FileUtils.decodeText(Phone.box(win).encodedTitle));
        Phone.press(-7);
        assertSame(win, host.getActiveWindow());
        assertEquals(3, rows().size());
        assertTrue(f.exists());
        // Action 21 followed by the left soft key (-6) deletes; the sibling folder sub stays
        // listed.
        act(21);
        Phone.press(-6);
        assertEquals(WebClient.alertMessages[48], message());
        back();
        assertFalse(f.exists());
        assertEquals("[.., sub]", rows().toString());
    }

    @After
    public void close() throws Exception {
        // Only runs action 101 when the file manager is still the active window, so a test that
        // left it or never opened it is skipped.
        if (host != null && host.getActiveWindow() == win && win.listener instanceof FileBrowser) {
            act(101);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A fresh folder under the emulator's c/ root. */
    private static File dir(String name) throws Exception {
        Phone.start();
        File d = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
        // Clears at most two levels: files inside each child, then the child itself. File.delete
        // fails on a non-empty folder, so anything nested deeper stays.
        File[] old = d.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            File[] in = old[i].listFiles();
            for (int j = 0; in != null && j < in.length; j++) {
                in[j].delete();
            }
            old[i].delete();
        }
        d.mkdirs();
        return d;
    }

    private static File file(File d, String name, String text) throws Exception {
        // mkdirs lets file create a folder on demand, as for "alpha", which is not made
        // beforehand.
        d.mkdirs();
        File f = new File(d, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private static byte[] read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            return Phone.readAll(in);
        } finally {
            in.close();
        }
    }

    /** Opens the file manager from the main menu id 44, starting in path. */
    private void open(String path) throws Exception {
        host = Phone.start();
        // lastDirectory is set before showScreen so the manager opens in path; the title check
        // confirms it did.
        FileBrowser.lastDirectory = path;
        host.showScreen((byte)44);
        win = host.getActiveWindow();
        assertTrue(win.listener instanceof FileBrowser);
        assertEquals(path, FileUtils.decodeText(win.getCurrentItem().encodedTitle));
    }

    /** A menu pick or confirmed action of the file manager. */
    private void act(int id) {
        host.runCommand((byte)-121, (byte)id, null);
    }

    /** Names of the listed rows, in order. */
    private Vector rows() {
        MediaItem item = win.getCurrentItem();
        assertEquals("ext:fls", item.namespace);
        Vector v = new Vector();
        // Only rows with code -121 are listed entries; each name is the Message at
        // elements[links[i]]. Rows with other codes are skipped.
        for (int i = 0; i < item.childCount; i++) {
            if (item.codes[i] == -121) {
                v.addElement(((Message)item.elements.elementAt(item.links[i])).name);
            }
        }
        return v;
    }

    /** Moves the selection with Down (then Up) to the named row. */
    private void select(String name) throws Exception {
        // Up to 20 Down presses, then 20 Up presses, so a row above the start is still reached;
        // after 40 presses it fails with AssertionError.
        for (int i = 0; i < 40; i++) {
            MediaItem item = win.getCurrentItem();
            int s = item.selected;
            if (s >= 0 && item.codes[s] == -121 && name.equals(((Message)item.elements.elementAt(item.links[s])).name)) {
                return;
            }
            Phone.press(i < 20 ? DOWN : UP);
        }
        throw new AssertionError("no row " + name);
    }

    private void rename(String from, String to) throws Exception {
        select(from);
        act(24);
        assertEquals("ext:fls-rename", win.getCurrentItem().namespace);
        // The rename form may open with nothing selected, so Down is pressed up to 20 times until
        // a field is selected; fire then opens a TextBox holding the old name.
        for (int i = 0; i < 20 && win.getCurrentItem().selected < 0; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        TextBox tb = (TextBox)Phone.shown(TextBox.class);
        assertEquals(from, tb.getString());
        tb.setString(to);
        host.commandAction(host.okCommand, tb);
        Phone.press(-6);
    }

    /** The text of the message box. */
    private String message() throws Exception {
        return Phone.text(Phone.box(win));
    }

    /** Closes the message box with the right soft key, back to the list. */
    private void back() throws Exception {
        Phone.press(-7);
        // displayMode 0 is the list view, as opposed to 1 for the message box.
        assertEquals(0, win.displayMode);
        assertEquals("ext:fls", win.getCurrentItem().namespace);
    }
}
