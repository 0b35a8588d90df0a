// Stand-in for the host's audio Channel: one sound source, identified by its OpenAL source id.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;
    private boolean playing;

    public Channel(int source) {
        this.source = source;
    }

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
