/*
 * Acts as the host would: builds a Fixtures host, then checks the init log line and mixer tab, the
 * plug-in's id and extensions, and header-based recognition. It also checks what open does with
 * PlaybackParams, a saved MidiPreset and a stored lyric charset. A file that fails to parse must
 * give null from open plus a WARNING in the host log, not an exception.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Set;

import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvatix.plugin.PlaybackParams;
import com.cyvatix.plugin.SourcePlayer;

/** Loading the plug-in, recognising MIDI files and opening songs, as the host does. */
class PluginTest {
    @TempDir File base;

    @Test
    void initUsesTheBaseSoundFontsAndRegistersTheMixer() {
        Fixtures.Host host = new Fixtures.Host(base);
        assertEquals(new File(base, "data/soundfonts"), host.soundfonts());
        // Log entries read as level then message; with no bank installed, the active SoundFont is
        // reported as none.
        assertTrue(host.log.contains("INFO MIDI Karaoke plugin loaded; active SoundFont = none"), host.log.toString());
        assertInstanceOf(MidiMixerPanel.class, host.ctx.tabs.get("MIDI Mixer"));
        assertEquals("com.cyvatix.midi", host.plugin.getId());
        assertEquals(Set.of(".mid", ".midi", ".kar"), host.plugin.supportedExtensions());
    }

    @Test
    void canPlayOnlyFilesThatStartWithMThd() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        File text = new File(base, "notes.mid");
        Files.writeString(text.toPath(), "just some text");
        File shortFile = new File(base, "short.mid");
        Files.write(shortFile.toPath(), "MTh".getBytes());
        assertTrue(host.plugin.canPlay(Fixtures.steady(base, "song.mid", 2, false)));
        assertFalse(host.plugin.canPlay(text));
        assertFalse(host.plugin.canPlay(shortFile));
    }

    @Test
    void openAppliesParamsPresetAndStoredCharset() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        File song = Fixtures.steady(base, "song.mid", 10, true);
        MidiPreset preset = new MidiPreset();
        // Trims are keyed by track index: track 2 gets 0.25, while track 1, absent from the
        // preset, stays at 1.0.
        preset.trims.put(2, 0.25);
        preset.charset = "Shift_JIS";
        preset.save(host.plugin.getPresetDir(), MidiPreset.hash(song));
        PlaybackParams params = new PlaybackParams();
        params.pitchSemitones = -3;
        // tempoPercent 50 halves the tempo, so the song length becomes twice the sequence's
        // microsecond length divided by 1e6, in seconds.
        params.tempoPercent = 50;

        MidiKaraokePlayer p = (MidiKaraokePlayer) host.plugin.open(song, params);
        try {
            assertEquals(0.25, p.getTrackGain(2));
            assertEquals(1.0, p.getTrackGain(1));
            assertEquals(Charset.forName("Shift_JIS"), p.getLyricCharset());
            assertEquals(2 * MidiSystem.getSequence(song).getMicrosecondLength() / 1e6, p.getSongLengthSeconds(), 0.01);
            // The transpose applied from pitchSemitones is private, so it is read by reflection.
            Field transpose = MidiKaraokePlayer.class.getDeclaredField("transpose");
            transpose.setAccessible(true);
            assertEquals(-3, transpose.getInt(p));
        } finally {
            p.close();
        }

        File other = Fixtures.steady(base, "other.mid", 2, false);
        // Only a charset is stored for this song, with no preset, and open still picks it up.
        host.plugin.saveLyricCharset(other, Charset.forName("windows-1252"));
        SourcePlayer q = host.plugin.open(other, null);
        assertEquals(Charset.forName("windows-1252"), ((MidiKaraokePlayer) q).getLyricCharset());
        q.close();
    }

    @Test
    void aBrokenSongGivesNullAndAWarning() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        File broken = new File(base, "broken.mid");
        // The file starts with MThd, so canPlay accepts it, but it stops after ten bytes, before
        // any track. Open must then return null and log a warning naming the file.
        Files.write(broken.toPath(), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1});
        assertTrue(host.plugin.canPlay(broken));
        assertNull(host.plugin.open(broken, new PlaybackParams()));
        assertTrue(host.log.stream().anyMatch(l -> l.startsWith("WARNING MIDI open failed for broken.mid")), host.log.toString());
    }
}
