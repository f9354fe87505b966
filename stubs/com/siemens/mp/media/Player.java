/*
 * Stand-in for the Siemens media API's Player, which no registry serves. It plays the MIDI bytes
 * with javax.sound.midi's sequencer and tells its listeners "started", "endOfMedia" and "closed".
 */
package com.siemens.mp.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class Player implements MetaEventListener {
    private final Sequencer sequencer;
    private final Vector listeners = new Vector();

    Player(byte[] midi) throws MediaException {
        try {
            sequencer = MidiSystem.getSequencer();
            sequencer.setSequence(MidiSystem.getSequence(new ByteArrayInputStream(midi)));
            sequencer.addMetaEventListener(this);
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void start() throws MediaException {
        try {
            sequencer.open();
            sequencer.start();
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        tell("started");
    }

    public void close() {
        sequencer.close();
        tell("closed");
    }

    /** End of track (meta type 47) is the end of the song. */
    public void meta(MetaMessage message) {
        if (message.getType() == 47) tell("endOfMedia");
    }

    private void tell(String event) {
        for (int i = 0; i < listeners.size(); i++)
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
    }
}
