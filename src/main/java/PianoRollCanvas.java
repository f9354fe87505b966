/*
 * Piano-roll editor on the pattern canvas: rows are the 127 pitches of one track and columns are
 * time. Notes are placed with rowForPitch and screenX and drawn as bars whose width follows their
 * duration. A confirm writes a new note and its zero-velocity end event into the song.
 */
import javax.microedition.lcdui.Graphics;

public final class PianoRollCanvas extends PatternCanvas {
    public PianoRollCanvas(MixerMain midlet, Song song, int trackIndex) {
        super(midlet, song, trackIndex);
        // Opens scrolled to row 60 with the cursor on row 11, which by rowForPitch holds pitch
        // 131-60-11 = 60.
        this.totalRows = 127;
        this.scrollRow = 60;
        this.cursorRow = 11;
    }

    public final void setSelectedTrack(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    protected final boolean confirmSelection() {
        // When the base class does not handle the confirm, a note is added at the cursor; true is
        // returned either way.
        if (!super.confirmSelection()) {
            int duration = super.getEditDuration();
            byte pitch = (byte) getCursorPitch();
            int position = getTickPosition();
            this.song.addEvent(position, (byte) this.trackIndex, pitch, super.getEditVelocity(), duration, true);
            this.song.channels[this.trackIndex].insert(new Cell(position + duration,
                    (byte) this.trackIndex, pitch, (byte) 0, duration));
        }
        return true;
    }

    public final String getStatus() {
        return this.statusText;
    }

    protected final void drawNote(Graphics graphics, Cell note, int tickOffset, int pitchOffset) {
        int x = screenX(note.position + tickOffset);
        byte row = rowForPitch(note.pitch + pitchOffset);
        // Converts ticks to pixels; for example duration 48, cellWidth 8 and 24 ticks a column give
        // 16. Zero-length notes are drawn 2 pixels wide.
        int width = note.duration * this.cellWidth / Messages.ticksPerColumn;
        if (width == 0) {
            width = 2;
        }
        // Notes that end left of the grid or start at or past its right edge are skipped.
        if (x + width >= 0 && x < this.gridPixelWidth) {
            if (row >= 0 && row < this.visibleRowCount) {
                graphics.fillRect(x + 1, row * this.cellHeight + 1, width - 1, this.cellHeight - 1);
            } else {
                // A pitch outside the visible rows is drawn as a 2-pixel mark on the row just
                // beyond the grid, -1 or visibleRowCount.
                int adjustedRow;
                if (row < 0) {
                    adjustedRow = -1;
                } else {
                    adjustedRow = this.visibleRowCount;
                }
                graphics.fillRect(x + 1, adjustedRow * this.cellHeight + 1, 2, this.cellHeight - 1);
            }
        }
    }

    /**
     * Higher pitches get smaller rows; pitch 72 with scrollRow 60 lands on row -1, just above the
     * grid.
     */
    protected final byte rowForPitch(int pitch) {
        return (byte) (131 - pitch - this.scrollRow);
    }

    protected final int getCursorNote() {
        return (byte) getCursorPitch();
    }
}
