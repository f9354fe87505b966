/*
 * Tests EditModel's reading and writing of Standard MIDI Files against the bytes from midiFile,
 * with the record-store storage in place of the device's own. load writes the bytes under t.mid
 * and reads them back through the model. saved writes a song through saveSong and returns its
 * single record. The static storage is set before each test and cleared after, so that getStorage
 * later creates its own again.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of reading and writing Standard MIDI Files that loading, saving and playing rest on. */
public class MidiFileTest extends MidletTest {
    EditModel model;

    @Before
    public void recordStores() {
        EditModel.storage = new RecordStream();
        model = app.getModel();
    }

    @After
    public void back() {
        EditModel.storage = null;
    }

    Song load(byte[] midi) throws IOException {
        // Deleted first, as EditModel.store does for every storage but FileConnectionStorage.
        EditModel.storage.delete("t.mid");
        int handle = EditModel.storage.open("t.mid", true);
        EditModel.storage.writeBytes(handle, midi, 0, midi.length);
        EditModel.storage.close(handle);
        return model.load("t.mid");
    }

    byte[] saved(Song song) throws Exception {
        model.saveSong(song, "s.mid");
        RecordStore store = RecordStore.openRecordStore("s.mid", false);
        assertEquals("a second save replaces the first", 1, store.getNumRecords());
        byte[] midi = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return midi;
    }

    @Test
    public void loadReadsProgramsVolumesMetaAndSysexAndSaveWritesThemBack() throws Exception {
        Song song = load(midiFile());
        assertEquals("t.mid", song.getName());
        assertEquals(96, song.getResolution());
        assertEquals(40, song.getInstrument(2));
        assertEquals(-1, song.getInstrument(9));
        assertEquals(-127, song.getInstrument(3));
        // Controller 7 with value 100 is kept as (100 + 1) / 2 = 50, and write doubles it back to
        // 100.
        assertEquals(50, song.getVolumes()[2]);
        assertEquals(3, song.getNumerator());
        assertEquals(2, song.getDenominator());
        String meta = "";
        for (Cell c = song.channels[0].getFirst(); c != null; c = c.next)
            meta += c.position + ":" + (((SysexEvent) c).data[0] & 0xff) + ":" + ((SysexEvent) c).data.length + " ";
        // Tempo, sysex, the name and the time signature, which cells at one tick keep in this order.
        assertEquals("0:255:6 0:240:5 0:255:5 0:255:7 ", meta);

        // The first save leaves a record for the second to replace, which saved checks by counting
        // records.
        saved(song);
        byte[] midi = saved(song);
        assertEquals(notes(midiFile()), notes(midi));
        Song again = load(midi);
        assertEquals(40, again.getInstrument(2));
        assertEquals(50, again.getVolumes()[2]);
        assertEquals(3, again.getNumerator());
        assertEquals(96, again.getResolution());
    }

    @Test
    public void aNoteStillSoundingAtTheEndEndsThereAndAZeroLengthNoteKeepsItsOrder() throws Exception {
        byte[] midi = midiFile();
        // The last note-off turns into one for key 112, and the track ends 96 ticks after it: the
        // note 65 at 336 runs to the end of the track, 480.
        midi[midi.length - 6] = 0x70;
        midi[midi.length - 4] = 96;
        Song song = load(midi);
        Cell last = song.channels[2].seek(336);
        assertEquals(65, last.pitch);
        // 480 minus 336 is 144: readTrack ends a note still sounding at the track's last tick.
        assertEquals(144, last.duration);

        song.addEvent(400, (byte) 2, (byte) 70, (byte) 80, 0, false);
        // The first seven note events come from the notes up to the note-on of 65 at 336. The
        // zero-length note's off gets order 3, after its on's 2, so at tick 400 the on is written
        // first.
        assertEquals(Arrays.asList("400:92:70:80", "400:82:70:0"), notes(saved(song)).subList(7, 9));
    }

    @Test
    public void filesThatAreNotMidiOrCutShortOrTimedInFramesAreRefused() throws Exception {
        byte[] midi = midiFile();
        for (byte[] bad : new byte[][] {"not a song".getBytes(), Arrays.copyOf(midi, midi.length - 20),
                smpte(midi)}) {
            try {
                load(bad);
                fail("refused: " + new String(bad, 0, 4));
            } catch (IOException expected) {
            }
        }
    }

    static byte[] smpte(byte[] midi) {
        byte[] copy = midi.clone();
        // Byte 12 is the high byte of the division; 0xe7 takes it above 0x7fff, which load
        // refuses.
        copy[12] = (byte) 0xe7;
        return copy;
    }
}
