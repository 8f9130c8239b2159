package com.cyvatix.plugins.midi;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import com.sun.media.sound.EmergencySoundbank;

import standin.HostLauncher;

/**
 * What the tests share: songs and SoundFonts they make (PPQ 480, so a beat at 120 bpm is 500 ms),
 * and the plug-in loaded by the host stand-in's context with its log kept.
 */
final class Fixtures {
    static final int PPQ = 480;
    private static byte[] bankBytes;

    private Fixtures() { }

    static Sequence sequence() throws Exception {
        return new Sequence(Sequence.PPQ, PPQ);
    }

    static void note(Track t, int ch, long tick, int key, int vel) throws Exception {
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, key, vel), tick));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, key, 0), tick + PPQ / 2 - 10));
    }

    static void meta(Track t, int type, long tick, String text, Charset cs) throws Exception {
        byte[] d = text.getBytes(cs);
        t.add(new MidiEvent(new MetaMessage(type, d, d.length), tick));
    }

    static void tempo(Track t, long tick, int bpm) throws Exception {
        int us = 60_000_000 / bpm;
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (us >> 16), (byte) (us >> 8), (byte) us}, 3), tick));
    }

    static File write(Sequence s, File f) throws Exception {
        MidiSystem.write(s, 1, f);
        return f;
    }

    /** A song of a note every half second on a "Piano" track, and on a "Vocal" track if asked. */
    static File steady(File dir, String name, int seconds, boolean vocal) throws Exception {
        Sequence s = sequence();
        tempo(s.createTrack(), 0, 120);
        Track piano = s.createTrack();
        meta(piano, 0x03, 0, "Piano", StandardCharsets.US_ASCII);
        Track voice = vocal ? s.createTrack() : null;
        if (vocal) meta(voice, 0x03, 0, "Vocal", StandardCharsets.US_ASCII);
        for (int i = 0; i < seconds * 2; i++) {
            note(piano, 0, (long) i * PPQ, 60 + i % 12, 100);
            if (vocal) note(voice, 1, (long) i * PPQ, 72 + i % 5, 110);
        }
        return write(s, new File(dir, name));
    }

    /** The JDK's emergency bank saved as an .sf2. */
    static synchronized File bank(File dir, String name) throws Exception {
        File f = new File(dir, name);
        dir.mkdirs();
        if (bankBytes == null) {
            EmergencySoundbank.createSoundbank().save(f);
            bankBytes = Files.readAllBytes(f.toPath());
        }
        Files.write(f.toPath(), bankBytes);
        return f;
    }

    /** Polls until the condition holds or the time is up; says whether it held. */
    static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** MidiPlugin as the host stand-in loads it, in a base folder. */
    static final class Host {
        final HostLauncher.Context ctx;
        final MidiPlugin plugin = new MidiPlugin();
        final List<String> log = new CopyOnWriteArrayList<>();

        Host(File base) {
            ctx = new HostLauncher.Context(base);
            ctx.getLogger().addHandler(new Handler() {
                @Override public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            plugin.init(ctx);
        }

        File soundfonts() {
            return plugin.getSoundFontManager().dir();
        }
    }
}
