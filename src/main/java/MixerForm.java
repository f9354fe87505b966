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
 * Main song screen. run loads the named song behind a wait screen, then fills the form with a
 * choice of the channels that have instruments and a 0..10 position gauge, and installs its
 * commands. Form commands open the piano roll or drum editor, the shared instruments form, or the
 * tempo, volume and meter forms, or they play and stop through the shared EditModel.
 * Instrument-form item commands come back to the item handler, which parses a program number from
 * the chosen label to preview it or assign it to a channel. Static fields (instance, playing,
 * addMode, the shared commands) connect it to the player and to other screens.
 */
public final class MixerForm extends Form implements Runnable, CommandListener, ItemCommandListener {
    /**
     * The gauge value this form last set or applied; a different gauge value at command time means
     * the user moved it.
     */
    private byte gaugeValue = 0;
    private MixerMain mainApp;
    private EditModel model;
    private Display display;
    private PianoRollCanvas pianoRoll;
    private Keyboard drumTool;
    private PatternCanvas currentTool;
    private ByteChoiceGroup channelChoice;
    private Gauge positionGauge;
    private Form instrumentsForm;
    private Song song;
    private String songName;
    /**
     * Set by PlayerBase.setCommandsVisible together with adding or removing the stop command.
     */
    static boolean playing;
    /**
     * The most recently constructed form, used by VolumeUpdateTask to refresh the position.
     */
    public static MixerForm instance;

    /**
     * Set only by the one-argument constructor, after the two-argument one has run.
     */
    private static boolean newSong = false;
    /**
     * Chooses what OK on the instruments form does: true takes a new channel for the program,
     * false replaces the selected channel's instrument.
     */
    private static boolean addMode;
    private Command addCommand = new Command(Messages.getString(50), Command.HELP, 3);
    private Command editCommand = new Command(Messages.getString(51), Command.HELP, 1);
    private Command instrumentCommand = new Command(Messages.getString(52), Command.ITEM, 1);
    private Command removeCommand = new Command(Messages.getString(53), Command.ITEM, 2);
    private Command tempoCommand = new Command(Messages.getString(54), Command.ITEM, 3);
    private Command volumeCommand = new Command(Messages.getString(55), Command.ITEM, 4);
    private Command meterCommand = new Command(Messages.getString(56), Command.ITEM, 5);
    /**
     * These commands are static and are compared by identity in other classes, such as okCommand
     * in the event and menu listeners.
     */
    public static Command playCommand = new Command(Messages.getString(57), Command.ITEM, 1);
    public static Command playSavedCommand = new Command(Messages.getString(58), Command.ITEM, 1);
    public static Command stopCommand = new Command(Messages.getString(35), Command.BACK, 0);
    public static Command exitCommand = new Command(Messages.getString(25), Command.BACK, 2);
    public static Command okCommand = new Command(Messages.getString(59), Command.ITEM, 1);

    public MixerForm(MixerMain mainApp) {
        this(mainApp, null);
        // A null name gives the title "New", and this marks the song as new.
        newSong = true;
    }

    public MixerForm(MixerMain mainApp, String songName) {
        super(songName != null ? songName : "New");
        new Command(Messages.getString(9), Command.ITEM, 6);
        new Command(Messages.getString(6), Command.ITEM, 7);
        this.mainApp = mainApp;
        this.model = this.mainApp.getModel();
        // The shared player draws its stop command on this form.
        this.model.player.screen = this;
        this.songName = songName;
        // Each new form overwrites the shared instance.
        instance = this;
    }

    public static boolean isNewSong() {
        return newSong;
    }

    public static void clearNewSong(boolean b) {
        newSong = false;
    }

    /**
     * Needs run to have set the gauge, song and display first.
     */
    public final void updatePosition() {
        // The position percent is rounded to the gauge's 0..10 scale, for example 47% gives (47+5)/10
        // = 5. The stored value is used later to detect user changes.
        this.positionGauge.setValue((this.song.getPositionPercent() + 5) / 10);
        this.gaugeValue = (byte) this.positionGauge.getValue();
        this.display.setCurrent(this);
    }

    public final void run() {
        // The display is only obtained here, so the command handlers and updatePosition rely on
        // run having started.
        this.display = Display.getDisplay(MixerMain.midlet);
        MemoryForm waitScreen = new MemoryForm(Messages.getString(19), this.model.getProgress(), this.mainApp.getMenu(), this.model);
        // The wait screen is shown and runs on its own thread while the load below blocks this
        // one.
        this.display.setCurrent(waitScreen);
        this.model.resetProgress();
        new Thread(waitScreen).start();

        try {
            this.song = this.model.load(this.songName);
            // Editors and scroll state are dropped so that canvases built for a previous song are
            // not reused with the new one.
            this.pianoRoll = null;
            this.drumTool = null;
            this.currentTool = null;
            PatternCanvas.scrollColumn = 0;
            PatternCanvas.cursorColumn = 0;
            String[] instrumentNames = this.song.getInstrumentNames();
            // Names and channel numbers line up index for index because both walk channels 0..15
            // with the same -127 test.
            this.channelChoice = new ByteChoiceGroup(Messages.getString(23), instrumentNames, this.getInstrumentChannels());
            if (this.channelChoice == null) {
                throw new Exception("choiseInstrument==null");
            }

            this.append(this.channelChoice);
            // Interactive gauge with a maximum of 10, starting at 0.
            this.positionGauge = new Gauge(Messages.getString(71), true, 10, 0);
            this.append(this.positionGauge);
            this.addCommand(this.editCommand);
            this.addCommand(playCommand);
            playing = false;
            this.addCommand(this.volumeCommand);
            this.addCommand(this.tempoCommand);
            this.addCommand(this.meterCommand);
            this.addCommand(this.addCommand);
            this.addCommand(this.instrumentCommand);
            this.addCommand(this.removeCommand);
            this.addCommand(exitCommand);
            this.setCommandListener(this);
            // Set only when the load and form setup succeed.
            EditModel.initialized = true;
            // The form is shown through callSerially so that it appears from the display's event
            // thread after setup.
            this.display.callSerially(new ShowFormTask(this));
        } catch (Exception ex) {
            // On any load failure the wait screen is closed and a modal alert (Alert.FOREVER)
            // replaces it.
            Alert errorAlert = new Alert(Messages.getString(12), Messages.getString(13) + "\n" + ex, null, null);
            errorAlert.setTimeout(Alert.FOREVER);
            waitScreen.cancelTask();
            MixerMain.resumable = 0;
            this.mainApp.showMenu(errorAlert);
        }
    }

    /**
     * Drops the track array; nothing may read the song's tracks after this.
     */
    public final void releaseSong() {
        if (this.song != null) {
            this.song.channels = null;
        }
    }

    /**
     * Returns the channels that have an instrument, in ascending order, in two passes (count, then
     * fill). For example, instruments on channels 0, 3 and 9 give {0, 3, 9}, matching the order of
     * getInstrumentNames.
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

    /**
     * Handles Play and OK from the instrument popups and the extra item on the instruments form.
     */
    public final void commandAction(Command command, Item item) {
        // Every item command first stops playback.
        this.model.stop();
        String label;
        int program;
        try {
            // The label starts with a program number of one to three digits followed by a space.
            program = (label = ((ChoiceGroup) item).getString(((ChoiceGroup) item).getSelectedIndex())).charAt(1) == ' '
                    ? label.charAt(0) - 48
                    : (label.charAt(2) == ' '
                    ? (label.charAt(0) - 48) * 10 + (label.charAt(1) - 48)
                    : (label.charAt(0) - 48) * 100 + (label.charAt(1) - 48) * 10 + (label.charAt(2) - 48));
        } catch (ClassCastException ex) {
            label = Messages.getInstrumentString(0);
            program = 0;
        }

        if (command == playCommand) {
            byte channel;
            // The selected value is a channel index, and the size is the note count of that track,
            // 0 when no channel is left.
            int size = (channel = this.channelChoice.selectedValue()) == -1 ? 0 : this.song.channels[channel].size();
            // The drum channel, add mode, or a track with fewer than 3 events previews the
            // program alone instead of on the channel's notes.
            if (channel == 9 || addMode || size < 3) {
                try {
                    // Programs are numbered from 1 in the popups but stored from 0, hence the
                    // minus one.
                    this.model.previewProgram((byte) (program - 1));
                    return;
                } catch (Exception ex2) {
                    // A preview failure is ignored.
                    return;
                }
            }

            try {
                // If playing the program on the channel's notes fails, the program alone is
                // previewed instead.
                this.model.previewChannel(this.song, 0, channel, program - 1);
            } catch (Exception ex) {
                try {
                    this.model.previewProgram((byte) (program - 1));
                } catch (Exception ex2) {
                }
            }
        } else if (command == okCommand) {
            // In add mode a new channel is taken for the program; if none is free, a conflict
            // alert is shown for about one second.
            if (addMode) {
                byte channel;
                if ((channel = this.song.allocateChannel(program - 1)) != -1) {
                    // The new choice pairs the label with the allocated channel, so later
                    // selections map back to it.
                    this.channelChoice.addChoice(label, channel);
                } else {
                    Alert conflictAlert = new Alert(Messages.getString(14), Messages.getString(15), null, null);
                    this.display.setCurrent(conflictAlert);

                    try {
                        // The calling thread waits one second while the alert is up, then this
                        // form is shown again below.
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                    }
                }
            } else {
                byte channel;
                // No selection (-1) and the drum channel 9 are left unchanged.
                if ((channel = this.channelChoice.selectedValue()) != -1 && channel != 9) {
                    this.channelChoice.replaceChoice(this.channelChoice.getSelectedIndex(), label, channel);
                    this.song.setInstrument(channel, program - 1);
                }
            }

            // Both the add and replace paths end back on this form.
            this.display.setCurrent(this);
        }
    }

    /**
     * Handles commands from this form and from the instruments form, the tempo list and other
     * screens that use this as their listener.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int value;
        // Any command first applies a gauge move by the user, scaled from 0..10 to a percent. If it
        // cannot be applied (no note at that tick, or no channel left), the gauge is reset to 0.
        if ((value = this.positionGauge.getValue()) != this.gaugeValue) {
            byte channel;
            channel = this.channelChoice.selectedValue();
            // Stored, so the move is applied once and not again for a later selection.
            this.gaugeValue = (byte) value;

            try {
                // The 0..10 gauge becomes a percent, for example 5 * 100 / 10 = 50.
                this.song.setPositionPercent(this.positionGauge.getValue() * 100 / 10, channel);
            } catch (RuntimeException ex) {
                this.positionGauge.setValue(0);
            }
        }

        // Playing happens only for Play on this form itself; the same Play on the instruments form
        // is handled by the item handler.
        if (command == playCommand && displayable == this) {
            try {
                // Starts at the tick of the scroll column, for example column 8 at 30 ticks starts
                // at 240.
                this.model.play(this.song, PatternCanvas.scrollColumn * Messages.ticksPerColumn);
            } catch (Exception ex) {
                // Failures go to a modal-free alert instead of escaping the handler.
                showError("" + ex);
            }
        } else {
            // Back from the instruments form or another sub-screen stops playback and returns
            // here.
            if (command == OptionsScreen.backCommand) {
                this.model.stop();
                this.display.setCurrent(this);
                return;
            }

            // The stop command is only on screen while PlayerBase shows it during playback.
            if (command == stopCommand) {
                this.model.stop();
                return;
            }

            if (command == editCommand) {
                byte channel;
                // -1 means no channel is selected; an alert shows that value instead of opening an
                // editor.
                if ((channel = this.channelChoice.selectedValue()) == -1) {
                    Alert channelAlert = new Alert("CompositionForm", "getChannelFromInstrumName=" + channel, null, null);
                    this.display.setCurrent(channelAlert);
                } else {
                    // Channel 9 uses the drum Keyboard, built once per loaded song because run
                    // resets it.
                    if (channel == 9) {
                        if (this.drumTool == null) {
                            this.drumTool = new Keyboard(this.mainApp, this.song);
                        }
                        this.currentTool = this.drumTool;
                    } else {
                        // A single piano roll is reused and switched to the selected channel.
                        if (this.pianoRoll == null) {
                            this.pianoRoll = new PianoRollCanvas(this.mainApp, this.song, channel);
                        } else {
                            this.pianoRoll.setSelectedTrack(channel);
                        }

                        this.currentTool = this.pianoRoll;
                    }

                    this.display.setCurrent(this.currentTool);
                    // Redraw runs after the editor becomes current.
                    this.currentTool.redraw();
                }
            } else if (command == this.addCommand) {
                // The add and instrument commands share one lazily built form and differ only in the
                // addMode flag read in the item handler.
                if (this.instrumentsForm == null) {
                    this.instrumentsForm = this.buildInstrumentsForm();
                }

                addMode = true;
                this.display.setCurrent(this.instrumentsForm);
            } else {
                if (command == this.instrumentCommand) {
                    if (this.instrumentsForm == null) {
                        this.instrumentsForm = this.buildInstrumentsForm();
                    }

                    addMode = false;
                    this.display.setCurrent(this.instrumentsForm);
                    return;
                }

                if (command == this.removeCommand) {
                    byte channel = this.channelChoice.selectedValue();
                    // The choice, the instrument (set to -127, the empty mark) and every note of
                    // the channel from tick 0 to Integer.MAX_VALUE are removed.
                    this.channelChoice.removeChoice(this.channelChoice.getSelectedIndex());
                    this.song.setInstrument(channel, -127);
                    this.song.clearNotes(0, Integer.MAX_VALUE, channel, (byte) -1, Byte.MAX_VALUE);
                    return;
                }

                if (command == this.tempoCommand) {
                    // A new tempo list is built each time, so it reflects the song's current
                    // events.
                    EventList tempoList = new EventList(this.song, this.model, this);
                    this.display.setCurrent(tempoList);
                } else if (command == this.volumeCommand) {
                    // The volume form gets the channel numbers behind the choice, in the same
                    // order as its labels.
                    VolumeForm volumeForm = new VolumeForm(this.song, this.channelChoice.getValues(), this.model, this);
                    this.display.setCurrent(volumeForm);
                } else if (command == this.meterCommand) {
                    // Time signature form: numerator up to 2 characters, denominator field 1
                    // character, both numeric.
                    Form meterForm = new Form(Messages.getString(72));
                    TextField numeratorField = new TextField(Messages.getString(73), (song.getNumerator() + ""), 2, TextField.NUMERIC);
                    meterForm.append(numeratorField);
                    TextField denominatorField = new TextField(Messages.getString(74), song.getDenominator() + "", 1, TextField.NUMERIC);
                    meterForm.append(denominatorField);
                    meterForm.append(MixerMain.createStringItem(Messages.getString(76), StringItem.BUTTON));
                    meterForm.addCommand(okCommand);
                    meterForm.addCommand(OptionsScreen.backCommand);
                    // OK and Back on the meter form go to SizeFormListener, which holds both
                    // fields.
                    meterForm.setCommandListener(new SizeFormListener(this, numeratorField, denominatorField));
                    this.model.display.setCurrent(meterForm);
                } else if (command == exitCommand) {
                    // Leaving the song is handed to the main app.
                    this.mainApp.leaveSong();
                    return;
                }

            }
        }
    }

    /**
     * The new title is shown immediately, while the save runs on its own thread.
     */
    public final void save(String name) {
        this.setTitle(name);
        // The name is also handed to the thread that saves the song.
        SaveThread thread = new SaveThread(this, name);
        thread.start();
    }

    public final String getSongTitle() {
        return this.song.getName();
    }

    /**
     * Static, using MixerMain.display, so it works without a form instance; string 12 is used as
     * both the title and the first line of the message.
     */
    public static void showError(String msg) {
        Alert errorAlert = new Alert(Messages.getString(12), Messages.getString(12) + "\n" + msg, null, null);
        MixerMain.display.setCurrent(errorAlert);
    }

    /**
     * Builds 16 popup groups of 8 programs numbered 1..128, where program = slot + group*8 + 1,
     * for example group 2 slot 3 gives 20. Each group carries Play and OK handled by the item
     * handler.
     */
    private Form buildInstrumentsForm() {
        ChoiceGroup[] groups = new ChoiceGroup[16];

        for (int group = 0; group < 16; group++) {
            String[] choices = new String[8];

            for (int slot = 0; slot < 8; slot++) {
                int programNumber = slot + (group << 3) + 1;
                choices[slot] = programNumber + " " + Messages.getInstrumentString(programNumber);
            }

            // Group titles use instrument strings 129 to 144.
            groups[group] = new ChoiceGroup(Messages.getInstrumentString(group + 129), ChoiceGroup.POPUP, choices, null);
            groups[group].addCommand(playCommand);
            groups[group].addCommand(okCommand);
            groups[group].setItemCommandListener(this);
        }

        Form form = new Form(Messages.getString(75), groups);
        // The extra item carries only OK, and its OK goes through the non-ChoiceGroup path of the
        // item handler.
        Item item = new StringItem(Messages.getInstrumentString(0), null);
        item.addCommand(okCommand);
        item.setItemCommandListener(this);
        form.append(item);

        form.addCommand(OptionsScreen.backCommand);
        // Only Back is on the form itself, and it goes to the form handler.
        form.setCommandListener(this);
        return form;
    }

    /**
     * These static accessors give same-package helpers access to the private fields.
     */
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
