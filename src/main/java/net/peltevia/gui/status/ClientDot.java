/*
 * Draws a client's status as a black ring with a coloured fill and an optional centred letter,
 * both chosen from the state field; the preferred size follows radius, so a layout can size the
 * dot before placing it.
 */
package net.peltevia.gui.status;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class ClientDot extends JPanel {

    public static final int STATE_IDLE = 0;
    public static final int STATE_WAIT_LOCK = 1;
    public static final int STATE_HAS_LOCK = 2;
    public static final int STATE_PROCESSING = 3;

    /**
     * Outer diameter in pixels; with 20 the ring is 20 px across and the preferred size is 21 x
     * 21.
     */
    public int radius = 20;
    
    public int state = STATE_IDLE;
    
    public ClientDot() {
        setOpaque(false);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        
        super.paintComponent(g);
        // A space means no letter is drawn, which is what idle and processing show.
        char letter = ' ';
        Color color = null ;
        if (state == STATE_IDLE) {
            color = Color.gray;
            letter = ' ';
        }
        else if (state == STATE_PROCESSING) {
            color = Color.green;
        }
        else if (state == STATE_WAIT_LOCK) {
            color = Color.green;
            letter = 'W';
        }
        else if (state == STATE_HAS_LOCK) {
            color = Color.green;
            letter = 'L';
        }
        
        g.setColor(Color.black);
        g.fillOval(0, 0, radius, radius);
        g.setColor(color);
        // Inset by 3 px on each side, leaving a 3 px black ring; for radius 20 the fill is 14 px
        // across.
        g.fillOval(3, 3, radius-6, radius-6);
        if (letter != ' ') {
            g.setColor(Color.black);
            g.setFont(new Font("SansSerif", Font.BOLD, 10));
            FontMetrics fm = g.getFontMetrics();
            int w = fm.charWidth(letter);
            int h = fm.getAscent();
            // Centres the glyph by starting half its width left of the middle and putting the
            // baseline half the ascent below it, one pixel higher.
            g.drawString("" + letter, radius / 2 - w / 2, radius / 2 + h / 2 -1);
        }
        
        
        
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(radius+1, radius+1);
    }
    
}
