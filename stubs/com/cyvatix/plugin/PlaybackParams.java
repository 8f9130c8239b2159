package com.cyvatix.plugin;

/** Stand-in for the host's start parameters of a song; 0 leaves each unchanged. */
public class PlaybackParams {
    public int pitchSemitones;
    public int tempoPercent;
}
