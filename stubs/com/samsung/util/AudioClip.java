/*
 * Stand-in for Samsung's com.samsung.util.AudioClip, which no registry serves. A clip of type 3
 * holds MIDI bytes and plays them with javax.sound.midi's sequencer.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class AudioClip {
    private final Sequencer sequencer;

    public AudioClip(int type, byte[] data, int offset, int length) {
        try {
            sequencer = MidiSystem.getSequencer();
            sequencer.setSequence(MidiSystem.getSequence(new ByteArrayInputStream(data, offset, length)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /** Plays the clip loop times (at least once); the volume (0..100) is not applied here. */
    public void play(int loop, int volume) {
        try {
            sequencer.setLoopCount(Math.max(0, loop - 1));
            sequencer.open();
            sequencer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void stop() {
        sequencer.close();
    }
}
