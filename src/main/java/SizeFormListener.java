import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Applies the typed time signature when the form is confirmed, and goes back to the form on any
 * command.
 */
final class SizeFormListener implements CommandListener {
    private final TextField numeratorField;
    private final TextField denominatorField;
    private final MixerForm form;

    SizeFormListener(MixerForm form, TextField numerator, TextField denominator) {
        this.form = form;
        this.numeratorField = numerator;
        this.denominatorField = denominator;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MixerForm.okCommand) {
            // A field that is not a decimal number makes parseInt throw NumberFormatException, and
            // the time signature is left unchanged.
            try {
                MixerForm.getSong(this.form).setTimeSignature(
                        Integer.parseInt(this.numeratorField.getString(), 10),
                        Integer.parseInt(this.denominatorField.getString(), 10));
            } catch (NumberFormatException e) {
            }
        }
        MixerForm.getDisplay(this.form).setCurrent(this.form);
    }
}
