/*
 * Plays audio bytes through the AudioClip API, either from memory or from the first record of an
 * RMS store named by the last segment of a URL. It shows the base class's commands when playback
 * starts and hides them on stop.
 */
import com.samsung.util.AudioClip;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SoundPlayer extends PlayerBase {
    private AudioClip player;

    final void playUrl(String url) throws RecordStoreException {
        byte[] record = null;
        int length = 0;
        // A missing store throws RecordStoreException to the caller.
        RecordStore store = RecordStore.openRecordStore(
                RecordStream.toRecordName(url), false);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        if (enumeration.hasNextElement()) {
            record = store.getRecord(enumeration.nextRecordId());
            length = record.length;
        }
        // The store is closed once the record bytes are copied out, before playback starts.
        store.closeRecordStore();
        // Uses the same clip arguments as playData.
        player = new AudioClip(3, record, 0, length);
        player.play(1, 100);
        setCommandsVisible(true);
    }

    /**
     * Works when nothing is playing, and always clears the clip and hides the commands.
     */
    final void stop() {
        if (player != null) {
            player.stop();
        }
        player = null;
        setCommandsVisible(false);
    }

    final void playData(byte[] midi) {
        player = new AudioClip(3, midi, 0, midi.length);
        player.play(1, 100);
        setCommandsVisible(true);
    }
}
