package com.cyvatix.plugin;

/** Stand-in for the host's audio output that a plug-in writes PCM to. */
public interface AudioSink {
    float getSampleRate();

    void write(byte[] buf, int off, int len);

    /** Drops what was written but not played yet. */
    void flush();

    /** Volume 0..1. */
    void setVolume(float volume);

    /** Frames written but not heard yet. */
    long getPlaybackLatencyFrames();

    void close();
}
