final class ExpressionTask extends MenuItem {
    private final MenuController owner;

    ExpressionTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Same as SendMessageTask, but starts from the tick of the current scroll column instead of 0.
     */
    public final boolean dispatchAction() {
        try {
            PatternCanvas.getModel(MenuController.getOwner(this.owner)).sendMessage(
                    MenuController.getOwner(this.owner).song, 3,
                    PatternCanvas.scrollColumn * Messages.ticksPerColumn, MenuController.getOwner(this.owner).trackIndex);
        } catch (Exception ex) {
            MenuController.getOwner(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
