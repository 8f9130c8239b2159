package com.cyvatix.plugins.midi;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

/**
 * Reads the song clock and the karaoke lyrics of a MIDI sequence: Soft Karaoke (.kar) text events
 * with their '@' header tags and '\' / '/' breaks, or standard lyric events (meta 0x05).
 */
final class SoftKaraokeParser {

    private static final int META_TEXT = 0x01;
    private static final int META_LYRIC = 0x05;
    private static final int META_TEMPO = 0x51;

    private SoftKaraokeParser() { }

    /** Maps ticks to milliseconds from the start of the song. */
    static final class TickClock {
        /** PPQ: the tick where each tempo takes over, the ms at that tick, and its ms per tick. */
        private final long[] ticks;
        private final double[] ms;
        private final double[] msPerTick;

        private TickClock(long[] ticks, double[] ms, double[] msPerTick) {
            this.ticks = ticks;
            this.ms = ms;
            this.msPerTick = msPerTick;
        }

        double tickToMs(long tick) {
            int lo = 0, hi = ticks.length - 1, seg = 0;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (ticks[mid] <= tick) { seg = mid; lo = mid + 1; } else { hi = mid - 1; }
            }
            return ms[seg] + (tick - ticks[seg]) * msPerTick[seg];
        }
    }

    static TickClock buildTickClock(Sequence seq) {
        int res = Math.max(1, seq.getResolution());
        if (seq.getDivisionType() != Sequence.PPQ) {
            // SMPTE: a fixed number of frames a second, each split into res ticks.
            return new TickClock(new long[] {0}, new double[] {0},
                    new double[] {1000.0 / (seq.getDivisionType() * res)});
        }
        List<MidiEvent> tempos = new ArrayList<>();
        for (Track t : seq.getTracks()) {
            for (MidiEvent e : metaEvents(t, META_TEMPO)) if (data(e).length >= 3) tempos.add(e);
        }
        tempos.sort((a, b) -> Long.compare(a.getTick(), b.getTick()));
        int n = tempos.size() + 1;
        long[] ticks = new long[n];
        double[] ms = new double[n];
        double[] per = new double[n];
        per[0] = 500_000 / 1000.0 / res; // 120 bpm until the first tempo event
        for (int i = 1; i < n; i++) {
            MidiEvent e = tempos.get(i - 1);
            byte[] d = data(e);
            int usPerQuarter = ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
            ticks[i] = e.getTick();
            ms[i] = ms[i - 1] + (ticks[i] - ticks[i - 1]) * per[i - 1];
            per[i] = usPerQuarter / 1000.0 / res;
        }
        return new TickClock(ticks, ms, per);
    }

    /**
     * Parses the lyrics, decoded with {@code charset}, or with null auto-detected: UTF-8 when all
     * lyric bytes are valid UTF-8, else windows-1252.
     */
    static LyricModel parse(Sequence seq, Charset charset) {
        Track[] tracks = seq.getTracks();
        boolean kar = false;
        int karTrack = -1;
        for (int t = 0; t < tracks.length; t++) {
            for (MidiEvent e : metaEvents(tracks[t], META_TEXT)) {
                byte[] d = data(e);
                if (d.length > 1 && d[0] == '@') {
                    if (d[1] == 'K') kar = true;
                    if ((d[1] == 'L' || d[1] == 'T') && karTrack < 0) karTrack = t;
                }
            }
        }
        if (!kar) karTrack = -1; // not Soft Karaoke: its lyrics are the lyric events
        LyricModel model = new LyricModel();
        model.softKaraoke = kar;
        List<MidiEvent> events = new ArrayList<>();
        if (karTrack >= 0) {
            events.addAll(metaEvents(tracks[karTrack], META_TEXT));
        } else {
            for (Track t : tracks) events.addAll(metaEvents(t, META_LYRIC));
            events.sort((a, b) -> Long.compare(a.getTick(), b.getTick()));
        }
        Charset cs = charset != null ? charset : detect(events);
        model.charset = cs;
        TickClock clock = buildTickClock(seq);
        Pages pages = new Pages(model);
        for (MidiEvent e : events) {
            String s = new String(data(e), cs);
            double ms = clock.tickToMs(e.getTick());
            if (karTrack >= 0) {
                if (s.startsWith("@")) {
                    if (s.startsWith("@L")) model.language = s.substring(2).trim();
                    else if (s.startsWith("@T") && model.title == null) model.title = s.substring(2).trim();
                    continue;
                }
                if (s.startsWith("\\") || s.startsWith("/")) {
                    pages.breakLine(s.charAt(0) == '\\');
                    s = s.substring(1);
                }
                pages.add(ms, s);
                continue;
            }
            // Lyric events: CR ends the line, LF ends the line and the page.
            int from = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\r' && c != '\n') continue;
                pages.add(ms, s.substring(from, i));
                pages.breakLine(c == '\n');
                from = i + 1;
            }
            pages.add(ms, s.substring(from));
        }
        pages.breakLine(false);
        return model;
    }

    /** Builds the lines and pages of a model as syllables and breaks come in. */
    private static final class Pages {
        private final LyricModel model;
        private LyricModel.Line line = new LyricModel.Line();
        private int page = 0;
        /** Whether the current page holds a line yet, so that a leading break opens no empty page. */
        private boolean pageUsed = false;

        Pages(LyricModel model) { this.model = model; }

        void add(double ms, String text) {
            if (!text.isEmpty()) line.syls.add(new LyricModel.Syl(ms, text));
        }

        void breakLine(boolean newPage) {
            pageUsed |= !line.syls.isEmpty();
            model.addLine(line);
            if (newPage && pageUsed) { page++; pageUsed = false; }
            line = new LyricModel.Line();
            line.page = page;
        }
    }

    /** The track's meta events of one type, in track order. */
    private static List<MidiEvent> metaEvents(Track t, int type) {
        List<MidiEvent> out = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).getMessage() instanceof MetaMessage m && m.getType() == type) out.add(t.get(i));
        }
        return out;
    }

    private static byte[] data(MidiEvent metaEvent) {
        return ((MetaMessage) metaEvent.getMessage()).getData();
    }

    private static Charset detect(List<MidiEvent> events) {
        try {
            for (MidiEvent e : events) {
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data(e)));
            }
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException ex) {
            return Charset.forName("windows-1252");
        }
    }
}
