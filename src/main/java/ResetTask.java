final class ResetTask extends MenuItem {
    private final MenuController owner;

    ResetTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Starts a move: the current tick and pitch are stored as the anchor before the popup is
     * shown.
     */
    public final boolean dispatchAction() {
        ((PatternCanvas) MenuController.getOwner(this.owner)).moving = true;
        // The selection begins on the current track of the owner's song.
        SelectionUtil.beginSelection(MenuController.getOwner(this.owner).song, (byte) MenuController.getOwner(this.owner).trackIndex);
        MenuController.getOwner(this.owner).anchorTick = MenuController.getOwner(this.owner).getTickPosition();
        MenuController.getOwner(this.owner).anchorPitch = MenuController.getOwner(this.owner).getCursorPitch();
        PatternCanvas.showPopupOf(MenuController.getOwner(this.owner), Messages.get(88));
        return true;
    }
}
