package com.beldevia.reports.layout;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;

import javax.swing.border.EmptyBorder;

public class BulletText extends Text
{
	private BulletText.BulletBorder border;

	public BulletText(AttributedCharacterIterator text, Alignment alignment, int margin, int indent)
	{
		super(text, alignment);
		// The top inset is the margin and the left and right insets are the indent, so the bullet
		// sits in the left indent.
		border = new BulletBorder(margin, indent, 0, indent);
		setBorder(border);
	}

	/*
	 * @see
	 * com.beldevia.reports.layout.Text#setFontRenderContext(java.awt.font.FontRenderContext)
	 */
	@Override
	public void setFontRenderContext(FontRenderContext context)
	{
		super.setFontRenderContext(context);
		// The bullet lines up with the first line's ascent, so the text needs at least one line.
		TextLayout layout = lines.get(0);
		border.setMetrics((int) layout.getAscent());
	}

	public static class BulletBorder extends EmptyBorder
	{
		private int left;

		private int top;

		/**
		 * These defaults keep height equal to ascent / 2 until setMetrics is called.
		 */
		private int ascent = 8; // default until metrics are set

		private int height = 4; // ascent / 2

		public BulletBorder(int top, int left, int bottom, int right)
		{
			super(top, left, bottom, right);
			this.left = left;
			this.top = top;
		}

		/**
		 * Set values needed to draw the bullet.
		 * 
		 * @param ascent
		 */
		public void setMetrics(int ascent)
		{
			this.ascent = ascent;
			// Integer division, so an ascent of 13 gives a 6 px bullet.
			height = ascent / 2;
		}

		/**
		 * Paint the bullet inside the left margin.
		 *
		 * @param comp the component to paint
		 * @param g the graphics context in which to paint
		 * @param x the x position of the painted border
		 * @param y the y position of the painted border
		 * @param width the width of the painted border
		 * @param height the height of the painted border
		 */
		@Override
		public void paintBorder(Component comp, Graphics g, int x, int y, int width, int height)
		{
			// The dot is height wide, and its bottom edge sits on the first baseline (top +
			// ascent). It ends one diameter left of the text: with ascent 12 it is 6 px wide and
			// spans left-12 to left-6.
			g.fillOval(left - (2 * this.height), top + ascent - this.height, this.height, this.height);
		}
	}
}
