/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * There is no audio device here: it keeps its data, gain and state, and tells its listener when it
 * stops. A sound played a set number of times has nothing to play on, so it stops at once; one
 * played with loops 0 repeats until stop or release.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int type;
    private int gain = 255;
    private int state = SOUND_UNINITIALIZED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        // Any type and data are taken here, unlike Nokia's Sound, which throws
        // IllegalArgumentException for an unsupported type or unrecognised data.
        this.data = data;
        this.type = type;
        state = SOUND_STOPPED;
    }

    public void play(int loops) {
        if (state == SOUND_UNINITIALIZED) {
            throw new IllegalStateException();
        }
        setState(SOUND_PLAYING);
        if (loops > 0) {
            stop();
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            setState(SOUND_STOPPED);
        }
    }

    public void release() {
        stop();
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
