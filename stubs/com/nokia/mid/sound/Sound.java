package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, a device that no registry serves. It plays nothing; it
 * keeps the state the game reads: 0 while playing, 1 when stopped, 3 once released.
 */
public class Sound {

    private byte[] data;
    private int state = 1;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        if (data != null) {
            state = 0;
        }
    }

    public void stop() {
        if (data != null) {
            state = 1;
        }
    }

    public int getState() {
        return state;
    }

    public void release() {
        data = null;
        state = 3;
    }
}
