/*
 * A component whose paint fills a zero-width, zero-height rectangle at the origin with a white
 * gradient, using a copied graphics context that it then disposes.
 */
package com.beldevia.reports.tova;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class NothingBar extends JComponent {
	
	public void paintComponent(Graphics graphics) {
		Graphics2D gc = (Graphics2D) graphics.create();
		
		Paint gradient = new GradientPaint(
				0, 0, Color.WHITE, 0, 0, Color.WHITE);		
		gc.setPaint(gradient);
		gc.fill(new Rectangle2D.Float(0,0,0,0));
		
		gc.dispose();
	}

}
