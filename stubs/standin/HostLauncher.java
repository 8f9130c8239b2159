/*
 * Starts the MIDI plug-in inside a Swing window and plays songs through it. The constructor runs
 * on the event thread and initializes the plug-in before it reads the settings page and the
 * registered tabs, so only tabs added by that point get shown. Opening a song runs on its own
 * thread, which closes the previous player, checks canPlay, then opens and plays the song, and
 * warns on the event thread if that fails. The stage repaints every 100 ms from the shared
 * volatile player field. Closing the window closes the player, shuts the plug-in down and exits
 * the program.
 */
package standin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.cyvatix.plugin.AudioSink;
import com.cyvatix.plugin.PlaybackParams;
import com.cyvatix.plugin.PlaybackSourcePlugin;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SourcePlayer;
import com.cyvatix.plugins.midi.MidiPlugin;

/**
 * Host stand-in: the karaoke host program can't be had here, so this launcher does its part. It
 * loads {@link MidiPlugin} with a {@link PluginContext}, shows the song's visual, the plug-in's
 * settings page and its media tabs in one window, and drives the player with a few buttons.
 *
 * <p>Run from the base folder: {@code HostLauncher [song] [pitchSemitones] [tempoPercent]}.
 */
public final class HostLauncher {

    /** The host's side of the plug-in API; the base folder is the working directory. */
    public static final class Context implements PluginContext {
        private final File dataDir;
        private final Logger logger = Logger.getLogger("host.midi");
        /** The media tabs the plug-in registered, by title. */
        public final Map<String, JComponent> tabs = new LinkedHashMap<>();

        public Context(File base) {
            dataDir = new File(base, "data/plugins/com.cyvatix.midi");
            dataDir.mkdirs();
        }

        @Override public File getPluginDataDir() { return dataDir; }
        @Override public Logger getLogger() { return logger; }

        @Override public void registerMediaTab(String title, JComponent tab, String category) {
            tabs.put(title, tab);
        }

        /** The default sound device in the format asked for, or null when there is none. */
        @Override public AudioSink openAudioSink(AudioFormat desired) {
            try {
                SourceDataLine line = AudioSystem.getSourceDataLine(desired);
                line.open(desired);
                line.start();
                return new LineSink(line, desired);
            } catch (Exception e) {
                logger.warning("no sound device: " + e);
                return null;
            }
        }
    }

    /** An AudioSink on a SourceDataLine, whose writes block in real time. */
    static final class LineSink implements AudioSink {
        private final SourceDataLine line;
        private final AudioFormat format;

        LineSink(SourceDataLine line, AudioFormat format) {
            this.line = line;
            this.format = format;
        }

        @Override public float getSampleRate() { return format.getSampleRate(); }
        @Override public void write(byte[] buf, int off, int len) { line.write(buf, off, len); }
        @Override public void flush() { line.flush(); }

        @Override public void setVolume(float volume) {
            if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            float db = volume <= 0.0001f ? gain.getMinimum() : (float) (20 * Math.log10(volume));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        }

        @Override public long getPlaybackLatencyFrames() {
            // Some devices report more room than the buffer holds just after a start.
            return Math.max(0, line.getBufferSize() - line.available()) / format.getFrameSize();
        }

        @Override public void close() { line.close(); }
    }

    private final PlaybackSourcePlugin plugin = new MidiPlugin();
    private final JFrame frame = new JFrame("MIDI Karaoke — host stand-in");
    private volatile SourcePlayer player;

    private HostLauncher(String[] args) {
        Context ctx = new Context(new File(System.getProperty("user.dir")));
        plugin.init(ctx);
        ctx.getLogger().info(plugin.getName() + " " + plugin.getVersion() + " by " + plugin.getAuthor()
                + ": " + plugin.getDescription() + " " + plugin.supportedExtensions());

        JPanel stage = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                SourcePlayer p = player;
                if (p != null && p.hasVisual()) p.paint((Graphics2D) g, getWidth(), getHeight());
            }
        };
        stage.setBackground(new Color(0x10, 0x10, 0x30));
        stage.setPreferredSize(new Dimension(900, 480));
        new Timer(100, e -> stage.repaint()).start();

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Stage", stage);
        JPanel config = plugin.getConfigPanel();
        if (config != null) tabs.addTab("SoundFont", config);
        ctx.tabs.forEach(tabs::addTab);

        JPanel buttons = new JPanel();
        buttons.add(button("Open…", () -> {
            JFileChooser c = new JFileChooser(new File(System.getProperty("user.dir")));
            if (c.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) open(c.getSelectedFile(), new PlaybackParams());
        }));
        buttons.add(button("Play", () -> { if (player != null) player.play(); }));
        buttons.add(button("Pause", () -> { if (player != null) player.pause(); }));
        buttons.add(button("Stop", () -> { if (player != null) player.stop(); }));
        buttons.add(button("Seek…", () -> {
            String s = JOptionPane.showInputDialog(frame, "Seek to (seconds):");
            if (player != null && s != null && !s.isBlank()) player.seekTo(Double.parseDouble(s.trim()));
        }));

        frame.add(tabs, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                if (player != null) player.close();
                plugin.shutdown();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);

        if (args.length > 0) {
            PlaybackParams params = new PlaybackParams();
            if (args.length > 1) params.pitchSemitones = Integer.parseInt(args[1]);
            if (args.length > 2) params.tempoPercent = Integer.parseInt(args[2]);
            open(new File(args[0]), params);
        }
    }

    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    /** Opens the song off the event thread, as a host does, and plays it. */
    private void open(File song, PlaybackParams params) {
        new Thread(() -> {
            SourcePlayer old = player;
            if (old != null) old.close();
            player = null;
            boolean playable = plugin.canPlay(song);
            SourcePlayer p = playable ? plugin.open(song, params) : null;
            if (p == null) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame,
                        "Can't play " + song.getName() + (playable ? " (it could not be opened)."
                                : " (not a MIDI file)."), "Open", JOptionPane.WARNING_MESSAGE));
                return;
            }
            player = p;
            p.play();
        }, "host-open").start();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new HostLauncher(args));
    }
}
