import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Plays media through one Player at a time: each play call closes the current player before
 * creating a new one, and stop closes it and clears the field. playUrl lets creation and start
 * errors reach the caller. playData drops those errors and attaches a PlaybackListener that is
 * given this object.
 */
public final class MidiPlayer extends PlayerBase {
    private Player player = null;

    final void playUrl(String source) throws IOException, MediaException {
        if (this.player != null) {
            this.player.close();
        }

        this.player = Manager.createPlayer(source);
        this.player.start();
    }

    final void stop() {
        if (this.player != null) {
            this.player.close();
        }

        // A null field means there is no player, so the next call skips close.
        this.player = null;
    }

    final void playData(byte[] data) {
        if (this.player != null) {
            this.player.close();
        }

        ByteArrayInputStream midiStream = new ByteArrayInputStream(data);

        try {
            // If creation fails, nothing plays.
            this.player = Manager.createPlayer(midiStream, "audio/x-mid");
        } catch (IOException ex) {
            return;
        } catch (MediaException ex) {
            return;
        } catch (SecurityException ex) {
            return;
        }

        // The listener is attached before start so it receives the start event.
        this.player.addPlayerListener(new PlaybackListener(this));

        try {
            // A failed start leaves the created player in the field; the next play or stop call
            // closes it.
            this.player.start();
        } catch (MediaException ex) {
        }
    }
}
