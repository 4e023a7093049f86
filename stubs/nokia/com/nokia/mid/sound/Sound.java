/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves; only what the game calls.
 * A plain stand-in for the phone's speaker: it takes the tone data, gain and listener it is
 * given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    /**
     * The listener is never called here, unlike the Nokia class, which reports play and stop to
     * it.
     */
    public void setSoundListener(SoundListener listener) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
