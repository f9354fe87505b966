/**
 * Menu action that halts playback on the owner's canvas model and returns true; the constructor
 * always passes 0 to MenuAction and ignores its slot and canvas.
 */
final class ClearTask extends MenuAction {
    private final MenuController owner;

    ClearTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Stops playback through the owner's model.
     */
    public final boolean dispatchAction() {
        PatternCanvas.getModel(MenuController.getCanvas(this.owner)).stop();
        return true;
    }
}
