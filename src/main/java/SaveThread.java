/*
 * Saves the song under the given name on a background thread. It shows a progress form that runs
 * on its own thread, sets the song's name and calls the model's save. The screen then changes to
 * an alert holding either the save result or the error message.
 */
import javax.microedition.lcdui.Alert;

final class SaveThread extends Thread {
    private final String name;
    private final MixerForm form;

    SaveThread(MixerForm form, String name) {
        this.form = form;
        this.name = name;
    }

    public final void run() {
        MemoryForm progress = new MemoryForm(Messages.getString(18) + "...",
                MixerForm.getModel(this.form).getProgress(),
                MixerForm.getMainApp(this.form).getMenu(),
                MixerForm.getModel(this.form));
        MixerForm.getDisplay(this.form).setCurrent(progress);
        MixerForm.getModel(this.form).resetProgress();
        new Thread(progress).start();
        MixerForm.getSong(this.form).setName(this.name);
        try {
            String result = MixerForm.getModel(this.form).saveSong(MixerForm.getSong(this.form), this.name);
            Alert alert = new Alert(Messages.getString(16), result, null, null);
            // The result stays up until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            MixerForm.getMainApp(this.form).showMenu(alert);
        } catch (Exception ex) {
            Alert alert = new Alert(Messages.getString(12), Messages.getString(17) + "\n" + ex.getMessage(), null, null);
            alert.setTimeout(Alert.FOREVER);
            // On failure the progress task is cancelled before the error alert is shown.
            progress.cancelTask();
            MixerForm.getMainApp(this.form).showMenu(alert);
        }
    }
}
