/*
 * Draws a table like its superclass and adds a dark grey horizontal rule above the last row.
 */
package com.beldevia.reports.layout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

public class SumTable extends TableWithHeaders
{
	public SumTable(TableWithHeaders.TableRow... rows)
	{
		super(rows);
	}

	/*
	 * @see com.beldevia.reports.layout.TableWithHeaders#paintComponent(java.awt.Graphics)
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		Insets in = getInsets();

		// paint the hr
		int y = in.top;
		// Sums the header height plus the gutter of every row except the last. For example, top
		// inset 2, rows of height 10 and 12 above the last, and gutter 3 give y = 2 + 13 + 15 =
		// 30. With one row or none, the rule sits at the top inset.
		for (int i = 0; i < rows.length - 1; i++)
		{
			y += rows[i].header.getHeight() + gutter;
		}
		// Paints on a copy of the graphics context, so the paint and stroke set here do not carry
		// over to the superclass.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(Color.DARK_GRAY);
		g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		g2.drawLine(in.left, y, getWidth() - in.right, y);
		g2.dispose();

		super.paintComponent(g);
	}

	/*
	 * @see com.beldevia.reports.layout.TableWithHeaders#setTargetWidth(int)
	 */
	@Override
	public void setTargetWidth(int w)
	{
		Insets in = getInsets();
		// Hands the superclass only the width inside the left and right insets.
		super.setTargetWidth(w - in.left - in.right);
	}

}
