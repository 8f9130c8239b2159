package com.cyvatix.plugin;

import java.io.File;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.swing.JComponent;

/** Stand-in for the host's plug-in context: what the host hands a plug-in at init. */
public interface PluginContext {
    File getPluginDataDir();

    Logger getLogger();

    void registerMediaTab(String title, JComponent tab, String category);

    /** An output to the host's audio chain, or null when there is none. */
    AudioSink openAudioSink(AudioFormat desired);
}
