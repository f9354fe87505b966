import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New, Open, Save, Save as and Resume, from the menu, on each storage. */
public class SongStorageTest extends MidletTest {

    static File put(String name, byte[] data) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** Opens the file through the menu's Open and the chooser, as a user picks it. */
    static MixerForm open(String... path) throws Exception {
        app.actionPerformed(10);
        app.actionPerformed(3);
        FileChooser chooser = waitFor(FileChooser.class);
        for (String entry : path) pick(chooser, entry);
        return loaded();
    }

    /** Save as through the chooser's folders and the name box, ending in the storage's result. */
    static void saveAs(String result, String name, String... folders) throws Exception {
        app.actionPerformed(5);
        FileChooser chooser = waitFor(FileChooser.class);
        for (String folder : folders) pick(chooser, folder);
        listed(chooser);
        press(chooser, command(chooser, "Save"));
        TextBox box = waitFor(TextBox.class);
        assertEquals(MixerForm.getSong(MixerMain.compositionForm).getName().replaceAll(".*/|\\.mid$", ""), box.getString());
        box.setString(name);
        press(box, OptionsScreen.saveCommand);
        saved(result);
    }

    /**
     * Waits for the save's result alert and checks its text. The host sets an alert at once but
     * queues other screens, so the save's queued wait screen can come up over the alert.
     */
    static void saved(String result) throws Exception {
        for (int i = 0; i < 200 && !(current() instanceof Alert); i++) {
            if (current() instanceof MemoryForm && running("SaveThread") == 0) return;
            Thread.sleep(50);
        }
        assertEquals(result, waitFor(Alert.class).getString());
    }

    /** How many stack frames of all threads are in the class's code; MemoryForm's poll wait screens. */
    static int running(String className) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack) if (frame.getClassName().equals(className)) count++;
        return count;
    }

    static String channels(MixerForm form) {
        ChoiceGroup list = (ChoiceGroup) form.get(0);
        String text = "";
        for (int i = 0; i < list.size(); i++) text += list.getString(i) + ";";
        return text;
    }

    @Test
    public void newMixShowsTheDrumChannel() throws Exception {
        app.actionPerformed(0);
        MixerForm form = loaded();
        assertEquals("Drum kit;", channels(form));
        assertTrue(MixerForm.isNewSong());
    }

    @Test
    public void openBrowsesFoldersAndLoadsTheSongOrTellsALoadError() throws Exception {
        EditModel.recordMode = false;
        put("e/song.mid", midiFile());
        put("e/bad.mid", "not a song".getBytes());
        press(open("e/", "song.mid"), MixerForm.exitCommand);
        List menu = waitFor(List.class);
        app.actionPerformed(3);
        FileChooser chooser = waitFor(FileChooser.class);
        pick(chooser, "e/");
        int polling = running("MemoryForm");
        pick(chooser, "bad.mid");
        // The load ends in the error alert and cancels the wait screen. The host sets an alert at
        // once but queues other screens, so the queued wait screen can come up over the alert.
        for (int i = 0; i < 200 && !app.getModel().getProgress().cancelled; i++) Thread.sleep(50);
        assertTrue(app.getModel().getProgress().cancelled);
        // Cancelled within its first second, the wait screen's polling thread still ends.
        Thread.sleep(1500);
        assertEquals(polling, running("MemoryForm"));
        if (current() instanceof Alert) assertTrue(((Alert) current()).getString().startsWith("Load error"));
        // Resume and Save then do nothing, as before any song.
        app.actionPerformed(10);
        waitFor(menu);
        ui(new Runnable() {
            public void run() {
                app.actionPerformed(1);
                app.actionPerformed(4);
            }
        });
        Thread.sleep(500);
        assertSame(menu, current());
        app.actionPerformed(3);
        chooser = waitFor(FileChooser.class);
        pick(chooser, "e/");
        select(chooser, "bad.mid");
        chooser.setTicker(null);
        press(chooser, command(chooser, "Up"));
        select(chooser, "e/");
        press(chooser, OptionsScreen.backCommand);
        waitFor(menu);

        MixerForm form = open("e/", "song.mid");
        assertEquals("/e/song.mid", form.getTitle());
        assertEquals("Violin;Drum kit;", channels(form));
    }

    @Test
    public void openBeforeAnySongOnTheSamsungPlayerShowsTheChooser() throws Exception {
        PlayerBase player = app.getModel().player;
        app.getModel().player = new SoundPlayer();
        try {
            app.actionPerformed(3);
            waitFor(FileChooser.class);
        } finally {
            app.getModel().player = player;
        }
    }

    @Test
    public void saveWritesBackAndSaveAsWritesANewFileThatOpensAgain() throws Exception {
        File song = put("e/tune.mid", midiFile());
        MixerForm form = open("e/", "tune.mid");
        MixerForm.getSong(form).setVolume(2, (byte) 10);
        press(form, MixerForm.exitCommand);
        app.actionPerformed(4);
        saved("save ok");
        byte[] written = Files.readAllBytes(song.toPath());
        assertEquals(notes(midiFile()), notes(written));
        assertTrue(new String(written, "ISO-8859-1").contains("\u00b2\u0007\u0014"));

        saveAs("save ok", "copy", "e/");
        File copy = waitForFile(new File(root, "e/copy.mid"));
        assertEquals(notes(midiFile()), notes(Files.readAllBytes(copy.toPath())));
        assertEquals("Violin;Drum kit;", channels(open("e/", "copy.mid")));
    }

    @Test
    public void saveOfANewSongGoesToSaveAsAndResumeReturnsToIt() throws Exception {
        app.actionPerformed(0);
        MixerForm form = loaded();
        press(form, MixerForm.exitCommand);
        app.actionPerformed(1);
        waitFor(form);
        press(form, MixerForm.exitCommand);
        app.actionPerformed(4);
        FileChooser chooser = waitFor(FileChooser.class);
        assertEquals("Save to", chooser.getTitle());
        pick(chooser, "e/");
        listed(chooser);
        press(chooser, command(chooser, "Save"));
        TextBox box = waitFor(TextBox.class);
        assertEquals("new", box.getString());
        press(box, OptionsScreen.backCommand);
        waitFor(chooser);
        press(chooser, command(chooser, "Save"));
        box = waitFor(TextBox.class);
        box.setString("fresh");
        press(box, OptionsScreen.saveCommand);
        saved("save ok");
        assertTrue(waitForFile(new File(root, "e/fresh.mid")).length() > 0);
        assertFalse(MixerForm.isNewSong());
    }

    @Test
    public void recordModesOpenCommandOpensThePickedFile() throws Exception {
        File kept = put("e/kept.mid", midiFile());
        EditModel.recordMode = true;
        app.actionPerformed(3);
        FileChooser chooser = waitFor(FileChooser.class);
        pick(chooser, "e/");
        select(chooser, "kept.mid");
        press(chooser, command(chooser, "Open"));
        assertEquals("Violin;Drum kit;", channels(loaded()));
        assertTrue(kept.exists());
    }

    @Test
    public void saveAsAndOpenThroughRecordStores() throws Exception {
        EditModel.storage = new RecordStream();
        try {
            RecordStore store = RecordStore.openRecordStore("seed.mid", true);
            byte[] midi = midiFile();
            store.addRecord(midi, 0, midi.length);
            store.closeRecordStore();
            MixerForm form = open("seed.mid");
            assertEquals("Violin;Drum kit;", channels(form));
            press(form, MixerForm.exitCommand);
            saveAs("RMS save ok", "kept");
            assertEquals("Violin;Drum kit;", channels(open("kept.mid")));
        } finally {
            EditModel.storage = null;
        }
    }

    @Test
    public void saveAsAndOpenThroughTheSiemensFileApi() throws Exception {
        System.setProperty("siemens.drive.a", new File(root, "a").getPath());
        EditModel.storage = new FileStorage2();
        try {
            put("a/songs/seed.mid", midiFile());
            MixerForm form = open("songs/", "seed.mid");
            assertEquals("Violin;Drum kit;", channels(form));
            press(form, MixerForm.exitCommand);
            saveAs("save ok", "kept", "songs/");
            assertEquals(notes(midiFile()), notes(Files.readAllBytes(waitForFile(new File(root, "a/songs/kept.mid")).toPath())));
        } finally {
            EditModel.storage = null;
        }
    }
}
