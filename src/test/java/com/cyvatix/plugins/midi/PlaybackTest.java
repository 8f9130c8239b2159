/*
 * Opens songs written by Fixtures through a fresh test host and requires audio mode. It then
 * checks transport, tempo, transpose and muting only through the player's clock, render peak and
 * end listener. Clock checks use windows and polling with Fixtures.await because the synth renders
 * on its own timing, so exact values are asked for only while paused.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Playing a song through the synth to the host's sound device, and changing it as it plays. */
class PlaybackTest {
    @TempDir File base;

    /**
     * Each call builds a new host on the same temp folder; asserting audio mode makes every test
     * go through the synth to a sink.
     */
    private MidiKaraokePlayer open(File song) {
        MidiKaraokePlayer p = (MidiKaraokePlayer) new Fixtures.Host(base).plugin.open(song, null);
        assertTrue(p.isAudioMode());
        return p;
    }

    /**
     * True once a reading of the clock falls between fromMs and toMs, both inclusive, within
     * waitMs. Setting from equal to to asks for an exact time, which only a paused clock can hold.
     */
    private static boolean clockWithin(MidiKaraokePlayer p, double fromMs, double toMs, long waitMs) throws Exception {
        return Fixtures.await(() -> p.getCurrentTimeMs() >= fromMs && p.getCurrentTimeMs() <= toMs, waitMs);
    }

    @Test
    void playPauseSeekAndTheEndReportedOnce() throws Exception {
        MidiKaraokePlayer p = open(Fixtures.steady(base, "short.mid", 4, false));
        AtomicInteger ends = new AtomicInteger();
        p.setEndListener(ends::incrementAndGet);
        p.play();
        // A peak above 500 of the 32767 range means audible output has begun.
        assertTrue(Fixtures.await(() -> p.getRenderPeak() > 500, 3000));
        assertTrue(clockWithin(p, 500, 2000, 3000));
        p.pause();
        assertTrue(p.isPaused());
        double held = p.getCurrentTimeMs();
        Thread.sleep(300);
        // Exact equality: a paused clock must not move at all.
        assertEquals(held, p.getCurrentTimeMs());

        // seekTo takes seconds and the clock counts milliseconds, so 2.5 gives 2500.
        p.seekTo(2.5);
        assertTrue(clockWithin(p, 2500, 2500, 3000));
        p.play();
        assertTrue(Fixtures.await(p::isPlaying, 1000));
        assertTrue(clockWithin(p, 2700, 3500, 3000));
        // The end listener must fire once the short song finishes; the half-second sleep then
        // checks that no second report follows.
        assertTrue(Fixtures.await(() -> ends.get() == 1, 8000));
        Thread.sleep(500);
        assertEquals(1, ends.get());
        p.close();
    }

    @Test
    void playAfterStopStartsAgainFromTheBeginning() throws Exception {
        MidiKaraokePlayer p = open(Fixtures.steady(base, "song.mid", 20, false));
        p.play();
        assertTrue(clockWithin(p, 2000, 4000, 4000));
        p.stop();
        assertFalse(p.isPlaying());
        p.play();
        // Stop resets the position, so play begins near 0 and must then move on to 1.5–3 s.
        assertTrue(clockWithin(p, 0, 1500, 3000));
        assertTrue(clockWithin(p, 1500, 3000, 3000));
        assertTrue(p.isPlaying());
        assertTrue(p.getRenderPeak() > 500);
        p.close();
    }

    @Test
    void tempoAndKeyChangesGoOnWhereTheSongWas() throws Exception {
        File song = Fixtures.steady(base, "song.mid", 30, false);
        MidiKaraokePlayer p = open(song);
        double length = p.getSongLengthSeconds();
        p.play();
        assertTrue(clockWithin(p, 500, 2000, 3000));
        p.seekTo(12);
        assertTrue(clockWithin(p, 12000, 13000, 3000));
        p.setTempoRatio(1.5);
        // Song length is given in played time, so it shrinks by the ratio.
        assertEquals(length / 1.5, p.getSongLengthSeconds(), 1e-9);
        // 12 s of the song is 8 s at one and a half times the tempo.
        assertTrue(clockWithin(p, 8000, 9500, 3000));
        Thread.sleep(1000);
        // One more second of real time at 1.5× adds about 1000 ms of clock; a 10 ms wait makes
        // this nearly a single reading.
        assertTrue(clockWithin(p, 8800, 10500, 10));
        p.setTempoRatio(1.0);
        // Back at ratio 1, the clock returns to song time: past the 12 s seek plus what has played
        // since.
        assertTrue(clockWithin(p, 13000, 16000, 3000));
        p.setTranspose(7);
        Thread.sleep(500);
        assertTrue(p.isPlaying());
        assertTrue(Fixtures.await(() -> p.getRenderPeak() > 500, 2000));
        // Resumed after a seek made while paused: it plays on from the new place.
        p.pause();
        p.seekTo(20);
        assertTrue(clockWithin(p, 20000, 20000, 3000));
        p.resume();
        // Starting from 20000 ms, the clock must pass 20300 ms, so play went on from the seek
        // position.
        assertTrue(clockWithin(p, 20300, 22000, 3000));
        assertTrue(p.isPlaying());
        p.close();
    }

    @Test
    void mutingTheGuideVocalSilencesTheVocalTrack() throws Exception {
        // The only track is named "Lead Vocal" and has 40 notes, one every PPQ ticks. Muting it as
        // the guide vocal should therefore leave the output nearly silent (peak below 20).
        Sequence s = Fixtures.sequence();
        Track vocal = s.createTrack();
        Fixtures.meta(vocal, 0x03, 0, "Lead Vocal", StandardCharsets.US_ASCII);
        for (int i = 0; i < 40; i++) Fixtures.note(vocal, 3, (long) i * Fixtures.PPQ, 72, 110);
        MidiKaraokePlayer p = open(Fixtures.write(s, new File(base, "vocal.mid")));
        assertTrue(p.hasGuideVocal());
        p.play();
        assertTrue(Fixtures.await(() -> p.getRenderPeak() > 500, 3000));
        p.setGuideVocalMuted(true);
        assertTrue(Fixtures.await(() -> p.getRenderPeak() < 20, 3000));
        p.setGuideVocalMuted(false);
        assertTrue(Fixtures.await(() -> p.getRenderPeak() > 500, 3000));
        p.close();
    }
}
