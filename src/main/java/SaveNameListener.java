import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The save-name box: Save writes the song as <folder><name>.mid, Back returns to the chooser.
 */
final class SaveNameListener implements CommandListener {
    private final SaveNameAction action;

    SaveNameListener(SaveNameAction action) {
        this.action = action;
    }

    public final void commandAction(Command command, Displayable displayable) {
        MixerMain mixer = SaveNameAction.getMixer(action);
        FileChooser chooser = SaveNameAction.getChooser(action);
        if (command == OptionsScreen.saveCommand) {
            String folder = chooser.getDirectory();
            // As in FileChooser, a folder is joined to a name with a separator.
            if (folder.length() > 0 && !folder.endsWith("/")) folder += "/";
            // The name is stored before the save, which reads it back through getFileName.
            MixerMain.setFileName(mixer, folder + MixerMain.getTextBox(mixer).getString() + ".mid");
            MixerForm.clearNewSong(true);
            MixerMain.compositionForm.save(MixerMain.getFileName(mixer));
        } else {
            // Back discards the typed name.
            MixerMain.display.setCurrent(chooser);
        }
    }
}
