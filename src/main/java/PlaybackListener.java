/*
 * Shows the MIDI player's commands while playback runs and hides them once it stops, closes or
 * reaches the end of the media; other events are ignored.
 */
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

final class PlaybackListener implements PlayerListener {
    private final MidiPlayer midiPlayer;

    PlaybackListener(MidiPlayer midiPlayer) {
        this.midiPlayer = midiPlayer;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "started") {
            this.midiPlayer.setCommandsVisible(true);
        } else if (event == "stopped" || event == "closed"
                || event == "endOfMedia") {
            this.midiPlayer.setCommandsVisible(false);
        }
    }
}
