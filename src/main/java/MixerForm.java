import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Main mixer screen: lists the used channels, moves playback through the gauge, and opens the
 * editors.
 */
public final class MixerForm extends Form implements Runnable, CommandListener, ItemCommandListener {
    private byte volume = 0;
    private MixerMain mainApp;
    private EditModel model;
    private Display display;
    private PianoRollCanvas mixerHandler;
    private Keyboard drumTool;
    private PatternCanvas currentTool;
    private ByteChoiceGroup instrumentChoice;
    private Gauge progressGauge;
    private Form effectsForm;
    private Song song;
    private String songName;
    static boolean editing;
    public static MixerForm instance;

    private static boolean newSong = false;
    private static boolean instrumentMode;
    private Command addCommand = new Command(Messages.getString(50), 5, 3);
    private Command editCommand = new Command(Messages.getString(51), 5, 1);
    private Command instrumentCommand = new Command(Messages.getString(52), 8, 1);
    private Command removeCommand = new Command(Messages.getString(53), 8, 2);
    private Command tempoCommand = new Command(Messages.getString(54), 8, 3);
    private Command volumeCommand = new Command(Messages.getString(55), 8, 4);
    private Command meterCommand = new Command(Messages.getString(56), 8, 5);
    public static Command playCommand = new Command(Messages.getString(57), 8, 1);
    public static Command playSavedCommand = new Command(Messages.getString(58), 8, 1);
    public static Command stopCommand = new Command(Messages.getString(35), 2, 0);
    public static Command exitCommand = new Command(Messages.getString(25), 2, 2);
    public static Command okCommand = new Command(Messages.getString(59), 8, 1);

    public MixerForm(MixerMain mainApp) {
        this(mainApp, null);
        // Set after the delegated constructor so that only the no-name path marks the song as new.
        newSong = true;
    }

    public MixerForm(MixerMain mainApp, String songName) {
        super(songName != null ? songName : "New");
        // These commands are created but never kept or added.
        new Command(Messages.getString(9), 8, 6);
        new Command(Messages.getString(6), 8, 7);
        this.mainApp = mainApp;
        this.model = this.mainApp.getModel();
        PlayerBase player = this.model.player;
        // The shared player draws its back command on this form.
        player.display = this;
        this.songName = songName;
        instance = this;
    }

    public static boolean isNewSong() {
        return newSong;
    }

    public static void clearNewSong(boolean b) {
        newSong = false;
    }

    public final void updateVolume() {
        // The level percent is rounded to the gauge's 0..10 scale, for example 47% gives (47+5)/10
        // = 5. The stored volume is used later to detect user changes.
        this.progressGauge.setValue((this.song.getPositionPercent() + 5) / 10);
        this.volume = (byte) this.progressGauge.getValue();
        this.display.setCurrent(this);
    }

    /**
     * Loads the song on this thread while the wait screen animates on its own thread, then builds
     * the form.
     */
    public final void run() {
        this.display = Display.getDisplay(MixerMain.midlet);
        MemoryForm waitScreen = new MemoryForm(Messages.getString(19), this.model.getProgress(), this.mainApp.getCurrentlistMenu(), this.model);
        this.display.setCurrent(waitScreen);
        this.model.resetProgress();
        new Thread(waitScreen).start();

        try {
            this.song = this.model.load(this.songName);
            MixerForm mixerForm = this;
            this.mixerHandler = null;
            mixerForm.drumTool = null;
            mixerForm.currentTool = null;
            // Resets the shared canvas scroll and cursor, since a different song is being loaded.
            PatternCanvas.scrollColumn = 0;
            PatternCanvas.cursorColumn = 0;
            String[] instrumentNames = this.song.getInstrumentNames();
            mixerForm.instrumentChoice = new ByteChoiceGroup(Messages.getString(23), instrumentNames, mixerForm.getInstrumentChannels());
            if (mixerForm.instrumentChoice == null) {
                throw new Exception("choiseInstrument==null");
            }

            mixerForm.append(mixerForm.instrumentChoice);
            mixerForm.progressGauge = new Gauge(Messages.getString(71), true, 10, 0);
            mixerForm.append(mixerForm.progressGauge);
            mixerForm.addCommand(mixerForm.editCommand);
            mixerForm.addCommand(playCommand);
            editing = false;
            mixerForm.addCommand(mixerForm.volumeCommand);
            mixerForm.addCommand(mixerForm.tempoCommand);
            mixerForm.addCommand(mixerForm.meterCommand);
            mixerForm.addCommand(mixerForm.addCommand);
            mixerForm.addCommand(mixerForm.instrumentCommand);
            mixerForm.addCommand(mixerForm.removeCommand);
            mixerForm.addCommand(exitCommand);
            mixerForm.setCommandListener(mixerForm);
            // The flag is set only after the form is fully built, and the form is shown through
            // callSerially on the UI thread.
            EditModel.initialized = true;
            this.display.callSerially(new ShowFormTask(this));
        } catch (Exception ex) {
            // On any load failure the wait screen is closed and a modal alert (timeout -2)
            // replaces it.
            Alert errorAlert = new Alert(Messages.getString(12), Messages.getString(13) + "\n" + ex, null, null);
            errorAlert.setTimeout(-2);
            waitScreen.cancelTask();
            MixerMain.ifFirstReturn = 0;
            this.mainApp.setCurrentlistMenu(errorAlert);
        }
    }

    public final void releaseSong() {
        if (this.song != null) {
            Song mySong;
            (mySong = this.song).channels = null;
        }
    }

    /**
     * Returns the channel numbers whose instrument is not -127, in ascending order. This is the
     * same order as getInstrumentNames, so choice positions line up with them.
     */
    private byte[] getInstrumentChannels() {
        int[] instruments = this.song.getInstruments();
        int nonEmpty = 0;

        for (int i = 0; i < 16; i++) {
            if (instruments[i] != -127) {
                nonEmpty++;
            }
        }

        byte[] mappedChannels = new byte[nonEmpty];
        int out = 0;

        for (int i = 0; i < 16; i++) {
            if (instruments[i] != -127) {
                mappedChannels[out++] = (byte) i;
            }
        }

        return mappedChannels;
    }

    public final void commandAction(Command command, Item item) {
        // Every item command first commits pending edits.
        this.model.stop();
        String label;
        int channel;
        try {
            // The label starts with a program number of one to three digits followed by a space.
            channel = (label = ((ChoiceGroup) item).getString(((ChoiceGroup) item).getSelectedIndex())).charAt(1) == ' '
                    ? label.charAt(0) - 48
                    : (label.charAt(2) == ' '
                    ? (label.charAt(0) - 48) * 10 + (label.charAt(1) - 48)
                    : (label.charAt(0) - 48) * 100 + (label.charAt(1) - 48) * 10 + (label.charAt(2) - 48));
        } catch (ClassCastException ex) {
            label = Messages.getHint(0);
            channel = 0;
        }

        if (command == playCommand) {
            byte selectedIndex;
            // The selected value is a channel index, and the size is the note count of that track,
            // 0 when no channel is left.
            int size = (selectedIndex = this.instrumentChoice.selectedValue()) == -1 ? 0 : this.song.channels[selectedIndex].size();
            // The drum channel, select mode, or a track with fewer than 3 events releases the
            // channel instead of assigning it.
            if (selectedIndex == 9 || instrumentMode || size < 3) {
                try {
                    // Program numbers in labels start at 1, so 1 is subtracted to get the 0-based
                    // value.
                    this.model.releaseChannel((byte) (channel - 1));
                    return;
                } catch (Exception ex2) {
                    return;
                }
            }

            try {
                this.model.assignChannel(this.song, 0, selectedIndex, channel - 1);
            } catch (Exception ex) {
                try {
                    this.model.releaseChannel((byte) (channel - 1));
                } catch (Exception ex2) {
                }
            }
        } else if (command == okCommand) {
            // In select mode a new channel is taken for the program; if none is free, a conflict
            // alert is shown for about one second.
            if (instrumentMode) {
                byte selectedIndex;
                if ((selectedIndex = this.song.allocateChannel(channel - 1)) != -1) {
                    this.instrumentChoice.addChoice(label, selectedIndex);
                } else {
                    Alert conflictAlert = new Alert(Messages.getString(14), Messages.getString(15), null, null);
                    this.display.setCurrent(conflictAlert);

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                    }
                }
            } else {
                byte selectedIndex;
                // Replaces the program of the selected channel but never that of the drum channel
                // 9.
                if ((selectedIndex = this.instrumentChoice.selectedValue()) != -1 && selectedIndex != 9) {
                    this.instrumentChoice.replaceChoice(this.instrumentChoice.getSelectedIndex(), label, (byte) selectedIndex);
                    this.song.setInstrument(selectedIndex, channel - 1);
                }
            }

            this.display.setCurrent(this);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        int value;
        // Any command first applies a gauge move by the user, scaled from 0..10 to a percent. If it
        // cannot be applied (no note at that tick, or no channel left), the gauge is reset to 0.
        if ((value = this.progressGauge.getValue()) != this.volume) {
            byte instrument;
            instrument = this.instrumentChoice.selectedValue();
            // Stored, so the move is applied once and not again for a later selection.
            this.volume = (byte) value;

            try {
                this.song.setPositionPercent(this.progressGauge.getValue() * 100 / 10, (byte) instrument);
            } catch (RuntimeException ex) {
                this.progressGauge.setValue(0);
            }
        }

        // Saving happens only for OK on this form itself; the same OK on other screens is handled
        // by the other branches.
        if (command == playCommand && displayable == this) {
            try {
                this.model.play(this.song, PatternCanvas.scrollColumn * Messages.ticksPerColumn);
            } catch (Exception ex) {
                showError("" + ex);
            }
        } else {
            if (command == OptionsScreen.backCommand) {
                this.model.stop();
                this.display.setCurrent(this);
                return;
            }

            if (command == stopCommand) {
                this.model.stop();
                return;
            }

            if (command == editCommand) {
                byte selectedIndex;
                if ((selectedIndex = this.instrumentChoice.selectedValue()) == -1) {
                    Alert channelAlert = new Alert("CompositionForm", "getChannelFromInstrumName=" + selectedIndex, null, null);
                    this.display.setCurrent(channelAlert);
                } else {
                    // Channel 9 uses the drum keyboard. Other channels share one pattern view that
                    // is retargeted, and both tools are created lazily and reused.
                    if (selectedIndex == 9) {
                        if (this.drumTool == null) {
                            this.drumTool = new Keyboard(this.mainApp, this.song);
                        }
                        this.currentTool = this.drumTool;
                    } else {
                        if (this.mixerHandler == null) {
                            this.mixerHandler = new PianoRollCanvas(this.mainApp, this.song, selectedIndex);
                        } else {
                            this.mixerHandler.setSelectedTrack(selectedIndex);
                        }

                        this.currentTool = this.mixerHandler;
                    }

                    this.display.setCurrent(this.currentTool);
                    this.currentTool.redraw();
                }
            } else if (command == this.addCommand) {
                // The select and add commands share one lazily built form and differ only in the
                // instrumentMode flag read in the item handler.
                if (this.effectsForm == null) {
                    this.effectsForm = this.buildEffectsForm();
                }

                instrumentMode = true;
                this.display.setCurrent(this.effectsForm);
            } else {
                if (command == this.instrumentCommand) {
                    if (this.effectsForm == null) {
                        this.effectsForm = this.buildEffectsForm();
                    }

                    instrumentMode = false;
                    this.display.setCurrent(this.effectsForm);
                    return;
                }

                if (command == this.removeCommand) {
                    // Removing a channel also clears its program (-127) and deletes all of its
                    // notes.
                    byte selectedIndex = this.instrumentChoice.selectedValue();
                    this.instrumentChoice.removeChoice(this.instrumentChoice.getSelectedIndex());
                    this.song.setInstrument(selectedIndex, -127);
                    this.song.clearNotes(0, Integer.MAX_VALUE, selectedIndex, (byte) -1, Byte.MAX_VALUE);
                    return;
                }

                if (command == this.tempoCommand) {
                    EventList insertForm = new EventList(this.song, this.model, this);
                    this.display.setCurrent(insertForm);
                } else if (command == this.volumeCommand) {
                    VolumeForm editForm = new VolumeForm(this.song, this.instrumentChoice.getValues(), this.model, this);
                    this.display.setCurrent(editForm);
                } else if (command == this.meterCommand) {
                    // Time signature form: numerator up to 2 characters, denominator field 1
                    // character; type 2 is numeric input.
                    Form panForm = new Form(Messages.getString(72));
                    TextField numeratorField = new TextField(Messages.getString(73), (song.getNumerator() + ""), 2, 2);
                    panForm.append(numeratorField);
                    TextField denominatorField = new TextField(Messages.getString(74), song.getDenominator() + "", 1, 2);
                    panForm.append(denominatorField);
                    panForm.append(MixerMain.createStringItem(Messages.getString(76), 2));
                    panForm.addCommand(okCommand);
                    panForm.addCommand(OptionsScreen.backCommand);
                    panForm.setCommandListener(new SizeFormListener(this, numeratorField, denominatorField));
                    this.model.display.setCurrent(panForm);
                } else if (command == exitCommand) {
                    this.mainApp.comBack();
                    return;
                }

            }
        }
    }

    public final void setSongTitle(String title) {
        this.setTitle(title);
        // The title is also handed to a background task.
        SaveThread thread = new SaveThread(this, title);
        thread.start();
    }

    public final String getSongTitle() {
        return this.song.getName();
    }

    public static void showError(String msg) {
        Alert errorAlert = new Alert(Messages.getString(12), Messages.getString(12) + "\n" + msg, null, null);
        MixerMain.display.setCurrent(errorAlert);
    }

    /**
     * Builds 16 groups of 8 programs each, numbered from 1 to 128; for example group 2, slot 0
     * gives 2*8+0+1 = 17. Group titles use message ids 129 to 144.
     */
    private Form buildEffectsForm() {
        ChoiceGroup[] groups = new ChoiceGroup[16];

        for (int group = 0; group < 16; group++) {
            String[] choices = new String[8];

            for (int slot = 0; slot < 8; slot++) {
                // The shift by 3 multiplies the group by 8.
                int programNumber = slot + (group << 3) + 1;
                choices[slot] = programNumber + " " + Messages.getHint(programNumber);
            }

            groups[group] = new ChoiceGroup(Messages.getHint(group + 129), 4, choices, null);
            groups[group].addCommand(playCommand);
            groups[group].addCommand(okCommand);
            groups[group].setItemCommandListener(this);
        }

        Form form = new Form(Messages.getString(75), groups);
        Item item;
        (item = new StringItem(Messages.getHint(0), null)).addCommand(okCommand);
        item.setItemCommandListener(this);
        form.append(item);

        form.addCommand(OptionsScreen.backCommand);
        form.setCommandListener(this);
        return form;
    }

    static Display getDisplay(MixerForm handler) {
        return handler.display;
    }

    static Song getSong(MixerForm handler) {
        return handler.song;
    }

    static EditModel getModel(MixerForm handler) {
        return handler.model;
    }

    static MixerMain getMainApp(MixerForm handler) {
        return handler.mainApp;
    }
}
