final class SendValueTask extends MenuItem {
    private final MenuController owner;

    SendValueTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Sends starting at the tick of the current scroll column.
     */
    public final boolean dispatchAction() {
        try {
            PatternCanvas.getModel(MenuController.getOwner(this.owner)).send(MenuController.getOwner(this.owner).song,
                    PatternCanvas.scrollColumn * Messages.ticksPerColumn);
        } catch (Exception ex) {
            MenuController.getOwner(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
