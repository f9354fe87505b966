/*
 * Lists the tempo-change events of the song's first track, keeping a Vector of the underlying
 * event cells parallel to the list entries, so list index i and events element i name the same
 * event. The constructor derives bar and beat sizes from the song's time signature and resolution,
 * then scans the track once for tempo meta events. New and the list's select action open an edit
 * form whose listener reaches back through the static accessors. Delete removes an event from the
 * track, the Vector and the list together, and Exit returns to the previous screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class EventList extends List implements CommandListener {

    private static Command newCommand =
            new Command(Messages.getString(67), Command.ITEM, 1);
    private static Command deleteCommand =
            new Command(Messages.getString(68), Command.ITEM, 1);

    // list of tempo events
    private Vector events;

    // sequence objects
    private Song sequence;

    // parent objects
    private EditModel controller;
    private Displayable previous;

    private int ticksPerBar = 0;
    private int beatsPerBar = 4;
    private int scale = 4;
    /**
     * Index of the event being edited, or -1 while a new event is being entered.
     */
    private int editedIndex = -1;

    public EventList(Song song, EditModel ctrl,
                     Displayable returnTo) {
        super(Messages.getString(69), List.IMPLICIT);
        sequence = song;
        controller = ctrl;
        previous = returnTo;

        events = new Vector();

        // calculate ticks per bar from sequence parameters
        beatsPerBar = sequence.getNumerator();
        // Example: resolution 96, numerator 4, denominator 2 gives scale 4 and ticksPerBar
        // (384*4)/4 = 384.
        scale = 1 << sequence.getDenominator();
        // Resolution is shifted left by two to count ticks per whole note, and dividing by
        // 2^denominator gives ticks per beat.
        ticksPerBar = ((sequence.getResolution() << 2) * beatsPerBar) / scale;

        // create commands
        addCommand(newCommand);
        addCommand(deleteCommand);
        addCommand(MixerForm.exitCommand);

        // set list handler
        setCommandListener(this);

        // fill list with the tempo events of the first track
        for (Cell e = sequence.channels[0].getFirst(); e != null; e = e.next) {
            // Only sysex cells can hold meta events, so every other cell type is skipped.
            if (e instanceof SysexEvent) {
                SysexEvent v = (SysexEvent) e;
                // 0xFF followed by 81 (0x51) is the MIDI set-tempo meta event, whose bytes 3 to 5
                // hold microseconds per quarter note.
                if (v.data[0] == (byte) 0xff && v.data[1] == 81) {
                    int tempo = 0;
                    // The three bytes are big-endian, so 0x07 0xA1 0x20 gives 500000.
                    for (int j = 3; j <= 5; j++)
                        tempo = (tempo << 8) | (v.data[j] & 0xff);
                    // The cell and its list entry are added together so their indices stay
                    // aligned.
                    events.addElement(v);
                    append(formatEvent(e, tempo), null);
                }
            }
        }
    }

    /**
     * Builds "bar:beat:tick - bpm". Example: resolution 96, 4/4 (numerator 4, denominator 2),
     * position 500 and tempo 500000 give bar 500/384 = 1, beat (2000/384)%4 = 1, tick 500%96 = 20
     * and 120 bpm, so "1:1:20 - 120".
     */
    private String formatEvent(Cell event, int tempo) {
        int ticksPerBeat = sequence.getResolution() << 2;
        ticksPerBeat >>= sequence.getDenominator();
        int bpm = 60000000 / tempo;
        return "" + (event.position / ticksPerBar) + ":" +
                (((event.position * beatsPerBar) / ticksPerBar) % beatsPerBar) + ":" +
                ((event.position) % ticksPerBeat) + " - " + bpm;
    }

    private void showEditForm(int beat, int tempo) {
        // create edit form
        Form form = new Form(Messages.getString(67));
        TextField tfBeat = new TextField(Messages.getString(70), "" + beat, 4, TextField.NUMERIC);
        form.append(tfBeat);
        TextField tfTempo = new TextField(Messages.getString(69), "" + tempo, 4, TextField.NUMERIC);
        form.append(tfTempo);
        form.addCommand(MixerForm.okCommand);
        form.addCommand(OptionsScreen.backCommand);
        // The listener receives this list and both fields so it can read the entered values and
        // update the list.
        form.setCommandListener(new InsertEventListener(this, tfTempo, tfBeat));
        controller.display.setCurrent(form);
    }

    /**
     * Keeps the track, the events Vector and the list in step by removing the same index from all
     * three.
     */
    private void deleteEvent(int index){
            // delete specified event
            SysexEvent v = (SysexEvent) events.elementAt(index);
            sequence.channels[0].removeNode(v);
            events.removeElementAt(index);

            // update list
            delete(index);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == newCommand) {
            // -1 marks a new event. When editing, editedIndex holds the list index.
            editedIndex = -1;
            showEditForm(0,
                    120);
        } else if (cmd == deleteCommand) {
            // Deletion is only allowed while more than one tempo event is listed.
            if (events.size() > 1) {
                int index = getSelectedIndex();
                deleteEvent(index);
            }
        } else if (cmd == MixerForm.exitCommand) {
            controller.display.setCurrent(previous);
        } else {
            int index = getSelectedIndex();
            // edit selected event
            SysexEvent v = (SysexEvent) events.elementAt(index);

            // calculate tempo and beat from the event
            int tempo = 0;
            for (int i = 3; i <= 5; i++)
                tempo = (tempo << 8) | (v.data[i] & 0xff);
            // Converts microseconds per quarter note to beats per minute, e.g. 500000 gives 120.
            tempo = 60000000 / tempo;
            // Example: position 768 with 384 per bar gives beat 2.
            int beat = v.position / ticksPerBar;
            editedIndex = index;
            showEditForm(beat,
                    tempo);

        }
    }

    /**
     * These static accessors give other classes access to this list's private state and helpers.
     */
    static int getEditedIndex(EventList h) {
        return h.editedIndex;
    }

    static void deleteAt(EventList h, int idx) {
        h.deleteEvent(idx);
    }

    /**
     * Resets the marker to -1, the new-event value, and returns it.
     */
    static int clearEditedIndex(EventList h, int index) {
        return h.editedIndex = -1;
    }

    static int getTicksPerBar(EventList h) {
        return h.ticksPerBar;
    }

    static Song getSequence(EventList h) {
        return h.sequence;
    }

    static Vector getEvents(EventList h) {
        return h.events;
    }

    static String formatEventOf(EventList h, Cell ev, int tempo) {
        return h.formatEvent(ev, tempo);
    }

    static EditModel getController(EventList h) {
        return h.controller;
    }
}
