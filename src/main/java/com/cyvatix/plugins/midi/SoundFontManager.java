package com.cyvatix.plugins.midi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;

/**
 * The plug-in's SoundFont library: the installed .sf2 banks, the active choice (kept across
 * restarts), checking a bank, and adding banks from a local file, a URL or the Internet Archive.
 */
public final class SoundFontManager {

    /** The Internet Archive item that holds the General MIDI SoundFont sets. */
    private static final String ARCHIVE_ITEM = "free-soundfonts-sf2-2019-04";
    /** Names another server for the Internet Archive, such as a stand-in on this machine. */
    private static final String ARCHIVE_PROPERTY = "cyvatix.midi.archive";

    private final File dir;
    private final File settings;

    /** What checking a bank found. */
    public static final class SfInfo {
        public final boolean ok;
        public final int instruments;
        public final String error;

        SfInfo(boolean ok, int instruments, String error) {
            this.ok = ok;
            this.instruments = instruments;
            this.error = error;
        }
    }

    /** One downloadable bank of the Internet Archive catalogue. */
    public static final class CuratedEntry {
        /** The plain file name, which {@link #download} saves it under. */
        public final String name;
        public final String url;
        public final long sizeBytes;

        CuratedEntry(String name, String url, long sizeBytes) {
            this.name = name;
            this.url = url;
            this.sizeBytes = sizeBytes;
        }
    }

    /** Told the bytes done and the total (-1 when unknown) after each chunk; false cancels. */
    public interface Progress {
        boolean update(long done, long total);
    }

    public SoundFontManager(File soundFontDir, File pluginDataDir) {
        this.dir = soundFontDir;
        this.settings = new File(pluginDataDir, "soundfont.properties");
    }

    public File dir() { return dir; }

    /** The .sf2 files of the library, sorted by name. */
    public List<File> installed() {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".sf2"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, Comparator.comparing(File::getName));
        return new ArrayList<>(Arrays.asList(files));
    }

    /** The chosen bank; when none was chosen or it is gone, the first installed; else null. */
    public File active() {
        Properties p = new Properties();
        if (settings.isFile()) {
            try (InputStream in = new FileInputStream(settings)) {
                p.load(in);
            } catch (IOException ignored) { }
        }
        String name = p.getProperty("active");
        if (name != null && new File(dir, name).isFile()) return new File(dir, name);
        List<File> all = installed();
        return all.isEmpty() ? null : all.get(0);
    }

    public void setActive(File sf) {
        Properties p = new Properties();
        p.setProperty("active", sf.getName());
        settings.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(settings)) {
            p.store(out, "MIDI Karaoke active SoundFont");
        } catch (IOException e) {
            System.err.println("[MIDI] active SoundFont not saved: " + e);
        }
    }

    /** Loads the bank to see whether it is a SoundFont the synth can use. */
    public static SfInfo validate(File sf) {
        try {
            Soundbank bank = MidiSystem.getSoundbank(sf);
            return new SfInfo(true, bank.getInstruments().length, null);
        } catch (Exception e) {
            return new SfInfo(false, 0, "Not a usable SoundFont ("
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + ")");
        }
    }

    /** Copies a valid bank into the library; anything else is refused and nothing is copied. */
    public File importLocal(File src) throws Exception {
        SfInfo info = validate(src);
        if (!info.ok) throw new Exception(src.getName() + ": " + info.error);
        dir.mkdirs();
        File dst = new File(dir, src.getName());
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dst;
    }

    /**
     * Downloads a bank into {@code <dir>/<name>}. The bytes go to a temporary file that becomes
     * the bank only once complete and valid, so a failed or cancelled download leaves nothing.
     */
    public File download(String url, String name, Progress progress) throws Exception {
        dir.mkdirs();
        File tmp = File.createTempFile("download-", ".part", dir);
        try {
            HttpURLConnection c = get(url);
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (!progress.update(done, total)) throw new IOException("Download of " + name + " cancelled");
                }
            }
            SfInfo info = validate(tmp);
            if (!info.ok) throw new Exception(name + ": " + info.error);
            File dst = new File(dir, name);
            Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dst;
        } finally {
            tmp.delete();
        }
    }

    /** The .sf2 files of the Internet Archive item, read through its metadata API. */
    public List<CuratedEntry> fetchArchiveCatalog() throws Exception {
        String base = System.getProperty(ARCHIVE_PROPERTY, "https://archive.org");
        String json;
        try (InputStream in = get(base + "/metadata/" + ARCHIVE_ITEM).getInputStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<CuratedEntry> out = new ArrayList<>();
        int files = json.indexOf("\"files\"");
        for (String obj : flatObjects(json, files < 0 ? json.length() : files)) {
            String path = stringField(obj, "name");
            if (path == null || !path.toLowerCase().endsWith(".sf2")) continue;
            StringBuilder url = new StringBuilder(base + "/download/" + ARCHIVE_ITEM);
            for (String part : path.split("/")) {
                url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            String size = stringField(obj, "size");
            out.add(new CuratedEntry(path.substring(path.lastIndexOf('/') + 1), url.toString(),
                    size != null && size.matches("\\d+") ? Long.parseLong(size) : -1));
        }
        out.sort(Comparator.comparing(e -> e.name));
        return out;
    }

    /** An HTTP GET whose error status is an exception that names it. */
    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int status = c.getResponseCode();
        if (status >= 400) throw new IOException("HTTP " + status + " " + c.getResponseMessage() + " for " + url);
        return c;
    }

    /** The innermost {...} objects of the JSON array that starts after {@code from}. */
    private static List<String> flatObjects(String json, int from) {
        List<String> out = new ArrayList<>();
        int start = -1;
        boolean inString = false;
        for (int i = json.indexOf('[', from); i >= 0 && i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (ch == '\\') i++;
                else if (ch == '"') inString = false;
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                start = i;
            } else if (ch == '}' && start >= 0) {
                out.add(json.substring(start, i + 1));
                start = -1;
            } else if (ch == ']' && start < 0) {
                break;
            }
        }
        return out;
    }

    private static final Pattern STRING_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    /** The value of a string (or number) field of a flat JSON object, unescaped, or null. */
    private static String stringField(String obj, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(obj);
        if (!m.find()) return null;
        if (m.group(2) != null) return m.group(2);
        return STRING_ESCAPE.matcher(m.group(1)).replaceAll(r -> {
            String e = r.group(1);
            String ch = switch (e.charAt(0)) {
                case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
                case 'n' -> "\n";
                case 't' -> "\t";
                case 'r' -> "\r";
                case 'b' -> "\b";
                case 'f' -> "\f";
                default -> e;
            };
            return Matcher.quoteReplacement(ch);
        });
    }
}
