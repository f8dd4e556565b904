/*
 * Paints a filled dark blue shape across the whole top edge. A curve runs from the top right,
 * bowing toward the left middle, down to the bottom right, and the shape closes back along the
 * bottom and left edges.
 */
package com.beldevia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

public class Decor extends JComponent {
	public Decor() {
		setPreferredSize(new Dimension(100, 400));
	}

	public void paintComponent(Graphics g) {
		// Draws on a copy so the antialiasing hint and paint stay off the caller's Graphics; the
		// copy is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setPaint(new Color(5, 42, 85));

		Dimension d = getSize();
		GeneralPath p = new GeneralPath();
		p.moveTo(0, 0);
		p.lineTo(d.width, 0);
		p.quadTo(0, d.height / 2, d.width, d.height);
		p.lineTo(0, d.height);
		p.closePath();
		g2d.fill(p);
		g2d.dispose();
	}
}
