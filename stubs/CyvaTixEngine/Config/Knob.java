/*
 * A 60×72 Swing control holding a value clamped to 0..1. A vertical drag adds the whole range per
 * 150 pixels moved up, and a double press jumps back to the reset value. Listeners hear mouse
 * changes but not setValueSilent, and the knob draws a 270-degree arc in SkinTheme colours.
 */
package CyvaTixEngine.Config;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.DoubleConsumer;

import javax.swing.JComponent;

import CyvaTixEngine.Skin.SkinTheme;

/**
 * Stand-in for the host's rotary knob: a value in 0..1, changed by dragging up or down; a
 * double-click goes back to the reset value.
 */
public class Knob extends JComponent {
    /** Pixels of drag for the whole 0..1 travel. */
    private static final double TRAVEL_PX = 150;

    private final String label;
    private double value;
    private double resetValue;
    private String display = "";
    private DoubleConsumer listener;
    private Runnable releaseListener;
    private int dragY;
    private double dragValue;

    public Knob(String label, double value) {
        this.label = label;
        this.value = clamp(value);
        this.resetValue = this.value;
        setPreferredSize(new Dimension(60, 72));
        setMaximumSize(new Dimension(60, 72));
        MouseAdapter m = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                dragY = e.getY();
                dragValue = Knob.this.value;
                if (e.getClickCount() == 2) setValue(resetValue);
            }
            @Override public void mouseDragged(MouseEvent e) {
                setValue(dragValue + (dragY - e.getY()) / TRAVEL_PX);
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (releaseListener != null) releaseListener.run();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    public void setResetValue(double v) { resetValue = clamp(v); }
    public void setDisplay(String text) { display = text; repaint(); }
    public void setListener(DoubleConsumer l) { listener = l; }
    public void setReleaseListener(Runnable r) { releaseListener = r; }

    /** Moves the knob without telling the listener. */
    public void setValueSilent(double v) { value = clamp(v); repaint(); }

    private void setValue(double v) {
        double c = clamp(v);
        if (c == value) return;
        value = c;
        repaint();
        if (listener != null) listener.accept(c);
    }

    private static double clamp(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    @Override protected void paintComponent(Graphics g0) {
        SkinTheme t = SkinTheme.get();
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), d = Math.min(w, getHeight() - 24) - 8, x = (w - d) / 2, y = 12;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        g.setColor(t.textDim);
        g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, 9);
        g.setColor(t.buttonBg);
        g.fillOval(x, y, d, d);
        // 270 degrees of travel, from lower left (225) clockwise to lower right (-45).
        g.setStroke(new BasicStroke(3f));
        g.setColor(t.panelBorder);
        g.drawArc(x + 2, y + 2, d - 4, d - 4, 225, -270);
        g.setColor(t.accentBright);
        g.drawArc(x + 2, y + 2, d - 4, d - 4, 225, (int) Math.round(-270 * value));
        double a = Math.toRadians(225 - 270 * value);
        int cx = x + d / 2, cy = y + d / 2;
        g.setColor(t.textActive);
        g.drawLine(cx, cy, cx + (int) (Math.cos(a) * d / 2.6), cy - (int) (Math.sin(a) * d / 2.6));
        g.drawString(display, (w - g.getFontMetrics().stringWidth(display)) / 2, y + d + 11);
        g.dispose();
    }
}
