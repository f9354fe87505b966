/*
 * Per-channel mixer form: for each channel in the given list it shows a Solo checkbox and a
 * 16-step volume gauge. The song's volumes and solos are saved on entry. OK and Play write the
 * controls into the song, while Back and Play saved put the saved values back, and both play
 * commands start playback from the current scroll column.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VolumeForm extends Form implements CommandListener {
    private Song sequence;
    private EditModel controller;
    private Displayable previous;
    private Vector channels = null;
    private ChoiceGroup[] soloChoices;
    private Gauge[] gauges;
    /**
     * Gauge steps; song volumes run 0 to 64, so each step is 4 units.
     */
    private byte maxLevel = 16;
    private byte[] savedVolumes = null;
    private boolean[] savedSolos = null;

    public VolumeForm(Song song, Vector channelList, EditModel ctrl, Displayable returnTo) {
        super("Volume");
        sequence = song;
        channels = channelList;
        controller = ctrl;
        previous = returnTo;
        // restoreSaved writes these back on Play saved or Back.
        savedVolumes = sequence.getVolumes();
        savedSolos = sequence.getSolos();
        buildControls();
    }

    private void buildControls() {
        // channels holds Byte channel numbers, and control i belongs to channelList element i.
        int count = channels.size();
        soloChoices = new ChoiceGroup[count];
        gauges = new Gauge[count];
        String[] soloLabel = new String[1];
        soloLabel[0] = "Solo";
        String emptyLabel = "";
        boolean[] soloFlags = sequence.getSolos();
        for (int i = 0; i < count; i++) {
            byte ch = ((Byte) channels.elementAt(i)).byteValue();
            soloChoices[i] = new ChoiceGroup(
                    "Channel #" + ch + ":\n" + Messages.getInstrumentString(sequence.getInstrument(ch) + 1),
                    ChoiceGroup.MULTIPLE, soloLabel, null);
            soloChoices[i].setSelectedIndex(0, soloFlags[ch]);
            // A saved volume of 48 becomes gauge level 48*16/64 = 12.
            gauges[i] = new Gauge(emptyLabel, true, maxLevel,
                    (savedVolumes[ch] * maxLevel) / 64);
            append(soloChoices[i]);
            append(gauges[i]);
            // Spacer between channel groups.
            append("     ");
        }
        addCommand(MixerForm.playCommand);
        addCommand(MixerForm.playSavedCommand);
        addCommand(MixerForm.okCommand);
        addCommand(OptionsScreen.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == MixerForm.okCommand) {
            applyChanges();
            MixerMain.display.setCurrent(previous);
            return;
        }
        if (cmd == OptionsScreen.backCommand) {
            restoreSaved();
            MixerMain.display.setCurrent(previous);
            return;
        }
        if (cmd == MixerForm.playCommand) {
            applyChanges();
            try {
                // Playback starts at the scroll column times ticksPerColumn; if play throws, the
                // exception is ignored and no Stop command is added.
                controller.play(sequence, PatternCanvas.scrollColumn * Messages.ticksPerColumn);
                addCommand(MixerForm.stopCommand);
            } catch (Exception ignored) {
            }
            return;
        }
        if (cmd == MixerForm.playSavedCommand) {
            // The gauges keep their edited values, so a later OK or Play still applies them.
            restoreSaved();
            try {
                controller.play(sequence, PatternCanvas.scrollColumn * Messages.ticksPerColumn);
                addCommand(MixerForm.stopCommand);
            } catch (Exception ignored) {
            }
            return;
        }
        if (cmd == MixerForm.stopCommand) {
            // Stop is removed again so it only shows while playing.
            controller.stop();
            removeCommand(MixerForm.stopCommand);
        }
    }

    private void applyChanges() {
        int count = channels.size();
        for (int i = 0; i < count; i++) {
            byte ch = ((Byte) channels.elementAt(i)).byteValue();
            // Gauge level 12 maps back to 12*64/16 = 48, and level 16 to 64.
            byte vol = (byte) ((gauges[i].getValue() * 64) / maxLevel);
            sequence.setVolume(ch, vol);
            sequence.setSolo(ch, soloChoices[i].isSelected(0));
        }
        // true when at least one channel is marked solo
        boolean anySolo = false;
        for (int i = 0; i < channels.size(); i++) {
            if (soloChoices[i].isSelected(0)) {
                anySolo = true;
            }
        }
        // The song's solo flag is set only if some channel here is soloed.
        sequence.setHasSolo(anySolo);
    }

    private void restoreSaved() {
        // Restores all 16 channels, not only the listed ones.
        for (int c = 0; c < 16; c++) {
            sequence.setVolume(c, savedVolumes[c]);
            sequence.setSolo(c, savedSolos[c]);
        }
        sequence.updateHasSolo();
    }
}
