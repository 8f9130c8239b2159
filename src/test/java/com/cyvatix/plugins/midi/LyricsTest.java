/*
 * Builds Soft Karaoke and lyric-event songs with Fixtures and opens them through the plug-in. It
 * checks the parsed lines (rendered as "page:startMs:syllables|"), which syllables are drawn
 * highlighted at given times, the no-lyrics fallback picture, and charset detection, override and
 * storage. It also checks the tick clock directly on hand-built sequences. At PPQ 480 and 120 bpm,
 * a tick offset of 480 + i*240 puts syllable i at 500 + i*250 ms.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The karaoke lyrics: Soft Karaoke and lyric-event songs, their drawing, charsets and clock. */
class LyricsTest {
    private static final Charset ASCII = StandardCharsets.US_ASCII;
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final Charset SJIS = Charset.forName("Shift_JIS");

    @TempDir File base;

    /** A .kar song: a melody track with the @K tag, and a words track. */
    private File kar(String name, String title, String... syllables) throws Exception {
        Sequence s = Fixtures.sequence();
        Fixtures.tempo(s.createTrack(), 0, 120);
        Track melody = s.createTrack();
        // The @K tag on the melody track marks the song as Soft Karaoke. The words track is the
        // first one holding @L or @T, so it supplies the syllables.
        Fixtures.meta(melody, 0x01, 0, "@KMIDI KARAOKE FILE", ASCII);
        Fixtures.note(melody, 0, 0, 60, 90);
        Track words = s.createTrack();
        Fixtures.meta(words, 0x01, 0, "@LENGL", ASCII);
        if (title != null) Fixtures.meta(words, 0x01, 0, "@T" + title, ASCII);
        // A second @T tag, which the parser ignores once a title is set, so the title stays the
        // one passed in, or becomes "The Singer" when that is null.
        Fixtures.meta(words, 0x01, 0, "@TThe Singer", ASCII);
        for (int i = 0; i < syllables.length; i++) {
            Fixtures.meta(words, 0x01, 480 + i * 240L, syllables[i], ASCII);
        }
        return Fixtures.write(s, new File(base, name));
    }

    /** A song of lyric events (meta 0x05), one each quarter second from 500 ms. */
    private File lyricSong(String name, Charset cs, String... syllables) throws Exception {
        Sequence s = Fixtures.sequence();
        Track t = s.createTrack();
        Fixtures.note(t, 0, 0, 60, 90);
        for (int i = 0; i < syllables.length; i++) Fixtures.meta(t, 0x05, 480 + i * 240L, syllables[i], cs);
        return Fixtures.write(s, new File(base, name));
    }

    private static List<String> lines(LyricModel m) {
        List<String> out = new ArrayList<>();
        for (LyricModel.Line l : m.getLines()) {
            StringBuilder b = new StringBuilder(l.page + ":" + (int) l.startMs + ":");
            for (LyricModel.Syl s : l.syls) b.append(s.text).append('|');
            out.add(b.toString());
        }
        return out;
    }

    private MidiKaraokePlayer open(Fixtures.Host host, File song) {
        return (MidiKaraokePlayer) host.plugin.open(song, null);
    }

    @Test
    void softKaraokeAndLyricEventSongsGiveLinesPagesTimesAndTitle() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        // The leading backslash opens no line. "/world" at 1000 ms starts a new line on page 0.
        // "\Next" at 1250 ms moves to page 1 because page 0 already holds lines.
        MidiKaraokePlayer k = open(host, kar("song.kar", "My Song", "\\Hel", "lo", "/world", "\\Next", "/page"));
        LyricModel m = k.getLyrics();
        assertEquals(List.of("0:500:Hel|lo|", "0:1000:world|", "1:1250:Next|", "1:1500:page|"), lines(m));
        assertEquals(2, m.pageCount());
        assertEquals("My Song", m.getTitle());
        assertEquals("ENGL", m.getLanguage());
        assertTrue(m.isSoftKaraoke());
        k.close();

        MidiKaraokePlayer l = open(host, lyricSong("plain.mid", ASCII, "One ", "two\r", "three\n", "four", "five\rsix"));
        assertEquals(List.of("0:500:One |two|", "0:1000:three|", "1:1250:four|five|", "1:1500:six|"), lines(l.getLyrics()));
        assertFalse(l.getLyrics().isSoftKaraoke());
        assertNull(l.getLyrics().getTitle());
        l.close();
    }

    private static int countColour(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        }
        return n;
    }

    /**
     * Waits until the clock reports the sought time within 1 ms before painting, so the picture
     * matches that time.
     */
    private static BufferedImage paintAt(MidiKaraokePlayer p, double seconds) throws Exception {
        p.seekTo(seconds);
        assertTrue(Fixtures.await(() -> Math.abs(p.getCurrentTimeMs() - seconds * 1000) < 1, 5000));
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        p.paint(img.createGraphics(), 640, 360);
        return img;
    }

    @Test
    void paintHighlightsTheSungSyllables() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        MidiKaraokePlayer p = open(host, kar("song.kar", "My Song", "\\Hel", "lo", "/world"));
        int sung = 0xFFE040, unsung = 0xC8C8D0;
        // The first syllable is at 500 ms and the second at 750 ms. So 0.2 s shows nothing sung,
        // 0.6 s shows "Hel", and 0.8 s shows more sung pixels.
        BufferedImage before = paintAt(p, 0.2);
        BufferedImage first = paintAt(p, 0.6);
        BufferedImage both = paintAt(p, 0.8);
        p.close();
        assertEquals(0, countColour(before, sung));
        assertTrue(countColour(before, unsung) > 0);
        assertTrue(countColour(first, sung) > 0);
        assertTrue(countColour(both, sung) > countColour(first, sung));
    }

    @Test
    void aSongWithoutLyricsShowsItsTitleElseItsFileName() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        MidiKaraokePlayer titled = open(host, kar("x.kar", "Alpha"));
        MidiKaraokePlayer named = open(host, lyricSong("Alpha.mid", ASCII));
        MidiKaraokePlayer other = open(host, lyricSong("Beta.mid", ASCII));
        int[][] px = new int[3][];
        MidiKaraokePlayer[] players = {titled, named, other};
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
            players[i].paint(img.createGraphics(), 400, 200);
            px[i] = img.getRGB(0, 0, 400, 200, null, 0, 400);
            assertTrue(countColour(img, 0xE0E0F0) > 0);
            players[i].close();
        }
        // A titled .kar with no syllables must draw the same picture as a lyric-less file named
        // after that title, while another file name must draw differently.
        assertArrayEquals(px[0], px[1]);
        assertFalse(java.util.Arrays.equals(px[1], px[2]));
    }

    @Test
    void charsetIsDetectedGivenStoredAndReDecoded() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        // A lone windows-1252 "é" byte is not valid UTF-8, so detection falls back to
        // windows-1252.
        MidiKaraokePlayer latin = open(host, lyricSong("latin.mid", CP1252, "Café"));
        assertEquals(CP1252, latin.getLyricCharset());
        assertEquals("Café", latin.getLyrics().getLines().get(0).syls.get(0).text);
        latin.close();
        MidiKaraokePlayer utf = open(host, lyricSong("utf.mid", StandardCharsets.UTF_8, "日本", "語"));
        assertEquals(StandardCharsets.UTF_8, utf.getLyricCharset());
        assertEquals("語", utf.getLyrics().getLines().get(0).syls.get(1).text);
        utf.close();

        File jp = lyricSong("jp.mid", SJIS, "カラ", "オケ");
        MidiKaraokePlayer auto = open(host, jp);
        // As asserted, the Shift_JIS bytes fail the UTF-8 check and are auto-decoded as
        // windows-1252. Setting the charset re-decodes the open song.
        assertEquals(CP1252, auto.getLyricCharset());
        auto.setLyricCharset(SJIS);
        assertEquals(SJIS, auto.getLyricCharset());
        assertEquals("オケ", auto.getLyrics().getLines().get(0).syls.get(1).text);
        auto.close();
        // The stored charset for this file is used when it is opened again, without any call to
        // set it.
        host.plugin.saveLyricCharset(jp, SJIS);
        MidiKaraokePlayer stored = open(host, jp);
        assertEquals("カラ", stored.getLyrics().getLines().get(0).syls.get(0).text);
        stored.close();
    }

    @Test
    void tickClockFollowsTempoChangesOnAnyTrackAndSmpte() throws Exception {
        Sequence s = Fixtures.sequence();
        s.createTrack();
        // A 60 bpm tempo at tick 960 on the second track. Before it, the 120 bpm default gives
        // 500/480 ms per tick, so tick 960 reads 1000 ms. After it, each tick lasts 1000/480 ms,
        // so tick 1440 reads 2000 ms.
        Fixtures.tempo(s.createTrack(), 960, 60);
        SoftKaraokeParser.TickClock clock = SoftKaraokeParser.buildTickClock(s);
        assertEquals(500, clock.tickToMs(480), 1e-9);
        assertEquals(1000, clock.tickToMs(960), 1e-9);
        assertEquals(2000, clock.tickToMs(1440), 1e-9);

        // SMPTE 25 frames a second with 40 ticks a frame gives 1000/(25*40) = 1 ms per tick.
        SoftKaraokeParser.TickClock smpte = SoftKaraokeParser.buildTickClock(new Sequence(Sequence.SMPTE_25, 40));
        assertEquals(1000, smpte.tickToMs(1000), 1e-9);
    }
}
