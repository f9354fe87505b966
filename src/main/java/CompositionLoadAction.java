/*
 * Runs when the file chooser is confirmed. With a chosen path it releases the current composition,
 * stores the path, shows the icons menu and loads a new MixerForm on its own thread. With no path
 * it returns to the owner's menu. Any exception shows an alert and leaves no composition set.
 */
import javax.microedition.lcdui.Alert;

final class CompositionLoadAction implements ActionListener {
 
  private final FileChooser chooser;
  private final MixerMain owner;

  CompositionLoadAction(MixerMain sourceMIDlet,FileChooser chooser) {
    owner = sourceMIDlet;
    this.chooser = chooser;
  }

  public final void actionPerformed(int commandId) {
    Alert errorAlert;

    if (chooser.getFullPath()!=null) {
      try {
        // The old song is released and dropped before the new form is built, and garbage
        // collection is requested, so its memory can be reclaimed first.
        if (MixerMain.compositionForm!=null) MixerMain.compositionForm.releaseSong();
        MixerMain.compositionForm = null;
        System.gc();
        MixerMain.display.setCurrent(MixerMain.iconsMenu);
        MixerMain.setFileName(owner, chooser.getFullPath());
        MixerMain.compositionForm = new MixerForm(owner,MixerMain.getFileName(owner));
        new Thread(MixerMain.compositionForm).start();
      }
      catch (Exception e) {
        errorAlert = new Alert(Messages.getString(13),Messages.getString(13)+":\n"+e.getMessage(),null,null);
        MixerMain.display.setCurrent(errorAlert);
        // The new form may already be assigned if only the thread start threw, so it is released
        // here too.
        if (MixerMain.compositionForm!=null) MixerMain.compositionForm.releaseSong();
        MixerMain.compositionForm = null;
      }
    }
    else owner.showMenu(null);
  }

}
