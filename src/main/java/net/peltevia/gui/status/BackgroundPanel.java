package net.peltevia.gui.status;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Paints the image that CircleLayout draws the topology's lines into, behind the dots and widgets.
 */
public class BackgroundPanel extends JPanel {

	private Image backgroundImage;

	public BackgroundPanel() {
		setOpaque(false);
	}

	public void setBackgroundImage(Image image) {
		backgroundImage = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, null);
	}
}
