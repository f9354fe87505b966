/**
 * Keeps the last edit made to a song so it can be undone and redone. An entry starts with init or
 * with beginAdd or beginDelete, gets up to three op codes through pushOp, and logAdded, logRemoved
 * and setShift record the notes and shift those ops need. applyOps carries out the reverting form
 * of each op, newest first, on song.channels. It then rewrites the entry into its own inverse and
 * flips the pending flags, so undo and redo take turns over one entry.
 */
public final class EditHistory {
    /**
     * Notes the edit took out; op 1 puts copies of them back into the track.
     */
    private EventTrack removed;
    private EventTrack added;
    private Song song;
    /**
     * Track index the ops work on; the begin calls and setShift set it, and ops 1 and 2 replace it
     * with the channel of the first logged note.
     */
    private byte channel;
    /**
     * Note of a single-note entry; ops 4 and 5 rebuild or remove it from its fields alone.
     */
    private Cell origin;
    private int shiftTick;
    /**
     * Signed tick amount; each apply of an entry holding op 3 negates it, so the next apply shifts
     * the other way.
     */
    private int shiftAmount;
    private int opCount;
    private byte[] ops;
    /**
     * pushOp arms undo and disarms redo, and applyOps flips both, so after an undo only redo acts
     * and after a redo only undo.
     */
    private boolean undoPending;
    private boolean redoPending;

    public EditHistory(Song song) {
        this.removed = null;
        this.added = null;
        this.opCount = 0;
        this.ops = new byte[3];
        this.song = song;
        init();
    }

    /**
     * A new op arms undo and disarms redo. A fourth push without init
     * overflows the array.
     */
    public final void pushOp(byte op) {
        this.ops[this.opCount++] = op;
        this.undoPending = true;
        this.redoPending = false;
    }

    public final EventTrack getRemoved() {
        return this.removed;
    }

    private void reset() {
        this.removed = null;
        this.added = null;
        this.opCount = 0;
    }

    /**
     * Gives a multi-op entry fresh empty lists; it must come before logAdded or logRemoved after a
     * begin call, because reset leaves the lists null.
     */
    public final void init() {
        this.ops[0] = 0;
        this.opCount = 0;
        this.removed = new EventTrack();
        this.added = new EventTrack();
    }

    public final void beginAdd(Cell note) {
        this.channel = note.channel;
        reset();
        pushOp((byte) 4);
        this.origin = note;
    }

    public final void beginDelete(Cell note) {
        this.channel = note.channel;
        reset();
        pushOp((byte) 5);
        this.origin = note;
    }

    public final void logAdded(int position, byte channel, byte pitch, byte velocity, int duration) {
        this.added.insert(new Cell(position, channel, pitch, velocity, duration));
    }

    public final void logRemoved(int position, byte channel, byte pitch, byte velocity, int duration) {
        this.removed.insert(new Cell(position, channel, pitch, velocity, duration));
    }

    /**
     * Op 3 reads these three values, and ops 1 and 2 fall back on this channel when their list is
     * empty.
     */
    public final void setShift(int tick, int amount, byte channel) {
        this.channel = channel;
        this.shiftTick = tick;
        this.shiftAmount = amount;
    }

    private void applyOps() {
        for (int i = this.opCount - 1; i >= 0; i--) {
            switch (this.ops[i]) {
                // Op 3 undoes a shift by shifting by the negated amount stored in shiftAmount.
                case 3:
                    SelectionUtil.shiftEvents(this.song.channels[this.channel], this.shiftTick,
                            -this.shiftAmount, null);
                    break;
                // Op 2 removes the added notes, plus a zero-velocity end event for each
                // note that has a duration.
                case 2: {
                    Cell first;
                    if ((first = this.added.getFirst()) != null) {
                        this.channel = first.channel;
                    }
                    EventTrack track = this.song.channels[this.channel];
                    Cell node = this.added.getFirst();
                    while (node != null) {
                        track.removeNote(node.position, node.channel, node.pitch, node.velocity);
                        // A note with a duration also has a zero-velocity end event; start 96 and
                        // duration 24 put it at 120.
                        if (node.duration != 0) {
                            track.removeNote(node.position + node.duration, node.channel, node.pitch,
                                    (byte) 0);
                        }
                        node = node.next;
                    }
                    break;
                }
                // Op 1 reinserts the removed notes, with their end events.
                case 1: {
                    Cell first;
                    if ((first = this.removed.getFirst()) != null) {
                        this.channel = first.channel;
                    }
                    EventTrack track = this.song.channels[this.channel];
                    Cell node = this.removed.getFirst();
                    while (node != null) {
                        // Copies go into the track while the nodes stay in removed, so a later
                        // apply can read them again.
                        track.insert(new Cell(node.position, node.channel, node.pitch, node.velocity, node.duration));
                        if (node.duration != 0) {
                            track.insert(new Cell(node.position + node.duration, node.channel, node.pitch, (byte) 0,
                                    node.duration));
                        }
                        node = node.next;
                    }
                    break;
                }
                // Op 5 undoes a delete by inserting the origin note, plus its end event when it
                // has a duration.
                case 5: {
                    this.song.channels[this.channel].insert(
                            new Cell(this.origin.position, this.origin.channel, this.origin.pitch,
                                    this.origin.velocity, this.origin.duration));
                    if (this.origin.duration != 0) {
                        this.song.channels[this.channel].insert(
                                new Cell(this.origin.position + this.origin.duration,
                                        this.origin.channel, this.origin.pitch, (byte) 0,
                                        this.origin.duration));
                    }
                    break;
                }
                // Op 4 undoes an add by removing the origin note and its end event.
                case 4: {
                    this.song.channels[this.channel].removeNote(this.origin.position, this.origin.channel,
                            this.origin.pitch, this.origin.velocity);
                    if (this.origin.duration != 0) {
                        this.song.channels[this.channel].removeNote(this.origin.position + this.origin.duration,
                                this.origin.channel, this.origin.pitch, (byte) 0);
                    }
                    break;
                }
            }
        }
        // invert the recorded operations so the next apply reverts this one
        int j = 0;
        byte[] tmpOps = new byte[3];
        EventTrack tmpAdded = this.added;
        EventTrack tmpRemoved = this.removed;
        // Walking ops backwards also reverses their order. A cut logged as [1,3,2] becomes [1,3,2]
        // again: old 2 turns into 1 at index 0, 3 stays, old 1 turns into 2. The lists swap and
        // shiftAmount changes sign, so the next apply repeats the cut.
        while (j < this.opCount) {
            switch (this.ops[this.opCount - 1 - j]) {
                case 1:
                    tmpOps[j] = 2;
                    // The list that old op 1 restored becomes the one the new op 2 deletes; case 2
                    // hands added over in the same way.
                    tmpAdded = this.removed;
                    break;
                case 2:
                    tmpOps[j] = 1;
                    tmpRemoved = this.added;
                    break;
                case 3:
                    tmpOps[j] = 3;
                    this.shiftAmount = -this.shiftAmount;
                    break;
                case 5:
                    tmpOps[j] = 4;
                    break;
                case 4:
                    tmpOps[j] = 5;
                    break;
            }
            j++;
        }
        this.added = tmpAdded;
        this.removed = tmpRemoved;
        this.ops = tmpOps;
        this.undoPending = !this.undoPending;
        this.redoPending = !this.redoPending;
    }

    /**
     * Does nothing unless the last pushOp or redo left undo armed.
     */
    public final void undo() {
        if (this.undoPending) {
            applyOps();
        }
    }

    public final void redo() {
        if (this.redoPending) {
            applyOps();
        }
    }
}
