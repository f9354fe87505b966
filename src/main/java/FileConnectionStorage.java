/*
 * Reads and writes device files through the file connection API on behalf of the storage base
 * class. open sets up one file at a time and keeps its connection and either an input or an output
 * stream in fields. readBytes, writeBytes and getSize use those fields until close releases them.
 * The path helpers listEntries, isDirectory, exists and delete each open and close their own
 * connection. Checked exceptions in those helpers, open and close pass through rethrow, so callers
 * are not asked to catch them.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileConnectionStorage extends BaseStorage {
    /**
     * Connection of the file that open set up; null when none is open.
     */
    private FileConnection fileConnection = null;
    private InputStream inputStream = null;
    private DataOutputStream outputStream = null;
    private boolean writeMode = false;
    private String path = null;

    /**
     * Lists the names in dir, or the filesystem roots when dir is "/" or is not an existing
     * directory; name is set to whichever of the two was listed.
     */
    public final String[] listEntries(String dir) {
        String[] result = null;
        try {
            Enumeration entries = null;
            this.name = dir;
            if (dir.equals("/")) {
                entries = FileSystemRegistry.listRoots();
                this.name = "/";
            } else {
                FileConnection conn = (FileConnection) Connector.open("file://" + dir);
                if (conn.exists() && conn.isDirectory()) {
                    entries = conn.list();
                    this.name = dir;
                } else {
                    entries = FileSystemRegistry.listRoots();
                    this.name = "/";
                }
                conn.close();
            }
            if (entries != null) {
                // The enumeration is first copied into a Vector because its length is not known in
                // advance.
                Vector vector = new Vector();
                while (entries.hasMoreElements()) {
                    vector.addElement(entries.nextElement());
                }
                result = new String[vector.size()];
                int i = 0;
                for (Enumeration elements = vector.elements(); i < result.length; i++) {
                    result[i] = (String) elements.nextElement();
                }
            } else {
                // A null enumeration counts as a failure rather than as an empty listing.
                throw new IOException("e==null");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return result;
    }

    /**
     * A path that does not exist gives false, and a null path throws.
     */
    public final boolean isDirectory(String pathName) {
        try {
            FileConnection conn = null;
            if (pathName == null) {
                throw new IOException("step -4: pathName==null");
            }
            if ((conn = (FileConnection) Connector.open("file://" + pathName)) == null) {
                throw new IOException("step -3:" + "file://" + pathName);
            }
            boolean directory = conn.exists() && conn.isDirectory();
            conn.close();
            return directory;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final int writeBytes(int handle, byte[] data, int offset, int length) throws IOException {
        this.outputStream.write(data, 0, length);
        return 0;
    }

    /**
     * Returns what InputStream.read returns: the count read, or -1 at end of file.
     */
    public final int readBytes(int handle, byte[] buffer, int offset, int length) throws IOException {
        return this.inputStream.read(buffer, 0, length);
    }

    /**
     * Streams are closed before their connection and each field is nulled, so a second close finds
     * nothing to do.
     */
    public final int close(int handle) {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            this.inputStream = null;
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            this.outputStream = null;
            if (this.fileConnection != null) {
                this.fileConnection.close();
            }
            this.fileConnection = null;
            return 0;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Zero when no file is open; the long size is narrowed to int.
     */
    public final int getSize(int handle) throws IOException {
        int size = 0;
        if (this.fileConnection != null) {
            size = (int) this.fileConnection.fileSize();
        }
        return size;
    }

    /**
     * Returns 0 when the path exists and -1 when it does not.
     */
    public final int exists(String pathName) {
        try {
            FileConnection conn = (FileConnection) Connector.open("file://" + pathName);
            if (!conn.exists()) {
                conn.close();
                return -1;
            }
            conn.close();
            return 0;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final int open(String name, boolean writeMode) {
        String fullPath = null;
        try {
            // A name starting with '/' is an absolute path. Any other name goes under
            // OptionsScreen.tempDir, which is created first if it is missing and at least one root
            // exists. The name follows tempDir with no separator added. An empty name makes charAt
            // throw, and that is rethrown.
            if (name.charAt(0) == '/') {
                fullPath = "file://" + name;
            } else {
                try {
                    Enumeration roots = FileSystemRegistry.listRoots();
                    if (roots.hasMoreElements()) {
                        FileConnection conn = (FileConnection) Connector.open("file://" + "/" + OptionsScreen.tempDir);
                        if (!conn.exists()) {
                            conn.mkdir();
                        }
                        conn.close();
                    }
                } catch (Exception e) {
                    throw new IOException("Can't create tmp directory");
                }
                fullPath = "file://" + "/" + OptionsScreen.tempDir + name;
            }
            this.path = fullPath;
            this.writeMode = writeMode;
            this.fileConnection = (FileConnection) Connector.open(fullPath);
            // In write mode an existing file is emptied with truncate(0) and a missing one is
            // created, so writing starts from an empty file.
            if (writeMode) {
                if (!this.fileConnection.exists()) {
                    this.fileConnection.create();
                } else {
                    this.fileConnection.truncate(0L);
                }
            }
            // Only the stream for the chosen mode is opened, and the other field is nulled.
            if (!this.writeMode) {
                this.inputStream = this.fileConnection.openInputStream();
                this.outputStream = null;
            } else {
                this.outputStream = this.fileConnection.openDataOutputStream();
                this.inputStream = null;
            }
            return 0;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final InputStream openStream(String path) {
        try {
            // The stream stays open after its connection is closed.
            FileConnection conn = (FileConnection) Connector.open(path);
            InputStream stream = conn.openInputStream();
            conn.close();
            return stream;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Deleting a path that does not exist makes the API throw, and that is rethrown.
     */
    @Override
    public final int delete(String pathName) {
        try {
            FileConnection conn = (FileConnection) Connector.open("file://" + pathName);
            conn.delete();
            conn.close();
            return 0;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Full URL of the last file given to open, or null before any open.
     */
    @Override
    public final String getUrl() {
        return this.path;
    }

    @Override
    public final String getSavedMessage() {
        return "save ok";
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write "throw rethrow(e)" to end a branch.
        throw (T) thrown;
    }
}
