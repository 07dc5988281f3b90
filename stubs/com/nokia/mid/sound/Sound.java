/*
 * Stand-in for Nokia's tone player com.nokia.mid.sound.Sound (part of the Nokia UI
 * API on the phone), written for this game. It keeps its data and its state but
 * makes no sound. Only the members the game uses, plus getState.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV) {
            throw new IllegalArgumentException("unsupported sound type " + type);
        }
        this.data = data;
        this.type = type;
    }

    /** loops: how many times to play, 0 for ever. */
    public void play(int loops) {
        if (loops < 0) {
            throw new IllegalArgumentException("negative loop count");
        }
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
