/*
 * Works the SoundFont side of the plug-in through SoundFontManager and the config page from
 * getConfigPanel. Choosing a bank must last across a new host on the same base folder. The
 * catalogue comes from ArchiveServer on a local port, found through the cyvatix.midi.archive
 * system property, and is then filtered and downloaded from the page. Helpers flatten the Swing
 * tree on the event thread and pick the first match, and background work is awaited by polling for
 * labels. Imports and downloads that fail or are no SoundFont must leave the bank folder as it
 * was.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.ArchiveServer;

/** The SoundFont settings page and library: the active bank, downloads and adding banks. */
class SoundFontTest {
    @TempDir File base;
    @TempDir File archive;

    /**
     * Every component under c, containers included, depth first in getComponents order.
     */
    private static List<Component> all(Container c) {
        List<Component> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container sub) out.addAll(all(sub));
        }
        return out;
    }

    /** Runs on the event thread and gives the first component of the type that matches. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T first(JPanel panel, Class<T> type, Predicate<T> match) {
        // A one-element array carries the result out of the lambda; it stays null when nothing
        // matches.
        Object[] found = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> found[0] = all(panel).stream().filter(type::isInstance)
                    .map(type::cast).filter(match).findFirst().orElse(null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return (T) found[0];
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void click(JPanel panel, String button) throws Exception {
        // A missing button gives null, and b::doClick then throws NullPointerException before
        // anything is queued.
        AbstractButton b = first(panel, AbstractButton.class, x -> x.getText().equals(button));
        onEdt(b::doClick);
    }

    @Test
    void theChosenBankIsActiveAfterARestartAndPlaysTheNextSong() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        Fixtures.bank(host.soundfonts(), "a.sf2");
        File b = Fixtures.bank(host.soundfonts(), "b.sf2");
        JPanel page = host.plugin.getConfigPanel();
        JComboBox<?> banks = first(page, JComboBox.class, c -> true);
        onEdt(() -> banks.setSelectedItem("b.sf2"));
        // The active bank changes as soon as the selection is made, with no wait, while the label
        // with the instrument count shows up later.
        assertEquals(b, host.plugin.getSoundFontManager().active());
        assertTrue(Fixtures.await(() -> first(page, JLabel.class, l -> l.getText().contains("129 instruments")) != null, 10000));

        // A second host on the same base folder reads the saved choice, as a restart would.
        Fixtures.Host restarted = new Fixtures.Host(base);
        assertTrue(restarted.log.contains("INFO MIDI Karaoke plugin loaded; active SoundFont = b.sf2"), restarted.log.toString());
        // Opening and closing a song is enough for the log to name the bank used for audio.
        restarted.plugin.open(Fixtures.steady(base, "song.mid", 2, false), null).close();
        assertTrue(restarted.log.stream().anyMatch(l -> l.contains("audio via b.sf2")), restarted.log.toString());
    }

    @Test
    void theCatalogueIsListedFilteredAndDownloaded() throws Exception {
        File big = Fixtures.bank(archive, "Big Bank.sf2");
        Fixtures.bank(archive, "other.sf2");
        Files.writeString(new File(archive, "readme.txt").toPath(), "not a bank");
        // Port 0 takes a free port, and the URL is built from the one actually bound. The property
        // is set before the host is built and cleared in finally, so later tests see none.
        HttpServer server = ArchiveServer.start(archive, 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("cyvatix.midi.archive", url);
        try {
            Fixtures.Host host = new Fixtures.Host(base);
            SoundFontManager mgr = host.plugin.getSoundFontManager();
            List<SoundFontManager.CuratedEntry> list = mgr.fetchArchiveCatalog();
            // readme.txt is not listed, since the server only lists .sf2 files.
            assertEquals(2, list.size());
            assertEquals("Big Bank.sf2", list.get(0).name);
            // The link carries an item segment, and the space is encoded as %20.
            assertTrue(list.get(0).url.matches(url + "/download/[^/]+/Big%20Bank\\.sf2"), list.get(0).url);
            assertEquals(big.length(), list.get(0).sizeBytes);

            JPanel page = host.plugin.getConfigPanel();
            // The list loads in the background, so the test waits for a checkbox per entry.
            click(page, "Load list");
            assertTrue(Fixtures.await(() -> first(page, JCheckBox.class, x -> x.getText().startsWith("other.sf2")) != null, 5000));
            JTextField filter = first(page, JTextField.class, x -> true);
            // The filter is expected to ignore case: "BIG" keeps Big Bank.sf2 and hides other.sf2.
            onEdt(() -> filter.setText("BIG"));
            assertEquals(null, first(page, JCheckBox.class, x -> x.getText().startsWith("other.sf2")));
            JCheckBox tick = first(page, JCheckBox.class, x -> x.getText().startsWith("Big Bank.sf2"));
            onEdt(() -> tick.setSelected(true));
            click(page, "Download selected");
            // A finished download relabels its checkbox with "— installed".
            assertTrue(Fixtures.await(() -> first(page, JCheckBox.class, x -> x.getText().endsWith("— installed")) != null, 10000));
            assertEquals(List.of(new File(mgr.dir(), "Big Bank.sf2")), mgr.installed());
            assertTrue(Arrays.equals(Files.readAllBytes(big.toPath()), Files.readAllBytes(mgr.installed().get(0).toPath())));
            JComboBox<?> banks = first(page, JComboBox.class, c -> true);
            assertEquals("Big Bank.sf2", banks.getItemAt(0));

            // A 404 from the server must reach the caller with the status in its message.
            Exception missing = assertThrows(Exception.class,
                    () -> mgr.download(url + "/download/x/missing.sf2", "missing.sf2", (d, t) -> true));
            assertTrue(missing.getMessage().contains("404"), missing.getMessage());
            // A progress callback answering false must make the download fail; the folder check
            // afterwards shows that neither failed download left a file.
            assertThrows(Exception.class, () -> mgr.download(list.get(1).url, "other.sf2", (d, t) -> false));
            assertEquals(List.of("Big Bank.sf2"), Arrays.asList(mgr.dir().list()));
        } finally {
            System.clearProperty("cyvatix.midi.archive");
            server.stop(0);
        }
    }

    @Test
    void aLocalOrDownloadedFileThatIsNoSoundFontIsRefused() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        SoundFontManager mgr = host.plugin.getSoundFontManager();
        // importLocal puts the bank into the manager's folder and returns the installed file.
        File added = mgr.importLocal(Fixtures.bank(archive, "mine.sf2"));
        assertEquals(List.of(added), mgr.installed());

        File fake = new File(archive, "fake.sf2");
        Files.writeString(fake.toPath(), "this is only text");
        Exception local = assertThrows(Exception.class, () -> mgr.importLocal(fake));
        assertTrue(local.getMessage().contains("fake.sf2: Not a usable SoundFont"), local.getMessage());
        HttpServer server = ArchiveServer.start(archive, 0);
        try {
            // The server answers for any item name, so "item" serves fake.sf2, since its name ends
            // in .sf2.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/item/fake.sf2";
            Exception remote = assertThrows(Exception.class, () -> mgr.download(url, "fake.sf2", (d, t) -> true));
            assertTrue(remote.getMessage().contains("fake.sf2: Not a usable SoundFont"), remote.getMessage());
        } finally {
            server.stop(0);
        }
        // Both refused files must be gone; only the imported bank stays.
        assertEquals(List.of("mine.sf2"), Arrays.asList(mgr.dir().list()));
    }
}
