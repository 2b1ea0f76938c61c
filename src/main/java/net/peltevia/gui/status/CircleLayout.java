package net.peltevia.gui.status;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Places every ServerDot at the container's center and the other children on an ellipse around it.
 * Center-to-child lines are drawn into an image that is handed to a BackgroundPanel child.
 */
public class CircleLayout implements LayoutManager {

	/**
	 * How many degrees to add to "the first" component on the circle. Used for
	 * "animation".
	 */
	public double degPlus = 0;

	@Override
	public void addLayoutComponent(String name, Component comp) {
		System.out.println("addLayoutComponent " + name + " / " + comp);
	}

	@Override
	public void layoutContainer(Container ct) {
		// There is nothing to lay out before the container has a size, and a BufferedImage cannot
		// be zero-sized.
		if (ct.getWidth() == 0 || ct.getHeight() == 0)
			return;
		// The ellipse radii are a third of each side. A 900x600 container gives center (450, 300)
		// and radii 300 and 200.
		int xCenter = ct.getWidth() / 2;
		int yCenter = ct.getHeight() / 2;
		int radiusX = ct.getWidth() / 3;
		int radiusY = ct.getHeight() / 3;

		// /
		// / Prepare graphic object to draw lines.
		// / All clients round the server will be connected to the server
		// / with lines.
		// /
		BufferedImage bg = new BufferedImage(ct.getWidth(), ct.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = bg.getGraphics();
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		Component c;
		g.setColor(Color.black);

		/*
		 * first, find out over how many cicular segments we have to expand the
		 * components
		 */
		int numComponents = ct.getComponentCount();
		BackgroundPanel bgPanel = null;
		for (Component c2 : ct.getComponents()) {
			if (c2 instanceof BackgroundPanel) {
				bgPanel = (BackgroundPanel) c2;
				bgPanel.setBounds(0, 0, ct.getWidth(), ct.getHeight());
				// The highest index is painted first, so the background ends up behind all other
				// children.
				ct.setComponentZOrder(bgPanel, ct.getComponentCount() - 1);
				numComponents--;
			}
		}
		{
			for (Component c2 : ct.getComponents()) {
				if (c2 instanceof ServerDot) {
					c2.setSize(c2.getPreferredSize());
					c2.setLocation(xCenter - c2.getWidth() / 2, yCenter
							- c2.getHeight() / 2);
					numComponents--;
				}
			}
		}
		// With nothing to place, the background still gets the blank image, so old lines
		// disappear.
		if (numComponents == 0) {
			if (bgPanel != null)
				bgPanel.setBackgroundImage(bg);
			return;
		}
		/*
		 * now, assign each component it's place on the circle
		 */
		for (int i = 0; i < ct.getComponents().length; i++) {
			c = ct.getComponent(i);
			if (c instanceof BackgroundPanel)
				continue;
			if (c instanceof ServerDot)
				continue;
			if (c instanceof ClientDot)
				continue;

			// The step uses integer division, and numComponents still counts ClientDot children.
			// The factor i is the index over all children, skipped ones included. For example, 7
			// counted children give 51 degrees per index.
			double deg = i * (360 / numComponents) + degPlus;
			
			deg = deg % 360;

			/* convert to radians */
			deg = Math.toRadians(deg);


			// deg is in radians here, since it was multiplied by pi/180 above.
			int x1 = (int) (radiusX * Math.cos(deg));
			int y1 = (int) (radiusY * Math.sin(deg));
			x1 = x1 + xCenter;
			y1 = y1 + yCenter;

			c.setSize(c.getPreferredSize());
			int xReal = x1 - c.getWidth() / 2;
			int yReal = y1 - c.getHeight() / 2;
			c.setLocation(xReal, yReal);

			/*
			 * prevent the components from getting cut off by the panel
			 * boundaries
			 */
			Rectangle bounds = c.getBounds();
			if (bounds.x < 0) {
				bounds.x = 0;
			}
			if (bounds.x + bounds.width > ct.getWidth()) {
				bounds.x = ct.getWidth() - bounds.width;
			}
			if (bounds.y < 0) {
				bounds.y = 0;
			}
			if (bounds.y + bounds.height > ct.getHeight()) {
				bounds.y = ct.getHeight() - bounds.height;
			}
			c.setBounds(bounds);

			// draw line
			int xLineStart = xCenter;
			int yLineStart = yCenter;
			int xLineEnd;
			int yLineEnd;
			int distToLabel = 10;
			if (c instanceof ClientWidget) {
				// TODO use bounds instead of getWidth!
				ClientDot dot = ((ClientWidget) c).dot;
				dot.setSize(dot.getPreferredSize());
				// The line stops at the dot's inner edge. With radiusX 300, widget width 200 and
				// dot width 21, the dot center lies 169 px out along cos and the line end lies
				// 158.5 px out.
				xLineEnd = (int) ((radiusX  
						- c.getWidth() / 2 // go to client widget border
						- dot.getWidth()*1.5 // then, more by the size of the dot
						- distToLabel)
						*
					Math.cos(deg)) + xCenter;


				yLineEnd = (int) ((radiusY  
						- c.getHeight() / 2 
						- dot.getHeight()*1.5  
						- distToLabel)
						*
						Math.sin(deg)) + yCenter;
				
				int xDotPos = (int) ((radiusX  
						- c.getWidth() / 2 
						- dot.getWidth()
						- distToLabel)
						*
					Math.cos(deg)) + xCenter;


				int yDotPos = (int) ((radiusY  
						- c.getHeight() / 2 
						- dot.getHeight()
						- distToLabel)
						*
						Math.sin(deg)) + yCenter;
				// The dot sits between the center and its widget, not inside the widget.
				dot.setLocation(xDotPos - dot.getWidth() / 2, yDotPos - dot.getHeight() / 2);
				g.drawLine(xLineStart, yLineStart, xLineEnd, yLineEnd);
			} else {
				// For other children the line ends one component width or height short of the
				// ellipse.
				xLineEnd = (int) ((radiusX - c.getWidth()) * Math.cos(deg))
						+ xCenter;
				yLineEnd = (int) ((radiusY - c.getHeight()) * Math.sin(deg))
						+ yCenter;
				g.drawLine(xLineStart, yLineStart, xLineEnd, yLineEnd);
			}
		}
		// update BackgroundPanel
		if (bgPanel != null) {
			bgPanel.setBackgroundImage(bg);
		}

	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// These sizes are fixed and do not depend on the children.
		return new Dimension(200, 300);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(800, 400);
	}

	/**
	 * No bookkeeping is kept, because each layout pass reads the children afresh.
	 */
	@Override
	public void removeLayoutComponent(Component comp) {
	}

}
