/*
 * Checks the MIDI that each play action hands the player. song() opens the test song through the
 * file chooser, adds a channel-5 note and puts a SpyPlayer in the model. Each check then reads the
 * last hand-over back through spy.played(), whether it was bytes or a URL. programs() and the
 * shared notes() helper turn those bytes into strings, and edit() and keys() drive the editor
 * canvases. The last test swaps in the three player classes in place of the spy; MixerChannelTest
 * reuses song(), edit(), keys() and spy.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Playback of the song, a track, a note and an instrument: the MIDI each of them hands the player. */
public class PlaybackTest extends MidletTest {

    /** Records what the model hands the player. */
    static class SpyPlayer extends PlayerBase {
        /**
         * After a play, one of data and url is set: playUrl clears data and playData clears url,
         * so played() knows which to return.
         */
        byte[] data;
        String url;
        /**
         * Set by stop(); playUrl resets it.
         */
        boolean stopped;

        void playUrl(String url) {
            this.url = url;
            data = null;
            stopped = false;
        }

        void playData(byte[] data) {
            this.data = data;
            url = null;
        }

        void stop() {
            stopped = true;
        }

        /** The MIDI handed over, read back through the storage for a URL as MidiPlayer2 does. */
        byte[] played() throws Exception {
            // For a URL, the bytes are read through the model's storage one at a time until read()
            // returns -1.
            if (url == null) return data;
            InputStream in = EditModel.getStorage().openStream(url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) out.write(b);
            in.close();
            return out.toByteArray();
        }
    }

    /**
     * Replaced on each song() call; MixerChannelTest reads previews from it too.
     */
    static SpyPlayer spy;

    /** Opens the test song, with a second track on channel 5, and puts a spy in the player's place. */
    static MixerForm song() throws Exception {
        // Writes the test MIDI under the root's e folder first, so the chooser can list and open
        // it.
        SongStorageTest.put("e/play.mid", midiFile());
        MixerForm form = SongStorageTest.open("e/", "play.mid");
        Song song = MixerForm.getSong(form);
        // Channel 5 gets program 10 and one note at tick 24, key 70, velocity 80; song playback
        // shows it as 24:95:70:80 and the saved-volume play as 5:10;.
        song.setInstrument(5, 10);
        song.addEvent(24, (byte) 5, (byte) 70, (byte) 80, 0, false);
        spy = new SpyPlayer();
        spy.screen = form;
        app.getModel().player = spy;
        return form;
    }

    /**
     * Reads only the first track and lists each program change as channel:program and each
     * controller-7 volume as channel@value, so "2:40;2@100;" is program 40 and volume 100 on
     * channel 2.
     */
    static String programs(byte[] midi) throws Exception {
        javax.sound.midi.Track track = javax.sound.midi.MidiSystem.getSequence(new java.io.ByteArrayInputStream(midi)).getTracks()[0];
        String text = "";
        for (int i = 0; i < track.size(); i++) {
            byte[] m = track.get(i).getMessage().getMessage();
            // A high nibble of 0xC0 marks a program change, and the low four bits give the
            // channel.
            if ((m[0] & 0xf0) == 0xc0) text += (m[0] & 15) + ":" + m[1] + ";";
            if ((m[0] & 0xf0) == 0xb0 && m[1] == 7) text += (m[0] & 15) + "@" + m[2] + ";";
        }
        return text;
    }

    /**
     * Selects the row, presses Edit, then polls up to 200 times at 50 ms, about 10 s, for a
     * PatternCanvas; a timeout fails at the cast.
     */
    static PatternCanvas edit(MixerForm form, int row) throws Exception {
        ((ChoiceGroup) form.get(0)).setSelectedIndex(row, true);
        press(form, command(form, "Edit"));
        for (int i = 0; i < 200 && !(current() instanceof PatternCanvas); i++) Thread.sleep(50);
        return (PatternCanvas) current();
    }

    /**
     * Each code is pressed and released in its own ui() task, one code after another.
     */
    static void keys(final PatternCanvas canvas, final int... codes) throws Exception {
        for (final int code : codes)
            ui(new Runnable() {
                public void run() {
                    canvas.keyPressed(code);
                    canvas.keyReleased(code);
                }
            });
    }

    @Test
    public void mixerPlayStartsAtTheGaugeAndStopStops() throws Exception {
        MixerForm form = song();
        ((Gauge) form.get(1)).setValue(5);
        press(form, MixerForm.playCommand);
        // The song's length counts its last cell, the end of the note at 384, with the note's 48
        // ticks: half of 432 falls in the last note, at 336, which is column 28 of 12 ticks.
        assertEquals(28, PatternCanvas.scrollColumn);
        // Only the last note is handed over, moved to start at tick 0.
        assertEquals(Arrays.asList("0:92:65:93", "48:82:65:0"), notes(spy.played()));
        press(form, MixerForm.stopCommand);
        assertTrue(spy.stopped);
    }

    @Test
    public void editorKeyOnePlaysFromTheFirstVisibleColumnOrStops() throws Exception {
        PatternCanvas canvas = edit(song(), 0);
        // Column 8 is tick 96, so the notes from there on are handed over, moved so the first
        // starts at 0.
        PatternCanvas.scrollColumn = 8;
        keys(canvas, Canvas.KEY_NUM1);
        assertEquals(Arrays.asList("0:92:62:91", "48:82:62:0", "48:92:64:92", "96:82:64:0", "240:92:65:93", "288:82:65:0"), notes(spy.played()));
        // With playing set, the same key stops instead of playing.
        MixerForm.playing = true;
        keys(canvas, Canvas.KEY_NUM1);
        MixerForm.playing = false;
        assertTrue(spy.stopped);
    }

    @Test
    public void playSubmenuPlaysSongOrTrackFromStartOrHereAndStops() throws Exception {
        PatternCanvas canvas = edit(song(), 0);
        PatternCanvas.scrollColumn = 20;
        // Each extra -2 before the final -5 selects a different entry; this first one plays the
        // whole song: 10 notes, including channel 5's note at 24.
        keys(canvas, -6, -5, -5);
        assertEquals(10, notes(spy.played()).size());
        assertTrue(notes(spy.played()).contains("24:95:70:80"));
        keys(canvas, -6, -5, -2, -5);
        // Column 20 is tick 240, so the note at 336 plays at 96; channel 5's note at 24 lies
        // earlier and drops out.
        assertEquals(Arrays.asList("96:92:65:93", "144:82:65:0"), notes(spy.played()));
        keys(canvas, -6, -5, -2, -2, -5);
        // Playing the track from the start matches the file's own notes, which lack the note
        // song() added.
        assertEquals(notes(midiFile()), notes(spy.played()));
        keys(canvas, -6, -5, -2, -2, -2, -5);
        assertEquals(Arrays.asList("96:92:65:93", "144:82:65:0"), notes(spy.played()));
        keys(canvas, -6, Canvas.KEY_NUM0);
        assertEquals(notes(midiFile()), notes(spy.played()));
        keys(canvas, -6, Canvas.KEY_NUM9);
        // The 9 shortcut gives the same two notes from column 20.
        assertEquals(2, notes(spy.played()).size());
        keys(canvas, -6, -5, -2, -2, -2, -2, -5);
        assertTrue(spy.stopped);
    }

    @Test
    public void keyThreePreviewsTheNoteWithTheTrackProgramOrOnTheDrumChannel() throws Exception {
        MixerForm form = song();
        PatternCanvas canvas = edit(form, 0);
        keys(canvas, Canvas.KEY_NUM3);
        // The preview carries the track's program, 40, but is sent on channel 0 with a note 120
        // ticks long.
        assertEquals("0:40;", programs(spy.played()));
        assertEquals(Arrays.asList("0:90:60:100", "120:80:60:0"), notes(spy.played()));
        keys(canvas, -7);
        waitFor(form);
        canvas = edit(form, 1);
        assertTrue(canvas instanceof Keyboard);
        keys(canvas, Canvas.KEY_NUM3);
        // On the drum keyboard the preview goes out on channel 9 with key 27.
        assertEquals(Arrays.asList("0:99:27:100", "120:89:27:0"), notes(spy.played()));
    }

    @Test
    public void instrumentFormPreviewsOnTheChannelsNotesOrAsASample() throws Exception {
        MixerForm form = song();
        press(form, command(form, "Instrument"));
        Form instruments = waitFor(Form.class);
        ChoiceGroup pianos = (ChoiceGroup) instruments.get(0);
        pianos.setSelectedIndex(3, true);
        form.commandAction(MixerForm.playCommand, pianos);
        // With Violin selected, the preview plays channel 2's own notes, with the chosen program 3
        // and volume 100.
        assertEquals("2:3;2@100;", programs(spy.played()));
        assertEquals(notes(midiFile()), notes(spy.played()));
        press(form, command(form, "Add"));
        form.commandAction(MixerForm.playCommand, pianos);
        // After Add, the channel has no notes, so the preview is an 8-note sample on channel 0.
        assertEquals("0:3;", programs(spy.played()));
        assertEquals(8, notes(spy.played()).size());
    }

    @Test
    public void volumeFormPlaysWithItsVolumesAndSolosAndStops() throws Exception {
        MixerForm form = song();
        press(form, command(form, "Volume"));
        VolumeForm volumes = waitFor(VolumeForm.class);
        ((Gauge) volumes.get(1)).setValue(8);
        ((ChoiceGroup) volumes.get(3)).setSelectedIndex(0, true);
        press(volumes, MixerForm.playCommand);
        // Channel 9 is soloed, so channels 2 and 5 are left out.
        assertEquals("9@64;", programs(spy.played()));
        assertTrue(notes(spy.played()).isEmpty());
        press(volumes, MixerForm.playSavedCommand);
        // The saved volumes, with no solo, give all three channels: 2 at 100, 5 and 9 at 64.
        assertEquals("2:40;2@100;5:10;5@64;9@64;", programs(spy.played()));
        press(volumes, MixerForm.stopCommand);
        assertTrue(spy.stopped);
    }

    @Test
    public void eachPlayerPlaysWhatItIsHanded() throws Exception {
        // MMAPI under the host: the URL is read back through the storage.
        MixerForm form = song();
        MidiPlayer2 mmapi = new MidiPlayer2();
        mmapi.screen = form;
        app.getModel().player = mmapi;
        app.getModel().play(MixerForm.getSong(form), 0);
        // MidiPlayer2 keeps its Player in a private field, read by reflection: STARTED after play,
        // null after stop.
        java.lang.reflect.Field field = MidiPlayer2.class.getDeclaredField("player");
        field.setAccessible(true);
        assertEquals(Player.STARTED, ((Player) field.get(mmapi)).getState());
        mmapi.stop();
        assertNull(field.get(mmapi));

        // The Siemens player tells its listener start and end; the Samsung clip plays a record.
        MidiPlayer siemens = new MidiPlayer();
        siemens.screen = form;
        siemens.playData(midiFile());
        assertTrue(MixerForm.playing);
        // playData sets MixerForm.playing at once; the loop waits up to 5 s for the end of the
        // media to clear it.
        for (int i = 0; i < 100 && MixerForm.playing; i++) Thread.sleep(50);
        assertFalse("endOfMedia", MixerForm.playing);
        System.setProperty("siemens.drive.a", new File(root, "e").getPath());
        siemens.playUrl("file://play.mid");
        try {
            siemens.playUrl("file://missing.mid");
            fail("a missing file does not play");
        } catch (java.io.IOException expected) {
        }
        siemens.stop();
        // Bytes its manager refuses play nothing.
        siemens.playData("not a song".getBytes());
        assertFalse(MixerForm.playing);

        SoundPlayer samsung = new SoundPlayer();
        samsung.screen = form;
        // The clip reads from a record store, so the MIDI is stored as clip.mid and played through
        // the path songs/clip.mid.
        RecordStore store = RecordStore.openRecordStore("clip.mid", true);
        store.addRecord(midiFile(), 0, midiFile().length);
        store.closeRecordStore();
        samsung.playUrl("songs/clip.mid");
        assertTrue(MixerForm.playing);
        samsung.stop();
        assertFalse(MixerForm.playing);
        try {
            samsung.playData("not a song".getBytes());
            fail("the clip takes only MIDI");
        } catch (IllegalArgumentException expected) {
        }
    }
}
