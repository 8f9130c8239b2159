/*
 * Swing settings panel for SoundFonts: it lets the user pick the active bank from the files in the
 * manager's directory, fetch and filter a remote catalogue, download ticked banks, or add one from
 * disk or a URL. The constructor stacks three titled sections above a status bar, then fills the
 * bank combo through refreshInstalled. Validation, catalogue fetching and downloads run on named
 * background threads, and each posts its results back through SwingUtilities.invokeLater before
 * touching any component. The volatile cancelDownload flag is shared between the event thread and
 * the download threads. After any install, refreshInstalled and renderCatalog run again so the
 * combo and the "installed" markers match the directory.
 */
package com.cyvatix.plugins.midi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The "SoundFonts" settings tab: pick the active SoundFont, download banks from
 * the Internet Archive list, or add a local file or a custom URL.
 *
 * <p>A new active SoundFont takes effect on the <em>next song</em>.
 */
public final class SoundFontPanel extends JPanel {

    /**
     * Supplies the SoundFont directory, the installed and active files, validation, catalogue
     * fetching, downloading and local import.
     */
    private final SoundFontManager mgr;
    private final JComboBox<String> activeCombo = new JComboBox<>();
    private final JLabel activeInfo = new JLabel(" ");

    private final JPanel curatedList = new JPanel();
    /**
     * Parallel to curatedEntries: the box at index i stands for the entry at index i.
     * renderCatalog rebuilds both lists together, and downloadSelected relies on that pairing.
     */
    private final List<JCheckBox> curatedBoxes = new ArrayList<>();
    private final List<SoundFontManager.CuratedEntry> curatedEntries = new ArrayList<>();

    private final JProgressBar progress = new JProgressBar();
    private final JLabel status = new JLabel(" ");
    /**
     * Volatile because the event thread resets it while download threads read it inside their
     * progress callbacks.
     */
    private volatile boolean cancelDownload = false;

    public SoundFontPanel(SoundFontManager mgr) {
        this.mgr = mgr;
        setLayout(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // ─── Sections ───
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(buildActiveSection());
        top.add(Box.createVerticalStrut(12));
        top.add(buildDownloadSection());
        top.add(Box.createVerticalStrut(12));
        top.add(buildAddSection());
        add(top, BorderLayout.NORTH);

        // ─── Status + progress at bottom ───
        progress.setStringPainted(true);
        progress.setVisible(false);
        JPanel statusBar = new JPanel(new BorderLayout(6, 0));
        statusBar.add(progress, BorderLayout.NORTH);
        statusBar.add(status, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);

        // Runs last because it writes to activeCombo and activeInfo, which the sections above have
        // already laid out.
        refreshInstalled();
    }

    private JComponent buildActiveSection() {
        JPanel p = titled("Active SoundFont");
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        row.add(new JLabel("Bank:"));
        row.add(activeCombo);
        activeCombo.setPreferredSize(new Dimension(280, activeCombo.getPreferredSize().height));
        activeCombo.addActionListener(e -> onActiveSelected());
        p.add(row);
        activeInfo.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        p.add(activeInfo);
        return p;
    }

    /**
     * Resolves the selected name against mgr.dir() and ignores a null selection or a name that is
     * not a regular file. The active bank is recorded at once, while the info line is filled in
     * later by the validation thread.
     */
    private void onActiveSelected() {
        Object sel = activeCombo.getSelectedItem();
        if (sel == null) return;
        File f = new File(mgr.dir(), sel.toString());
        if (!f.isFile()) return;
        mgr.setActive(f);
        activeInfo.setText("  loading …");
        new Thread(() -> {
            // Validation reads the file, so it stays off the event thread, and its text is posted
            // back with invokeLater.
            SoundFontManager.SfInfo info = SoundFontManager.validate(f);
            SwingUtilities.invokeLater(() ->
                activeInfo.setText(info.ok
                    ? "  " + info.instruments + " instruments · " + humanSize(f.length()) + " · takes effect on the next song"
                    : "  ⚠ " + info.error));
        }, "sf-validate").start();
    }

    /**
     * Builds a fresh model from the installed files. DefaultComboBoxModel selects the first
     * element it is given, and a non-editable JComboBox ignores setSelectedItem for a name it does
     * not hold. So if the active file is null or missing, the first installed bank stays selected
     * and becomes active through onActiveSelected.
     */
    private void refreshInstalled() {
        List<File> installed = mgr.installed();
        File active = mgr.active();
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        for (File f : installed) model.addElement(f.getName());
        activeCombo.setModel(model);
        if (active != null) activeCombo.setSelectedItem(active.getName());

        if (installed.isEmpty()) {
            activeInfo.setText("  No SoundFonts installed — download one below, or add a local .sf2.");
        } else {
            // Called directly so the info line and validation refresh even when the selection did
            // not change.
            onActiveSelected();
        }
    }

    /** The full Archive catalogue (loaded from Internet Archive on demand). */
    private final List<SoundFontManager.CuratedEntry> catalog = new ArrayList<>();
    private final JTextField filterField = new JTextField(16);

    private JComponent buildDownloadSection() {
        // The bank count in this title is fixed text. The fetched count appears in the status line
        // after loading.
        JPanel p = titled("Download SoundFonts (Internet Archive — 541 GM sets)");

        // A "Load list" button + a live filter box.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        JButton load = new JButton("Load list");
        load.addActionListener(e -> loadCatalog());
        row.add(load);
        row.add(new JLabel("Filter:"));
        row.add(filterField);
        // Every insert or removal in the filter box rebuilds the visible list at once.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { renderCatalog(); }
            @Override public void removeUpdate(DocumentEvent e) { renderCatalog(); }
            @Override public void changedUpdate(DocumentEvent e) { renderCatalog(); }
        });
        p.add(row);

        curatedList.setLayout(new BoxLayout(curatedList, BoxLayout.Y_AXIS));
        JScrollPane sp = new JScrollPane(curatedList);
        sp.setPreferredSize(new Dimension(460, 180));
        sp.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        p.add(sp);

        JButton dlSelected = new JButton("Download selected");
        dlSelected.addActionListener(e -> downloadSelected());
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        btnRow.add(dlSelected);
        p.add(btnRow);
        return p;
    }

    /** Fetch the live Internet Archive list off the EDT. */
    private void loadCatalog() {
        status.setText("Fetching SoundFont list from the Internet Archive …");
        new Thread(() -> {
            try {
                // This network fetch stays off the event thread. The catalog list is replaced only
                // inside invokeLater, so renderCatalog never sees it half filled.
                List<SoundFontManager.CuratedEntry> entries = mgr.fetchArchiveCatalog();
                SwingUtilities.invokeLater(() -> {
                    catalog.clear();
                    catalog.addAll(entries);
                    status.setText(catalog.size() + " banks available — tick and Download (type to filter).");
                    renderCatalog();
                });
            } catch (Exception e) {
                // On failure the previous catalog contents remain and are still shown.
                SwingUtilities.invokeLater(() -> status.setText("Couldn't fetch list: " + e.getMessage()));
            }
        }, "sf-catalog").start();
    }

    /** Re-render the visible list from {@link #catalog} through the filter box. */
    private void renderCatalog() {
        // Example: typing "  Piano " gives the query "piano", which matches "GrandPiano.sf2". An
        // empty query shows every entry.
        String q = filterField.getText().trim().toLowerCase();
        // Each render creates new, unticked boxes, so ticks made before a filter change are lost.
        curatedList.removeAll();
        curatedBoxes.clear();
        curatedEntries.clear();
        for (SoundFontManager.CuratedEntry c : catalog) {
            if (!q.isEmpty() && !c.name.toLowerCase().contains(q)) continue;
            // A bank already in the directory gets a disabled box and an "installed" suffix, so it
            // cannot be ticked again.
            boolean has = new File(mgr.dir(), c.name).isFile();
            JCheckBox cb = new JCheckBox(c.name + "   (" + humanSize(c.sizeBytes) + ")" + (has ? "  — installed" : ""));
            cb.setEnabled(!has);
            curatedBoxes.add(cb);
            curatedEntries.add(c);
            curatedList.add(cb);
        }
        curatedList.revalidate();
        curatedList.repaint();
    }

    private void downloadSelected() {
        // The ticked entries are collected on the event thread before the worker starts, so the
        // worker never reads the boxes.
        List<SoundFontManager.CuratedEntry> todo = new ArrayList<>();
        for (int i = 0; i < curatedBoxes.size(); i++) {
            if (curatedBoxes.get(i).isSelected()) todo.add(curatedEntries.get(i));
        }
        if (todo.isEmpty()) { status.setText("Nothing selected."); return; }
        cancelDownload = false;
        progress.setVisible(true);
        progress.setValue(0);
        new Thread(() -> {
            int downloaded = 0;
            for (SoundFontManager.CuratedEntry e : todo) {
                setStatus("Downloading " + e.name + " …");
                try {
                    mgr.download(e.url, e.name, (done, total) -> {
                        // Example: 5,242,880 bytes done of 20,971,520 gives 25, so the bar shows
                        // "25%". A total of zero or less gives -1, which switches the bar to
                        // indeterminate and shows the bytes received so far.
                        int pct = total > 0 ? (int) (done * 100 / total) : -1;
                        SwingUtilities.invokeLater(() -> {
                            if (pct >= 0) { progress.setIndeterminate(false); progress.setValue(pct); progress.setString(pct + "%"); }
                            else { progress.setIndeterminate(true); progress.setString(humanSize(done)); }
                        });
                        // The callback keeps returning true until cancelDownload is set.
                        return !cancelDownload;
                    });
                    // Only successful downloads are counted. A failure moves on to the next entry,
                    // and the next "Downloading" message may replace its status text.
                    downloaded++;
                } catch (Exception ex) {
                    setStatus("Failed: " + e.name + " — " + ex.getMessage());
                }
            }
            // Effectively-final copy, because the lambda below cannot capture the changing
            // counter.
            int finalDownloaded = downloaded;
            SwingUtilities.invokeLater(() -> {
                progress.setVisible(false);
                status.setText("Downloaded " + finalDownloaded + " of " + todo.size() + " bank(s).");
                // Runs once after the whole batch, so the combo and the catalogue markers pick up
                // every new file.
                refreshInstalled();
                renderCatalog();
            });
        }, "sf-download").start();
    }

    private JComponent buildAddSection() {
        JPanel p = titled("Add a SoundFont");
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        JButton local = new JButton("Add local .sf2 …");
        local.addActionListener(e -> addLocal());
        JButton url = new JButton("Add from URL …");
        url.addActionListener(e -> addFromUrl());
        row.add(local);
        row.add(url);
        p.add(row);
        p.add(new JLabel("SF2 only. SF3 (compressed) isn't supported by the Java synth."));
        return p;
    }

    private void addLocal() {
        JFileChooser c = new JFileChooser();
        c.setFileFilter(new FileNameExtensionFilter("SoundFont (*.sf2)", "sf2"));
        if (c.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File src = c.getSelectedFile();
        try {
            // The import runs on the event thread. Any exception is shown in a warning dialog
            // instead of the status line.
            File dst = mgr.importLocal(src);
            status.setText("Added " + dst.getName() + ".");
            refreshInstalled();
            renderCatalog();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Can't add SoundFont", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void addFromUrl() {
        String url = JOptionPane.showInputDialog(this, "Direct .sf2 URL:", "Add from URL", JOptionPane.PLAIN_MESSAGE);
        if (url == null || url.trim().isEmpty()) return;
        url = url.trim();
        // The file name is the text after the last slash: "a/b/Bank.sf2" gives "Bank.sf2", and a
        // query string stays in the name. A trailing slash leaves it empty, which falls back to
        // "download.sf2".
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.isEmpty()) name = "download.sf2";
        String fname = name;
        cancelDownload = false;
        progress.setVisible(true);
        progress.setIndeterminate(true);
        String finalUrl = url;
        new Thread(() -> {
            try {
                setStatus("Downloading " + fname + " …");
                // The progress numbers are ignored here, so the bar stays indeterminate for the
                // whole transfer.
                File dst = mgr.download(finalUrl, fname, (d, t) -> !cancelDownload);
                SwingUtilities.invokeLater(() -> {
                    progress.setVisible(false);
                    status.setText("Added " + dst.getName() + ".");
                    refreshInstalled();
                    renderCatalog();
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    progress.setVisible(false);
                    status.setText("Failed: " + e.getMessage());
                });
            }
        }, "sf-download-url").start();
    }

    /**
     * For use from worker threads: the label is only ever updated on the event thread.
     */
    private void setStatus(String s) { SwingUtilities.invokeLater(() -> status.setText(s)); }

    /**
     * Each section is a vertical box with a titled border. Left alignment keeps the sections flush
     * inside the top BoxLayout.
     */
    private static JPanel titled(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder(title));
        p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        return p;
    }

    /**
     * Zero or negative sizes show "? MB". Otherwise bytes are divided by 1,048,576, so 3,145,728
     * gives "3.0 MB". String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    private static String humanSize(long bytes) {
        if (bytes <= 0) return "? MB";
        return String.format("%.1f MB", bytes / 1_048_576.0);
    }
}
