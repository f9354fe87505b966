/**
 * Holds a 16-channel song: one EventTrack per MIDI channel, per-channel instrument, volume and
 * solo state, the resolution and time signature, and an EditHistory that records logged note adds
 * and deletes. Instruments use -127 for an empty channel and -1 for channel 9; names and channel
 * lists are built by scanning channels in order with that test. Tempo and time signature meta
 * events go into track 0. The position percent maps between the scroll column and the song length,
 * taken from the last note of each track.
 */
public final class Song {
    private String name;
    /**
     * Package-visible; MixerForm.releaseSong sets it to null.
     */
    EventTrack[] channels;
    /**
     * Holds the last removeRange result from deleteNote.
     */
    private int lastTick;
    private int resolution;
    private int[] instruments;
    private byte[] volumes;
    private boolean[] solos;
    /**
     * Cached; updateHasSolo recomputes it from the solo flags, while setHasSolo sets it directly.
     */
    private boolean hasSolo;
    private int numerator;
    /**
     * Written as-is into the time signature event, where MIDI stores the denominator as a
     * power-of-two exponent, so the default 2 means quarter notes.
     */
    private int denominator;
    /**
     * Created on the first setTimeSignature call, then edited in place.
     */
    private SysexEvent timeSignatureEvent;
    private EditHistory eventLog;

    public Song() {
        this("new");
    }

    private Song(String name) {
        this.numerator = 4;
        this.denominator = 2;
        this.timeSignatureEvent = null;
        this.name = name;
        this.channels = new EventTrack[16];

        for (int i = 0; i < 16; i++) {
            this.channels[i] = new EventTrack();
        }

        this.instruments = new int[16];
        this.volumes = new byte[16];
        this.solos = new boolean[16];

        // -127 marks a channel without an instrument
        for (int i = 0; i < 16; i++) {
            this.instruments[i] = -127;
            // Every channel starts at volume 32 and not soloed.
            this.volumes[i] = 32;
            this.solos[i] = false;
        }

        // Channel 9 starts assigned with -1, the value allocateChannel reserves for it, so a new
        // song lists that channel.
        this.instruments[9] = -1;
        this.hasSolo = false;
        // setResolution also sets the ticks per column, so it must be called in the constructor.
        this.setResolution(240);
        this.eventLog = new EditHistory(this);
    }

    /**
     * Instrument strings are indexed by instrument + 1, so zero-based program 24 shows string 25,
     * and -1 shows string 0.
     */
    public final String[] getInstrumentNames() {
        int count = 0;

        for (int i = 0; i < 16; i++) {
            if (this.instruments[i] != -127) {
                count++;
            }
        }

        String[] names = new String[count];
        int index = 0;

        for (int i = 0; i < 16; i++) {
            if (this.instruments[i] != -127) {
                names[index++] = Messages.getInstrumentString(this.instruments[i] + 1);
            }
        }

        return names;
    }

    /**
     * -1 only ever takes channel 9, and only while it is empty. Other programs take the lowest
     * empty channel and always skip 9; for example, with 0..8 taken, the loop passes 9 and returns
     * 10 if it is free. If no channel is free, the result is -1.
     */
    public final byte allocateChannel(int instrument) {
        if (instrument == -1) {
            if (this.instruments[9] == -127) {
                this.instruments[9] = instrument;
                return 9;
            }
        } else {
            int i;
            for (i = 0; i < 16 && this.instruments[i] != -127 || i == 9; i++) {
            }

            if (i < 16) {
                this.instruments[i] = instrument;
                return (byte) i;
            }
        }

        return -1;
    }

    /**
     * A negative channel, such as the -1 for no selection, is ignored.
     */
    public final void setInstrument(int channel, int instrument) {
        if (channel >= 0) {
            this.instruments[channel] = instrument;
        }
    }

    /**
     * Returns a copy, so callers cannot change the song's instruments through it.
     */
    public final int[] getInstruments() {
        int[] copy = new int[this.instruments.length];

        for (int i = 0; i < this.instruments.length; i++) {
            copy[i] = this.instruments[i];
        }

        return copy;
    }

    public final int getInstrument(int index) {
        return this.instruments[index];
    }

    public final void setVolume(int index, byte value) {
        this.volumes[index] = value;
    }

    public final byte[] getVolumes() {
        byte[] copy = new byte[this.volumes.length];

        for (int i = 0; i < this.volumes.length; i++) {
            copy[i] = this.volumes[i];
        }

        return copy;
    }

    public final boolean[] getSolos() {
        boolean[] copy = new boolean[this.solos.length];
        System.arraycopy(this.solos, 0, copy, 0, this.solos.length);
        return copy;
    }

    public final void setSolo(int index, boolean value) {
        this.solos[index] = value;
    }

    public final void setHasSolo(boolean value) {
        this.hasSolo = value;
    }

    /**
     * Recomputes the solo cache from all 16 flags.
     */
    public final void updateHasSolo() {
        boolean anySolo = false;

        for (int i = 0; i < this.instruments.length; i++) {
            if (this.solos[i]) {
                anySolo = true;
            }
        }

        this.hasSolo = anySolo;
    }

    /**
     * With no solo every channel is audible; otherwise only soloed channels are.
     */
    public final boolean isAudible(int index) {
        return !this.hasSolo || this.solos[index];
    }

    public final void addEvent(int position, byte channel, byte pitch, byte velocity, int duration, boolean logEvent) {
        // The track and the log get separate Cell objects.
        this.channels[channel].insert(new Cell(position, channel, pitch, velocity, duration));
        if (logEvent) {
            this.eventLog.beginAdd(new Cell(position, channel, pitch, velocity, duration));
        }
    }

    public final void deleteNote(int position, byte channel, byte pitch, byte velocity) {
        // removeRange returns -2 when nothing is removed, -1 for a zero-length note, and
        // otherwise the end tick.
        this.lastTick = this.channels[channel].removeRange(position, position + Messages.ticksPerColumn - 1, channel, pitch, velocity, null);
        if (this.lastTick == -2) {
            return;
        }

        int duration;
        if (this.lastTick == -1) {
            duration = 0;
        } else {
            duration = this.lastTick - position;
        }

        // Only a note that was actually removed is logged, with its measured duration.
        this.eventLog.beginDelete(new Cell(position, channel, pitch, velocity, duration));
    }

    /**
     * Only endTick and channel are used; every range starts at tick 0. Channel -1 clears all
     * 16 tracks.
     */
    public final void clearNotes(int startTick, int endTick, byte channel, byte pitch, byte flag) {
        if (channel == -1) {
            for (int i = 0; i < 16; i++) {
                this.channels[i].removeRange(0, endTick, channel, (byte) -1, Byte.MAX_VALUE, null);
            }
        } else {
            this.channels[channel].removeRange(0, endTick, channel, (byte) -1, Byte.MAX_VALUE, null);
        }
    }

    public final Cell getNote(int tick, int channel) {
        // The result is whatever the track's seek returns for that tick, possibly null.
        return this.channels[channel].seek(tick);
    }

    // Inserts a set-tempo meta event (FF 51 03) carrying the microseconds per beat.
    public final SysexEvent createTempoEvent(int tick, int microsPerBeat) {
        // The last three bytes are placeholders, replaced below.
        byte[] data = new byte[]{-1, 81, 3, 3, 4, 5};

        // Writes the value big-endian into the last three bytes; 500000 is 0x07A120, giving 07,
        // A1, 20.
        for (int i = 5; i >= 3; i--) {
            data[i] = (byte) microsPerBeat;
            microsPerBeat >>= 8;
        }

        SysexEvent event = new SysexEvent(tick, data);
        this.channels[0].insert(event);
        return event;
    }

    public final void setResolution(int value) {
        this.resolution = value;
        // A grid column is an eighth of a beat, so a resolution of 240 gives 30 ticks a column.
        Messages.setTicksPerColumn(this.resolution / 8);
    }

    /**
     * Narrowed to a short.
     */
    public final short getResolution() {
        return (short) this.resolution;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * A non-zero percent picks a tick from the song length and scrolls to the column of the note
     * found there. For example, length 4800 at 50% seeks tick 2400; a note at 2370 with 30 ticks
     * per column gives column 79. A null note throws, which MixerForm catches.
     */
    public final void setPositionPercent(int percent, byte channel) {
        int position;
        if (percent == 0) {
            position = 0;
        } else {
            position = this.getNote(this.computeLength() * percent / 100, channel).position;
            // The cursor column is reset only on a jump to a note.
            PatternCanvas.cursorColumn = 0;
        }

        PatternCanvas.scrollColumn = (short) (position / Messages.ticksPerColumn);
    }

    public final int getPositionPercent() {
        int length = this.computeLength();
        // For example, column 40 * 30 ticks = 1200 of a 4800-tick song gives 25; an empty song
        // divides by 1.
        return PatternCanvas.scrollColumn * Messages.ticksPerColumn * 100 / (length > 0 ? length : 1);
    }

    /**
     * Takes the latest end (position + duration) of the note each track returns for the largest
     * tick; an empty track yields null and is skipped, and a song with no notes has length 0.
     */
    private int computeLength() {
        int maxEnd = 0;

        for (int i = 0; i < 16; i++) {
            Cell note;
            if ((note = this.getNote(Integer.MAX_VALUE, i)) != null) {
                int end = note.position + note.duration;
                if (end > maxEnd) {
                    maxEnd = end;
                }
            }
        }

        return maxEnd;
    }

    public final EditHistory getEventLog() {
        return this.eventLog;
    }

    public final int getNumerator() {
        return this.numerator;
    }

    public final int getDenominator() {
        return this.denominator;
    }

    // Creates or updates the time signature meta event (FF 58 04).
    public final void setTimeSignature(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
        if (this.timeSignatureEvent == null) {
            // Bytes 3 and 4 are overwritten; the last two keep MIDI's usual 24 clocks per click
            // and 8 thirty-seconds per quarter.
            byte[] data = {-1, 88, 4, 4, 2, 24, 8};
            data[3] = (byte) this.numerator;
            data[4] = (byte) this.denominator;
            SysexEvent event = new SysexEvent(0, data);
            this.channels[0].insert(event);
            this.timeSignatureEvent = event;
        } else {
            // Later calls edit the same event, so track 0 keeps a single time signature.
            this.timeSignatureEvent.data[3] = (byte) this.numerator;
            this.timeSignatureEvent.data[4] = (byte) this.denominator;
        }
    }
}
