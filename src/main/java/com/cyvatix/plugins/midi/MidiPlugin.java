package com.cyvatix.plugins.midi;

import com.cyvatix.plugin.PlaybackParams;
import com.cyvatix.plugin.PlaybackSourcePlugin;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SourcePlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * MIDI karaoke playback plugin.
 *
 * <p>Supplies a {@link SourcePlayer} for MIDI karaoke files. Synthesis and lyric handling
 * live in {@link MidiKaraokePlayer} inside this plugin.
 *
 * <p>Also contributes a "SoundFont" page to the Media Library via {@link #getConfigPanel()}
 * and a live mixer tab.
 */
public class MidiPlugin implements PlaybackSourcePlugin {

    private static final String ID = "com.cyvatix.midi";
    private static final String NAME = "MIDI Karaoke";
    private static final String VERSION = "0.1.0";

    /**
     * File extensions claimed by this plugin. canPlay still checks the file content.
     */
    private static final Set<String> EXTS = new HashSet<>(Arrays.asList(".mid", ".midi", ".kar"));

    private PluginContext ctx;
    private SoundFontManager sfMgr;
    private volatile boolean warnedNoSf = false;
    /**
     * Written on the thread that opens songs and read by the mixer's Swing timer, hence volatile.
     */
    private volatile MidiKaraokePlayer currentPlayer;   // the most recently opened song

    /** The MIDI song currently playing, or null. Used by the Media Library mixer to watch it live. */
    public MidiKaraokePlayer getCurrentPlayer() { return currentPlayer; }

    /** The plugin's SoundFont library (installed banks + active selection). */
    public SoundFontManager getSoundFontManager() { return sfMgr; }

    /** Directory for per-song mixer presets. */
    public File getPresetDir() { return presetDir(); }

    // ----- identity

    @Override public String getId() { return ID; }
    @Override public String getName() { return NAME; }
    @Override public String getVersion() { return VERSION; }
    @Override public String getAuthor() { return "QUP"; }
    @Override public String getDescription() {
        return "Plays MIDI karaoke (Soft Karaoke) files with a SoundFont synth.";
    }

    // ----- lifecycle

    @Override
    public void init(final PluginContext ctx) {
        this.ctx = ctx;
        // SoundFont library directory, resolved relative to the plugin data dir.
        File installed = resolveSoundfontDir();
        this.sfMgr = new SoundFontManager(installed, ctx.getPluginDataDir());
        ctx.getLogger().info("MIDI Karaoke plugin loaded; active SoundFont = "
                + (sfMgr.active() != null ? sfMgr.active().getName() : "none"));
        // Contribute the live mixer as a tab in the Media Library (best-effort — never fail startup).
        try {
            ctx.registerMediaTab("MIDI Mixer",
                    new MidiMixerPanel(sfMgr, presetDir(), this::getCurrentPlayer), "Audio");
        } catch (Throwable t) { ctx.getLogger().warning("MIDI mixer tab not registered: " + t); }
    }

    private File presetDir() {
        return new File(ctx.getPluginDataDir(), "midi-presets");
    }

    @Override
    public JPanel getConfigPanel() {
        // Media Library "SoundFont" page.
        return (sfMgr != null) ? new SoundFontPanel(sfMgr) : null;
    }

    @Override
    public void shutdown() {
        // Nothing held open between songs.
    }

    // ----- source

    @Override public Set<String> supportedExtensions() { return EXTS; }

    @Override
    public boolean canPlay(File f) {
        // Cheap content sniff: "MThd" magic. Never throws.
        try (InputStream in = new FileInputStream(f)) {
            byte[] head = new byte[4];
            int n = in.read(head);
            // A file shorter than four bytes, or a short read, is rejected. Only the "MThd" header
            // chunk is accepted.
            return n == 4 && head[0] == 'M' && head[1] == 'T' && head[2] == 'h' && head[3] == 'd';
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public SourcePlayer open(File file, PlaybackParams params) {
        try {
            // Load this song's saved mixer preset (per-song SoundFont / charset / trims).
            MidiPreset p = MidiPreset.load(presetDir(), MidiPreset.hash(file));
            // The preset's bank is looked up by file name inside the SoundFont directory; with no
            // preset bank the active selection is used.
            File sf = p.soundFont != null ? new File(sfMgr.dir(), p.soundFont)
                    : (sfMgr != null ? sfMgr.active() : null);
            // Precedence: charset from the mixer preset, then the name-keyed entry in
            // lyric-charsets.properties, else null. An unknown preset name also gives null.
            Charset cs = p.charset != null ? safeCharset(p.charset) : charsetFor(file);
            if (sf == null) warnNoSoundFont();   // emergency bank still produces audio
            MidiKaraokePlayer mp = new MidiKaraokePlayer(file, cs, sf, ctx);
            // Re-apply per-track trims.
            for (Map.Entry<Integer, Double> t : p.trims.entrySet())
                mp.setTrackGain(t.getKey(), t.getValue());
            // Gains are applied once, after every trim is set, and skipped when the preset holds
            // none.
            if (!p.trims.isEmpty()) mp.applyTrackGains();
            // Published only after the player is built, so the mixer never sees a half-configured
            // player.
            currentPlayer = mp;
            // Diagnostic: what this song looks like and whether we'll hear anything.
            if (ctx != null) {
                LyricModel lm = mp.getLyrics();
                ctx.getLogger().info("MIDI open: " + file.getName() + " — "
                        + (lm.isSoftKaraoke() ? "Soft Karaoke" : "standard/0x05") + ", "
                        + lm.lineCount() + " lines / " + lm.pageCount() + " pages"
                        + (lm.getTitle() != null ? ", title=\"" + lm.getTitle() + "\"" : "")
                        + (mp.isAudioMode()
                           ? ", audio via " + (sf != null ? sf.getName() : "emergency bank")
                                + " -> " + mp.getAudioOutput()
                           : ", SILENT (synth unavailable)"));
            }
            // Honour any initial pitch/tempo overrides passed via params.
            if (params != null) {
                if (params.pitchSemitones != 0) mp.setTranspose(params.pitchSemitones);
                // Both 0 and 100 mean no change. For example, 85 gives a tempo ratio of 0.85.
                if (params.tempoPercent != 0 && params.tempoPercent != 100) mp.setTempoRatio(params.tempoPercent / 100.0);
            }
            return mp;                              // MidiKaraokePlayer implements SourcePlayer
        } catch (Throwable t) {
            // Any failure here yields no player.
            if (ctx != null) ctx.getLogger().warning("MIDI open failed for " + file.getName() + ": " + t);
            // Callers receive null instead of an exception for any failure, including a bad preset
            // or synth setup.
            return null;
        }
    }

    // ----- per-song lyric charset persistence (mapping file in plugin data dir/lyric-charsets.properties)

    private File charsetStore() {
        return ctx != null ? new File(ctx.getPluginDataDir(), "lyric-charsets.properties") : null;
    }

    private Charset charsetFor(File file) {
        File store = charsetStore();
        // A missing store, no context or a null file means no override.
        if (store == null || !store.isFile() || file == null) return null;
        try (InputStream in = new FileInputStream(store)) {
            Properties p = new Properties();
            p.load(in);
            // Entries are keyed by bare file name, so files with the same name in different
            // folders share one charset.
            String name = p.getProperty(file.getName());
            // An empty value is how saveLyricCharset records "no override".
            return (name == null || name.isEmpty()) ? null : Charset.forName(name);
        } catch (Throwable t) { return null; }
    }

    private static Charset safeCharset(String name) {
        try { return Charset.forName(name); } catch (Throwable t) { return null; }
    }

    /** Persist a song's lyric charset; a null charset is stored as empty (no override). */
    public void saveLyricCharset(File file, Charset charset) {
        File store = charsetStore();
        if (store == null || file == null) return;
        Properties p = new Properties();
        // Read-modify-write: existing entries are loaded first so the entry for the other songs
        // survives the rewrite.
        if (store.isFile())
            try (InputStream in = new FileInputStream(store)) { p.load(in); }
            catch (Throwable ignored) {}
        p.setProperty(file.getName(), charset == null ? "" : charset.name());
        try (OutputStream out = new FileOutputStream(store)) {
            p.store(out, "QUP MIDI per-song lyric charset");
        } catch (Throwable t) { System.err.println("[MIDI] charset persist failed: " + t); }
    }

    // ----- helpers

    private File resolveSoundfontDir() {
        try {
            // The directory three levels above this plugin's data dir is taken as the base that
            // holds data/soundfonts; fall back to the working-directory default.
            if (ctx != null) {
                File pluginData = ctx.getPluginDataDir();
                // A data dir fewer than three levels deep throws NullPointerException here. It is
                // caught below and the working-directory default is used.
                File datalayer = pluginData.getParentFile().getParentFile().getParentFile();
                if (datalayer != null) return new File(datalayer, "data/soundfonts");
            }
        } catch (Throwable ignored) {}
        return new File("data/soundfonts");
    }

    private void warnNoSoundFont() {
        // The dialog is shown at most once for this plugin instance, however many songs open
        // without a bank.
        if (warnedNoSf) return;
        warnedNoSf = true;
        SwingUtilities.invokeLater(() -> {
            try {
                JOptionPane.showMessageDialog(null,
                        "No SoundFont is installed, so MIDI karaoke is using a thin built-in\n"
                      + "placeholder sound.\n\n"
                      + "Add a real SoundFont in:  Media Library → Plugins → MIDI Karaoke\n"
                      + "(download one, or add your own .sf2).",
                        "MIDI Karaoke — SoundFont needed", JOptionPane.INFORMATION_MESSAGE);
            } catch (Throwable ignored) {}
        });
    }
}
