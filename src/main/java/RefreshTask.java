/**
 * Menu action that clears the mark selection on the owner's canvas and returns true.
 */
final class RefreshTask extends MenuAction {
    private final MenuController owner;

    RefreshTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    public final boolean dispatchAction() {
        MenuController.getCanvas(this.owner).clearMarkSelection();
        return true;
    }
}
