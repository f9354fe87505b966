final class SendMessageTask extends MenuItem {
    private final MenuController owner;

    SendMessageTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Sends with the fixed arguments 3 and 0 for the current track; a failure is kept as error
     * text instead of being thrown.
     */
    public final boolean dispatchAction() {
        try {
            PatternCanvas.getModel(MenuController.getOwner(this.owner)).sendMessage(
                    MenuController.getOwner(this.owner).song, 3, 0, MenuController.getOwner(this.owner).trackIndex);
        } catch (Exception ex) {
            MenuController.getOwner(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
