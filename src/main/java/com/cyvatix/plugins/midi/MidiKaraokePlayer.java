package com.cyvatix.plugins.midi;

import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SourcePlayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * MIDI playback source with a native karaoke lyric display.
 *
 * <p>When the synth engine is ready, audio, clock and mixing are delegated to
 * {@link MidiSynthEngine}; otherwise a clock-only mode keeps time so the
 * lyrics can still be shown.</p>
 */
public final class MidiKaraokePlayer implements SourcePlayer {

    private final File file;

    /** The parsed sequence, kept so lyrics can be re-decoded with another
     *  charset without reading the file again. */
    private final Sequence sequence;

    /**
     * Volatile because setLyricCharset swaps in a whole new model while paint may be reading the
     * old one.
     */
    private volatile LyricModel lyrics;
    /** Playback length in ms: max(sequence length, last lyric + 2 s). */
    private final double lengthMs;

    // Clock state for clock-only mode.

    private volatile boolean playing = false;
    private volatile boolean paused = false;
    /**
     * posMsBase, nanoBase and playing change together under this object's lock in clock-only mode.
     */
    private double posMsBase = 0;        // media ms at the last state change
    private long nanoBase = System.nanoTime();
    private volatile double tempoRatio = 1.0;
    private volatile int transpose = 0;  // semitones
    private volatile int volume = 100;
    private Runnable onEnd;
    private volatile boolean endFired = false;
    private volatile boolean closed = false;

    private final Thread endWatch;

    /** Audio engine used when audio mode is available. */
    private final MidiSynthEngine synth;
    private final boolean audioMode;
    private final List<MidiMixInfo.Strip> strips;

    /**
     * Per-track note-onset data for the activity meters: onset times in ms
     * and their velocities, sorted by time.
     */
    private double[][] noteT;
    /**
     * Parallel to noteT: noteV[t][i] is the velocity of the onset at noteT[t][i].
     */
    private int[][] noteV;

    /**
     * @param soundFont SoundFont handed to the synth engine.
     * @param ctx host context handed to the synth engine.
     */
    public MidiKaraokePlayer(File file, Charset lyricCharset, File soundFont,
            PluginContext ctx) throws Exception {
        this.file = file;
        Sequence seq = MidiSystem.getSequence(file);
        this.sequence = seq;
        lyrics = SoftKaraokeParser.parse(seq, lyricCharset);
        // lyrics must be parsed before this line. Example: a 180000 ms sequence with the last
        // syllable at 181500 ms gives 183500 ms.
        lengthMs = Math.max(seq.getMicrosecondLength() / 1000.0,
                lastLyricMs() + 2000);
        // The synth engine receives lengthMs, so it is computed first.
        synth = new MidiSynthEngine(seq, lengthMs, soundFont, ctx);
        audioMode = synth.isReady();
        strips = MidiMixInfo.enumerate(seq);
        buildActivity(seq);
        // In clock-only mode a watcher thread detects the end of the song.
        endWatch = audioMode ? null
                : new Thread(this::endWatchLoop, "midi-endwatch-" + file.getName());
        if (endWatch != null) {
            endWatch.setDaemon(true);
            endWatch.start();
        }
    }

    /** True when the synth engine is ready to render audio. */
    public boolean isAudioMode() {
        return audioMode;
    }

    public File getFile() {
        return file;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Name of the synth engine's audio output. */
    public String getAudioOutput() {
        return synth.outputName();
    }

    /**
     * Returns 0 when there are no lyric lines, so lengthMs falls back to the sequence length.
     */
    private double lastLyricMs() {
        double last = 0;
        for (LyricModel.Line l : lyrics.getLines()) {
            last = Math.max(last, l.endMs);
        }
        return last;
    }

    // --- transport ---

    @Override
    public synchronized void play() {
        if (audioMode) {
            if (synth.isPaused()) {
                synth.resume();
            } else {
                synth.start();
            }
            return;
        }
        if (paused) {
            resume();
            return;
        }
        if (playing) {
            return;
        }
        // posMsBase is kept, so play starts from 0 after stop or from the sought position after
        // seekTo.
        nanoBase = System.nanoTime();
        playing = true;
        paused = false;
        endFired = false;
    }

    @Override
    public synchronized void stop() {
        if (audioMode) {
            // Rewound, so the next play starts again from 0 as in clock-only mode.
            synth.stop();
            synth.seek(0);
            return;
        }
        playing = false;
        paused = false;
        posMsBase = 0;
        nanoBase = System.nanoTime();
    }

    @Override
    public synchronized void pause() {
        if (audioMode) {
            synth.pause();
            return;
        }
        if (playing && !paused) {
            // Freeze the position before setting paused, because once paused currentMsLocked
            // returns posMsBase as is.
            posMsBase = currentMsLocked();
            paused = true;
        }
    }

    @Override
    public synchronized void resume() {
        if (audioMode) {
            synth.resume();
            return;
        }
        if (playing && paused) {
            // Restart the wall-clock base so the time spent paused is not counted.
            nanoBase = System.nanoTime();
            paused = false;
        }
    }

    @Override
    public boolean isPlaying() {
        return audioMode ? synth.isPlaying() : playing && !paused;
    }

    @Override
    public boolean isPaused() {
        return audioMode ? synth.isPaused() : paused;
    }

    @Override
    public void seekTo(double seconds) {
        if (audioMode) {
            synth.seek(seconds);
            return;
        }
        synchronized (this) {
            // Negative positions clamp to 0. Clearing endFired lets the end fire again after
            // seeking back.
            posMsBase = Math.max(0, seconds * 1000.0);
            nanoBase = System.nanoTime();
            endFired = false;
        }
    }

    /** Latest output peak from the synth engine; 0 in clock-only mode. */
    @Override
    public int getRenderPeak() {
        return audioMode ? synth.lastPeak() : 0;
    }

    // --- settings ---

    /** The charset the lyric strings were decoded with. */
    public Charset getLyricCharset() {
        return lyrics.getCharset();
    }

    /** Re-decodes the lyrics with the given charset. */
    public void setLyricCharset(Charset charset) {
        if (charset == null) {
            return;
        }
        try {
            // The whole model is replaced at once; on failure the previous one stays. lengthMs is
            // not recomputed.
            lyrics = SoftKaraokeParser.parse(sequence, charset);
        } catch (Throwable e) {
            System.err.println("[MIDI] lyric re-decode failed: " + e);
        }
    }

    /** Choices for the lyric charset selector. */
    public static String[] charsetChoices() {
        return new String[] {"UTF-8", "Shift_JIS", "GBK", "GB2312", "Big5",
                "EUC-KR", "TIS-620", "windows-1252"};
    }

    public List<MidiMixInfo.Strip> getStrips() {
        return strips;
    }

    /** Sets the gain of one source track. Audio mode only. */
    public void setTrackGain(int track, double gain) {
        if (audioMode) {
            synth.setTrackGain(track, gain);
        }
    }

    /** Applies the track gains to the synth. Audio mode only. */
    public void applyTrackGains() {
        if (audioMode) {
            synth.applyTrackGains();
        }
    }

    public double getTrackGain(int track) {
        return audioMode ? synth.getTrackGain(track) : 1.0;
    }

    /** Loads a SoundFont into the synth. Audio mode only. */
    public void setSoundFont(File sf) {
        if (audioMode) {
            synth.setSoundbank(sf);
        }
    }

    // --- activity meters ---

    /** Trailing window over which note onsets count as activity. */
    private static final double ACTIVITY_WINDOW_MS = 350;

    /**
     * Per-track instantaneous activity: the highest velocity among note
     * onsets in the trailing window ending at the current position, fading
     * linearly with age, scaled 0..1 and multiplied by the track gain.
     */
    public double activityLevel(int track) {
        if (noteT == null || track < 0 || track >= noteT.length) {
            return 0;
        }
        double pos = getCurrentTimeMs();
        if (audioMode) {
            // Scaled by tempoRatio only in audio mode; the clock-only position already includes
            // the ratio from currentMsLocked.
            pos *= tempoRatio;
        }
        double[] ts = noteT[track];
        int[] vs = noteV[track];
        if (ts.length == 0) {
            return 0;
        }
        // Binary search for the last onset at or before pos.
        int lo = 0;
        int hi = ts.length - 1;
        // Stays -1 when every onset is after pos; the loop below is then skipped and the result is
        // 0.
        int end = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (ts[mid] <= pos) {
                end = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        double best = 0;
        for (int i = end; i >= 0; i--) {
            double age = pos - ts[i];
            if (age > ACTIVITY_WINDOW_MS) {
                break;
            }
            // Example: velocity 127 at age 175 ms gives 1.0 × 0.5 = 0.5, and velocity 64 at age 0
            // gives about 0.504.
            double amp = vs[i] / 127.0 * (1.0 - age / ACTIVITY_WINDOW_MS);
            if (amp > best) {
                best = amp;
            }
        }
        // In clock-only mode the gain is always 1.0.
        return best * getTrackGain(track);
    }

    private void buildActivity(Sequence seq) {
        SoftKaraokeParser.TickClock clk = SoftKaraokeParser.buildTickClock(seq);
        Track[] tracks = seq.getTracks();
        noteT = new double[tracks.length][];
        noteV = new int[tracks.length][];
        for (int t = 0; t < tracks.length; t++) {
            List<double[]> list = new ArrayList<>();
            for (int k = 0; k < tracks[t].size(); k++) {
                MidiMessage msg = tracks[t].get(k).getMessage();
                if (msg instanceof ShortMessage s) {
                    // A NOTE_ON with velocity 0 acts as a note-off, so it is not an onset.
                    if (s.getCommand() == ShortMessage.NOTE_ON
                            && s.getData2() > 0) {
                        list.add(new double[] {
                                clk.tickToMs(tracks[t].get(k).getTick()),
                                s.getData2()});
                    }
                }
            }
            // Tracks hold events in non-decreasing tick order, so the list is sorted.
            noteT[t] = new double[list.size()];
            noteV[t] = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                noteT[t][i] = list.get(i)[0];
                noteV[t][i] = (int) list.get(i)[1];
            }
        }
    }

    // --- clock model ---

    /** Current position in ms; in audio mode the synth engine's position. */
    public double getCurrentTimeMs() {
        if (audioMode) {
            return synth.getPositionMs();
        }
        synchronized (this) {
            return currentMsLocked();
        }
    }

    private double currentMsLocked() {
        if (!playing || paused) {
            return posMsBase;
        }
        // Example: base 10000 ms, 4000 ms of wall time, ratio 1.5 gives 16000 ms, capped at
        // lengthMs.
        double elapsedMs = (System.nanoTime() - nanoBase) / 1_000_000.0;
        double cur = posMsBase + elapsedMs * tempoRatio;
        return cur > lengthMs ? lengthMs : cur;
    }

    public double getSongLengthSeconds() {
        return audioMode ? synth.getSongLengthSeconds() : lengthMs / 1000.0;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        if (audioMode) {
            synth.setVolume(volume);
        }
    }

    @Override
    public void setCrossfadeGain(float gain) {
        if (audioMode) {
            synth.setCrossfadeGain(gain);
        }
    }

    public void setTranspose(int semitones) {
        this.transpose = semitones;
        if (audioMode) {
            synth.setTranspose(semitones);
        }
    }

    public void setTempoRatio(double ratio) {
        // Zero or negative ratios are ignored and the previous ratio stays.
        if (ratio <= 0) {
            return;
        }
        if (audioMode) {
            tempoRatio = ratio;
            synth.setTempoRatio(ratio);
        } else {
            // Rebase at the old ratio so the position is continuous across the ratio change.
            synchronized (this) {
                posMsBase = currentMsLocked();
                nanoBase = System.nanoTime();
                tempoRatio = ratio;
            }
        }
    }

    public void setGuideVocalMuted(boolean muted) {
        if (audioMode) {
            synth.setGuideMuted(muted);
        }
    }

    public boolean hasGuideVocal() {
        return audioMode && synth.hasGuideChannel();
    }

    /**
     * Kept for the clock-only watcher and also forwarded to the synth in audio mode.
     */
    public void setEndListener(Runnable onEnd) {
        this.onEnd = onEnd;
        if (audioMode) {
            synth.setEndListener(onEnd);
        }
    }

    /**
     * Clock-only mode: polls the clock and fires the end listener once the
     * song length is reached. Never fires while paused.
     */
    private void endWatchLoop() {
        while (!closed) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            if (closed) {
                return;
            }
            // Checked every 50 ms, so the end fires up to about 50 ms late. It fires once until
            // play or seekTo clears endFired.
            if (!playing || paused || endFired) {
                continue;
            }
            synchronized (this) {
                // Checked again under the lock, so a play or seek made just now is not undone.
                if (!playing || paused || endFired || currentMsLocked() < lengthMs) {
                    continue;
                }
                endFired = true;
                // Cleared before the callback so the listener already sees the player as stopped.
                playing = false;
            }
            Runnable cb = onEnd;
            if (cb != null) {
                try {
                    cb.run();
                } catch (Throwable t) {
                    // never let a listener kill the watcher thread
                }
            }
        }
    }

    // --- visual ---

    @Override
    public boolean hasVisual() {
        return true;
    }

    // Karaoke colors.
    private static final Color SUNG = new Color(255, 224, 64);
    private static final Color UNSUNG = new Color(200, 200, 208);
    private static final Color CUR_LINE = Color.WHITE; // current line not yet sung
    private static final Color SHADOW = new Color(0, 0, 0, 190);

    // Native karaoke display: the lines of the current page, centered.

    private static final int MAX_LINES = 6;

    @Override
    public void paint(Graphics2D g, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (lyrics.isEmpty()) {
            paintNoLyrics(g, w, h);
            return;
        }
        double posMs = getCurrentTimeMs();
        // Same scaling as in activityLevel, so lyric times match the clock.
        if (audioMode) {
            posMs *= tempoRatio;
        }
        int page = lyrics.currentPage(posMs);
        List<LyricModel.Line> onPage = lyrics.linesOnPage(page);
        if (onPage.isEmpty()) {
            return;
        }
        // Scroll window: keep the current line in view, with at most one
        // line above it.
        int cur = currentLineIndex(onPage, posMs);
        int shown = Math.min(onPage.size(), MAX_LINES);
        // Example: 8 lines with cur = 7 and shown = 6 gives first = 6. That overruns, so first
        // becomes 2 and lines 2..7 are shown.
        int first = Math.max(0, cur - 1);
        if (first + shown > onPage.size()) {
            first = onPage.size() - shown;
        }
        if (first < 0) {
            first = 0;
        }
        // Font from window height; shrink only if the widest shown line
        // would overflow the width.
        int fs = Math.max(12, h / (shown + 2));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
        FontMetrics fm = g.getFontMetrics();
        int maxW = (int) (w * 0.95);
        int worst = 0;
        for (int i = first; i < first + shown; i++) {
            worst = Math.max(worst, lineWidth(fm, onPage.get(i)));
        }
        if (worst > maxW && worst > 0) {
            // Example: fs 90, maxW 1368, widest line 1824 gives 67 pt, never below 10.
            fs = Math.max(10, (int) ((double) fs * maxW / worst));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
            fm = g.getFontMetrics();
        }
        int lineH = (int) (fm.getHeight() * 1.15);
        int totalH = lineH * shown;
        // The block of lines is centered vertically, and y is the baseline of the first line.
        int y = (h - totalH) / 2 + fm.getAscent();
        for (int i = first; i < first + shown; i++) {
            LyricModel.Line line = onPage.get(i);
            // A line stays active for 800 ms after its last syllable.
            boolean active = posMs >= line.startMs && posMs <= line.endMs + 800;
            drawLine(g, fm, line, posMs, active, w, y);
            y += lineH;
        }
    }

    /** Index of the last line that has started by posMs. */
    private static int currentLineIndex(List<LyricModel.Line> page,
            double posMs) {
        int cur = 0;
        for (int i = 0; i < page.size(); i++) {
            if (page.get(i).startMs <= posMs) {
                cur = i;
            } else {
                break;
            }
        }
        return cur;
    }

    private static int lineWidth(FontMetrics fm, LyricModel.Line line) {
        int w = 0;
        for (LyricModel.Syl s : line.syls) {
            w += fm.stringWidth(s.text);
        }
        return w;
    }

    private void drawLine(Graphics2D g, FontMetrics fm, LyricModel.Line line,
            double posMs, boolean active, int panelW, int y) {
        // x is negative when the line is wider than the panel, so both ends are clipped evenly.
        int x = (panelW - lineWidth(fm, line)) / 2;
        for (LyricModel.Syl s : line.syls) {
            Color c;
            // A syllable turns to the sung color once the position reaches its time.
            if (posMs >= s.timeMs) {
                c = SUNG;
            } else if (active) {
                c = CUR_LINE;
            } else {
                c = UNSUNG;
            }
            // The shadow is drawn first, offset by 2 px, so the text sits on top of it.
            g.setColor(SHADOW);
            g.drawString(s.text, x + 2, y + 2);
            g.setColor(c);
            g.drawString(s.text, x, y);
            x += fm.stringWidth(s.text);
        }
    }

    // --- no-lyrics display ---

    private void paintNoLyrics(Graphics2D g, int w, int h) {
        // Show the lyric title, or else the file name without its extension.
        String title = lyrics.getTitle() != null
                ? lyrics.getTitle()
                : file.getName().replaceFirst("(?i)\\.(mid|midi|kar)$", "");
        int fs = Math.max(14, Math.min(h / 6, w / 16));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
        FontMetrics fm = g.getFontMetrics();
        String disp = "\u266A  " + title + "  \u266A";
        int x = (w - fm.stringWidth(disp)) / 2;
        int y = h / 2 + fm.getAscent() / 2;
        g.setColor(SHADOW);
        g.drawString(disp, x + 2, y + 2);
        g.setColor(new Color(224, 224, 240));
        g.drawString(disp, x, y);
    }

    // --- lifecycle ---

    @Override
    public void close() {
        // closed is set first so the watcher exits on its next check; the interrupt wakes it from
        // its sleep.
        closed = true;
        playing = false;
        synth.close();
        if (endWatch != null) {
            endWatch.interrupt();
        }
    }

    public LyricModel getLyrics() {
        return lyrics;
    }
}
