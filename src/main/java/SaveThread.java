import javax.microedition.lcdui.Alert;

/**
 * Saves the song off the UI thread while a progress screen runs in its own thread.
 */
final class SaveThread extends Thread {
    private final String name;
    private final SongForm form;

    SaveThread(SongForm form, String name) {
        this.form = form;
        this.name = name;
    }

    public final void run() {
        ProgressScreen progress = new ProgressScreen(Resources.get(18) + "...",
                SongForm.getModel(this.form).getProgress(),
                SongForm.getMainApp(this.form).getCurrentlistMenu(),
                SongForm.getModel(this.form));
        SongForm.getDisplay(this.form).setCurrent(progress);
        // Progress is reset before the progress thread starts so that it does not show the
        // previous run.
        SongForm.getModel(this.form).resetProgress();
        new Thread(progress).start();
        SongForm.getSong(this.form).setName(this.name);
        try {
            String result = SongForm.getModel(this.form).saveSong(SongForm.getSong(this.form), this.name);
            Alert alert = new Alert(Resources.get(16), result, null, null);
            // A timeout of -2 is Alert.FOREVER, so the result stays up until the user dismisses
            // it.
            alert.setTimeout(-2);
            SongForm.getMainApp(this.form).setCurrentlistMenu(alert);
        } catch (Exception ex) {
            Alert alert = new Alert(Resources.get(12), Resources.get(17) + "\n" + ex.getMessage(), null, null);
            alert.setTimeout(-2);
            // The progress screen is stopped explicitly only on failure.
            progress.stop();
            SongForm.getMainApp(this.form).setCurrentlistMenu(alert);
        }
    }
}
