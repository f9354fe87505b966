/**
 * Menu action that plays the whole song from the scroll column through the canvas's model and
 * returns true, keeping any exception as error text prefixed with "!".
 */
final class SendValueTask extends MenuAction {
    private final MenuController owner;

    SendValueTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    /**
     * Plays the song starting at the tick of the current scroll column.
     */
    public final boolean dispatchAction() {
        try {
            // For example, scroll column 8 at 30 ticks per column starts playback at tick 240.
            PatternCanvas.getModel(MenuController.getCanvas(this.owner)).play(MenuController.getCanvas(this.owner).song,
                    PatternCanvas.scrollColumn * Messages.ticksPerColumn);
        } catch (Exception ex) {
            MenuController.getCanvas(this.owner).errorText = "!" + ex + "\n";
        }
        return true;
    }
}
