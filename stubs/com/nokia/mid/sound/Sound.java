/*
 * Stand-in for the phone's Nokia tone player, a device that no registry serves. It takes the
 * tone data and the gain that SoundManager gives it and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void setGain(int gain) {
    }
}
