/*
 * Draws the server as a black ring sized by radius, and selects the server's log tab in the
 * LogPane when the mouse enters it.
 */
package net.peltevia.gui.status;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import net.peltevia.server.GridServer;

public class ServerDot extends JPanel {

	public int radius = 40;
	
	public ServerDot(final GridServer server, final LogPane logPane) {
		setOpaque(false);
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				logPane.select(server);
				
			}
		};
		addMouseListener(mouseListener);
	}
	
	@Override
    protected void paintComponent(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

        super.paintComponent(g);
        g.setColor(Color.black);
        g.fillOval(0, 0, radius, radius);
        g.setColor(getBackground());
        // The inner disc is inset 10 px and painted in the background colour, which leaves a 10 px
        // ring; for radius 40 the hole is 20 px across.
        g.fillOval(10, 10, radius-20, radius-20);
    }

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(radius + 1, radius + 1);
	}

}
