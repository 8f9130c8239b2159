/*
 * A Swing panel that follows whichever MIDI player the supplier returns and rebuilds a column of
 * channel strips whenever that player changes. A 60 ms Swing timer polls the supplier, and while a
 * player is bound it feeds each track's activity level into the matching VU meter. The lists
 * strips, vus and knobs run in parallel by index: makeStrip appends one meter and one knob for
 * each strip, in the order the strips are listed. Knob moves, combo choices and Reset all edit the
 * shared per-song preset, which is loaded again on every rebuild. SoundFont loads run on a
 * background thread, and their result is reported on the event thread only if the same player is
 * still bound.
 */
package com.cyvatix.plugins.midi;

import CyvaTixEngine.Config.Knob;
import CyvaTixEngine.Skin.SkinTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Live MIDI mixer rack for the song that is currently playing:
 *
 * <ul>
 *   <li><b>VU metering</b> — a level meter per instrument strip, driven by the player's
 *       per-track activity level and refreshed from {@link #tick}.</li>
 *   <li><b>Trims via Knobs</b> — each strip's gain knob sets the track gain on the player live
 *       (applied debounced while dragging, immediately on release).</li>
 *   <li><b>SoundFont switching</b> — pick a bank from the installed library, swapped live.</li>
 *   <li><b>Lyric charset</b> — pick the charset used to decode the lyrics.</li>
 * </ul>
 *
 * Follows the player supplied by the plugin. Edits are stored per song via {@link MidiPreset}.
 */
public final class MidiMixerPanel extends JPanel {

    /**
     * Polled on every tick; a null result, or a player that reports itself closed, is treated as
     * no song.
     */
    private final Supplier<MidiKaraokePlayer> currentPlayer;
    private final SoundFontManager sfMgr;
    private final File presetDir;

    /**
     * The player the current strips were built for; tick compares it by identity to decide when to
     * rebuild.
     */
    private MidiKaraokePlayer bound;
    /**
     * Set in rebuild from MidiPreset.hash of the player's file, and used as the key by both Save
     * and Reset.
     */
    private String boundHash;                                   // song-identity key
    /**
     * Mutated in place by the knob listeners and the two combos, and replaced by a freshly loaded
     * or empty preset on rebuild and on Reset.
     */
    private MidiPreset preset = new MidiPreset();
    /**
     * Index i here matches index i in vus and knobs, because makeStrip appends to both lists while
     * rebuild walks this list in order.
     */
    private List<MidiMixInfo.Strip> strips = new ArrayList<>();
    private final List<VuMeter> vus = new ArrayList<>();
    private final List<Knob> knobs = new ArrayList<>();

    private final JPanel stripRow = new JPanel();
    private final JLabel title = new JLabel("MIDI MIXER");
    private final JComboBox<String> sfCombo = new JComboBox<>();
    private final JComboBox<String> csCombo = new JComboBox<>();
    private final JLabel status = new JLabel("Play a MIDI song to mix it.");
    private final Timer timer;
    private final Timer applyTimer;                             // debounces gain application during a knob drag
    /** Bank loads run one at a time in the order chosen, so the last choice is the bank that stays. */
    private final ExecutorService sfLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sf-load");
        t.setDaemon(true);
        return t;
    });

    public MidiMixerPanel(SoundFontManager sfMgr, File presetDir,
                          Supplier<MidiKaraokePlayer> currentPlayer) {
        this.currentPlayer = currentPlayer;
        this.sfMgr = sfMgr;
        this.presetDir = presetDir;
        final SkinTheme theme = SkinTheme.get();

        setLayout(new BorderLayout());
        setBackground(theme.panelBg);
        add(buildHeader(theme), BorderLayout.NORTH);
        stripRow.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 6));
        stripRow.setBackground(theme.panelBg);
        JScrollPane sp = new JScrollPane(stripRow,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getViewport().setBackground(theme.panelBg);
        add(sp, BorderLayout.CENTER);
        status.setForeground(theme.textDim);
        status.setBorder(BorderFactory.createEmptyBorder(4, 10, 6, 10));
        add(status, BorderLayout.SOUTH);

        // A Swing Timer fires on the event thread, so tick and rebuild touch Swing components
        // without extra hand-off, about 16 times a second.
        timer = new Timer(60, e -> tick());
        timer.start();
        // Reads bound when it fires, not when it was scheduled, so the gains are applied to
        // whichever player is bound at that moment.
        applyTimer = new Timer(220, e -> { if (bound != null) bound.applyTrackGains(); });
        applyTimer.setRepeats(false);
    }

    // build

    private JComponent buildHeader(SkinTheme theme) {
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        header.setBackground(theme.panelBgDark);
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        title.setForeground(theme.textActive);
        header.add(title);
        header.add(sep());
        header.add(dim(new JLabel("SoundFont:"), theme));
        styleCombo(sfCombo, theme);
        sfCombo.addActionListener(e -> onSoundFont());
        header.add(sfCombo);
        header.add(dim(new JLabel("Lyrics:"), theme));
        styleCombo(csCombo, theme);
        // Index 0 is "Auto-detect", which onCharset maps to a null charset; the player's charset
        // names follow it.
        csCombo.setModel(new DefaultComboBoxModel<>(prepend("Auto-detect", MidiKaraokePlayer.charsetChoices())));
        csCombo.addActionListener(e -> onCharset());
        header.add(csCombo);
        header.add(sep());
        JButton save = darkButton("Save", theme);     // persist this song's preset
        // Nothing is written until a song has been bound at least once, because the preset file is
        // keyed by boundHash.
        save.addActionListener(e -> { if (boundHash != null) { preset.save(presetDir, boundHash); status.setText("Preset saved."); } });
        JButton reset = darkButton("Reset", theme);
        reset.addActionListener(e -> resetPreset());
        header.add(save);
        header.add(reset);
        return header;
    }

    // live loop

    /** The poll stops while the panel is out of a window, so a removed tab lets go of it and its player. */
    @Override public void addNotify() { super.addNotify(); timer.start(); }
    /**
     * The timer is stopped before super.removeNotify, so no tick is left running on a panel that
     * has left its window.
     */
    @Override public void removeNotify() { timer.stop(); super.removeNotify(); }

    private void tick() {
        MidiKaraokePlayer live = currentPlayer.get();
        if (live != null && live.isClosed()) live = null;
        // Strips are rebuilt only when the player changes, not on every tick; a closed or missing
        // player rebuilds into the empty state.
        if (live != bound) { bound = live; rebuild(); }
        if (bound == null) return;
        // Bounded by both lists, so a mismatch in their sizes cannot index past either one.
        for (int i = 0; i < strips.size() && i < vus.size(); i++)
            vus.get(i).setLevel((float) bound.activityLevel(strips.get(i).trackIndex));
    }

    private void rebuild() {
        stripRow.removeAll();
        vus.clear();
        knobs.clear();
        // A fresh list is assigned rather than calling clear, so the list object taken earlier
        // from getStrips is left untouched.
        strips = new ArrayList<>();
        final SkinTheme theme = SkinTheme.get();
        if (bound == null) {
            status.setText("Play a MIDI song to mix it.");
            sfCombo.setEnabled(false);
            csCombo.setEnabled(false);
            stripRow.revalidate();
            stripRow.repaint();
            return;
        }
        // The preset is looked up by a hash of the song file, so each song keeps its own trims,
        // bank and charset.
        boundHash = MidiPreset.hash(bound.getFile());
        preset = MidiPreset.load(presetDir, boundHash);
        strips = bound.getStrips();
        refreshSoundFonts(theme);
        csCombo.setEnabled(true);
        // A null saved charset selects the "Auto-detect" entry.
        csCombo.setSelectedItem(preset.charset != null ? preset.charset : "Auto-detect");
        for (MidiMixInfo.Strip st : strips) {
            // A saved trim takes priority; otherwise the strip starts at the gain the player
            // already holds for that track.
            double g = preset.trims.getOrDefault(st.trackIndex, bound.getTrackGain(st.trackIndex));
            stripRow.add(makeStrip(st, g, theme));
        }
        status.setText(bound.getFile().getName() + " — "
                + strips.size() + " instruments" + (preset.isEmpty() ? "" : " (saved preset)"));
        stripRow.revalidate();
        stripRow.repaint();
    }

    // one channel strip

    private JComponent makeStrip(MidiMixInfo.Strip st, double gain, SkinTheme theme) {
        JPanel s = new JPanel();
        s.setLayout(new BoxLayout(s, BoxLayout.Y_AXIS));
        s.setBackground(theme.panelBgDark);
        s.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.panelBorder, 1, true),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        s.setPreferredSize(new Dimension(76, 210));

        // The label is escaped and then wrapped in HTML so that it can centre and wrap inside the
        // 66 px name area.
        JLabel name = new JLabel("<html><center>" + esc(st.label) + "</center></html>");
        name.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        name.setForeground(st.drums ? theme.textDim : theme.textActive);
        name.setAlignmentX(0.5f);
        name.setHorizontalAlignment(SwingConstants.CENTER);
        name.setPreferredSize(new Dimension(66, 30));
        name.setMaximumSize(new Dimension(66, 30));
        s.add(name);

        VuMeter vu = new VuMeter();
        vu.setAlignmentX(0.5f);
        vus.add(vu);
        s.add(vu);

        // Gain knob for trim: the middle (0.5) = unity gain 1.0 (0 dB). Top = +6 dB
        // (2.0x), bottom = mute. Resets to unity. The label shows the trim in dB and MUTE at the bottom.
        final Knob k = new Knob("gain", gain / 2.0);
        k.setResetValue(0.5);
        k.setDisplay(gainLabel(gain));
        k.setAlignmentX(0.5f);
        // The track index is copied into a local so that each listener lambda is tied to its own
        // strip.
        final int track = st.trackIndex;
        k.setListener(v -> {
            // For example, knob 0.25 gives g 0.5, which gainLabel shows as "-6dB".
            double g = v * 2.0;
            k.setDisplay(gainLabel(g));
            preset.trims.put(track, g);                           // persisted per song
            // The new gain is stored on the player at once, but applyTrackGains waits until 220 ms
            // after the last movement, because each move restarts the one-shot timer.
            if (bound != null) { bound.setTrackGain(track, g); applyTimer.restart(); }
        });
        // On release any pending debounce is cancelled and the gains are applied straight away, so
        // they are not applied a second time.
        k.setReleaseListener(() -> { applyTimer.stop(); if (bound != null) bound.applyTrackGains(); });
        knobs.add(k);
        s.add(k);
        return s;
    }

    // controls

    private void refreshSoundFonts(SkinTheme theme) {
        // The first entry, "(global default)", stands for a null preset.soundFont, which means the
        // manager's active bank.
        DefaultComboBoxModel<String> m = new DefaultComboBoxModel<>();
        m.addElement("(global default)");
        for (File f : sfMgr.installed()) m.addElement(f.getName());
        sfCombo.setModel(m);
        sfCombo.setEnabled(true);
        sfCombo.setSelectedItem(preset.soundFont != null ? preset.soundFont : "(global default)");
    }

    private void onSoundFont() {
        if (bound == null) return;
        Object sel = sfCombo.getSelectedItem();
        preset.soundFont = (sel == null || "(global default)".equals(sel)) ? null : sel.toString();
        // If the preset names no bank and the manager has no active one, target is null and the
        // status text reports the emergency bank.
        final File target = preset.soundFont != null ? new File(sfMgr.dir(), preset.soundFont) : sfMgr.active();
        status.setText("Loading " + (target != null ? target.getName() : "emergency bank") + " …");
        // The player is captured here so the worker loads into the song that was bound when the
        // choice was made.
        final MidiKaraokePlayer p = bound;
        sfLoader.execute(() -> {
            p.setSoundFont(target);                              // hot-swap synthesizer (loads the bank)
            SwingUtilities.invokeLater(() -> {
                // Checked on the event thread: if another song has been bound since the load
                // began, its status line is not overwritten.
                if (p == bound) status.setText("SoundFont: " + (target != null ? target.getName()
                        : "emergency bank") + ". (Save to keep.)");
            });
        });
    }

    private void onCharset() {
        if (bound == null) return;
        Object sel = csCombo.getSelectedItem();
        // Choosing "Auto-detect" only clears the preset's charset; the player is not told
        // anything, so its current charset stays until the song is reopened.
        preset.charset = (sel == null || "Auto-detect".equals(sel)) ? null : sel.toString();
        if (preset.charset != null) {
            // An unknown or unsupported charset name is dropped silently, and the status line
            // below is still shown.
            try { bound.setLyricCharset(Charset.forName(preset.charset)); } catch (Exception ex) { /* ignore */ }
        }
        status.setText("Lyrics charset set. (Save to keep.)");
    }

    private void resetPreset() {
        if (bound == null) return;
        // The stored preset for this song is deleted from disk, not only cleared in memory.
        MidiPreset.delete(presetDir, boundHash);
        preset = new MidiPreset();
        for (int i = 0; i < knobs.size(); i++) {
            knobs.get(i).setValueSilent(0.5);                    // knob to unity gain (0 dB)
            knobs.get(i).setDisplay(gainLabel(1.0));
            // The guard keeps the loop within strips even if knobs holds more entries than strips.
            if (i < strips.size()) bound.setTrackGain(strips.get(i).trackIndex, 1.0);
        }
        // One apply call after the loop pushes every track back to unity together.
        bound.applyTrackGains();
        sfCombo.setSelectedItem("(global default)");
        csCombo.setSelectedItem("Auto-detect");
        status.setText("Reset to defaults.");
    }

    // helpers

    /** Trim as dB relative to unity (knob 0.5 ⇒ 1.0 ⇒ 0 dB). Bottom of travel is mute. */
    private static String gainLabel(double g) {
        // Anything at or below 0.02 is shown as mute; knob 0.01 gives g 0.02, which shows "MUTE".
        if (g <= 0.02) return "MUTE";
        // g 2.0 gives 20·log10(2) ≈ 6.02, rounded to 6 and shown as "+6dB"; g 1.0 gives "0dB",
        // with no sign because only positive values get a plus.
        int db = (int) Math.round(20.0 * Math.log10(g));
        return (db > 0 ? "+" : "") + db + "dB";
    }
    private static JLabel dim(JLabel l, SkinTheme t) { l.setForeground(t.textPrimary); return l; }
    private static JComponent sep() { JLabel l = new JLabel("  •  "); l.setForeground(new Color(0x44, 0x44, 0x55)); return l; }
    /** Dark skin-matched dropdown. */
    private static void styleCombo(JComboBox<?> cb, SkinTheme t) {
        cb.setBackground(t.buttonBg);
        cb.setForeground(t.textActive);
        cb.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        cb.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                super.getListCellRendererComponent(l, v, i, s, f);
                setBackground(s ? t.accentMid : t.buttonBg);
                setForeground(t.textActive);
                setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
                return this;
            }
        });
    }
    private static JButton darkButton(String text, SkinTheme t) {
        JButton b = new JButton(text);
        b.setBackground(t.buttonBg);
        b.setForeground(t.textActive);
        b.setFocusPainted(false);
        return b;
    }
    private static String[] prepend(String head, String[] tail) {
        String[] out = new String[tail.length + 1];
        out[0] = head;
        System.arraycopy(tail, 0, out, 1, tail.length);
        return out;
    }
    private static String esc(String s) {
        // Angle brackets in a track label are shown as text inside the HTML label instead of being
        // read as tags.
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    // VU meter

    /** A vertical LED level meter: segments up to the current level light up, the rest stay in the border colour. */
    private static final class VuMeter extends JComponent {
        /**
         * Volatile so that a value written by setLevel is seen by paintComponent.
         */
        private volatile float level = 0f;

        VuMeter() {
            setOpaque(false);
            setPreferredSize(new Dimension(26, 96));
            setMaximumSize(new Dimension(26, 96));
        }

        void setLevel(float v) {
            // Clamps to the range 0 to 1, so -0.2 becomes 0 and 1.5 becomes 1.
            float c = v < 0 ? 0 : (v > 1 ? 1 : v);
            // A repaint is requested only when the clamped level changes, so a steady level causes
            // no redraws on each tick.
            if (c != level) { level = c; repaint(); }
        }

        @Override protected void paintComponent(Graphics g0) {
            final SkinTheme t = SkinTheme.get();
            // Works on a copy of the Graphics, disposed at the end, so the antialiasing hint does
            // not carry over to the caller's context.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g.setColor(t.vfdBg);
            g.fillRoundRect(0, 0, w, h, 6, 6);

            final int segs = 16, gap = 2, top = 3, bottom = 3;
            // With the preferred height of 96: (96 − 3 − 3 − 2·15) / 16 = 60 / 16, which rounds
            // down to 3 px per segment, and the leftover pixels fall at the top.
            int segH = (h - top - bottom - gap * (segs - 1)) / segs;
            // For example, level 0.5 lights round(8.0) = 8 segments, and level 0.97 lights
            // round(15.52) = 16.
            int lit = Math.round(level * segs);
            for (int i = 0; i < segs; i++) {                       // i = 0 is the BOTTOM segment
                // Segment 0 is drawn lowest, at y = 3 + 15·(segH + 2), and each higher index moves
                // up one step.
                int y = top + (segs - 1 - i) * (segH + gap);
                boolean on = i < lit;
                Color c;
                // Indices 14 and 15 form the red peak, indices 11 to 13 are amber, and the 11
                // segments below them use the accent colour.
                if (i >= segs - 2)      c = on ? new Color(0xFF, 0x55, 0x44) : t.panelBorder;   // red peak
                else if (i >= segs - 5) c = on ? new Color(0xE0, 0xC0, 0x40) : t.panelBorder;   // amber
                else                    c = on ? t.accentBright : t.panelBorder;                // accent
                g.setColor(c);
                g.fillRoundRect(4, y, w - 8, segH, 2, 2);
            }
            g.setColor(t.panelBorder);
            g.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
            g.dispose();
        }
    }
}
