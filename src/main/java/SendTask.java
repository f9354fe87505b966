final class SendTask extends MenuAction {
    private final MenuController owner;

    SendTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Plays the whole song starting at tick 0; a failure is shown as error text.
     */
    public final boolean dispatchAction() {
        try {
            PatternCanvas.getModel(MenuController.getCanvas(this.owner)).play(MenuController.getCanvas(this.owner).song, 0);
        } catch (Exception ex) {
            MenuController.getCanvas(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
