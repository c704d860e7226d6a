// Stand-in for the ERP that loads this extension: the host's panel, with an optional gradient.
package rs.evvinor.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class PzPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    public static final int GRADIENT_SOUTH_NORTH = 0;

    private boolean paintGradient;
    private Color from = Color.LIGHT_GRAY;
    private Color to = Color.WHITE;

    public void setPaintGradient(boolean paintGradient) {
        this.paintGradient = paintGradient;
    }

    /** Colours from the bottom (from) to the top (to); GRADIENT_SOUTH_NORTH is the one direction. */
    public void setGradient(Color from, Color to, int direction) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (paintGradient) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(new GradientPaint(0, getHeight(), from, 0, 0, to));
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
