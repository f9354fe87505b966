import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Applies the typed width and height when the form is confirmed, and goes back to the form on any
 * command.
 */
final class SizeFormListener implements CommandListener {
    private final TextField widthField;
    private final TextField heightField;
    private final MixerForm form;

    SizeFormListener(MixerForm form, TextField width, TextField height) {
        this.form = form;
        this.widthField = width;
        this.heightField = height;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MixerForm.okCommand) {
            // A field that is not a decimal number makes parseInt throw NumberFormatException, and
            // the size is left unchanged.
            try {
                MixerForm.getSong(this.form).setTimeSignature(
                        Integer.parseInt(this.widthField.getString(), 10),
                        Integer.parseInt(this.heightField.getString(), 10));
            } catch (NumberFormatException e) {
            }
        }
        MixerForm.getDisplay(this.form).setCurrent(this.form);
    }
}
