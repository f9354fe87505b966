final class ShowFormTask implements Runnable {
    private final SongForm form;

    ShowFormTask(SongForm form) {
        this.form = form;
    }

    public final void run() {
        SongForm.getDisplay(this.form).setCurrent(this.form);
    }
}
