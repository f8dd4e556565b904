/*
 * Provides a QuarterTable column that turns an analysis measure into a standard score against a
 * norm's per-group mean and standard deviation. The column shows the score as fixed-width text,
 * shaded when not within normal limits and outlined when borderline. A legend component explains
 * these marks. Both the cells and the legend supply a plain-text copy in which the marks become "
 * b", " *" and surrounding brackets for invalid results. The cell width is computed once, when the
 * class loads, from the width of ">140" in the normal font.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;

/**
 * Shows the standard score of an analysis against a norm, marked as borderline,
 * not within normal limits, or invalid.
 */
class StandardScoreField implements QuarterTable.AnalysisField
{
	/**
	 * Precondition: norms must contain an entry for norm, and that map must hold each group later
	 * passed to getField.
	 */
	public StandardScoreField(String header, Norms norm, Map<Norms, Map<Group, MeanVariance>> norms)
	{
		this.header = header;
		this.norms = norms.get(norm);
		this.norm = norm;
	}
	
	private final String header;
	private final Map<Group, MeanVariance> norms;
	private final Norms norm;
	
	@Override
	public Component getHeader()
	{
		return new Text(new AttributedString(header, TovaStyle.rowHeader()).getIterator(), Alignment.LEFT);
	}

	@Override
	public Component getField(Group group, Analysis analysis)
	{
		MeanVariance mv = norms.get(group);
		// Values above the mean give a negative z-score: mean 400, value 450 and standard
		// deviation 50 give -1.
		double zscore = (mv.getMean() - norm.getValue(analysis)) / mv.getStddev();
		int score = Interpretation.tovaScore(zscore);
		
		String text;
		// The bounds themselves are shown as numbers: 40 prints "40" and 139 prints "139", while
		// 39 prints "<40".
		if (score < 40)
			text = "<40";
		else if (score > 140)
			text = ">140";
		else
			text = String.valueOf(score);
		
		// Abnormal takes precedence over borderline, while invalid is added independently, so
		// flags can be NWNL | INVALID = 6.
		int flags = 0;
		if (Interpretation.isAbnormal(zscore))
			flags |= FixedText.NWNL;
		else if (Interpretation.isBorderline(zscore))
			flags |= FixedText.BORDERLINE;
		if (!analysis.isValid())
			flags |= FixedText.INVALID;
		
		JComponent box = Box.createVerticalBox();
		box.add(new FixedText(text, fieldWidth, flags));
		return box;
	}
	
	/**
	 * A horizontal row of sample labels styled the same way as the score cells, which can also be
	 * copied as text.
	 */
	private static class StandardScoreLegend extends Box implements Transferable
	{
		public StandardScoreLegend()
		{
			super(BoxLayout.X_AXIS);
			
			JComponent c = new Text(new AttributedString("Key: ", TovaStyle.detail()).getIterator(), Alignment.RIGHT);
			add(c);
			
			c = new Text(new AttributedString("Borderline", TovaStyle.detail()).getIterator(), Alignment.RIGHT);
			c.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.LIGHT_GRAY));
			add(c);

			c = new Text(new AttributedString(",  ", TovaStyle.detail()).getIterator(), Alignment.RIGHT);
			add(c);

			c = new Text(new AttributedString("Not within normal limits", TovaStyle.detail()).getIterator(), Alignment.RIGHT);
			c.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			c.setBackground(Color.LIGHT_GRAY);
			add(c);

			c = new Text(new AttributedString(",  ", TovaStyle.detail()).getIterator(), Alignment.RIGHT);
			add(c);

			c = new Text(new AttributedString(" Invalid ", TovaStyle.detail()).getIterator(), Alignment.RIGHT);
			c.setBorder(new DashedBorder());
			add(c);
		}

		//--------------------------------------------------------------------
		//   Transferable support down here.
		//--------------------------------------------------------------------
		
		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { DataFlavor.stringFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			// This compares object identity with the stringFlavor constant, so an equal but
			// distinct DataFlavor instance returns false.
			return flavor == DataFlavor.stringFlavor;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			// Returns the same string for any flavor; the string spells out the markers used in
			// the copied cell text.
			return "Key: Borderline b, Not within normal limits *, [Invalid]";
		}

	}
	
	public static Component legend()
	{
		return new StandardScoreLegend();
	}

	/**
	 * Reserves 2 on every side and draws a gray rectangle with a dash pattern of 1 on and 1 off.
	 */
	private static class DashedBorder extends AbstractBorder
	{
		@Override
		public Insets getBorderInsets(Component c, Insets insets)
		{
			// Allocates new insets when the caller passes none to reuse.
			if (insets == null)
				insets = new Insets(0, 0, 0, 0);
			insets.set(2, 2, 2, 2);
			return insets;
		}

		@Override
		public void paintBorder(Component comp, Graphics g, int x, int y, int w, int h)
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setColor(Color.GRAY);
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] { 1f }, 0f));
			// Subtracting 1 keeps the right and bottom edges inside the painted area.
			g2.drawRect(x, y, w-1, h-1);
		}
	}
	
	/**
	 * The flags are combined bit values; only NWNL and BORDERLINE change the appearance, and
	 * INVALID affects only the copied text.
	 */
	private static class FixedText extends Text
	{
		public static final int NORMAL = 0;
		public static final int BORDERLINE = 1;
		public static final int NWNL = 2;
		public static final int INVALID = 4;
	
		private final int flags;
		private final int width;
		
		public FixedText(String s, int width, int flags)
		{
			super(new AttributedString(s, TovaStyle.normal()).getIterator(), Alignment.RIGHT);
			this.width = width;
			this.flags = flags;
			
			// Every branch sets insets of 2 on each side, so plain, shaded and outlined cells take
			// up the same size.
			if ((flags & NWNL) != 0)
			{
				setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
				setBackground(Color.LIGHT_GRAY);
			}
			else if ((flags & BORDERLINE) != 0)
				setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.LIGHT_GRAY));
			else
				setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}

		/**
		 * Reporting the fixed column width instead of the measured text width keeps every score
		 * cell the same width.
		 */
		@Override
		public float getTextWidth()
		{
			return width;
		}
		
		@Override
		protected void setSizes(float width, float height)
		{
			super.setSizes(this.width, height);
		}

		/**
		 * Non-string flavors pass through unchanged. For text, "32" with flags 6 becomes "[32 *]".
		 */
		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			Object value = super.getTransferData(flavor);
			if (flavor != DataFlavor.stringFlavor)
				return value;
			
			String s = (String)value;
			
			if ((flags & BORDERLINE) != 0)
				s += " b";
			if ((flags & NWNL) != 0)
				s += " *";
			if ((flags & INVALID) != 0)
				s = "[" + s + "]";
			
			return s;
		}
	}

	/**
	 * Set by the static initializer below, which runs when the class loads, before any cell is
	 * created.
	 */
	private static int fieldWidth;
	static
	{
		Font font = TovaStyle.normalFont;
		// The render context uses the identity transform with antialiasing and fractional metrics,
		// and Math.ceil rounds the width up to a whole unit.
		fieldWidth = (int)Math.ceil(font.getStringBounds(">140", new FontRenderContext(null, true, true)).getWidth());
	}

}
