public final class SelectionUtil {

    private EventTrack track = null;

    private byte channel = 0;

    private int resolution;


    /**
     * In flag mode the in-range cells are only marked and track stays empty. Otherwise cells
     * already flagged are copied with positions made relative to the first of them.
     */
    public final void copyChannel(Song song, byte chan, int start, int end,
                                  boolean flagSelected) {
        track = new EventTrack();

        // Resolution at copy time, so paste can rescale into a song with a different value.
        resolution = song.getResolution();
        if (flagSelected) {
            scaleEvents(track, resolution, chan, 0, song.channels[chan], resolution, chan, start, end, null, flagSelected);
        } else {
            int firstPos = -1;
            for (Cell e = song.channels[chan].getFirst(); e != null; e = e.next)
                if (e.flag == 1) {
                    if (firstPos == -1) firstPos = e.position;
                    track.insert(new Cell(
                            e.position - firstPos,
                            e.channel,
                            e.pitch,
                            e.velocity,
                            e.duration));
                }
        }

        channel = chan;
    }

    /**
     * Pastes track at tick. Mode 2 shifts later cells right by the copied length, mode 1 overwrites
     * that span, and mode 0 merges. Only mode 2 returns a non-zero length. With nothing copied,
     * the song is left unchanged.
     */
    public final int paste(Song song, byte toChannel, int tick, int mode) {
        int length = 0;
        if (track != null && track.getFirst() != null) {
            EventTrack thisTrack = song.channels[toChannel];

            short thisResolution = song.getResolution();

            EditHistory history = song.getEventLog();
            history.init();


            if (mode == 2) {
                history.pushOp((byte) 1);
                history.pushOp((byte) 3);
                history.pushOp((byte) 2);
                length = track.seek(Integer.MAX_VALUE).position;
                // Length in copy ticks is converted to song ticks, e.g. 480 at 96 becomes 960 at
                // 192.
                shiftEvents(thisTrack, tick, ((length) * thisResolution) / resolution, history);
            } else if (mode == 1) {
                history.pushOp((byte) 1);
                history.pushOp((byte) 2);
                thisTrack.removeRange(tick, tick + (((track.seek(Integer.MAX_VALUE)).position) * thisResolution) / resolution, toChannel, (byte) -1, (byte) 127, history);
            } else if (mode == 0) {
                history.pushOp((byte) 2);
            }
            scaleEvents(thisTrack, thisResolution, toChannel, tick, track, resolution, channel, 0, Integer.MAX_VALUE, history, false);
        }
        return length;
    }


    /**
     * Velocity-0 cells close a pair and carry its duration. Opening cells must end by the end tick, and
     * closing cells must begin at or after start. Closing cells are only matched when marking;
     * when copying they are rebuilt from their opening cell.
     */
    private static void scaleEvents(EventTrack dst, int toResolution, byte toChannel,
                                    int toOffset, EventTrack src, int fromResolution,
                                    byte channel, int start, int end, EditHistory history,
                                    boolean markOnly) {
        for (Cell e = src.seek(start); e != null && e.position <= end; e = e.next)
            if (e.channel == channel && (e.velocity != 0 || e.position - e.duration >= start) && (e.velocity == 0 || e.position + e.duration <= end) &&
                    (e.velocity != 0 || markOnly)) {
                if (markOnly) e.flag = 1;
                else {
                    // Example: position 240 from start 0 at 96 ticks, written at 192, lands at
                    // toOffset + 480.
                    int pos = toOffset + ((e.position - start) * toResolution) / fromResolution;
                    byte pitch = e.pitch;
                    int duration = (e.duration * toResolution) / fromResolution;
                    dst.insert(new Cell(pos, toChannel, pitch, e.velocity, duration));

                    if (duration > 0)
                        dst.insert(new Cell(pos + duration, toChannel, pitch, (byte) 0, duration));

                    if (history != null)
                        history.logAdded(pos, toChannel, pitch, e.velocity, duration);
                }
            }
    }

    /**
     * Walks backwards from the last cell, so each cell is moved before any earlier one is touched.
     */
    public static void shiftEvents(EventTrack dst, int start, int nudge, EditHistory history) {
        for (Cell e = dst.seek(Integer.MAX_VALUE); e != null && e.position >= start; e = e.previous) {
            // This closing cell's pair opens before start, so the opening cell is stretched or
            // shrunk rather than moved.
            if (e.velocity == 0 && e.position - e.duration < start) {
                Cell lastOn = e.previous;
                while (lastOn != null && (lastOn.channel != e.channel || lastOn.pitch != e.pitch))
                    lastOn = lastOn.previous;
                if (lastOn != null && lastOn.channel == e.channel && lastOn.pitch == e.pitch) {
                    if (history != null)
                        history.logRemoved(lastOn.position, lastOn.channel, lastOn.pitch, lastOn.velocity, lastOn.duration);
                    lastOn.duration = e.position - lastOn.position + nudge;

                    // With a negative nudge the pair must still reach start. Example: open at
                    // 100, close at 150, start 120, nudge -80 gives -30, which is clamped to 20.
                    if (lastOn.position + lastOn.duration < start)
                        lastOn.duration = start - lastOn.position;
                    e.duration = lastOn.duration;
                    if (history != null)
                        history.logAdded(lastOn.position, lastOn.channel, lastOn.pitch, lastOn.velocity, lastOn.duration);
                }
            }
            e.position += nudge;
            // Cells pulled before start are clamped to it, and the log records the original and
            // clamped positions.
            if (e.position < start) {
                if (history != null && e.velocity != 0) {
                    history.logRemoved(e.position - nudge, e.channel, e.pitch, e.velocity, e.duration);
                    history.logAdded(start, e.channel, e.pitch, e.velocity, e.duration);
                }
                e.position = start;
            }
        }
        // An empty track has nothing shifted, so a shift of 0 is recorded for it.
        if (history != null) {
            if (dst.getFirst() != null) history.setShift(start, nudge, dst.getFirst().channel);
            else history.setShift(start, 0, (byte) 0);
        }
    }

    public static void clearFlags(Song song, byte channel) {
        for (Cell e = song.channels[channel].getFirst(); e != null; e = e.next)
            e.flag = 0;
    }

    /**
     * Resets the log before removeMarked, so only this removal is recorded.
     */
    public static void deleteMarked(Song song, byte channel) {
        EditHistory history = song.getEventLog();
        history.init();
        history.pushOp((byte) 1);
        song.channels[channel].removeMarked(history);
    }
}
