// Stand-in for the host's audio Channel: one playing sound's channel; nothing plays it, so it holds no OpenAL source.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean playing;

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean playing() {
        return playing;
    }
}
