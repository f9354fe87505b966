import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * The editor's model: it takes the storage and the player the device has, loads and saves songs
 * as Standard MIDI Files and plays them.
 */
public final class EditModel {
    static boolean recordMode;
    static boolean initialized;
    static BaseStorage storage;
    /** No program override in write. */
    private static final int OWN_PROGRAM = -128;

    Display display = MixerMain.display;
    PlayerBase player;
    private final Task progress = new Task();
    /** The copied notes, kept apart from the marks. */
    private final SelectionUtil clipboard = new SelectionUtil();
    private final SelectionUtil selection = new SelectionUtil();

    /** The file being read, and the read position. */
    private byte[] data;
    private int at;
    /** Events being written, as byte arrays, and their sort keys: tick, order and index. */
    private Vector events;
    private long[] keys;

    public EditModel() {
        // MMAPI is tried first, then the Siemens player, then the fallback.
        if (has("javax.microedition.media.Manager")) player = new MidiPlayer2();
        else if (isSiemens()) player = new MidiPlayer();
        else player = new SoundPlayer();
    }

    private static boolean has(String className) {
        try {
            // A missing class only raises ClassNotFoundException, so this check also runs on
            // devices without the API.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean isSiemens() {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.startsWith("SIE");
    }

    /** FileConnection (JSR-75) when the device has it, else the Siemens file API, else RMS. */
    static BaseStorage getStorage() {
        if (storage == null) {
            // The system property is set only where the optional file API is present.
            if (System.getProperty("microedition.io.file.FileConnection.version") != null) storage = new FileConnectionStorage();
            else if (isSiemens()) storage = new FileStorage2();
            else storage = new RecordStream();
        }
        return storage;
    }

    static void reset() {
        initialized = false;
    }

    /**
     * Playback is stopped so that the storage is free for the chooser or a save; before any song
     * the player has no screen and nothing plays.
     */
    void prepareFileAccess() {
        if (player.screen != null) stop();
        getStorage();
    }

    Task getProgress() {
        return progress;
    }

    void resetProgress() {
        progress.progress = 0;
        progress.cancelled = false;
    }

    SelectionUtil getClipboard() {
        return clipboard;
    }

    SelectionUtil getSelection() {
        return selection;
    }

    /** Reads a format 0 or 1 Standard MIDI File; a null name gives a new empty song. */
    Song load(String name) throws IOException {
        Song song = new Song();
        if (name == null) return song;
        BaseStorage s = getStorage();
        int handle = s.open(name, false);
        try {
            data = new byte[s.getSize(handle)];
            // readBytes may return fewer bytes than asked for, so reading goes on until the array
            // is full. A result of zero or less throws instead of looping forever.
            for (int got = 0, n; got < data.length; got += n) {
                byte[] part = new byte[data.length - got];
                if ((n = s.readBytes(handle, part, 0, part.length)) <= 0) throw new IOException("read error");
                System.arraycopy(part, 0, data, got, n);
            }
        } finally {
            s.close(handle);
        }
        at = 0;
        // The chunk id "MThd" of a Standard MIDI File.
        if (readInt(4) != 0x4d546864) throw new IOException("not a MIDI file");
        // The header length is added to the position after it (8), so a longer header is skipped.
        // Length 6 gives 14.
        int trackStart = readInt(4) + at;
        // The format word is skipped: formats 0 and 1 are both read track by track.
        readInt(2);
        int tracks = readInt(2);
        int division = readInt(2);
        // A division with the top bit set counts SMPTE frames, which are refused.
        if (division == 0 || division > 0x7fff) throw new IOException("unsupported division");
        song.setResolution(division);
        at = trackStart;
        for (int t = 0; t < tracks; t++) readTrack(song);
        song.setName(name);
        return song;
    }

    private void readTrack(Song song) throws IOException {
        // The chunk id "MTrk".
        if (readInt(4) != 0x4d54726b) throw new IOException("no track");
        int end = readInt(4) + at;
        if (end > data.length) throw new IOException("unexpected end of file");
        // The start tick and velocity of each sounding note, indexed by channel * 128 + key, with
        // -1 for none. They are kept per track, so a note-on and a note-off never pair across
        // tracks.
        int[] started = new int[16 * 128];
        byte[] velocities = new byte[16 * 128];
        for (int i = 0; i < started.length; i++) started[i] = -1;
        int tick = 0;
        int status = 0;
        while (at < end) {
            if (progress.cancelled) throw new IOException("cancelled");
            // Percent of the file read so far.
            progress.progress = at * 100 / data.length;
            tick += readVar();
            int start = at;
            // Running status: a data byte repeats the last channel status.
            if ((data[at] & 0x80) != 0) status = data[at++] & 0xff;
            if (status == 0xff || status == 0xf0 || status == 0xf7) {
                // The meta type byte. Sysex messages have no type, so they use 0.
                int type = status == 0xff ? data[at++] : 0;
                int length = readVar();
                // The time signature is kept as song fields, not as an event, so write's own one
                // at tick 0 is the only one written.
                if (status == 0xff && type == 0x58) song.setTimeSignature(data[at], data[at + 1]);
                else if (status != 0xff || type != 0x2f) {
                    byte[] event = new byte[at + length - start];
                    System.arraycopy(data, start, event, 0, event.length);
                    song.channels[0].insert(new SysexEvent(tick, event));
                }
                at += length;
                // Meta and sysex events cancel running status.
                status = 0;
                continue;
            }
            int channel = status & 0x0f;
            int command = status & 0xf0;
            int first = data[at++];
            if (command == 0xc0) {
                if (channel != 9) song.setInstrument(channel, first);
            } else if (command != 0xd0) {
                byte second = data[at++];
                // Volume is kept at half scale: 100 becomes 50, and write doubles it back.
                if (command == 0xb0 && first == 7) song.setVolume(channel, (byte) ((second + 1) / 2));
                int key = channel * 128 + first;
                // A note-off, or any note-on for a key already sounding, ends that note. A
                // repeated note-on therefore closes the earlier one.
                if ((command == 0x80 || command == 0x90) && started[key] >= 0) {
                    addNoteCells(song, channel, first, velocities[key], started[key], tick - started[key]);
                    started[key] = -1;
                }
                // A note-on with velocity 0 only ends a note.
                if (command == 0x90 && second != 0) {
                    started[key] = tick;
                    velocities[key] = second;
                }
            }
        }
        // Notes still sounding when the track ends run to the last tick read.
        for (int key = 0; key < started.length; key++)
            if (started[key] >= 0) addNoteCells(song, key / 128, key % 128, velocities[key], started[key], tick - started[key]);
        // Bytes after the last event in the chunk are skipped.
        at = end;
    }

    /** A note is a cell with the pitch and the velocity, and its closing cell. */
    private static void addNoteCells(Song song, int channel, int pitch, byte velocity, int tick, int duration) {
        song.channels[channel].insert(new Cell(tick, (byte) channel, (byte) pitch, velocity, duration));
        // A zero-length note gets no closing cell.
        if (duration != 0) song.channels[channel].insert(new Cell(tick + duration, (byte) channel, (byte) pitch, (byte) 0, duration));
        // A channel at -127 is left out by write. A channel that has notes but no program change
        // gets program 0, so its notes are written.
        if (song.getInstrument(channel) == -127) song.setInstrument(channel, 0);
    }

    private int readInt(int bytes) throws IOException {
        // readVar reads through this, so a truncated variable-length number also throws.
        if (at + bytes > data.length) throw new IOException("unexpected end of file");
        int value = 0;
        while (bytes-- > 0) value = (value << 8) | (data[at++] & 0xff);
        return value;
    }

    private int readVar() throws IOException {
        int value = 0;
        int b;
        do {
            b = readInt(1);
            // Seven bits per byte, and a set high bit means more bytes follow: 0x81 0x10 reads
            // 144.
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Writes the song as a Standard MIDI File; returns the storage's status text. */
    String saveSong(Song song, String name) throws IOException {
        // Tick 0 and track -2 write the whole song with each channel's own program.
        store(name, write(song, 0, -2, OWN_PROGRAM));
        return getStorage().getSavedMessage();
    }

    private String store(String name, byte[] midi) throws IOException {
        BaseStorage s = getStorage();
        // FileConnectionStorage truncates on open; the others keep what a store or file held.
        if (!(s instanceof FileConnectionStorage) && s.exists(name) == 0) s.delete(name);
        int handle = s.open(name, true);
        try {
            s.writeBytes(handle, midi, 0, midi.length);
        } finally {
            s.close(handle);
        }
        // Load leaves progress below 100, so this marks the end of the work.
        progress.progress = 100;
        return s.getUrl();
    }

    /** Plays the song from the tick, leaving out the channels muted by a solo. */
    void play(Song song, int tick) throws Exception {
        play(song, 3, tick, -1);
    }

    /** Plays one track (-1: the audible ones) from the tick; mode is 3 at every caller. */
    void play(Song song, int mode, int tick, int track) throws Exception {
        stop();
        // Each play overwrites play.mid and plays it by its URL.
        player.playUrl(store("play.mid", write(song, tick, track, OWN_PROGRAM)));
    }

    void stop() {
        player.stop();
    }

    /** One short note; a negative program means the drum channel. */
    void previewNote(byte program, byte pitch) {
        player.playData(phrase(program, new byte[] {pitch}));
    }

    /** A short sample of the program; a negative program means the drum channel. */
    void previewProgram(byte program) {
        player.playData(phrase(program, new byte[] {60, 64, 67, 72}));
    }

    /** The channel's own notes played with the program instead of its own. */
    void previewChannel(Song song, int tick, int channel, int program) {
        player.playData(write(song, tick, channel, program));
    }

    private byte[] phrase(int program, byte[] pitches) {
        events = new Vector();
        int channel = program < 0 ? 9 : 0;
        if (program >= 0) add(0, 0, new byte[] {(byte) (0xc0 | channel), (byte) program});
        // Each note lasts 120 ticks, half a beat at division 240.
        for (int i = 0; i < pitches.length; i++) addNote(channel, i * 120, 120, pitches[i], (byte) 100);
        return serialize(240);
    }

    /**
     * track -2 writes every channel, -1 the audible ones, else that channel alone; program
     * replaces the channel's own unless it is OWN_PROGRAM, and a negative one plays on channel 9.
     */
    private byte[] write(Song song, int from, int track, int program) {
        events = new Vector();
        // The bytes 24 and 8 are the standard's MIDI clocks per click and 32nd notes per quarter.
        add(0, 0, new byte[] {-1, 0x58, 4, (byte) song.getNumerator(), (byte) song.getDenominator(), 24, 8});
        for (Cell c = song.channels[0].getFirst(); c != null; c = c.next)
            if (c instanceof SysexEvent && !(((SysexEvent) c).data[0] == -1 && ((SysexEvent) c).data[1] == 0x58))
                add(Math.max(0, c.position - from), 0, ((SysexEvent) c).data);
        byte[] volumes = song.getVolumes();
        for (int ch = 0; ch < 16; ch++) {
            if (track >= 0 ? ch != track : track == -1 && !song.isAudible(ch)) continue;
            int p = program != OWN_PROGRAM ? program : song.getInstrument(ch);
            // A -127 channel is skipped entirely, with no program or volume written.
            if (p == -127) continue;
            int out = program != OWN_PROGRAM && program < 0 ? 9 : ch;
            // A negative program, as on the drum channel, writes no program change.
            if (p >= 0) add(0, 0, new byte[] {(byte) (0xc0 | out), (byte) p});
            // The half-scale volume is doubled and capped at 127: 64 gives 127.
            add(0, 0, new byte[] {(byte) (0xb0 | out), 7, (byte) Math.min(127, volumes[ch] * 2)});
            for (Cell c = song.channels[ch].getFirst(); c != null; c = c.next)
                if (!(c instanceof SysexEvent) && c.velocity != 0 && c.position >= from)
                    addNote(out, c.position - from, c.duration, c.pitch, c.velocity);
        }
        return serialize(song.getResolution());
    }

    private void addNote(int channel, int tick, int duration, byte pitch, byte velocity) {
        add(tick, 2, new byte[] {(byte) (0x90 | channel), pitch, velocity});
        // Note-offs go before note-ons at one tick, except the note's own when it has no length.
        add(tick + duration, duration == 0 ? 3 : 1, new byte[] {(byte) (0x80 | channel), pitch, 0});
    }

    private void add(int tick, int order, byte[] message) {
        if (keys == null || keys.length == events.size()) {
            long[] grown = new long[events.size() * 2 + 64];
            if (keys != null) System.arraycopy(keys, 0, grown, 0, events.size());
            keys = grown;
        }
        // The tick fills the high 32 bits, the order bits 28 to 31, and the insertion index the
        // low 28 bits. Sorting the keys thus orders by tick, then order, then insertion.
        keys[events.size()] = ((long) tick << 32) | ((long) order << 28) | events.size();
        events.addElement(message);
    }

    /** Sorts the events by tick and writes them as one track of a format 0 file. */
    private byte[] serialize(int division) {
        int n = events.size();
        // Shell sort over the keys alone, with events left in insertion order. The index in each
        // key makes equal ticks and orders keep their insertion order.
        for (int gap = n / 2; gap > 0; gap /= 2)
            for (int i = gap; i < n; i++) {
                long key = keys[i];
                int j = i;
                for (; j >= gap && keys[j - gap] > key; j -= gap) keys[j] = keys[j - gap];
                keys[j] = key;
            }
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        long last = 0;
        for (int i = 0; i < n; i++) {
            long tick = keys[i] >>> 32;
            // Delta times are measured from the previous event.
            writeVar(track, (int) (tick - last));
            last = tick;
            byte[] message = (byte[]) events.elementAt((int) (keys[i] & 0x0fffffff));
            track.write(message, 0, message.length);
        }
        track.write(0);
        track.write(0xff);
        track.write(0x2f);
        track.write(0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writeInt(file, 0x4d546864, 4);
        // Header length 6, format 0, one track.
        writeInt(file, 6, 4);
        writeInt(file, 0, 2);
        writeInt(file, 1, 2);
        writeInt(file, division, 2);
        writeInt(file, 0x4d54726b, 4);
        writeInt(file, track.size(), 4);
        byte[] body = track.toByteArray();
        file.write(body, 0, body.length);
        // Both are dropped after each file, and the next write or phrase makes new ones.
        events = null;
        keys = null;
        return file.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        while (bytes-- > 0) out.write(value >> (bytes * 8));
    }

    private static void writeVar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | ((value >> shift) & 0x7f));
        out.write(value & 0x7f);
    }
}
