package com.cyvatix.plugins.midi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Structured lyric data parsed from a karaoke MIDI: syllables grouped into
 * lines, and lines grouped into pages (screens).
 */
public final class LyricModel {

    /** One syllable and the time at which it is sung. */
    public static final class Syl {
        public final double timeMs;
        public final String text;

        public Syl(double timeMs, String text) {
            this.timeMs = timeMs;
            this.text = text;
        }
    }

    /** One displayed line of lyrics. */
    public static final class Line {
        public final List<Syl> syls = new ArrayList<>();
        public int page;
        /** First syllable time. */
        public double startMs = Double.MAX_VALUE;
        /** Last syllable time. */
        public double endMs = 0;
    }

    private final List<Line> lines = new ArrayList<>();
    private int pageCount = 0;

    /** Title, language, and whether the file is soft karaoke. */
    String title = null;
    String language = null;
    boolean softKaraoke = false;
    /** The charset the strings were decoded with. */
    Charset charset = StandardCharsets.US_ASCII;

    /**
     * Lines with no syllables are dropped. The first and last syllables give the start and end
     * times, so syllables must already be in time order. pageCount becomes one past the highest
     * page seen, so page numbers start at 0 and skipped pages still count.
     */
    void addLine(Line l) {
        if (l.syls.isEmpty()) {
            return;
        }
        l.startMs = l.syls.get(0).timeMs;
        l.endMs = l.syls.get(l.syls.size() - 1).timeMs;
        lines.add(l);
        if (l.page + 1 > pageCount) {
            pageCount = l.page + 1;
        }
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    public int lineCount() {
        return lines.size();
    }

    public int pageCount() {
        return pageCount;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public Charset getCharset() {
        return charset;
    }

    public boolean isSoftKaraoke() {
        return softKaraoke;
    }

    /**
     * This is the internal list, not a copy; callers must not modify it.
     */
    public List<Line> getLines() {
        return lines;
    }

    /** The page of the last line that has started by timeMs. */
    public int currentPage(double timeMs) {
        // With no lines this returns page 0. Before the first line starts, it returns the first
        // line's page.
        int page = 0;
        boolean any = false;
        for (Line l : lines) {
            if (l.startMs <= timeMs) {
                page = l.page;
                any = true;
            } else if (any) {
                break; // lines are time-ordered; stop at the first future one
            }
        }
        if (!any && !lines.isEmpty()) {
            return lines.get(0).page; // before the first line has started
        }
        return page;
    }

    /**
     * Builds a new list on each call, in insertion order; an unknown page gives an empty list.
     */
    public List<Line> linesOnPage(int page) {
        List<Line> out = new ArrayList<>();
        for (Line l : lines) {
            if (l.page == page) {
                out.add(l);
            }
        }
        return out;
    }
}
