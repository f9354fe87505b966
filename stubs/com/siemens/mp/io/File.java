/*
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.File), which no registry serves.
 * The phone's drive "a:" is a local folder: the system property siemens.drive.a, by default
 * ~/.microemulator/filesystem/a. Names without a drive are taken relative to the same folder.
 * Only the members FileStorage2 calls are here.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
    private static final Vector open = new Vector();

    public static java.io.File resolvePath(String name) {
        String root = System.getProperty("siemens.drive.a",
                System.getProperty("user.home") + "/.microemulator/filesystem/a");
        if (name.startsWith("a:")) name = name.substring(2);
        return new java.io.File(root, name.replace('\\', '/'));
    }

    /** Entries of a folder, folders ending in '/'; null when it is not a folder. */
    public static String[] list(String path) {
        java.io.File[] files = resolvePath(path).listFiles();
        if (files == null) return null;
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
        return names;
    }

    public static boolean isDirectory(String path) {
        return resolvePath(path).isDirectory();
    }

    /** 0 when the file exists, -1 when it does not. */
    public static int exists(String path) {
        return resolvePath(path).exists() ? 0 : -1;
    }

    /** 0 when deleted, -1 otherwise. */
    public static int delete(String path) {
        return resolvePath(path).delete() ? 0 : -1;
    }

    /** Opens or creates the file for reading and writing; returns its descriptor or -1. */
    public int open(String path) {
        try {
            java.io.File f = resolvePath(path);
            f.getParentFile().mkdirs();
            open.addElement(new RandomAccessFile(f, "rw"));
            return open.size() - 1;
        } catch (IOException e) {
            return -1;
        }
    }

    public int read(int fd, byte[] b, int off, int len) {
        try {
            return file(fd).read(b, off, len);
        } catch (IOException e) {
            return -1;
        }
    }

    public int write(int fd, byte[] b, int off, int len) {
        try {
            file(fd).write(b, off, len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    public int length(int fd) {
        try {
            return (int) file(fd).length();
        } catch (IOException e) {
            return -1;
        }
    }

    public int close(int fd) {
        try {
            file(fd).close();
            open.setElementAt(null, fd);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static RandomAccessFile file(int fd) throws IOException {
        if (fd < 0 || fd >= open.size() || open.elementAt(fd) == null) throw new IOException("not open: " + fd);
        return (RandomAccessFile) open.elementAt(fd);
    }
}
