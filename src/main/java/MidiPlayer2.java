/*
 * Plays MIDI through a MIDP media Player, either from a file in the editor's storage or from a
 * byte array. It keeps at most one player, because each new play closes the previous one first. As
 * the player's listener, it shows commands while playback runs and hides them on stop, close or
 * end of media.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer2 extends PlayerBase implements PlayerListener {
	private Player player = null;

	public final void playerUpdate(Player p, String event, Object eventData) {
		if (event == PlayerListener.STARTED) {
			setCommandsVisible(true);
		} else if (event == PlayerListener.STOPPED
				|| event == PlayerListener.CLOSED
				|| event == PlayerListener.END_OF_MEDIA) {
			setCommandsVisible(false);
		}
	}

	final void playUrl(String filename) throws IOException, MediaException {
		if (player != null) {
			player.close();
		}
		// The storage comes from EditModel, so playUrl needs the filename to be valid for that
		// storage.
		InputStream stream = EditModel.getStorage().openStream(filename);
		try {
			player = Manager.createPlayer(stream, "audio/midi");
		} catch (MediaException e) {
			// A stream that gives no player is closed here.
			stream.close();
			throw e;
		}
		player.addPlayerListener(this);
		// Unlike playData, a failure to start here is passed on to the caller as a MediaException.
		player.start();
	}

	final void stop() {
		if (player != null) {
			player.close();
		}
		player = null;
	}

	/**
	 * playData reports nothing to its caller: any failure to create or start the player is
	 * silently ignored.
	 */
	final void playData(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		if (player != null) {
			player.close();
		}
		try {
			player = Manager.createPlayer(bais, "audio/midi");
		} catch (IOException e) {
			return;
		} catch (MediaException e) {
			return;
		}

		player.addPlayerListener(this);
		try {
			player.start();
		} catch (MediaException e) {
		}
	}

}
