package com.cyvatix.plugins.midi;

import com.cyvatix.plugin.AudioSink;
import com.cyvatix.plugin.PluginContext;
import com.sun.media.sound.AudioSynthesizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * MIDI audio engine built on the JDK's software synthesizer, optionally loading a {@code .sf2}
 * SoundFont. Sends every {@link javax.sound.midi.MidiEvent} of the sequence to the synth timed in
 * microseconds, reads the rendered PCM and writes it to the plugin-provided {@link AudioSink}
 * ({@link #sink}); a {@link SourceDataLine} is opened only as a fallback when no {@code AudioSink}
 * is available. Event times come from {@link SoftKaraokeParser.TickClock}.
 *
 * Resilience:
 *   - If the synth or the .sf2 fails with any throwable at init time, the engine logs it and
 *     degrades to silence; init exceptions never propagate.
 *   - Without a loaded SoundFont ({@code soundbank==null}, sfLoaded=false) the synthesizer renders
 *     with its bundled emergency bank, so GM programs still sound, thinly.
 *   - Fallback FloatControl volume on the SourceDataLine is guarded.
 */
public final class MidiSynthEngine {

    private final Sequence sequence;
    private final double lengthMs;
    /** Plugin API context; may be null, in which case init opens the fallback SourceDataLine. */
    private final PluginContext ctx;

    // ---- synthesis chain ----
    private AudioSynthesizer synth;
    private AudioInputStream stream;       // synth.openStream(fmt, null)
    private Soundbank soundbank;           // loaded sf2, or null for the JDK emergency bank
    /** The engine's output sink (preferred); null => use {@link #line} fallback. */
    private AudioSink sink;
    private SourceDataLine line;           // only if no AudioSink available
    private FloatControl gain;             // line fallback volume
    private AudioFormat format;
    private double sampleRate = 44100.0;
    private int frameSize = 4;

    // ---- soundbank state ----
    private boolean sfLoaded = false;      // a .sf2 was loaded
    private String sfName = "(emergency bank)";
    private String outName = "?";         // diagnostics: sink name or "default device"

    // last-rendered-block peak amplitude [0..32767] (diagnostics)
    private volatile int lastPeak = 0;

    // ---- playback state ----
    private Thread renderThread;
    private volatile boolean running = false;     // render loop alive
    private volatile boolean paused = false;
    private volatile boolean started = false;     // start() called
    private volatile boolean ready = false;       // init succeeded
    private volatile boolean endFired = false;
    /** Total PCM frames handed to the output (sink or line). The sink's playback latency is subtracted
     *  to give the audible position; a rebuild sets it to the frames rendered up to its target. */
    private volatile long framesWritten = 0;
    private volatile double pausedPosMs = 0;      // frozen ms while paused / pre-start

    private volatile float baseVolume = 1.0f;     // 0..1
    private volatile float crossfadeGain = 1.0f;  // 0..1

    private volatile int transpose = 0;           // semitones, non-drum channels
    private volatile double tempoRatio = 1.0;     // applied by song BPM

    private volatile boolean guideMuted = false;
    private int guideChannel = -1;                 // detected guide channel, -1 if none

    /** Per-track volume multiplier (1.0 unity), applied to note-ON velocity before send().
     *  Channels are shared across tracks in a MIDI file, so gain can't be per-channel --
     *  it scales each event by its owning track. Not reset by a soundbank change. */
    private volatile double[] trackGain;

    private Runnable onEnd;

    public MidiSynthEngine(Sequence sequence, double lengthMs, File sf2,
                           PluginContext ctx) {
        this.sequence = sequence;
        this.lengthMs = lengthMs;
        this.ctx = ctx;
        this.guideChannel = findGuideChannel(sequence);
        // A null sequence gives an empty gain array, so every track index is out of range.
        this.trackGain = new double[sequence != null ? sequence.getTracks().length : 0];
        Arrays.fill(trackGain, 1.0);
        try {
            init(sf2);
            ready = true;
        } catch (Throwable t) {
            System.err.println("[MIDI] synth init failed, falling back to silent playback: " + t);
            ready = false;
            closeQuietly();
        }
    }

    // ---------------------------------------------------------------- queries

    public boolean isReady() { return ready; }

    public boolean isStarted() { return started; }

    public boolean isPlaying() { return started && running && !paused; }

    public boolean isPaused() { return paused; }

    /** true when a real .sf2 was loaded; false => the emergency bank renders (thin sound). */
    public boolean sfLoaded() { return sfLoaded; }

    public String sfName() { return sfName; }

    /** Where the synth audio is going -- shown in diagnostics (e.g. "mains AudioSink",
     *  or the default device when no sink was available). */
    public String outputName() { return outName; }

    // ---------------------------------------------------------------- init

    private void init(File sf2) throws Exception {
        // Prefer the engine's audio sink: open it FIRST so its sample rate drives the synth.
        double sr = 44100.0;
        if (ctx != null) {
            try {
                // 16-bit signed little-endian stereo, so a frame is 4 bytes. The sink may report a
                // different rate, which then replaces 44100.
                AudioFormat desired = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100f, 16, 2, 4, 44100f, false);
                AudioSink s = ctx.openAudioSink(desired);
                if (s != null) {
                    this.sink = s;
                    // Only a positive sink rate is used. Otherwise the 44100 default stays.
                    if (s.getSampleRate() > 0) sr = s.getSampleRate();
                    outName = "mains AudioSink";
                }
            } catch (Throwable t) {
                System.err.println("[MIDI] openAudioSink failed, using default device: " + t);
            }
        }

        // 1. format: use the sink's rate if we got one, else 44.1k stereo.
        format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                (float) sr, 16, 2, 4, (float) sr, false);
        sampleRate = sr;
        frameSize = format.getFrameSize();

        // 2. SoundFont -- fail soft (soundbank stays null => sfLoaded=false and the synth
        //    renders with its emergency bank).
        if (sf2 != null) {
            try {
                soundbank = MidiSystem.getSoundbank(sf2);
                sfLoaded = true;
                sfName = sf2.getName();
            } catch (Throwable t) {
                System.err.println("[MIDI] SoundFont load failed (" + sf2 + "); using emergency bank: " + t);
            }
        } else {
            System.err.println("[MIDI] no SoundFont in data/soundfonts; using JDK emergency bank (thin sound)");
        }

        // 3. synth stream with all events queued
        int sent = buildSynthStream();
        // Only reported when the SoundFont was loaded.
        if (sfLoaded && soundbank != null) {
            System.err.println("[MIDI] SoundFont loaded: " + sfName + " ("
                    + soundbank.getInstruments().length + " instruments)");
        }

        // 4. fallback output line -- only if no AudioSink was available.
        if (sink == null) {
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            // The buffer holds about 200 ms of audio. Example: 44100 * 4 * 0.2 = 35280 bytes.
            line.open(format, (int) (sampleRate * frameSize * 0.2)); // ~200ms pre-queue
            if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            }
            outName = "SourceDataLine (default device)";
            applyLevel();
        }
        System.err.println("[MIDI] output = " + outName + " @ " + (int) sampleRate + "Hz, queued " + sent
                + " events, length " + (int) (lengthMs / 1000) + "s");
    }

    // ---------------------------------------------------------------- event pump

    /** One timed wire message with its owning sequence track (for per-track gain). */
    private static final class Ev { long tick; MidiMessage msg; int track; }

    /** Send EVERY non-meta event in the sequence via {@code r}, timed in microseconds, honouring
     *  transpose / guide-mute / tempo / per-track gain. Re-reads the volatile config each call.
     *  Returns events sent. Used by {@link #newSynthStream} for every rebuild. */
    private int sendAllEvents(Receiver r) {
        SoftKaraokeParser.TickClock clock = SoftKaraokeParser.buildTickClock(sequence);
        Track[] tracks = sequence.getTracks();
        List<Ev> all = new ArrayList<>();
        for (int t = 0; t < tracks.length; t++) {
            Track tr = tracks[t];
            for (int i = 0; i < tr.size(); i++) {
                Ev e = new Ev(); e.tick = tr.get(i).getTick(); e.msg = tr.get(i).getMessage(); e.track = t; all.add(e);
            }
        }
        // List.sort is stable, so events on the same tick keep track order and then in-track
        // order. A program change stored before a note-on at the same tick therefore still reaches
        // the synth first.
        all.sort((a, b) -> Long.compare(a.tick, b.tick));

        int shift = transpose;
        boolean mute = guideMuted && guideChannel >= 0;
        double tempo = tempoRatio;
        double[] gains = trackGain;
        int sent = 0;
        for (Ev ev : all) {
            MidiMessage m = ev.msg;
            if (m instanceof MetaMessage) continue; // skip text/tempo/eot meta
            MidiMessage msg = m;
            if (m instanceof ShortMessage sm) {
                int cmd = sm.getCommand();
                int ch = sm.getChannel();
                // A note-on with velocity 0 counts as a note-off under MIDI. It is not scaled or
                // skipped by the track gain, so note-offs still end their notes.
                boolean isOn = (cmd == ShortMessage.NOTE_ON && sm.getData2() > 0);
                boolean isNoteMsg = (cmd == ShortMessage.NOTE_ON || cmd == ShortMessage.NOTE_OFF);
                // Both note-on and note-off of the guide channel are dropped, so no note is left
                // hanging. Other messages on that channel, such as program changes, still go
                // through.
                if (isNoteMsg && mute && ch == guideChannel) continue; // guide mute: drop guide channel
                int n1 = sm.getData1();
                int n2 = sm.getData2();
                if (isOn && gains != null && ev.track < gains.length) { // per-track volume -> note-ON velocity
                    double g = gains[ev.track];
                    // A track gain at or below 0.0001 drops note-ons only. Note-offs still go
                    // through, which is harmless for notes that never started.
                    if (g <= 0.0001) continue;                        // muted track: skip note-on -> silence
                    // Example: velocity 100 at gain 0.5 becomes 50, and at gain 2.0 it clamps to
                    // 127. The lower clamp keeps a scaled note from turning into a note-off.
                    if (g != 1.0) n2 = clamp1_127((int) Math.round(n2 * g));
                }
                if (isNoteMsg && shift != 0 && ch != 9) { // transpose: key/pitch, NOT tempo; never ch 10
                    n1 += shift;
                    // Note-on and its note-off shift by the same amount, so both are dropped
                    // together. Example: note 120 with +12 becomes 132 and is dropped.
                    if (n1 < 0 || n1 > 127) continue;    // out of range -> drop this note event
                }
                // A new message is built only when a data byte changed, so unchanged events go
                // through as the original object.
                if (n1 != sm.getData1() || n2 != sm.getData2()) {
                    try { ShortMessage nm = new ShortMessage(); nm.setMessage(cmd, ch, n1, n2); msg = nm; }
                    catch (Exception ex) { msg = m; } // rebuild failed -> send original
                }
            }
            // tempo: stretch event times; transpose above leaves time untouched
            long micros = (long) (clock.tickToMs(ev.tick) * 1000.0 / tempo);
            r.send(msg, micros);
            sent++;
        }
        return sent;
    }

    private static int clamp1_127(int v) { return v < 1 ? 1 : (v > 127 ? 127 : v); }

    /** Best-effort guide-channel guess: the channel of the first note on a track whose name looks like a
     *  vocal/melody track. -1 if none found. */
    private static int findGuideChannel(Sequence seq) {
        if (seq == null) return -1;
        for (Track tr : seq.getTracks()) {
            String nm = trackName(tr);
            if (nm == null) continue;
            String l = nm.toLowerCase();
            // The first track whose name matches wins. Its first note-on sets the guide channel,
            // even one with velocity 0.
            if (l.contains("vocal") || l.contains("melody") || l.contains("guide") || l.contains("lead")) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiMessage m = tr.get(i).getMessage();
                    if (m instanceof ShortMessage sm && sm.getCommand() == ShortMessage.NOTE_ON) return sm.getChannel();
                }
            }
        }
        return -1;
    }

    static String trackName(Track tr) {
        for (int i = 0; i < tr.size(); i++) {
            MidiMessage m = tr.get(i).getMessage();
            // Meta type 0x03 is the standard MIDI sequence/track name. ISO-8859-1 turns each byte
            // into exactly one char, so any bytes decode.
            if (m instanceof MetaMessage mm && mm.getType() == 0x03) {
                return new String(mm.getData(), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** A freshly-built (synth, stream) pair with all events already loaded -- used by both the
     *  synchronous rebuild and the gap-free background rebuild. */
    private static final class SynthPair {
        AudioSynthesizer synth; AudioInputStream stream; int sent;
    }

    /** Open a NEW synth + stream in {@code format}; if a soundbank is loaded, unload the default bank
     *  and load all instruments of {@code soundbank}; then load every event. Does NOT close anything
     *  or touch engine fields -- the caller owns the lifecycle. */
    private SynthPair newSynthStream() throws Exception {
        Synthesizer s = MidiSystem.getSynthesizer();
        if (!(s instanceof AudioSynthesizer as)) {
            throw new UnsupportedOperationException("platform Synthesizer is not an AudioSynthesizer: " + s);
        }
        AudioInputStream st = as.openStream(format, null);
        // Bind only the loaded .sf2: unload the default bank first, then load the SoundFont.
        if (soundbank != null) {
            Soundbank defBank = as.getDefaultSoundbank();
            // A failure to unload the default bank is ignored, so the SoundFont still loads.
            if (defBank != null) { try { as.unloadAllInstruments(defBank); } catch (Throwable ignored) {} }
            as.loadAllInstruments(soundbank);
        }
        SynthPair p = new SynthPair();
        p.synth = as; p.stream = st;
        p.sent = sendAllEvents(as.getReceiver());
        return p;
    }

    /** Build a FRESH synth + audio stream (in the current {@code format}), load ALL events and make
     *  them the engine's current chain. Caller owns closing the old one. */
    private int buildSynthStream() throws Exception {
        SynthPair p = newSynthStream();
        this.synth = p.synth;
        this.stream = p.stream;
        return p.sent;
    }

    // ---------------------------------------------------------------- seek / config (rebuild)
    //
    // Seek and config changes rebuild asynchronously (see requestRebuild).

    /** Jump playback to {@code positionSeconds} in the tempo-stretched timebase. No-op if not ready.
     *  The rebuild is aimed at the seek target rather than the live play position. */
    public void seek(double positionSeconds) {
        if (!ready) return;
        double pos = Math.max(0, positionSeconds);
        // The seek position is in stretched seconds. Example: 12.5 s at 44100 Hz is frame 551250.
        // followLive=false keeps that target rather than the live head.
        requestRebuild((long) (pos * sampleRate), false);
    }

    /** Set the key transposition in whole semitones for NON-DRUM channels (channel 9 untouched).
     *  0 = original key. Applied by rebuild. */
    public synchronized void setTranspose(int semitones) {
        if (semitones == transpose) return;
        // The stretched position is converted to canonical sequence ms. Example: 10000 ms heard at
        // ratio 1.0 is canonical 10000 ms; the new ratio then maps it back to frames.
        double posMs = getPositionMs() * tempoRatio; // audible position in canonical sequence ms
        transpose = semitones;
        // convert canonical sequence ms back to stretched frames for the rebuild target
        long frame = (long) ((posMs / 1000.0 / tempoRatio) * sampleRate);
        requestRebuild(frame);
    }

    /** Apply the song BPM ratio (1.0 = original tempo). Stretches event times; key unchanged. */
    public synchronized void setTempoRatio(double ratio) {
        if (ratio <= 0) return;
        if (Math.abs(ratio - tempoRatio) < 0.001) return;
        double posMs = getPositionMs() * tempoRatio; // canonical sequence ms at the old tempo
        tempoRatio = ratio;
        // The new ratio is applied to the canonical position. Example: canonical 10000 ms at ratio
        // 2.0 is 5000 ms, which is 220500 frames at 44100 Hz.
        long frame = (long) ((posMs / 1000.0 / tempoRatio) * sampleRate);
        // Aimed at that frame as a seek is: the live head still counts frames of the old tempo.
        requestRebuild(frame, false);
    }

    /** Mute/unmute the detected guide channel by rebuild. Without a guide channel only the flag is recorded. */
    public synchronized void setGuideMuted(boolean muted) {
        // With no guide channel nothing can change audibly, so the flag is stored without a
        // rebuild.
        if (guideChannel < 0) { guideMuted = muted; return; } // nothing to mute; just record intent
        if (muted == guideMuted) return;
        double posMs = getPositionMs() * tempoRatio;
        guideMuted = muted;
        long frame = (long) ((posMs / 1000.0 / tempoRatio) * sampleRate);
        requestRebuild(frame);
    }

    /** true if a guide channel was detected. */
    public boolean hasGuideChannel() { return guideChannel >= 0; }

    /** Set the volume multiplier for one track (0 = silent, 1 = normal). Takes effect on the next rebuild
     *  (call {@link #applyTrackGains} or seek). Unknown track indices are ignored. */
    public void setTrackGain(int trackIndex, double gain) {
        double[] g = trackGain;
        if (g == null || trackIndex < 0 || trackIndex >= g.length) return;
        // Negative gains become 0, which mutes the track. The array is read by the next rebuild
        // and is not copied.
        g[trackIndex] = Math.max(0.0, gain);
    }

    /** Rebuild from the current position so pending {@link #setTrackGain} changes become audible
     *  without restarting playback. */
    public synchronized void applyTrackGains() {
        double posMs = getPositionMs() * tempoRatio;
        requestRebuild((long) ((posMs / 1000.0 / tempoRatio) * sampleRate));
    }

    /** Current per-track volume multiplier (1.0 if unknown/out of range). */
    public double getTrackGain(int trackIndex) {
        double[] g = trackGain;
        return (g != null && trackIndex >= 0 && trackIndex < g.length) ? g[trackIndex] : 1.0;
    }

    /** Replace the instrument set by rebuilding the stream at the current position (key/tempo/guide/
     *  track-gain state preserved). {@code null} reverts to the JDK emergency bank. */
    public synchronized void setSoundbank(File sf2) {
        try {
            // If loading throws, the earlier bank, flags and name all stay unchanged, and no
            // rebuild is requested.
            soundbank = (sf2 != null) ? MidiSystem.getSoundbank(sf2) : null;
            sfLoaded = (soundbank != null);
            sfName = (sf2 != null) ? sf2.getName() : "(emergency bank)";
            double posMs = getPositionMs() * tempoRatio;
            requestRebuild((long) ((posMs / 1000.0 / tempoRatio) * sampleRate));
        } catch (Throwable t) {
            System.err.println("[MIDI] setSoundbank failed (" + sf2 + "): " + t);
        }
    }

    // ---------------------------------------------------------------- background GAP-FREE rebuild
    //
    // Every config change (transpose / tempo / guide-mute / track-gain / soundbank) and every seek needs
    // a new synth+stream with the events re-sent. While playing, it is built off the render thread and
    // fast-forwarded (rendered and discarded) to the wanted position; the render thread then swaps it in,
    // so the old synth keeps sounding until the swap. When not playing, the rebuild is done synchronously.

    private final Object rebuildLock = new Object();          // coalescer monitor
    private long pendingTargetFrames = -1;                    // frame the next rebuild should sound at
    /** If true (config change) fast-forward the build to the CURRENT play position. If false (a user seek)
     *  the build is fast-forwarded to the seek target instead. */
    private boolean pendingFollowLive = true;
    private boolean rebuildActive = false;                    // a rebuild thread is running

    private final Object buildLock = new Object();            // single-slot prepared handoff
    private volatile AudioInputStream pendingStream;          // prepared, fast-forwarded
    private volatile AudioSynthesizer pendingSynth;
    private volatile long pendingSwapFrames = -1;             // frames already consumed from the prepared stream
    private volatile boolean swapReady = false;

    /** Config-change trigger -- a rebuild with {@code followLive=true}, so it fast-forwards to the
     *  CURRENT play position. */
    private void requestRebuild(long targetFrames) { requestRebuild(targetFrames, true); }

    /** Ask for a background rebuild to the given frame. Later calls overwrite the target so the newest
     *  wins. If a rebuild thread is already running it picks up the new target; otherwise a daemon is
     *  spawned. No-op if not ready. */
    private void requestRebuild(long targetFrames, boolean followLive) {
        if (!ready) return;
        synchronized (rebuildLock) {
            // A negative target is clamped to 0, because -1 in pendingTargetFrames is the "nothing
            // pending" signal the worker exits on.
            // A config change leaves a pending seek's target alone: that rebuild reads the new
            // config too.
            if (!followLive || pendingTargetFrames < 0 || pendingFollowLive) {
                pendingTargetFrames = Math.max(0, targetFrames);
                pendingFollowLive = followLive;
            }
            // Only one rebuild thread runs at a time. Later requests just overwrite the target and
            // flag, and the running worker picks up only the newest.
            if (rebuildActive) return; // in-flight build will pick up latest target
            rebuildActive = true;
        }
        Thread t = new Thread(() -> {
            while (true) {
                long target;
                boolean follow;
                synchronized (rebuildLock) {
                    target = pendingTargetFrames;
                    follow = pendingFollowLive;
                    // The slot is cleared before building, so a request that arrives during the
                    // build sets it again and causes one more pass of the loop.
                    pendingTargetFrames = -1;
                    if (target < 0) { rebuildActive = false; return; }
                }
                // Whether the song is playing is checked when each target is dequeued, not when it
                // was requested. A request made while paused can therefore still take the gap-free
                // path if playback resumed meanwhile.
                if (started && running && !paused) buildAndSwap(target, follow); // background; render keeps going
                else                               rebuildAndRenderTo(target);        // not playing: synchronous
            }
        }, "midi-rebuild");
        t.setDaemon(true);
        t.start();
    }

    /** Build a fresh synth+stream at the current tempo/transpose/soundbank, fast-forward it either to the
     *  CURRENT play position (followLive -- config change) or to the seek target (!followLive -- user
     *  seek), and hand it to the render thread. */
    private void buildAndSwap(long targetFrames, boolean followLive) {
        SynthPair p = null;
        try {
            p = newSynthStream();
            byte[] sdBuf = new byte[frameSize * 8192];
            long preWritten = 0;
            // For a config change the requested target is ignored, and the build starts from the
            // frames already written. The position has moved on while the new synth was being
            // built.
            // A prepared swap the render thread hasn't taken yet (a seek) is where the head goes.
            long target = followLive ? (swapReady ? pendingSwapFrames : framesWritten) : Math.max(0, targetFrames);
            // Catch-up loop: the old synth keeps playing, so the head moves while we fast-forward;
            // pull from the new stream until we are within ~30ms of the head as it is NOW.
            for (int spin = 0; spin < 20000 && running; spin++) {
                while (preWritten < target) {
                    // Reads are sized in whole frames, at most 8192 per pass. Example: 100 frames
                    // short gives 400 bytes, so preWritten never overshoots the target.
                    int want = (int) Math.min(sdBuf.length, (target - preWritten) * frameSize);
                    int got = p.stream.read(sdBuf, 0, want);
                    if (got <= 0) break;
                    preWritten += got / frameSize;
                }
                if (!followLive) break; // user seek: stop at the target then swap
                long head = framesWritten;
                // 0.03 s at 44100 Hz is 1323 frames. A build that ends within that distance behind
                // the live head is swapped in, and the small gap is accepted.
                if (preWritten >= head - (long) (0.03 * sampleRate)) break; // close enough to the head
                target = head; // head advanced; pull further
            }
            // Stash the prepared swap, closing any stale one so we never leak a synth.
            synchronized (buildLock) {
                // Only one prepared pair is kept. An unclaimed older one is closed here, so each
                // finished build replaces the last rather than queueing behind it.
                if (pendingStream != null) { try { pendingStream.close(); } catch (Throwable ignored) {} }
                if (pendingSynth != null && pendingSynth.isOpen()) { try { pendingSynth.close(); } catch (Throwable ignored) {} }
                pendingStream = p.stream;
                pendingSynth  = p.synth;
                pendingSwapFrames = preWritten;
                swapReady = true;
            }
        } catch (Throwable t) {
            System.err.println("[MIDI] gap-free build failed: " + t);
            // Clean up the half-built pair so nothing leaks; current synth keeps playing.
            if (p != null) {
                try { if (p.stream != null) p.stream.close(); } catch (Throwable ignored) {}
                try { if (p.synth != null && p.synth.isOpen()) p.synth.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Synchronous rebuild-AND-RENDER to a frame target -- used when not playing: stop the render loop,
     *  build fresh @ tempo/key/bank, render+discard targetFrames (or until the stream ends), leaving the
     *  head at that spot, then restart if it was playing. */
    private synchronized void rebuildAndRenderTo(long targetFrames) {
        if (targetFrames < 0) targetFrames = 0;
        boolean wasPlaying = started && running && !paused;
        // bracket: stop the render loop and flush so rebuild starts clean
        running = false;
        if (sink != null) { sink.flush(); }
        if (line != null) { line.flush(); }
        Thread render = renderThread;
        // The calling thread is never joined to itself. The join wait is bounded, so a stuck
        // render thread delays the rebuild by at most 1.5 s.
        if (render != null && render != Thread.currentThread()) {
            render.interrupt();
            try { render.join(1500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // A swap prepared for the old timeline is stale once this rebuild sets the head.
        dropPendingSwap();
        try {
            // 1. remember the old synth chain
            AudioSynthesizer oldSynth = synth;
            AudioInputStream oldStream = stream;
            // 2. build fresh + load (reads current tempo/transpose/soundbank from engine state)
            buildSynthStream();
            // 3. close the old chain after the new stream opened
            try { if (oldStream != null) oldStream.close(); } catch (Throwable ignored) {}
            try { if (oldSynth != null && oldSynth.isOpen()) oldSynth.close(); } catch (Throwable ignored) {}
            // 4. RENDER+DISCARD targetFrames. Stop at EOF.
            byte[] discard = new byte[frameSize * 8192];
            long d = 0;
            while (d < targetFrames) {
                int want = (int) Math.min(discard.length, (targetFrames - d) * frameSize);
                int got = stream.read(discard, 0, want);
                if (got <= 0) break;
                d += got / frameSize;
            }
            // If the stream ended before the target, the head stays where the audio actually ran
            // out.
            framesWritten = d;          // head now at the target (less if the stream ended first)
            pausedPosMs = d / sampleRate * 1000.0;
            endFired = false;
        } catch (Throwable t) {
            System.err.println("[MIDI] rebuild/seek failed: " + t);
        }
        // start() does nothing while started is true. Clearing it here lets the next start()
        // launch a fresh render thread on the new stream.
        started = false;
        if (wasPlaying) start();
    }

    // ---------------------------------------------------------------- length / lifecycle

    /** Song length in seconds (canonical sequence length / tempo ratio). */
    public double getSongLengthSeconds() { return (lengthMs / 1000.0) / tempoRatio; }

    /** Begin rendering from the current head (start, or a prior seek). Starts the render thread;
     *  no-op if not ready or already started. */
    public synchronized void start() {
        if (!ready) return;
        if (started) return; // already running
        // A render thread that stop() ended may still be finishing its last write: let it go
        // first, so that two threads never render at once.
        Thread old = renderThread;
        if (old != null && old != Thread.currentThread()) {
            try { old.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        started = true;
        running = true;
        paused = false;
        endFired = false;
        renderThread = new Thread(this::renderLoop, "midi-render");
        renderThread.setDaemon(true);
        renderThread.start();
    }

    public void pause() {
        if (!ready || paused) return;
        // The position is captured before paused is set, while getPositionMs still computes it
        // from the live head.
        pausedPosMs = getPositionMs();
        paused = true;
        if (sink != null) sink.flush();
        if (line != null) line.stop();
    }

    public synchronized void resume() {
        if (!ready) return;
        // A rebuild while paused (seek, key, tempo) ended the render thread: start one on the new head.
        if (paused && !started) { start(); return; }
        paused = false;
        // Only the fallback line needs restarting. The sink path resumes as soon as the render
        // loop writes again.
        if (line != null) line.start();
    }

    public void stop() {
        running = false;
        paused = false;
        // Not started any more, so the next start() launches a render thread again.
        started = false;
        if (renderThread != null) renderThread.interrupt();
        if (sink != null) { try { sink.flush(); } catch (Throwable ignored) {} }
        if (line != null) {
            try { line.stop(); line.flush(); } catch (Throwable ignored) {}
        }
    }

    /** Current playback position (ms in the tempo-stretched timebase), subtracting the output's
     *  buffered frames so it reflects what is heard rather than what was written. */
    public double getPositionMs() {
        // Before start, and while paused, the frozen position is returned, so seeks made before
        // playback are reported.
        if (!started) return pausedPosMs;
        if (paused) return pausedPosMs;
        double audibleFrames;
        if (sink != null) {
            audibleFrames = framesWritten - sink.getPlaybackLatencyFrames();
        } else if (line != null) {
            // Bytes still queued in the line have been written but not yet heard. They are
            // subtracted as whole frames.
            int bufferedBytes = line.getBufferSize() - line.available();
            audibleFrames = framesWritten - (bufferedBytes / frameSize);
        } else {
            audibleFrames = framesWritten;
        }
        // A latency larger than the frames written, right after start, would give a negative
        // position, so it is clamped to 0.
        if (audibleFrames < 0) audibleFrames = 0;
        return (audibleFrames / sampleRate) * 1000.0;
    }

    /** Peak amplitude [0..32767] of the most-recently-rendered block (per-block MAX of per-sample abs). */
    public int lastPeak() { return lastPeak; }

    /** Master volume 0..100. */
    public void setVolume(int percent) {
        int p = Math.max(0, Math.min(100, percent));
        baseVolume = p / 100.0f;
        applyLevel();
    }

    /** Crossfade multiplier 0..1, multiplied into the master volume. */
    public void setCrossfadeGain(float factor) {
        crossfadeGain = Math.max(0f, Math.min(1f, factor));
        applyLevel();
    }

    private void applyLevel() {
        float v = baseVolume * crossfadeGain;
        // With a sink, volume is applied by the sink, and the line gain control is not used.
        if (sink != null) { sink.setVolume(v); return; }   // routed through the engine mixer
        FloatControl g = gain;
        if (g == null) return;               // no volume control on this line -> leave as-is
        try {
            // gain dB = 20*log10(v); v<=0 => floor to line minimum (no -Infinity)
            float dB = (v <= 0.0001f) ? g.getMinimum() : (float) (20.0 * Math.log10(v));
            dB = Math.max(g.getMinimum(), Math.min(g.getMaximum(), dB));
            g.setValue(dB);
        } catch (Throwable ignored) {
            // a failing float control stays at device default rather than
            // throwing mid-playback.
        }
    }

    /** Fired once when the song end is reached. */
    public void setEndListener(Runnable r) { onEnd = r; }

    // ---------------------------------------------------------------- render loop

    private void renderLoop() {
        // sdBuf holds raw PCM for the output sink (or fallback SourceDataLine).
        byte[] sdBuf = new byte[frameSize * 4096];
        // End point in sample frames: canonical sequence length / tempoRatio, plus a 3s tail.
        long endFrames = (long) ((lengthMs / 1000.0) / tempoRatio * sampleRate) + (long) (sampleRate * 3.0);
        boolean gotEof = false;
        // The loop reads through these locals, so a swap takes effect at a block boundary and
        // never in the middle of a read.
        AudioInputStream curStream = stream;   // local bindings: a swap reassigns these
        AudioSynthesizer curSynth = synth;
        try {
            if (line != null) line.start();
            while (running) {
                // While paused, no audio is rendered, so the synth timeline and framesWritten both
                // hold still.
                if (paused) { Thread.sleep(10); continue; }
                // ---- gap-free swap: adopt a background-prepared stream; framesWritten is set to the
                //      frames it was fast-forwarded by, then the old chain is closed.
                if (swapReady) {
                    AudioInputStream ns = null; AudioSynthesizer nSynth = null; long nFrames = -1;
                    synchronized (buildLock) {
                        // swapReady is checked again under the lock, because the builder may be
                        // replacing the prepared pair at the same moment.
                        if (swapReady) { ns = pendingStream; nSynth = pendingSynth; nFrames = pendingSwapFrames;
                            pendingStream = null; pendingSynth = null; swapReady = false; }
                    }
                    if (ns != null) {
                        AudioInputStream oldStream = curStream; AudioSynthesizer oldSynth = curSynth;
                        curStream = ns; curSynth = nSynth;
                        stream = ns; synth = nSynth;                       // fields follow the locals
                        // The output head jumps to the point the new stream was fast-forwarded to.
                        // Audio already queued in the sink from the old synth is not rewound.
                        if (nFrames >= 0) framesWritten = nFrames;         // fast-forwarded head
                        // endFrames is recomputed because the swap may come from a tempo change.
                        // The render loop's first value used the old ratio.
                        endFrames = (long) ((lengthMs / 1000.0) / tempoRatio * sampleRate) + (long) (sampleRate * 3.0);
                        endFired = false;                                  // re-arm for the new timeline
                        try { if (oldStream != null) oldStream.close(); } catch (Throwable ignored) {}
                        try { if (oldSynth != null && oldSynth.isOpen()) oldSynth.close(); } catch (Throwable ignored) {}
                    }
                }
                int n = curStream.read(sdBuf, 0, sdBuf.length);
                // A read of 0 bytes or less is treated as the end of the song.
                if (n <= 0) { gotEof = true; break; } // synth stream ended (song render complete)
                // peak detect on the raw bytes BEFORE handing to the sink (16-bit LE)
                int peak = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    // Each sample is a signed 16-bit little-endian pair, low byte first. The loop
                    // stops before an odd trailing byte.
                    short s = (short) ((sdBuf[i] & 0xFF) | (sdBuf[i + 1] << 8));
                    int a = s < 0 ? -s : s;
                    if (a > peak) peak = a;
                }
                lastPeak = peak;
                if (sink != null) sink.write(sdBuf, 0, n);
                else if (line != null) line.write(sdBuf, 0, n);
                framesWritten += n / frameSize;
                // This ends playback even if the synth stream never reports end of stream.
                if (framesWritten >= endFrames) { gotEof = true; break; } // past song end => done
            }
        } catch (InterruptedException ignored) {
            // stop() interrupted the sleep
        } catch (Throwable t) {
            System.err.println("[MIDI] render loop error: " + t);
        } finally {
            // End of song fires only on stream end or when the end frame is reached. A stop()
            // interrupt or a render error does not call the end listener.
            if (gotEof) {
                // drain the line so it finishes its queued samples, then end-of-song
                try { if (line != null) line.drain(); } catch (Throwable ignored) {}
                fireEnd();
            }
        }
    }

    private void fireEnd() {
        // The end listener runs at most once per timeline. Starting playback and swapping in a new
        // stream re-arm it.
        if (endFired) return;
        endFired = true;
        running = false;
        Runnable cb = onEnd;
        if (cb != null) {
            try { cb.run(); } catch (Throwable ignored) { }
        }
    }

    // ---------------------------------------------------------------- close

    /** Stop the render thread and release ALL resources (sink/line/stream/synth). */
    public void close() {
        stop();
        Thread r = renderThread;
        if (r != null && r != Thread.currentThread()) {
            try { r.join(600); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        closeQuietly();
    }

    private void closeQuietly() {
        // Prepared-but-never-swapped pair first (or it leaks a synthesizer), then the output, then the
        // current synth chain.
        dropPendingSwap();
        try { if (sink != null) sink.close(); } catch (Throwable ignored) {}
        try { if (line != null) line.close(); } catch (Throwable ignored) {}
        try { if (stream != null) stream.close(); } catch (Throwable ignored) {}
        try { if (synth != null && synth.isOpen()) synth.close(); } catch (Throwable ignored) {}
        sink = null;
        line = null; stream = null;
    }

    private void dropPendingSwap() {
        synchronized (buildLock) {
            try { if (pendingStream != null) pendingStream.close(); } catch (Throwable ignored) {}
            try { if (pendingSynth != null && pendingSynth.isOpen()) pendingSynth.close(); } catch (Throwable ignored) {}
            pendingStream = null; pendingSynth = null; swapReady = false;
        }
    }
}
