/*
 * Drives the "MIDI Mixer" tab of a Fixtures test host while a song plays, and checks what the
 * player does in return. Helper methods walk the Swing tree depth first on the event thread, so
 * polling lambdas given to Fixtures.await can read components while playback updates them. The
 * first test takes one song through a knob drag, bank and charset choice, Save, a fresh open and
 * Reset, in that order, because each step checks the state the one before left. The second test
 * checks which tracks MidiMixInfo.enumerate turns into strips.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import CyvaTixEngine.Config.Knob;

/** The "MIDI Mixer" tab following the playing song, and the strips it shows. */
class MixerTest {
    @TempDir File base;

    /**
     * Depth first: a matching container is added and then searched too, so nested matches also
     * appear, in getComponents order.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container sub) out.addAll(find(sub, type));
        }
        return out;
    }

    /**
     * Runs the walk with invokeAndWait so the tree is read on the event thread; its checked
     * exceptions become IllegalStateException, so callers inside lambdas need no try.
     */
    private static List<Component> onEdt(Container c, Class<? extends Component> type) {
        List<Component> out = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> out.addAll(find(c, type)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /**
     * String.matches needs the whole label text to match, which is why the patterns below start or
     * end with .*.
     */
    private static boolean showsLabel(Container c, String regex) {
        return onEdt(c, JLabel.class).stream().anyMatch(l -> ((JLabel) l).getText().matches(regex));
    }

    /**
     * Clicks the first button whose text equals the given text exactly; when there is none,
     * orElseThrow fails inside invokeAndWait and click throws.
     */
    private static void click(Container panel, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(panel, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    /**
     * Picks meters by simple class name and reads their private float level by reflection. It
     * gives the highest level, or 0 when no meter is found, so a result above 0 means at least one
     * meter shows signal.
     */
    private static float vuLevel(Container panel) {
        float max = 0;
        for (Component c : onEdt(panel, Component.class)) {
            if (!c.getClass().getSimpleName().equals("VuMeter")) continue;
            try {
                Field level = c.getClass().getDeclaredField("level");
                level.setAccessible(true);
                max = Math.max(max, level.getFloat(c));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return max;
    }

    @Test
    void theMixerFollowsThePlayingSongAndKeepsItsPreset() throws Exception {
        Fixtures.Host host = new Fixtures.Host(base);
        Fixtures.bank(host.soundfonts(), "bank.sf2");
        MidiMixerPanel panel = (MidiMixerPanel) host.ctx.tabs.get("MIDI Mixer");
        File song = Fixtures.steady(base, "song.mid", 20, true);
        MidiKaraokePlayer p = (MidiKaraokePlayer) host.plugin.open(song, null);
        p.play();
        // Strips appear only after play has started, so the test polls for the two knobs for up to
        // five seconds.
        assertTrue(Fixtures.await(() -> onEdt(panel, Knob.class).size() == 2, 5000));
        assertTrue(Fixtures.await(() -> vuLevel(panel) > 0, 5000));

        // Drag the first strip's knob to the top: gain 2.0 on that track, live.
        Knob knob = (Knob) onEdt(panel, Knob.class).get(0);
        int track = p.getStrips().get(0).trackIndex;
        SwingUtilities.invokeAndWait(() -> {
            // Pressing at y 200 and dragging to y 0 moves 200 pixels up. With 150 pixels for the
            // whole travel, that adds 1.33 to the starting value, which clamps to 1, the top,
            // whatever the knob held before.
            knob.dispatchEvent(new MouseEvent(knob, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 200, 1, false));
            knob.dispatchEvent(new MouseEvent(knob, MouseEvent.MOUSE_DRAGGED, 0, 0, 30, 0, 1, false));
            knob.dispatchEvent(new MouseEvent(knob, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 0, 1, false));
        });
        // This is only reached after invokeAndWait has returned, so the gain must change on the
        // open player at once, not later.
        assertEquals(2.0, p.getTrackGain(track));

        // Relies on find's order: the first combo takes the bank name and the second the lyric
        // charset.
        List<Component> combos = onEdt(panel, JComboBox.class);
        SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) combos.get(0)).setSelectedItem("bank.sf2"));
        SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) combos.get(1)).setSelectedItem("Shift_JIS"));
        assertEquals(Charset.forName("Shift_JIS"), p.getLyricCharset());
        // The bank is switched in the background, so the label is polled for up to ten seconds;
        // the next assertion checks that playback kept going through the switch.
        assertTrue(Fixtures.await(() -> showsLabel(panel, "SoundFont: bank.sf2.*"), 10000));
        assertTrue(p.isPlaying());

        // Save writes the preset, so the player opened after close starts with the same gain and
        // charset on the same track index.
        click(panel, "Save");
        p.close();
        MidiKaraokePlayer again = (MidiKaraokePlayer) host.plugin.open(song, null);
        assertEquals(2.0, again.getTrackGain(track));
        assertEquals(Charset.forName("Shift_JIS"), again.getLyricCharset());
        assertTrue(host.log.stream().anyMatch(l -> l.contains("audio via bank.sf2")), host.log.toString());

        File presetFile = new File(host.plugin.getPresetDir(), MidiPreset.hash(song) + ".properties");
        assertTrue(presetFile.isFile());
        // The alternation splits the whole pattern: a label ending "(saved preset)" or one
        // starting "SoundFont: " satisfies it.
        assertTrue(Fixtures.await(() -> showsLabel(panel, ".*\\(saved preset\\)|SoundFont: .*"), 5000));
        // Reset must delete the preset file and put the open player's gain back to 1.0 at once.
        click(panel, "Reset");
        assertFalse(presetFile.exists());
        assertEquals(1.0, again.getTrackGain(track));
        // The global bank is loaded again once the reset is shown.
        assertTrue(Fixtures.await(() -> !showsLabel(panel, "Reset to defaults\\."), 10000));
        again.close();
    }

    @Test
    void stripsAreTheTracksWithNotesWithNameOrNumberAndDrums() throws Exception {
        // Track 0 holds only tempo, track 1 a named note, track 2 an unnamed note on channel 9
        // (zero-based, the General MIDI drum channel), and track 3 only a NOTE_ON of velocity 0,
        // which MIDI treats as a note-off. So only tracks 1 and 2 should become strips.
        Sequence s = Fixtures.sequence();
        Fixtures.tempo(s.createTrack(), 0, 120);
        Track piano = s.createTrack();
        Fixtures.meta(piano, 0x03, 0, "Piano", java.nio.charset.StandardCharsets.US_ASCII);
        Fixtures.note(piano, 0, 0, 60, 90);
        Fixtures.note(s.createTrack(), 9, 0, 36, 100);
        Track silent = s.createTrack();
        silent.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 2, 60, 0), 0));
        List<MidiMixInfo.Strip> strips = MidiMixInfo.enumerate(s);
        assertEquals(2, strips.size());
        assertEquals(1, strips.get(0).trackIndex);
        assertEquals("Piano", strips.get(0).label);
        assertFalse(strips.get(0).drums);
        assertEquals(2, strips.get(1).trackIndex);
        // A track without a name is labelled by its index in the sequence.
        assertEquals("Track 2", strips.get(1).label);
        assertTrue(strips.get(1).drums);
    }
}
