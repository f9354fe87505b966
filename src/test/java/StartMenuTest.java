/*
 * Drives the midlet's start menu by calling app.actionPerformed with menu indices, then uses
 * waitFor to wait for the expected screen. It checks the About screen, the settings form and the
 * play/record toggle. All tests share one midlet, started once in startMidlet, and the static
 * OptionsScreen.settings array. Saved settings go to the "MIDSET1" record store and are read back
 * by a fresh OptionsScreen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start menu: start, About, Settings, the play/record toggle and Exit. */
public class StartMenuTest extends MidletTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // A device need not tell its locale.
        System.clearProperty("microedition.locale");
        // The locale property is cleared before the shared start, so the midlet starts without it.
        MidletTest.startMidlet();
    }

    @Test
    public void startShowsTheNineActionsAndTheIconGridWhenChosen() throws Exception {
        List menu = waitFor(List.class);
        assertEquals(9, menu.size());
        assertEquals("New mix", menu.getString(0));
        assertEquals("Exit", menu.getString(8));
        // The static setting is set to 1 only while createIconsMenu builds the grid. It is put
        // back to 0 right after, so the shared array is unchanged for later tests.
        OptionsScreen.settings[5] = 1;
        Form icons = app.createIconsMenu(app);
        OptionsScreen.settings[5] = 0;
        assertEquals(9, icons.size());
        assertTrue(icons.get(3) instanceof IconItem);
        // An icon that cannot be read is an empty image.
        assertNotNull(MixerMain.createImage("none"));
    }

    @Test
    public void aboutAndBackToTheMenu() throws Exception {
        List menu = waitFor(List.class);
        // Index 2 opens About; index 7 opens the settings form.
        app.actionPerformed(2);
        Form about = waitFor(Form.class);
        assertEquals("About", about.getTitle());
        press(about, OptionsScreen.backCommand);
        waitFor(menu);
    }

    @Test
    public void settingsAreStoredAndAMissingLanguageFallsBackToEnglish() throws Exception {
        List menu = waitFor(List.class);
        app.actionPerformed(7);
        Form options = waitFor(Form.class);
        // An empty temp dir is stored and read back.
        ((TextField) options.get(5)).setString("");
        press(options, OptionsScreen.saveCommand);
        // A fresh OptionsScreen reloads from the store, so an empty string must survive the save
        // and load.
        assertEquals("", ((TextField) new OptionsScreen(app).form.get(5)).getString());
        ((Gauge) options.get(3)).setValue(7);
        ((TextField) options.get(5)).setString("e:/tmp/");
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        press(options, OptionsScreen.saveCommand);
        waitFor(menu);
        // Record 1 keeps the gauge value in its first byte, and record 2 keeps the temp dir as
        // string bytes.
        RecordStore store = RecordStore.openRecordStore("MIDSET1", false);
        assertEquals(7, store.getRecord(1)[0]);
        assertEquals("e:/tmp/", new String(store.getRecord(2)));
        store.closeRecordStore();

        // A new start reads them back; Russian does not ship, so its message and English texts show.
        Form restarted = new OptionsScreen(app).form;
        assertEquals(7, ((Gauge) restarted.get(3)).getValue());
        assertEquals("e:/tmp/", ((TextField) restarted.get(5)).getString());
        assertTrue(((StringItem) restarted.get(6)).getText().startsWith("File /bin/ru.lang not found"));
        assertEquals("New mix", Messages.getString(0));
        assertEquals("Acoustic Grand Piano", Messages.getInstrumentString(1));

        // Back leaves the stored values as they are.
        ((Gauge) restarted.get(3)).setValue(2);
        press(restarted, OptionsScreen.backCommand);
        // settings[0] still holds the saved gauge value 7, not the unsaved 2.
        assertEquals(7, OptionsScreen.settings[0]);
    }

    @Test
    public void toggleSwapsThePlayAndRecordLabels() throws Exception {
        List menu = waitFor(List.class);
        // Each call at index 6 swaps the label at position 6.
        app.actionPerformed(6);
        assertEquals("Record mode", menu.getString(6));
        app.actionPerformed(6);
        assertEquals("Play mode", menu.getString(6));
    }

    @Test
    public void resumeSaveAndSaveAsDoNothingBeforeASong() throws Exception {
        List menu = waitFor(List.class);
        // Indices 1, 4 and 5 run with no song loaded, and waitFor(menu) confirms the menu is still
        // the screen.
        app.actionPerformed(1);
        app.actionPerformed(4);
        app.actionPerformed(5);
        waitFor(menu);
    }
}
