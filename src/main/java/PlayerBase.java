import javax.microedition.lcdui.Displayable;

/**
 * Base for the audio back ends; the playUrl and stop defaults do nothing.
 */
public abstract class PlayerBase {
    Displayable display;

    void playUrl(String source) throws Exception {
    }

    abstract void playData(byte[] data);

    void stop() {
    }

    /**
     * Keeps the editing flag and the back command on the attached screen in step; display must be
     * set first.
     */
    public final void setCommandsVisible(boolean visible) {
        MixerForm.editing = visible;
        if (visible) {
            this.display.addCommand(MixerForm.stopCommand);
        } else {
            this.display.removeCommand(MixerForm.stopCommand);
        }
    }
}
