/*
 * Opens a three-second, two-beats-a-second song through the plug-in and drives its clock through
 * play, pause, seek, tempo change and stop, checking the reported time after each step. Timing
 * asserts allow about 150 ms of slack for thread scheduling. It ends by playing through and
 * checking that the end listener fires exactly once.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keeping the lyric clock with no synth: the build runs this with the sound device out of reach,
 * so the host gives no AudioSink and the synth can't start.
 */
class ClockOnlyTest {
    @TempDir File base;

    @Test
    void theClockFollowsEachCallAndTheEndIsReported() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        MidiKaraokePlayer p = (MidiKaraokePlayer) host.plugin.open(Fixtures.steady(base, "song.mid", 3, false), null);
        assertFalse(p.isAudioMode());
        AtomicInteger ends = new AtomicInteger();
        p.setEndListener(ends::incrementAndGet);

        p.play();
        Thread.sleep(300);
        assertEquals(300, p.getCurrentTimeMs(), 150);
        p.pause();
        double held = p.getCurrentTimeMs();
        Thread.sleep(200);
        assertEquals(held, p.getCurrentTimeMs());
        // Seeking while paused must move the clock at once, with no play needed.
        p.seekTo(1.0);
        assertEquals(1000, p.getCurrentTimeMs());
        p.play();
        Thread.sleep(1000);
        double before = p.getCurrentTimeMs();
        // From 1000 ms after the seek, about 1000 ms of play should read near 2000 ms.
        assertEquals(2000, before, 150);

        // Changing the tempo ratio must keep the current position, and only the speed from there
        // on changes. At 2.0, 200 ms of wall time should advance about 400 ms of song time.
        p.setTempoRatio(2.0);
        double after = p.getCurrentTimeMs();
        assertEquals(before, after, 40);
        Thread.sleep(200);
        assertEquals(after + 400, p.getCurrentTimeMs(), 150);

        p.stop();
        assertFalse(p.isPlaying());
        assertEquals(0, p.getCurrentTimeMs());
        p.play();
        assertTrue(Fixtures.await(() -> ends.get() == 1, 3000));
        // This wait checks that reaching the end is reported only once, not on every later tick.
        Thread.sleep(300);
        assertEquals(1, ends.get());
        assertFalse(p.isPlaying());
        p.close();
    }
}
