package com.cyvatix.plugin;

import java.awt.Graphics2D;

/** Stand-in for the host's player of one opened song. */
public interface SourcePlayer {
    void play();
    void stop();
    void pause();
    void resume();
    boolean isPlaying();
    boolean isPaused();
    void seekTo(double seconds);

    /** Peak of the latest rendered audio, 0..32767. */
    int getRenderPeak();

    void setCrossfadeGain(float gain);

    boolean hasVisual();

    void paint(Graphics2D g, int w, int h);

    void close();
}
