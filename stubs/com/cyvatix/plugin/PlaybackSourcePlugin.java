package com.cyvatix.plugin;

import java.io.File;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Stand-in for the karaoke host's plug-in interface (the host can't be had here): a source of
 * playable songs that the host loads, asks about files and opens them through.
 */
public interface PlaybackSourcePlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();

    void init(PluginContext ctx);

    /** The plug-in's settings page, or null. */
    JPanel getConfigPanel();

    void shutdown();

    Set<String> supportedExtensions();

    boolean canPlay(File file);

    /** A player for the file, or null when it can't be opened. */
    SourcePlayer open(File file, PlaybackParams params);
}
