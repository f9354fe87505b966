import javax.microedition.lcdui.Form;

/**
 * Menu action that opens a form of items built from the key labels, with an OK command whose
 * events go to the menu controller, and shows it on the canvas's display.
 */
final class OpenFormTask extends MenuAction {
    private final MenuController owner;

    OpenFormTask(MenuController owner, String label, int slot, PatternCanvas canvas) {
        super(owner, label, 0);
        this.owner = owner;
    }

    public final boolean dispatchAction() {
        Form menuForm = new Form(Messages.getString(97),
                MenuController.buildItems(Messages.keyLabels));
        menuForm.addCommand(MixerForm.okCommand);
        // The controller, not this action, receives the form's OK.
        menuForm.setCommandListener(this.owner);
        PatternCanvas.getDisplay(MenuController.getCanvas(this.owner)).setCurrent(menuForm);
        return true;
    }
}
