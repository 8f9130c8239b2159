package com.cyvatix.plugins.midi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Per-song MIDI playback preset — soundfont, charset and per-track level
 * trims — persisted as a .properties file under a caller-supplied key.
 */
public final class MidiPreset {

    /** Selected soundfont file path, or null if none chosen. */
    public String soundFont = null;
    /** Selected charset name, or null if none chosen. */
    public String charset = null;
    /** MIDI track index -> level trim. */
    public final Map<Integer, Double> trims = new HashMap<>();

    public boolean isEmpty() {
        return soundFont == null && charset == null && trims.isEmpty();
    }

    /**
     * Stable song key: MD5 over file length + first 512 KB.  Content-based,
     * so it survives folder or filename rewrites.  Falls back to a name
     * hash if the file can't be read.
     */
    public static String hash(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The length is hashed first, so two files with the same first 512 KB but different
            // sizes still get different keys.
            md.update(Long.toString(f.length()).getBytes());
            byte[] buf = new byte[65536];
            // At most 512 KB is hashed; with a 64 KB buffer that is eight full reads. Each read is
            // capped at the remaining budget, so the limit is never overshot.
            long budget = 512 * 1024, done = 0;
            int n;
            while (done < budget
                    && (n = in.read(buf, 0, (int) Math.min(buf.length, budget - done))) > 0) {
                md.update(buf, 0, n);
                done += n;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            // The "n" prefix is not a hex digit, so a fallback key can never equal a 32-character
            // MD5 hex key.
            return "n" + Math.abs((f.getName() + f.length()).hashCode());
        }
    }

    private static File propFile(File presetDir, String key) {
        return new File(presetDir, key + ".properties");
    }

    /** Load the preset for {@code key}, or an empty preset if none saved. */
    public static MidiPreset load(File presetDir, String key) {
        MidiPreset p = new MidiPreset();
        File f = propFile(presetDir, key);
        // A missing file gives an empty preset, for which isEmpty() is true.
        if (!f.isFile()) return p;
        Properties pr = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            pr.load(in);
        } catch (Throwable t) {
            // An unreadable file is treated the same as no saved preset.
            return p;
        }
        String sf = pr.getProperty("soundFont");
        // Blank values load as null, the same as an absent property.
        if (sf != null && !sf.isEmpty()) p.soundFont = sf;
        String cs = pr.getProperty("charset");
        if (cs != null && !cs.isEmpty()) p.charset = cs;
        for (String name : pr.stringPropertyNames()) {
            if (!name.startsWith("trim.")) continue;
            try {
                // "trim.3" maps to track 3. A bad index or value skips only that entry.
                int ti = Integer.parseInt(name.substring("trim.".length()));
                p.trims.put(ti, Double.parseDouble(pr.getProperty(name)));
            } catch (Exception ignore) { }
        }
        return p;
    }

    /** Persist this preset under {@code key}. */
    public void save(File presetDir, String key) {
        presetDir.mkdirs();
        Properties pr = new Properties();
        // Null fields are left out, so they load back as null.
        if (soundFont != null) pr.setProperty("soundFont", soundFont);
        if (charset != null) pr.setProperty("charset", charset);
        for (Map.Entry<Integer, Double> e : trims.entrySet()) {
            pr.setProperty("trim." + e.getKey(), Double.toString(e.getValue()));
        }
        try (OutputStream out = new FileOutputStream(propFile(presetDir, key))) {
            pr.store(out, "QUP MIDI per-song mixer preset");
        } catch (Throwable t) {
            System.err.println("[MIDI] preset save failed: " + t);
        }
    }

    /** Delete the saved preset for {@code key}. */
    public static void delete(File presetDir, String key) {
        // Deleting a preset that was never saved does nothing.
        try { propFile(presetDir, key).delete(); } catch (Throwable ignore) { }
    }
}
