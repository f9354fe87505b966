import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores files as RMS record stores, naming each store after the last path segment. open,
 * openStream and close manage one store held in a field; reads come from the first record loaded
 * at open, and each write adds a new record. exists and delete work by name without touching the
 * held store.
 */
public final class RecordStream extends BaseStorage {
    private RecordStore store = null;

    /**
     * Stream over the first record's bytes, set by open when reading an existing store.
     */
    private InputStream input = null;

    /**
     * Id of the record read at open, used by getSize.
     */
    private int recordId = 0;

    /**
     * Closing is a no-op returning 0 when nothing is open; otherwise the store is closed and the
     * open state cleared, so a later read or write fails with "not opened".
     */
    public final int close(int handle) throws IOException {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
                input = null;
            }
            return 0;
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Each call appends len bytes from the start of b as a new record in the open store.
     */
    public final int writeBytes(int handle, byte[] b, int off, int len) throws IOException {
        if (store != null) {
            try {
                store.addRecord(b, 0, len);
            } catch (RecordStoreException e) {
                throw new IOException(e.getMessage());
            }
        } else throw new IOException("not opened");
        return 0;
    }

    /**
     * Reads from the first record's bytes loaded by open and reports len as the count.
     */
    public final int readBytes(int handle, byte[] b, int off, int len) throws IOException {
        if (store != null) {
            input.read(b, 0, len);
            return len;
        } else throw new IOException("not opened");
    }

    /**
     * Returns 0 if a store with that name exists, otherwise -1.
     */
    public final int exists(String path) {
        // Opens without creating and closes right away, so checking leaves no store behind.
        int result = -1;
        String name = toRecordName(path);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreException e) {
            store = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // Ignore
            }
            result = 0;
        }
        return result;
    }

    /**
     * With create true the store is opened or created for writing and nothing is loaded. With
     * create false a missing store raises an IOException, and an existing store's first record is
     * loaded for reading.
     */
    public final int open(String path, boolean create) throws IOException {
        name = toRecordName(path);
        try {
            store = RecordStore.openRecordStore(name, create);
            if (store != null) {
                if (!create) {
                    RecordEnumeration enumeration = store.enumerateRecords(null, null,
                            false);
                    if (enumeration.hasNextElement()) {
                        recordId = enumeration.nextRecordId();
                        input = new ByteArrayInputStream(store.getRecord(recordId));
                    }
                }
                return 0;
            } else
                throw new IOException("not found in RMS");
        } catch (RecordStoreException e) {
            store = null;
            throw new IOException(e.toString() + " open");
        }
    }

    /**
     * A store that cannot be deleted or does not exist is ignored, so the result is always 0.
     */
    public final int delete(String path) {
        String name = toRecordName(path);
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException rse) {
            // Doesn't matter
        }
        return 0;
    }

    /**
     * Returns every record store name of this suite, whatever the url.
     */
    public final String[] listEntries(String url) {
        return RecordStore.listRecordStores();
    }

    public final String getUrl() {
        return name;
    }

    /**
     * Same loading as open(path, false), but the stream is returned instead of kept; it is null
     * when the store has no records, and the store stays open until close.
     */
    public final InputStream openStream(String s) throws IOException {
        InputStream input = null;
        String name = toRecordName(s);
        this.name = name;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null,
                        false);
                if (enumeration.hasNextElement()) {
                    recordId = enumeration.nextRecordId();
                    input = new ByteArrayInputStream(store.getRecord(recordId));
                }
            } else
                throw new IOException("not found in RMS");
        } catch (RecordStoreException e) {
            store = null;
            throw new IOException(e.toString() + " open");
        }

        return input;
    }

    public final String getSavedMessage() {
        return "RMS save ok";
    }

    /**
     * The argument is replaced by the size of the record loaded at open, or by 0 when no store is
     * open.
     */
    public final int getSize(int size) throws IOException {
        if (store != null)
            try {
                size = store.getRecordSize(recordId);
            } catch (RecordStoreException e) {
                throw new IOException(e.getMessage());
            }
        else size = 0;
        return size;
    }

    /**
     * Keeps only the part after the last slash, so "a/b/song" becomes "song"; a slash at index 0
     * alone is left in place.
     */
    public static String toRecordName(String url) {
        String name = url;
        int slash = name.lastIndexOf('/');
        if (slash > 0)
            name = name.substring(slash + 1);
        return name;
    }
}
