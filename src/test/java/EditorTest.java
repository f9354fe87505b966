import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The note editor, driven by its keys on the event thread with a paint after each, as the
 * host does. The test song's track (channel 2, 12 ticks a column) has notes 60 at 0, 62 at 96,
 * 64 at 144 and 65 at 336, each 48 ticks long; the cursor starts at tick 0 on pitch 60.
 */
public class EditorTest extends MidletTest {
    /**
     * The key codes the tests send for the direction, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, EXIT = -7;
    Song song;
    PatternCanvas canvas;

    /** The track's notes as pitch@tick, a '*' for a marked one, and the count of its cells. */
    String notes() {
        String text = "";
        for (Cell c = song.channels[2].getFirst(); c != null; c = c.next)
            if (!(c instanceof SysexEvent) && c.velocity != 0)
                text += c.pitch + "@" + c.position + (c.flag != 0 ? "*" : "") + " ";
        // The count covers every cell, and each note has a start and an end, so four notes give
        // /8.
        return text + "/" + song.channels[2].size();
    }

    static Image paint(final PatternCanvas canvas) throws Exception {
        // The canvas is painted into an offscreen image so the test can read its pixels.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ui(new Runnable() {
            public void run() {
                canvas.redraw();
                canvas.paint(image.getGraphics());
            }
        });
        return image;
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            PlaybackTest.keys(canvas, code);
            paint(canvas);
        }
    }

    void open() throws Exception {
        MixerForm form = PlaybackTest.song();
        song = MixerForm.getSong(form);
        canvas = PlaybackTest.edit(form, 0);
        paint(canvas);
    }

    /** Marks from the cursor to the given number of columns right of it (menu keys 1 and 2). */
    void mark(int columns) throws Exception {
        keys(MENU, Canvas.KEY_NUM1);
        for (int i = 0; i < columns; i++) keys(RIGHT);
        keys(MENU, Canvas.KEY_NUM2);
    }

    @Test
    public void cursorMovesAndScrollsTheGridAndBarAreDrawn() throws Exception {
        open();
        keys(RIGHT, DOWN);
        assertEquals(12, canvas.getTickPosition());
        assertEquals(59, canvas.getCursorPitch());
        keys(LEFT, UP, LEFT);
        assertEquals(0, canvas.getTickPosition());
        assertEquals(60, canvas.getCursorPitch());
        for (int i = 0; i < 25; i++) keys(RIGHT);
        // 25 columns right puts the cursor at visible column 20 with 5 columns scrolled away.
        assertEquals(5, PatternCanvas.scrollColumn);
        assertEquals(20, PatternCanvas.cursorColumn);
        // The bar shows the note under the cursor, highlighted: its position field reads 0.00, the
        // first 0 from x 9 to 11 and a gap at 12, on the bar's data background.
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT,
                LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, canvas.getTickPosition());
        Image image = paint(canvas);
        int[] pixels = new int[4];
        // Four pixels from x 9 to 12 on one row of the bar.
        image.getRGB(pixels, 0, 4, 9, canvas.gridHeight + 6, 4, 1);
        // The highlighted text colour DigitPainter uses.
        assertEquals(0x800000, pixels[2] & 0xffffff);
        assertEquals(0xf0d0c0, pixels[3] & 0xffffff);

        // Invert keys makes the direction keys jump a bar (3/4 time: 24 columns) and a page.
        OptionsScreen.settings[4] = 1;
        open();
        OptionsScreen.settings[4] = 0;
        keys(RIGHT);
        // 24 columns of 12 ticks make 288 ticks, one 3/4 bar at 96 ticks a beat.
        assertEquals(24, PatternCanvas.scrollColumn);
        keys(DOWN);
        // A page is 12 semitones.
        assertEquals(60 - 12, canvas.getCursorPitch());
    }

    @Test
    public void fireInsertsANoteWithTheBarsValuesAndNineDeletesIt() throws Exception {
        open();
        keys(UP, FIRE);
        // Up moves the cursor to 61, and Fire inserts a note there, adding two cells.
        assertEquals("60@0 61@0 62@96 64@144 65@336 /10", notes());
        assertEquals(96, song.channels[2].seek(96).duration);
        keys(Canvas.KEY_NUM9);
        assertEquals("60@0 62@96 64@144 65@336 /8", notes());
    }

    @Test
    public void barFieldsStepDurationTypeAndVelocity() throws Exception {
        open();
        keys(Canvas.KEY_NUM7, Canvas.KEY_POUND);
        assertEquals(1, canvas.getTickPosition());
        keys(Canvas.KEY_STAR, Canvas.KEY_NUM7, Canvas.KEY_POUND);
        assertEquals(192, canvas.getEditDuration());
        keys(Canvas.KEY_NUM0);
        assertEquals(288, canvas.getEditDuration());
        keys(Canvas.KEY_NUM0);
        assertEquals(128, canvas.getEditDuration());
        keys(Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_POUND, Canvas.KEY_POUND);
        assertEquals(92, canvas.getEditVelocity());
        keys(-37, -37, -37, -36);
        assertEquals(90, canvas.getEditVelocity());
        keys(UP, FIRE);
        Cell note = song.channels[2].seek(0).next;
        assertEquals(61, note.pitch);
        assertEquals(90, note.velocity);
        assertEquals(128, note.duration);
    }

    @Test
    public void markTogglesAndUnmark() throws Exception {
        open();
        mark(12);
        // Marking 12 columns from tick 0 ends at 144, and the note at 144 is not marked.
        assertEquals("60@0* 62@96* 64@144 65@336 /8", notes());
        keys(MENU, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE);
        assertEquals("60@0 62@96 64@144 65@336 /8", notes());
        for (int i = 0; i < 4; i++) keys(LEFT);
        keys(UP, UP, FIRE);
        assertEquals("60@0 62@96* 64@144 65@336 /8", notes());
        keys(FIRE);
        assertEquals("60@0 62@96 64@144 65@336 /8", notes());
        // Fire inside a new note marks it with its end, so Clear takes both.
        keys(Canvas.KEY_NUM9, UP, FIRE, RIGHT, FIRE, MENU, Canvas.KEY_NUM8);
        assertEquals("60@0 62@96 64@144 65@336 /8", notes());

        // On the drums, Fire marks a hit that starts at the cursor.
        keys(EXIT);
        canvas = PlaybackTest.edit(MixerMain.compositionForm, 1);
        keys(FIRE, FIRE);
        assertEquals(1, song.channels[9].getFirst().flag);
    }

    @Test
    public void copyThenPasteAsInsertReplaceOrMergeAndUndoRedo() throws Exception {
        open();
        mark(12);
        keys(MENU, Canvas.KEY_NUM3);
        for (int i = 0; i < 12; i++) keys(RIGHT);
        keys(MENU, Canvas.KEY_NUM6);
        // The copy lands at 288 while 65 stays at 336, so no later note moves.
        assertEquals("60@0 62@96 64@144 60@288 65@336 62@384 /12", notes());
        keys(MENU, Canvas.KEY_STAR);
        assertEquals("60@0 62@96 64@144 65@336 /8", notes());
        keys(MENU, Canvas.KEY_POUND);
        assertEquals("60@0 62@96 64@144 60@288 65@336 62@384 /12", notes());
        keys(-11);
        keys(MENU, Canvas.KEY_NUM4);
        // 65 moves from 336 to 480, shifted by the copied span of 144 ticks.
        assertEquals("60@0 62@96 64@144 60@288 62@384 65@480 /12", notes());
        keys(MENU, DOWN, DOWN, FIRE, FIRE);
        keys(MENU, Canvas.KEY_NUM5);
        assertEquals("60@0 62@96 64@144 60@288 62@384 /10", notes());
        // Into the drums, which have no notes yet.
        keys(EXIT);
        canvas = PlaybackTest.edit(MixerMain.compositionForm, 1);
        keys(MENU, Canvas.KEY_NUM4);
        // Two pasted notes, two cells each.
        assertEquals(4, song.channels[9].size());
    }

    @Test
    public void markingAfterCopyKeepsTheCopyAndAnEmptyCopyPastesNothing() throws Exception {
        open();
        mark(12);
        keys(MENU, Canvas.KEY_NUM3);
        mark(4);
        keys(MENU, Canvas.KEY_NUM4);
        // The copy made before the second marking is the one pasted, at the cursor's tick 192. 65
        // moves by 144.
        assertEquals("60@0 62@96 64@144 60@192 62@288 65@480 /12", notes());
        keys(MENU, Canvas.KEY_NUM3, MENU, Canvas.KEY_NUM5);
        assertEquals("60@0 62@96 64@144 60@192 62@288 65@480 /12", notes());
    }

    @Test
    public void moveLiftsTheMarkedNotesAndFireDropsThemAtTheOffset() throws Exception {
        open();
        mark(12);
        keys(MENU, DOWN, FIRE, DOWN, FIRE);
        assertTrue(canvas.moving);
        // The lifted notes leave the track while they move.
        assertEquals("64@144 65@336 /4", notes());
        keys(RIGHT, RIGHT, UP, FIRE);
        // Two columns right (24 ticks) and one up: 60 becomes 61@24 and 62 becomes 63@120.
        assertEquals("61@24 63@120 64@144 65@336 /8", notes());
        keys(MENU, Canvas.KEY_STAR);
        assertEquals("60@0 62@96 64@144 65@336 /8", notes());
    }

    @Test
    public void clearDeletesTheMarkedNotesAndDeleteCutsTheRange() throws Exception {
        open();
        mark(12);
        keys(MENU, Canvas.KEY_NUM8);
        assertEquals("64@144 65@336 /4", notes());
        keys(MENU, Canvas.KEY_STAR);
        for (int i = 0; i < 4; i++) keys(LEFT);
        mark(4);
        keys(MENU, Canvas.KEY_NUM7);
        // 96 to 144 is cut: 62 goes, later notes come 48 ticks earlier. The end of 62, at the
        // range's end, stays, as removeRange leaves it.
        assertEquals("60@0 64@96 65@288 /7", notes());
    }

    @Test
    public void helpFormsAndExitBackToTheMixerAtTheEditorsColumn() throws Exception {
        open();
        keys(MENU, DOWN, DOWN, DOWN, FIRE, FIRE);
        Form keysForm = waitFor(Form.class);
        assertEquals("Keys", keysForm.getTitle());
        press(keysForm, MixerForm.okCommand);
        waitFor(canvas);
        keys(MENU, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        Form digits = waitFor(Form.class);
        assertEquals("Digit keys", digits.getTitle());
        press(digits, MixerForm.okCommand);
        waitFor(canvas);

        PatternCanvas.scrollColumn = 18;
        keys(MENU, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitFor(MixerMain.compositionForm);
        assertEquals(5, ((Gauge) MixerMain.compositionForm.get(1)).getValue());
        PatternCanvas.scrollColumn = 36;
        canvas = PlaybackTest.edit(MixerMain.compositionForm, 0);
        keys(EXIT);
        waitFor(MixerMain.compositionForm);
        assertEquals(10, ((Gauge) MixerMain.compositionForm.get(1)).getValue());
    }
}
