/*
 * Lays out and paints a run of attributed text as a fixed-size Swing component, either as one
 * unbroken line or word-wrapped to a target width. setFontRenderContext stores the render context
 * and sizes the component to the whole text on one line. setTargetWidth then rebuilds the lines
 * within the width minus the insets, so it needs the context stored first. paintComponent draws
 * whatever lines were built last, and the component can also hand its plain characters to the
 * clipboard as a string.
 */
package com.beldevia.reports.layout;

import static java.awt.datatransfer.DataFlavor.stringFlavor;
import static java.lang.Math.ceil;
import static java.lang.Math.max;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;

/**
 * Represents an arbitrary length piece of text. This could be a title, paragraph, or some other
 * item.
 * 
 */
public class Text extends AbstractReflowable implements FontComponent, Transferable {
	private final Alignment alignment;
	/**
	 * One iterator is shared by toString and the line breaking, so each of them resets its
	 * position before reading.
	 */
	private final AttributedCharacterIterator text;
	/**
	 * Holds the layouts built by the last sizing call, in order from top to bottom; paintComponent
	 * only reads them.
	 */
	private final List<TextLayout> lines = new ArrayList<TextLayout>();

	private FontRenderContext context;

	public Text(AttributedCharacterIterator text, Alignment alignment) {
		super(null);
		this.alignment = alignment;
		this.text = text;
	}

	public Text(AttributedCharacterIterator text, Alignment alignment, int margin, int indent) {
		this(text, alignment);
		// The empty border adds margin above and indent on both sides, with nothing below, and
		// setSizes counts it through getInsets.
		setBorder(BorderFactory.createEmptyBorder(margin, indent, 0, indent));
	}

	@Override
	public void setFontRenderContext(FontRenderContext context) {
		this.context = context;
		lines.clear();
		// The whole text is measured as one line here, so the natural size is the width of the
		// unbroken text.
		TextLayout layout = new TextLayout(text, context);
		lines.add(layout);
		setSizes(layout.getAdvance(), getHeight(layout));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (char c = text.first(); c != CharacterIterator.DONE; c = text.next())
			sb.append(c);
		return sb.toString();
	}
	
	@Override
	public void setTargetWidth(int width) {
		super.setTargetWidth(width);
		lines.clear();

		// Line breaks come from a standard line BreakIterator, but every call except previous is
		// passed straight through to it.
		LineBreakMeasurer measurer = new LineBreakMeasurer(text, new BreakIterator() {
			private BreakIterator delegate = BreakIterator.getLineInstance();

			@Override
			public int current() {
				return delegate.current();
			}

			@Override
			public int first() {
				return delegate.first();
			}

			@Override
			public int following(int offset) {
				return delegate.following(offset);
			}

			@Override
			public CharacterIterator getText() {
				return delegate.getText();
			}

			@Override
			public int last() {
				return delegate.last();
			}

			@Override
			public int next() {
				return delegate.next();
			}

			@Override
			public int next(int n) {
				return delegate.next(n);
			}

			@Override
			public int previous() {
				// Steps back to the previous boundary, then reads the character just before the
				// current position of the text iterator; if it is '.' or ':' the search recurses
				// to an earlier boundary, otherwise the iterator is moved forward again and the
				// boundary is returned.
				int b = delegate.previous();
				char p = getText().previous();
				if (p == '.' || p == ':')
					return previous();
				getText().next();
				return b;
			}

			@Override
			public void setText(CharacterIterator newText) {
				delegate.setText(newText);
			}

		}, context);

		float y = 0;
		float maxWidth = 0;

		TextLayout layout;
		Insets i = getInsets();
		// Each layout is at most the target width less the left and right insets, and the total
		// height is the sum of the line heights.
		while ((layout = measurer.nextLayout(width - i.left - i.right)) != null) {
			lines.add(layout);
			y += getHeight(layout);
			maxWidth = max(maxWidth, layout.getAdvance());
		}

		// The component takes the widest line, not the target width, so short text gives a narrow
		// component.
		setSizes(maxWidth, y);
	}

	private static float getHeight(TextLayout layout) {
		// A line takes ascent plus descent plus leading, the same step that paintComponent moves
		// down between baselines.
		return layout.getAscent() + layout.getDescent() + layout.getLeading();
	}

	private void setSizes(float width, float height) {
		Insets i = getInsets();
		// Both sizes are rounded up and then the insets are added; for example a width of 100.3
		// with insets of 10 on each side gives 121.
		Dimension size = new Dimension((int) ceil(width) + i.left + i.right, (int) ceil(height)
				+ i.top + i.bottom);
		// Minimum, preferred and maximum are all set to the same size, so layout managers cannot
		// stretch or shrink the text.
		setMinimumSize(size);
		setPreferredSize(size);
		setMaximumSize(size);
	}

	@Override
	public void paintComponent(Graphics graphics) {
		Insets i = getInsets();
		float y = 0;
		float width = getWidth() - i.left - i.right;

		for (Iterator<TextLayout> it = lines.iterator(); it.hasNext();) {
			TextLayout layout = it.next();
			// Every line but the last is justified to the full inner width, so the final line of a
			// paragraph keeps its natural length.
			if (alignment == Alignment.JUSTIFY && it.hasNext())
				layout = layout.getJustifiedLayout(width);

			float x;
			switch (alignment) {
			case CENTER:
				// For example, an inner width of 200 and a line advance of 120 put the line at x =
				// 40.
				x = width / 2 - layout.getAdvance() / 2;
				break;
			case RIGHT:
				x = width - layout.getAdvance();
				break;
			default:
				x = 0;
			}

			// The baseline sits one ascent below the running y, and the rest of the line height is
			// added after drawing.
			y += layout.getAscent();
			layout.draw((Graphics2D) graphics, x + i.left, y + i.top);
			y += layout.getDescent() + layout.getLeading();
		}
	}

	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// The flavor is compared by identity, so only the shared stringFlavor constant is
		// accepted.
		if (flavor==stringFlavor)
			return true;
		return false;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { stringFlavor };
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return toString();
	}

}
