import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts MixerMain once per test JVM in MicroEmulator's headless host, as the start command does
 * in the window: FileConnection on, the phone's card e: under the host's filesystem folder, and
 * the ALSA null device so that the sequencer plays without a sound card.
 */
public abstract class MidletTest {
    static MixerMain app;
    static File root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Each test class runs in a JVM of its own, and the MIDlet is started only once in it.
        if (app != null) return;
        File home = new File(System.getProperty("user.home"));
        root = new File(home, ".microemulator/filesystem");
        new File(root, "e:").mkdirs();
        new File(root, "e").mkdirs();
        FileOutputStream alsa = new FileOutputStream(new File(home, ".asoundrc"));
        alsa.write("pcm.!default {\n type null\n}\nctl.!default {\n type hw\n card 0\n}\n".getBytes());
        alsa.close();
        // --impl registers the FileConnection implementation, and the host runs without a window.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "MixerMain"});
        app = (MixerMain) MixerMain.midlet;
    }

    /** Each test starts at the main menu (menu action 10). */
    @Before
    public void toMenu() throws Exception {
        // Menu action 10 returns to the main menu, so every test starts from the same screen.
        app.actionPerformed(10);
        waitFor(MixerMain.iconsMenu);
    }

    /** Waits for the song being loaded to show in its mixer form. */
    static MixerForm loaded() throws Exception {
        // Waits up to ten seconds for the form to hold a second item.
        for (int i = 0; i < 200 && MixerMain.compositionForm.size() < 2; i++) Thread.sleep(50);
        // An empty serial call returns only after the events queued before it have run.
        ui(new Runnable() {
            public void run() {
            }
        });
        waitFor(MixerMain.compositionForm);
        return MixerMain.compositionForm;
    }

    static Displayable current() {
        return MixerMain.display.getCurrent();
    }

    /** Waits up to ten seconds for a screen of exactly that class to be current. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        // Only the exact class matches, not a subclass.
        for (int i = 0; i < 200 && (current() == null || current().getClass() != type); i++) Thread.sleep(50);
        if (current() == null || current().getClass() != type) throw new AssertionError("expected " + type.getName() + ", got " + current());
        return type.cast(current());
    }

    /** Waits up to ten seconds for the screen to be current. */
    static void waitFor(Object screen) throws InterruptedException {
        for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(50);
        assertSame(screen, current());
    }

    /** Presses the command on the screen, as its listener gets it. */
    static void press(Displayable screen, Command command) throws Exception {
        // MicroEmulator keeps the listener in a private field. The call runs on the test thread.
        java.lang.reflect.Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((CommandListener) f.get(screen)).commandAction(command, screen);
    }

    /** The command with the label on the screen. */
    static Command command(Displayable screen, String label) throws Exception {
        // MicroEmulator's private list of the screen's commands.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) m.invoke(screen);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) return (Command) commands.elementAt(i);
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Runs the code on the MIDlet's event thread, as the host runs key presses and paints. */
    static void ui(final Runnable code) throws Exception {
        // One-element arrays let the inner class pass its result back.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        MixerMain.display.callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) done.wait(10000);
        }
        // A failure on the event thread is rethrown here, so the test fails with it.
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /** Waits for the chooser's listing to end: its ticker comes last. */
    static void listed(FileChooser chooser) throws InterruptedException {
        // The chooser sets its ticker when a listing ends.
        for (int i = 0; i < 200 && (chooser.getTicker() == null || current() != chooser); i++) Thread.sleep(50);
    }

    /** Waits for the chooser's listing and selects the entry. */
    static void select(FileChooser chooser, String entry) throws Exception {
        listed(chooser);
        for (int row = 0; row < chooser.size(); row++)
            if (chooser.getString(row).equals(entry)) {
                chooser.setSelectedIndex(row, true);
                return;
            }
        throw new AssertionError("no entry " + entry + " in " + chooser.getTicker().getString());
    }

    /** Picks the entry, as the chooser's select command does. */
    static void pick(FileChooser chooser, String entry) throws Exception {
        select(chooser, entry);
        // Clearing the ticker makes the next listed call wait for the new listing.
        chooser.setTicker(null);
        press(chooser, List.SELECT_COMMAND);
    }

    /** Waits up to ten seconds for the file to exist with some content. */
    static File waitForFile(File file) throws InterruptedException {
        // A missing file also has length 0.
        for (int i = 0; i < 200 && file.length() == 0; i++) Thread.sleep(50);
        assertTrue(file + " exists", file.length() > 0);
        return file;
    }

    /**
     * A format 1 file: a tempo of 100 bpm, 3/4 time and a name in the first track; in the second,
     * channel 2 plays program 40 at volume 100 four notes of 48 ticks, with running status and a
     * note-on of velocity 0 as one note-off, and a sysex message.
     */
    static byte[] midiFile() {
        // Tempo 0x0927c0 is 600000 microseconds a beat, which is 100 bpm.
        int[] track0 = {0, 0xff, 0x51, 3, 0x09, 0x27, 0xc0, 0, 0xff, 0x58, 4, 3, 2, 24, 8,
                0, 0xff, 3, 2, 'A', 'B', 0, 0xff, 0x2f, 0};
        // The bytes 0x81 0x10 are a delta of 144 ticks.
        int[] track1 = {0, 0xc2, 40, 0, 0xb2, 7, 100, 0, 0xf0, 3, 0x7e, 0x7f, 0xf7,
                0, 0x92, 60, 90, 48, 60, 0, 48, 62, 91, 48, 0x82, 62, 64, 0, 0x92, 64, 92,
                48, 64, 0, 0x81, 0x10, 65, 93, 48, 65, 0, 0, 0xff, 0x2f, 0};
        // Header length 6, format 1, two tracks, division 96.
        int[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96};
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b : header) out.write(b);
        for (int[] track : new int[][] {track0, track1}) {
            // Only the low byte of the length is set, which holds while a track stays under 256
            // bytes.
            for (int b : new int[] {'M', 'T', 'r', 'k', 0, 0, 0, track.length}) out.write(b);
            for (int b : track) out.write(b);
        }
        return out.toByteArray();
    }

    /** The note events of a MIDI file, as "tick:command:key:velocity" in file order. */
    static java.util.List<String> notes(byte[] midi) throws Exception {
        javax.sound.midi.Sequence sequence = javax.sound.midi.MidiSystem.getSequence(new java.io.ByteArrayInputStream(midi));
        java.util.List<String> notes = new java.util.ArrayList<String>();
        for (javax.sound.midi.Track track : sequence.getTracks())
            for (int i = 0; i < track.size(); i++)
                if (track.get(i).getMessage() instanceof javax.sound.midi.ShortMessage) {
                    javax.sound.midi.ShortMessage m = (javax.sound.midi.ShortMessage) track.get(i).getMessage();
                    // A note-on with velocity 0 counts as a note-off, as the loader treats it.
                    int command = m.getCommand() == 0x90 && m.getData2() == 0 ? 0x80 : m.getCommand();
                    if (command == 0x80 || command == 0x90)
                        notes.add(track.get(i).getTick() + ":" + Integer.toHexString(command | m.getChannel()) + ":" + m.getData1() + ":" + (command == 0x90 ? m.getData2() : 0));
                }
        return notes;
    }

    /** Selects a row of a List and presses its select command. */
    static void choose(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        press(list, List.SELECT_COMMAND);
    }
}
