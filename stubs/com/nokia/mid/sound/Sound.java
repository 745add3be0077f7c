/*
 * Stand-in for the Nokia UI API's Sound, which no package serves. The phone's tone player is a
 * device and is not rebuilt: this plays nothing and only keeps the state the game reads.
 */
package com.nokia.mid.sound;

public class Sound {

    /** 0 playing, 1 stopped. */
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }
}
