import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Handles the tempo dialog of an EventList. On OK it turns the tempo and bar fields into a tempo
 * event, removes the event being edited if there is one, and inserts the new event into the list's
 * event vector and its visible rows at the same sorted index. Any other command, and any parse
 * failure, just shows the event list again.
 */
final class InsertEventListener implements CommandListener {
    private final TextField tempoField;
    private final TextField beatField;
    private final EventList owner;

    InsertEventListener(EventList owner, TextField tempoField, TextField beatField) {
        this.owner = owner;
        this.tempoField = tempoField;
        this.beatField = beatField;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK is matched by identity against the shared command object in MixerForm.
        if (command == MixerForm.okCommand) {
            int microsPerBeat, ticks;
            try {
                // Beats per minute become microseconds per beat, for example 120 bpm gives
                // 60000000 / 120 = 500000.
                microsPerBeat = 60000000 / Integer.parseInt(this.tempoField.getString(), 10);
                // The beat field counts bars, so it is scaled by the ticks of a bar.
                ticks = EventList.getTicksPerBar(this.owner) * Integer.parseInt(this.beatField.getString(), 10);
            } catch (RuntimeException e) {
                // A zero, empty or non-numeric field changes nothing, not even the edited event.
                EventList.getController(this.owner).display.setCurrent(this.owner);
                return;
            }
            // Editing replaces an event, so the old row is removed first; the index is then reset
            // to -1 so the next insert counts as new.
            if (EventList.getEditedIndex(this.owner) >= 0) {
                EventList.deleteAt(this.owner, EventList.getEditedIndex(this.owner));
            }
            EventList.clearEditedIndex(this.owner, -1);

            // createTempoEvent also inserts the event into track 0 of the song.
            SysexEvent event = EventList.getSequence(this.owner).createTempoEvent(ticks, microsPerBeat);

            int insertIndex;
            // Finds the first event that is later than the new tick, so the new event goes after
            // any event at the same tick; for positions 0, 480 and 960 and a tick of 480, the
            // index is 2.
            for (insertIndex = 0; insertIndex < EventList.getEvents(this.owner).size(); insertIndex++) {
                SysexEvent existing = (SysexEvent) EventList.getEvents(this.owner).elementAt(insertIndex);
                if (existing.position > ticks) {
                    break;
                }
            }

            EventList.getEvents(this.owner).insertElementAt(event, insertIndex);
            // The row goes in at the same index as the vector element, which keeps list rows and
            // events aligned.
            this.owner.insert(insertIndex, EventList.formatEventOf(this.owner, event, microsPerBeat), null);
        }

        EventList.getController(this.owner).display.setCurrent(this.owner);
    }
}
