/*
 * Menu action that opens a form listing each digit key with its localized description; the form's
 * OK command goes to the owning menu controller.
 */
import javax.microedition.lcdui.Form;

final class InfoForm extends MenuAction {
    private final MenuController owner;

    InfoForm(MenuController owner, String title, int index, PatternCanvas canvas) {
        super(owner, title, 0);
        this.owner = owner;
    }

    public final boolean dispatchAction() {
        Form summary = new Form(Messages.getString(98), MenuController.buildItems(Messages.digitKeyLabels));
        summary.addCommand(MixerForm.okCommand);
        summary.setCommandListener(owner);
        // The form is shown on the display obtained through the owner's canvas.
        PatternCanvas.getDisplay(MenuController.getCanvas(owner)).setCurrent(summary);
        return true;
    }
}
