package com.cyvatix.plugins.midi;

import java.io.File;
import java.util.Arrays;

/**
 * Automated check of MIDI playback.
 * Asserts, across plain playback, forward/backward seeks,
 * transpose, tempo change and guide-vocal mute:
 *   - the clock advances and reaches the seek target
 *   - audio is actually rendering (real peak samples, not silence)
 *   - tempo change rescales the reported song length
 *   - no spurious end-of-song fires
 *   - live gain changes and a SoundFont swap cause no long silence gap
 */
public final class MidiSelfTest {

    /**
     * Exit codes: 0 if every check passes, 1 if any check fails, 2 if the run is aborted before
     * testing.
     */
    public static void main(String[] args) throws Exception {
        // An absent or empty argument falls back to the built-in default.
        File midi = new File(args.length > 0 && !args[0].isEmpty()
                ? args[0] : "C:/dev2/harmoe - tilt.mid");
        File sf = args.length > 1 && !args[1].isEmpty()
                ? new File(args[1]) : firstSf2(new File("data/soundfonts"));
        System.out.println("[midiSelfTest] midi=" + midi.getName()
                + "  sf=" + (sf != null ? sf.getName() : "none"));

        MidiKaraokePlayer p = new MidiKaraokePlayer(midi, null, sf, null);
        if (!p.isAudioMode()) fail("synth did not initialize (audioMode=false) — cannot test audio");
        p.setVolume(0);   // mute output

        // This is a one-element array so the listener lambda can increment it.
        int[] endCount = {0};
        p.setEndListener(() -> endCount[0]++);

        // Each failed check adds 1 to this count.
        int failures = 0;

        // ── 1. Play from 0: clock advances + audio present ──────────────
        p.play();
        // Waits 600 ms to settle, then samples for 1.8 s. pos > 800 means the clock moved at least
        // 0.8 s.
        Probe a = probe(p, /*ms*/1800, /*settle*/600);
        report("play", a);
        failures += check("clock advances from 0", a.pos > 800)
                  + check("audio present (peak>500)", a.peak > 500);

        // ── 2. Seek forward to ~40 s ────────────────────────────────────
        p.seekTo(40.0);
        // Waits up to 8 s to get within 3 s of 40000 ms. It probes even on timeout, so the check
        // below reports the miss.
        Probe b = awaitSeek(p, 40_000, 8000);
        report("seek->40s", b);
        failures += check("clock reached ~40s", Math.abs(b.pos - 40_000) < 3000)
                  + check("audio present after forward seek", b.peak > 500);

        // ── 3. Seek backward to ~10 s ───────────────────────────────────
        p.seekTo(10.0);
        Probe c = awaitSeek(p, 10_000, 8000);
        report("seek->10s", c);
        failures += check("clock reached ~10s (backward)", Math.abs(c.pos - 10_000) < 3000)
                  + check("audio present after backward seek", c.peak > 500);

        // ── 4. Transpose ────────────────────────────────────────────────
        p.setTranspose(5);
        Probe d = probe(p, 1200, 150);
        report("transpose+5", d);
        failures += check("audio present after transpose", d.peak > 500);
        // Transpose is reset so later steps run at the original pitch.
        p.setTranspose(0);

        // ── 5. Tempo change: length rescales, audio keeps flowing ───────
        double len1 = p.getSongLengthSeconds();
        p.setTempoRatio(1.5);
        double len2 = p.getSongLengthSeconds();
        Probe e = probe(p, 1200, 150);
        report("tempo1.5", e);
        // For example, a 180 s song at ratio 1.5 should report about 120 s, with 2 s of tolerance.
        System.out.printf("    length %.1fs -> %.1fs (expect ~%.1f)%n", len1, len2, len1 / 1.5);
        failures += check("length scaled by tempo", Math.abs(len2 - len1 / 1.5) < 2.0)
                  + check("audio present after tempo change", e.peak > 500);
        // Tempo is restored so the gap test runs at normal speed.
        p.setTempoRatio(1.0);

        // ── 6. Guide-vocal mute toggle (no crash; audio continues) ──────
        System.out.println("    hasGuideVocal=" + p.hasGuideVocal());
        if (p.hasGuideVocal()) {
            p.setGuideVocalMuted(true);
            Probe f = probe(p, 1200, 150);
            report("guideMuted", f);
            // The threshold is lower here (300 rather than 500) because the guide part is muted.
            failures += check("audio present with guide muted", f.peak > 300);
            p.setGuideVocalMuted(false);
        }

        // This covers every seek, transpose, tempo and mute step above. None of them may fire the
        // end listener.
        failures += check("no spurious end-of-song during rebuilds", endCount[0] == 0);

        // ── 7. Live per-track gain + SoundFont swap: no long silence gap ──
        // Changes applied mid-playback must never stall/gap the render.
        int maxSilentSteps = 0, silentSteps = 0;
        // There are 60 steps of 30 ms each. The gain change lands near 240 ms (step 8) and the
        // SoundFont swap near 1.02 s (step 34).
        for (int i = 0; i < 60; i++) {                 // ~1.8 s of changes
            if (i == 8)  for (MidiMixInfo.Strip s : p.getStrips()) p.setTrackGain(s.trackIndex, 0.6);
            if (i == 8)  p.applyTrackGains();
            if (i == 34) p.setSoundFont(sf);           // re-apply the same SoundFont
            Thread.sleep(30);
            // A peak under 40 counts as silent. Only the longest run of consecutive silent steps
            // is kept.
            if (p.getRenderPeak() < 40) { silentSteps++; if (silentSteps > maxSilentSteps) maxSilentSteps = silentSteps; }
            else silentSteps = 0;
        }
        System.out.println("  gap-free   maxSilence=" + (maxSilentSteps * 30) + "ms across live gain + SoundFont swap");
        // With 30 ms steps, 6 silent steps (180 ms) pass and 7 steps (210 ms) fail.
        failures += check("no silence gap on live change (<200ms)", maxSilentSteps * 30 < 200);

        p.close();
        System.out.println(failures == 0
                ? "[midiSelfTest] PASS" : "[midiSelfTest] FAIL (" + failures + " check(s))");
        System.exit(failures == 0 ? 0 : 1);
    }

    /** Max render peak and the last clock position sampled over a window. */
    static final class Probe { double pos; int peak; }

    static Probe probe(MidiKaraokePlayer p, long windowMs, long settleMs) throws InterruptedException {
        // The settle time is skipped before sampling. Peak is the maximum over the window; pos is
        // the last sample taken.
        Thread.sleep(settleMs);
        Probe r = new Probe();
        long end = System.nanoTime() + windowMs * 1_000_000L;
        while (System.nanoTime() < end) {
            r.peak = Math.max(r.peak, p.getRenderPeak());
            r.pos = p.getCurrentTimeMs();
            Thread.sleep(50);
        }
        return r;
    }

    /** Wait until the clock is within 3 s of target or timeout, then probe. */
    static Probe awaitSeek(MidiKaraokePlayer p, double target, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < end && !(Math.abs(p.getCurrentTimeMs() - target) < 3000)) Thread.sleep(50);
        return probe(p, 800, 250);
    }

    static void report(String name, Probe r) {
        System.out.printf("  %-10s pos=%.0fms peak=%d%n", name, r.pos, r.peak);
    }

    static int check(String name, boolean ok) {
        System.out.println("    [" + (ok ? "PASS" : "FAIL") + "] " + name);
        return ok ? 0 : 1;
    }

    static void fail(String msg) {
        System.out.println("[midiSelfTest] ABORT: " + msg);
        // Exit code 2 keeps an abort distinct from failed checks, which exit with 1.
        System.exit(2);
    }

    static File firstSf2(File dir) {
        if (dir == null || !dir.isDirectory()) return null;
        // The .sf2 suffix is matched case-insensitively. listFiles returns null on an I/O error.
        File[] list = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".sf2"));
        if (list == null || list.length == 0) return null;
        // Sorting makes the choice repeatable: the alphabetically first file wins.
        Arrays.sort(list);
        return list[0];
    }

    private MidiSelfTest() { }
}
