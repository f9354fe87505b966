/*
 * Starts a save by proposing a file name from the song title, trimmed to its base name and at most
 * 63 characters, in a text box with Save and Back commands. When the chooser has no directory it
 * returns to the menu instead. The static getters let the text box's listener reach the mixer and
 * chooser.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class SaveNameAction implements ActionListener {
    private final MixerMain mixer;
    private final FileChooser chooser;

    SaveNameAction(MixerMain owner, FileChooser chooser) {
        mixer = owner;
        this.chooser = chooser;
    }

    public final void actionPerformed(int index) {
        if (chooser.getDirectory() != null) {
            MixerMain.setFileName(mixer, MixerMain.compositionForm.getSongTitle());

            int slashPos = MixerMain.getFileName(mixer).lastIndexOf('/');
            int dotPos = MixerMain.getFileName(mixer).lastIndexOf('.');
            // Without an extension the name runs to the end of the string.
            if (dotPos == -1)
                dotPos = MixerMain.getFileName(mixer).length();
            // Keeps the text between the last slash and the last dot: "/songs/Tune.mid" has its
            // slash at 6 and its dot at 11, giving "Tune".
            MixerMain.setFileName(mixer, MixerMain.getFileName(mixer).substring(slashPos + 1, dotPos));

            // Names longer than 64 characters are cut to 63 so they fit the 64-character text box.
            if (MixerMain.getFileName(mixer).length() > 64)
                MixerMain.setFileName(mixer, MixerMain.getFileName(mixer).substring(0, 63));
            MixerMain.setTextBox(mixer, new TextBox(
                    Messages.getString(5) + "...",
                    MixerMain.getFileName(mixer),
                    64,
                    TextField.ANY));
            MixerMain.getTextBox(mixer).addCommand(OptionsScreen.saveCommand);
            MixerMain.getTextBox(mixer).addCommand(OptionsScreen.backCommand);
            MixerMain.getTextBox(mixer).setCommandListener(new SaveNameListener(this));
            MixerMain.display.setCurrent(MixerMain.getTextBox(mixer));
        } else {
            mixer.showMenu(null);
        }
    }

    static MixerMain getMixer(SaveNameAction host) {
        return host.mixer;
    }

    static FileChooser getChooser(SaveNameAction host) {
        return host.chooser;
    }
}
