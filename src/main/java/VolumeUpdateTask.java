/**
 * Menu action that refreshes the position gauge of the latest MixerForm and shows that form again.
 */
final class VolumeUpdateTask extends MenuAction {
    VolumeUpdateTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
    }

    public final boolean dispatchAction() {
        MixerForm.instance.updatePosition();
        return true;
    }
}
