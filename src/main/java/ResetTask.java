/**
 * Menu action that deletes the marked notes of the canvas's current track, sets moving, anchors
 * the canvas at the cursor tick and pitch, and shows popup text 88.
 */
final class ResetTask extends MenuAction {
    private final MenuController owner;

    ResetTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    public final boolean dispatchAction() {
        MenuController.getCanvas(this.owner).moving = true;
        // The track index is narrowed to a byte channel.
        SelectionUtil.deleteMarked(MenuController.getCanvas(this.owner).song, (byte) MenuController.getCanvas(this.owner).trackIndex);
        // The anchor is read after deletion, from the current cursor.
        MenuController.getCanvas(this.owner).anchorTick = MenuController.getCanvas(this.owner).getTickPosition();
        MenuController.getCanvas(this.owner).anchorPitch = MenuController.getCanvas(this.owner).getCursorPitch();
        PatternCanvas.showPopupOf(MenuController.getCanvas(this.owner), Messages.getString(88));
        return true;
    }
}
