/*
 * Shows a pattern as a piano-roll grid where each row is one pitch: the pitch under the cursor is
 * scrollRow plus cursorRow. Scrolling starts at row 27, and the cursor cannot move down once it
 * reaches row 87.
 */
import javax.microedition.lcdui.Graphics;

public final class Keyboard extends PatternCanvas {

	private byte[] drumNotes = null;
	private byte[] drumNoteIndexes = null;

	final protected byte rowForPitch(int pitch) {
		return (byte) (pitch - scrollRow);	
	}

	final protected int getCursorNote() {
		return (byte) (scrollRow + cursorRow);
	}

	public Keyboard(MixerMain mixer, Song song) {
		super(mixer, song, 9);	
		// At most 61 rows are shown, even on a tall screen.
		if (visibleRowCount > 61) visibleRowCount = 61;
		pageRows = 4;
		minScrollRow = 27;
		totalRows = 87;
		scrollRow = minScrollRow;
		cursorRow = 0;

		drumNotes = new byte[16];
		// Fills drumNotes with 27 through 42, the values that can be looked up in drumNoteIndexes.
		for(int i =0; i<16; i++) drumNotes[i] = (byte)(i+27);

		// reverse lookup: value -> position in drumNotes, -1 if absent
		drumNoteIndexes = new byte[127];
		for(int i =0; i<127; i++) drumNoteIndexes[i] = -1;
		for(int i =0; i<16; i++) drumNoteIndexes[drumNotes[i]] = (byte)i;
	}

	protected final boolean confirmSelection() {
		// If the base class does not handle the selection, this adds an event with duration 0 at
		// the cursor's tick, track and pitch, using the edit velocity; the key always counts as
		// handled.
		if (!super.confirmSelection())
			song.addEvent(getTickPosition(), (byte) trackIndex, (byte) getCursorNote(), getEditVelocity(), 0, true);
		return true;
	}

	final void moveCursorDown() {
		if (scrollRow + cursorRow < totalRows) super.moveCursorDown();
	}
	
	public final String getStatus() {
		return statusText;
	}

	protected final void drawGrid(Graphics g) {
		int y;
		for (y = topMargin; y < topMargin + gridPixelHeight; y += cellHeight)
			g.fillRect(4, y, leftMargin - 5, 1);
	}
}
