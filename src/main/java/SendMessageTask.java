final class SendMessageTask extends MenuAction {
    private final MenuController owner;

    SendMessageTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Plays the current track from tick 0; a failure is kept as error
     * text instead of being thrown.
     */
    public final boolean dispatchAction() {
        try {
            PatternCanvas.getModel(MenuController.getCanvas(this.owner)).play(
                    MenuController.getCanvas(this.owner).song, 3, 0, MenuController.getCanvas(this.owner).trackIndex);
        } catch (Exception ex) {
            MenuController.getCanvas(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
