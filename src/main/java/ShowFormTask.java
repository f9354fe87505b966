/**
 * Runnable whose run makes the form the current screen of its display.
 */
final class ShowFormTask implements Runnable {
    private final MixerForm form;

    ShowFormTask(MixerForm form) {
        this.form = form;
    }

    public final void run() {
        MixerForm.getDisplay(this.form).setCurrent(this.form);
    }
}
