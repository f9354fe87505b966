/**
 * Menu action that plays the canvas's current track through the model, passing 3 and the track
 * index, starting at the tick of the scroll column.
 */
final class ExpressionTask extends MenuAction {
    private final MenuController owner;

    ExpressionTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    public final boolean dispatchAction() {
        try {
            // The start tick is the scroll column times the ticks per column, for example column 4
            // at 30 ticks gives 120.
            PatternCanvas.getModel(MenuController.getCanvas(this.owner)).play(
                    MenuController.getCanvas(this.owner).song, 3,
                    PatternCanvas.scrollColumn * Messages.ticksPerColumn, MenuController.getCanvas(this.owner).trackIndex);
        } catch (Exception ex) {
            // An exception is kept as error text prefixed with "!" and does not escape the
            // dispatch.
            MenuController.getCanvas(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
