/*
 * Drives the mixer form, opened on the test song, through its channel, tempo, meter, volume and
 * position commands, and checks both the visible channel list and the Song behind it. Every test
 * calls open() first. It loads the song through PlaybackTest.song() and keeps the form and its
 * Song in shared fields. confirm() goes through the instrument form: it presses a command, waits
 * for the Form that comes up, may select an entry in one of its items, and then sends OK to the
 * mixer form. Screens change through the display, so each press is followed by a waitFor for the
 * screen it should bring up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The mixer form's channel commands on the test song: Violin on channel 2, and the drums. */
public class MixerChannelTest extends MidletTest {
    /**
     * Set by open(); reassigned when a test reopens a saved copy of the song.
     */
    MixerForm form;
    /**
     * The model shown by form; programs, volumes and notes are checked here rather than through
     * the list's text.
     */
    Song song;

    /**
     * Must run first in each test: both fields are null until it does, and song() also puts the
     * spy player in place.
     */
    void open() throws Exception {
        form = PlaybackTest.song();
        song = MixerForm.getSong(form);
    }

    /**
     * Item 0 of the mixer form is the channel list; item 1 is the position Gauge.
     */
    ChoiceGroup channels() {
        return (ChoiceGroup) form.get(0);
    }

    /** Opens the instrument form with the command and confirms the item's selected entry. */
    void confirm(String command, int group, int entry) throws Exception {
        press(form, command(form, command));
        Form instruments = waitFor(Form.class);
        Item item = instruments.get(group);
        // An entry of -1 skips the selection, so the item is confirmed as the form shows it.
        if (entry >= 0) ((ChoiceGroup) item).setSelectedIndex(entry, true);
        // OK goes to the mixer form, not the instrument form, with the item as the source, so the
        // mixer form can read the chosen entry from it.
        form.commandAction(MixerForm.okCommand, item);
    }

    @Test
    public void editOpensThePianoRollOrTheDrumKeyboardAndRetargetsTheRoll() throws Exception {
        open();
        // Row 0 is Violin, the track on channel 2, so the piano roll targets track index 2.
        PatternCanvas roll = PlaybackTest.edit(form, 0);
        assertTrue(roll instanceof PianoRollCanvas);
        assertEquals(2, roll.trackIndex);
        PlaybackTest.keys(roll, -7);
        waitFor(form);
        // The added program takes channel 0 and shows up as row 2, which is why editing row 2
        // later finds track index 0.
        confirm("Add", 0, 0);
        waitFor(form);
        PatternCanvas drums = PlaybackTest.edit(form, 1);
        assertTrue(drums instanceof Keyboard);
        PlaybackTest.keys(drums, -7);
        waitFor(form);
        // The same roll instance comes back for the new row and is retargeted, not rebuilt.
        assertSame(roll, PlaybackTest.edit(form, 2));
        assertEquals(0, roll.trackIndex);
    }

    @Test
    public void hostKeysPickTheChannelThatEditOpens() throws Exception {
        open();
        // Saving and reopening the song makes the list come from the file, now with the channel-5
        // track that song() added.
        app.getModel().saveSong(song, "/e/three.mid");
        form = SongStorageTest.open("e/", "three.mid");
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Key codes go to the host's display access rather than to the form, as hardware keys
        // would; after them, row 1 is selected.
        for (int key : new int[] {-2, -5}) {
            host.keyPressed(key);
            host.keyReleased(key);
        }
        // Runs an empty task through ui(), here only as a pause so the key presses take effect
        // before the checks.
        ui(new Runnable() {
            public void run() {
            }
        });
        assertEquals("Violin;Music Box;Drum kit;", SongStorageTest.channels(form));
        assertEquals(1, channels().getSelectedIndex());
        press(form, command(form, "Edit"));
        // Row 1 is Music Box on channel 5, so Edit opens the roll on track 5.
        assertEquals(5, waitFor(PianoRollCanvas.class).trackIndex);
    }

    @Test
    public void addTakesAFreeChannelTheDrumsChannelNineAndTellsAConflictWhenFull() throws Exception {
        open();
        // The list shows the program 1-based ("2 Bright Acoustic Piano") while the song stores 1
        // for channel 0.
        confirm("Add", 0, 1);
        assertEquals("2 Bright Acoustic Piano", channels().getString(2));
        assertEquals(1, song.getInstrument(0));

        channels().setSelectedIndex(1, true);
        press(form, command(form, "Remove"));
        // Group 16 is the drum-kit item; with nothing selected, OK puts the drums back on channel
        // 9 with program -1.
        confirm("Add", 16, -1);
        assertEquals("Drum kit", channels().getString(2));
        assertEquals(-1, song.getInstrument(9));

        // Three rows plus twelve adds make 15; the next add is the one refused.
        for (int i = 0; i < 12; i++) confirm("Add", 0, 1);
        assertEquals(15, channels().size());
        // confirm() waits for the instrument form, but the refusal comes as an Alert, so the call
        // runs on its own thread with its exceptions dropped while this thread checks the alert.
        Thread full = new Thread() {
            public void run() {
                try {
                    confirm("Add", 0, 1);
                } catch (Exception e) {
                }
            }
        };
        full.start();
        assertEquals("No free channel", waitFor(Alert.class).getString());
        // Joined before the count check, so the refused add has finished and the list has gained
        // no row.
        full.join();
        assertEquals(15, channels().size());
    }

    @Test
    public void changeReplacesTheProgramButNeverTheDrums() throws Exception {
        open();
        confirm("Instrument", 0, 3);
        assertEquals("4 Honky-tonk Piano", channels().getString(0));
        assertEquals(3, song.getInstrument(2));
        channels().setSelectedIndex(1, true);
        // The same change on the drum row leaves both the row text and channel 9's program at -1
        // untouched.
        confirm("Instrument", 0, 3);
        assertEquals("Drum kit", channels().getString(1));
        assertEquals(-1, song.getInstrument(9));
    }

    @Test
    public void removeDropsTheChannelItsProgramAndNotes() throws Exception {
        open();
        // Row 0, Violin on channel 2, is removed: the program reads -127 and the channel's note
        // list is emptied.
        press(form, command(form, "Remove"));
        assertEquals(1, channels().size());
        assertEquals(-127, song.getInstrument(2));
        assertEquals(0, song.channels[2].size());
        // The second remove takes the drums, leaving the list empty for the checks below.
        press(form, command(form, "Remove"));
        // With no channel, OK on a program previews it alone.
        press(form, command(form, "Instrument"));
        form.commandAction(MixerForm.playCommand, waitFor(Form.class).get(0));
        // Eight notes, the same sample the instrument preview plays in PlaybackTest for a channel
        // without notes.
        assertEquals(8, notes(PlaybackTest.spy.played()).size());
        ((Gauge) form.get(1)).setValue(3);
        press(form, command(form, "Edit"));
        // Edit with an empty list shows this alert text and resets the gauge from 3 to 0.
        assertEquals("getChannelFromInstrumName=-1", waitFor(Alert.class).getString());
        assertEquals(0, ((Gauge) form.get(1)).getValue());
        press(form, MixerForm.exitCommand);
        waitFor(MixerMain.iconsMenu);
    }

    @Test
    public void tempoListInsertsEditsAndDeletesButKeepsTheLast() throws Exception {
        open();
        press(form, command(form, "Tempo"));
        EventList tempos = waitFor(EventList.class);
        // The song starts with a single tempo of 100 at position 0:0:0.
        assertEquals("0:0:0 - 100", tempos.getString(0));
        press(tempos, command(tempos, "New"));
        Form edit = waitFor(Form.class);
        ((TextField) edit.get(0)).setString("2");
        ((TextField) edit.get(1)).setString("120");
        press(edit, MixerForm.okCommand);
        waitFor(tempos);
        // Two beats of 288 ticks in 3/4: 576 ticks, bar 2.
        assertEquals("2:0:0 - 120", tempos.getString(1));
        tempos.setSelectedIndex(1, true);
        // SELECT_COMMAND on a row opens it for editing with its tempo filled in.
        press(tempos, List.SELECT_COMMAND);
        edit = waitFor(Form.class);
        assertEquals("120", ((TextField) edit.get(1)).getString());
        ((TextField) edit.get(1)).setString("90");
        press(edit, MixerForm.okCommand);
        waitFor(tempos);
        // Editing replaces the row in place, so the count stays at 2.
        assertEquals(2, tempos.size());
        assertEquals("2:0:0 - 90", tempos.getString(1));

        // A tempo of 0 or none changes nothing, and the list comes back.
        press(tempos, List.SELECT_COMMAND);
        edit = waitFor(Form.class);
        ((TextField) edit.get(1)).setString("0");
        // The 0 is refused and the row keeps 90.
        press(edit, MixerForm.okCommand);
        waitFor(tempos);
        press(tempos, command(tempos, "New"));
        edit = waitFor(Form.class);
        ((TextField) edit.get(1)).setString("");
        press(edit, MixerForm.okCommand);
        waitFor(tempos);
        assertEquals(2, tempos.size());
        assertEquals("2:0:0 - 90", tempos.getString(1));

        press(tempos, command(tempos, "Delete"));
        // Two deletes on two rows leave one: the last tempo cannot be deleted.
        press(tempos, command(tempos, "Delete"));
        assertEquals(1, tempos.size());
        press(tempos, MixerForm.exitCommand);
        waitFor(form);
    }

    @Test
    public void timeSignatureIsSetAndLettersLeaveIt() throws Exception {
        open();
        press(form, command(form, "Meter"));
        Form meter = waitFor(Form.class);
        assertEquals("Time signature", meter.getTitle());
        // The test song is in 3/4, so the numerator field starts at 3.
        assertEquals("3", ((TextField) meter.get(0)).getString());
        ((TextField) meter.get(0)).setString("6");
        ((TextField) meter.get(1)).setString("3");
        press(meter, MixerForm.okCommand);
        assertEquals(6, song.getNumerator());
        assertEquals(3, song.getDenominator());
        ((TextField) meter.get(0)).setString("");
        // The empty numerator is refused; the song keeps 6 and the form returns to the mixer.
        press(meter, MixerForm.okCommand);
        waitFor(form);
        assertEquals(6, song.getNumerator());
    }

    @Test
    public void volumeFormKeepsOnConfirmAndRestoresOnBack() throws Exception {
        open();
        press(form, command(form, "Volume"));
        VolumeForm volumes = waitFor(VolumeForm.class);
        ((Gauge) volumes.get(1)).setValue(4);
        press(volumes, MixerForm.okCommand);
        // The gauge step of 4 is stored as volume 16 in channel 2's slot, and reopening shows 4
        // again.
        assertEquals(16, song.getVolumes()[2]);
        waitFor(form);
        press(form, command(form, "Volume"));
        volumes = waitFor(VolumeForm.class);
        assertEquals(4, ((Gauge) volumes.get(1)).getValue());
        ((Gauge) volumes.get(1)).setValue(12);
        ((ChoiceGroup) volumes.get(0)).setSelectedIndex(0, true);
        press(volumes, MixerForm.playCommand);
        // Back discards the move to 12 and the changed choice: channel 2 stays at 16 and channel 9
        // stays audible.
        press(volumes, OptionsScreen.backCommand);
        assertEquals(16, song.getVolumes()[2]);
        assertTrue(song.isAudible(9));
    }

    @Test
    public void gaugeSetsTheEditorsColumnAndExitReturnsToTheMenu() throws Exception {
        open();
        ((Gauge) form.get(1)).setValue(3);
        press(form, command(form, "Meter"));
        // The move is applied once: it does not follow the selection to the drums, which have no
        // notes.
        channels().setSelectedIndex(1, true);
        press(form, command(form, "Meter"));
        // Changing the selection and running a command again leaves the gauge at 3.
        assertEquals(3, ((Gauge) form.get(1)).getValue());
        PatternCanvas roll = PlaybackTest.edit(form, 0);
        // 30% of 432 ticks falls in the note at 144, column 12.
        assertEquals(12, PatternCanvas.scrollColumn);
        // 36 columns of 12 ticks is 432 ticks, the song's whole length, so leaving the roll sets
        // the gauge to its full 10.
        PatternCanvas.scrollColumn = 36;
        PlaybackTest.keys(roll, -7);
        waitFor(form);
        assertEquals(10, ((Gauge) form.get(1)).getValue());

        press(form, MixerForm.exitCommand);
        waitFor(MixerMain.iconsMenu);
        assertEquals("Play mode", ((List) MixerMain.iconsMenu).getString(6));
        // Action 1 brings the open mixer form back from the menu.
        app.actionPerformed(1);
        waitFor(form);
    }
}
