package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** A file or folder on the phone, opened through JSR-75 FileConnection ("/E:/dir/name" paths). */
public final class FileHandle {

    // null for the handle that only lists the roots, and after close
    private FileConnection connection;

    private FileHandle(FileConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens "file://" + path ("/E:/dir/name") in the given Connector mode (3 = READ_WRITE). A null
     * path gives a handle with no connection, which can only list the roots.
     */
    public static FileHandle open(String path, int mode) throws IOException {
        // Only listRoots, isClosed and close may be used on a handle opened with a null path,
        // because every other method goes through the connection. The cast fails when the URL does
        // not open a FileConnection.
        return new FileHandle(path == null ? null : (FileConnection) Connector.open("file://" + path, mode));
    }

    /** The file-system roots, such as "E:/" or "c/". */
    public String[] listRoots() {
        // Uses the static registry, not this handle's connection, so it also works on the
        // roots-only handle.
        return toArray(FileSystemRegistry.listRoots());
    }

    /** The names in this folder; sub-folder names end in '/'. */
    public String[] list() throws IOException {
        // The connection must be open and must name a folder.
        return toArray(connection.list());
    }

    public boolean exists() {
        return connection.exists();
    }

    public boolean isDirectory() {
        return connection.isDirectory();
    }

    public boolean canRead() {
        return connection.canRead();
    }

    public boolean canWrite() {
        return connection.canWrite();
    }

    public boolean isHidden() {
        return connection.isHidden();
    }

    public long lastModified() {
        return connection.lastModified();
    }

    public long getFileSize() throws IOException {
        return connection.fileSize();
    }

    /** Size of the folder including its sub-folders. */
    public long getDirectorySize() throws IOException {
        return connection.directorySize(true);
    }

    /** Free bytes on the file system of this file (-1 when unknown). */
    public long availableSize() throws IOException {
        return connection.availableSize();
    }

    public void create() throws IOException {
        connection.create();
    }

    public void delete() throws IOException {
        connection.delete();
    }

    /** Renames to a bare name in the same folder. */
    public void rename(String newName) throws IOException {
        connection.rename(newName);
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    /** Output that starts writing at the given byte offset (used to resume a download). */
    public OutputStream openOutputStream(long offset) throws IOException {
        // Writing begins at offset, so the bytes already written before it stay in place.
        return connection.openOutputStream(offset);
    }

    /** Cuts the file to the given length. */
    public void truncate(long length) throws IOException {
        connection.truncate(length);
    }

    public boolean isClosed() {
        // A missing connection counts as closed, so this can be asked of the roots-only handle and
        // after close().
        return connection == null || !connection.isOpen();
    }

    public void close() throws IOException {
        if (connection != null) {
            FileConnection c = connection;
            // The field is cleared before closing, so the handle reads as closed even when close()
            // throws, and a second close() does nothing.
            connection = null;
            c.close();
        }
    }

    /**
     * Keeps the enumeration's order. An empty enumeration gives a zero-length array.
     */
    private static String[] toArray(Enumeration names) {
        Vector v = new Vector();
        while (names.hasMoreElements()) {
            v.addElement(names.nextElement());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
