import javax.microedition.lcdui.Displayable;

/**
 * Base for the audio back ends; the playUrl and stop defaults do nothing.
 */
public abstract class PlayerBase {
    Displayable screen;

    void playUrl(String source) throws Exception {
    }

    abstract void playData(byte[] data);

    void stop() {
    }

    /**
     * Keeps the playing flag and the stop command on the attached screen in step; screen must be
     * set first.
     */
    public final void setCommandsVisible(boolean visible) {
        MixerForm.playing = visible;
        if (visible) {
            this.screen.addCommand(MixerForm.stopCommand);
        } else {
            this.screen.removeCommand(MixerForm.stopCommand);
        }
    }
}
