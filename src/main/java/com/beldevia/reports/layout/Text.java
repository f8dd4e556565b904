/*
 * Shows an attributed string as one or more TextLayout lines. setFontRenderContext stores the
 * render context and lays the whole text out as one line; setTargetWidth breaks the text with that
 * stored context, so setFontRenderContext has to be called first. Both methods set the minimum,
 * preferred and maximum size to the laid-out size plus the border insets. paintComponent draws the
 * stored lines with the chosen alignment, and the text can be copied to the clipboard as a plain
 * string.
 */
package com.beldevia.reports.layout;

import java.awt.Color;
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

public class Text extends AbstractReflowable implements FontComponent, Transferable {

    private final Alignment alignment;
    private final AttributedCharacterIterator text;
    /**
     * Filled by the two layout methods and read by paintComponent.
     */
    protected final List<TextLayout> lines;
    private FontRenderContext context;
    /**
     * Set to true only by setBackground, which makes paintComponent fill the background first.
     */
    private boolean opaque;

    public Text (AttributedCharacterIterator text, Alignment align) {
        // No layout manager, since the component draws its text itself.
        super (null);
        lines = new ArrayList<TextLayout> ();
        opaque = false;
        alignment = align;
        this.text = text;
    }

    public Text (AttributedCharacterIterator text, Alignment align, int top, int sides) {
        this (text, align, top, sides, sides);
    }

    public Text (AttributedCharacterIterator text, Alignment align, int top, int left, int right) {
        this (text, align);
        // The bottom inset is always 0.
        setBorder (BorderFactory.createEmptyBorder (top, left, 0, right));
    }

    public void setFontRenderContext (FontRenderContext frc) {
        context = frc;
        lines.clear ();
        // Single unbroken line whose advance becomes the width.
        TextLayout layout = new TextLayout (text, frc);
        lines.add (layout);
        setSizes (layout.getAdvance (), getHeight (layout));
    }

    public String toString () {
        StringBuilder sb = new StringBuilder ();
        // Reads every character through the same iterator the layouts use, starting from first().
        char c = text.first ();
        while (c != CharacterIterator.DONE) {
            sb.append (c);
            c = text.next ();
        }
        return sb.toString ();
    }

    public void setTargetWidth (int width) {

        super.setTargetWidth (width);

        lines.clear ();
        // The break iterator passes every call to a standard line-break iterator, except previous.
        LineBreakMeasurer measurer = new LineBreakMeasurer (text, new BreakIterator () {

            private BreakIterator delegate = BreakIterator.getLineInstance ();

            public int current () {
                return delegate.current ();
            }

            public int first () {
                return delegate.first ();
            }

            public int following (int offset) {
                return delegate.following (offset);
            }

            public CharacterIterator getText () {
                return delegate.getText ();
            }

            public int last () {
                return delegate.last ();
            }

            public int next () {
                return delegate.next ();
            }

            public int next (int offset) {
                return delegate.next (offset);
            }

            // Skip back over breaks that directly follow '.' or ':'
            public int previous () {
                // This relies on the text iterator standing at the break b that was just returned.
                // If the character just before b is '.' or ':', b is passed over by recursing to
                // the next earlier break. Otherwise the iterator is stepped forward again to
                // restore its position, and b is returned.
                int b = delegate.previous ();
                char p = getText ().previous ();
                if (p == '.' || p == ':')
                    return previous ();
                else
                    getText ().next ();
                return b;
            }

            public void setText (CharacterIterator ci) {
                delegate.setText (ci);
            }

        }, context);
        // y adds up the line heights and maxWidth keeps the widest line, so the component can end
        // up narrower than the target width.
        float y = 0;
        float maxWidth = 0;
        TextLayout layout;
        while ((layout = measurer.nextLayout (width)) != null) {
            lines.add (layout);
            y += getHeight (layout);
            maxWidth = Math.max (maxWidth, layout.getAdvance ());
        }
        setSizes (maxWidth, y);

    }

    /**
     * A line's height is its ascent plus its descent plus its leading.
     */
    private static float getHeight (TextLayout layout) {
        return layout.getAscent () + layout.getDescent () + layout.getLeading ();
    }

    private void setSizes (float width, float height) {
        Insets i = getInsets ();
        // Fractions are rounded up before the insets are added; for example, a width of 100.2 with
        // left and right insets of 5 gives 101 + 10 = 111.
        Dimension size = new Dimension ((int) Math.ceil (width) + i.left + i.right, (int) Math.ceil (height) + i.top + i.bottom);
        setMinimumSize (size);
        setPreferredSize (size);
        setMaximumSize (size);
    }

    public void setBackground (Color color) {
        super.setBackground (color);
        opaque = true;
    }

    public void paintComponent (Graphics graphics) {
        if (opaque) {
            Color c = graphics.getColor ();
            graphics.setColor (getBackground ());
            graphics.fillRect (0, 0, getWidth (), getHeight ());
            graphics.setColor (c);
        }
        Insets i = getInsets ();
        float y = 0;
        float width = getWidth () - i.left - i.right;
        Iterator<TextLayout> it = lines.iterator ();
        while (it.hasNext ()) {
            TextLayout layout = it.next ();
            // Every line except the last is stretched to the full inner width.
            if (alignment == Alignment.JUSTIFY && it.hasNext ()) layout = layout.getJustifiedLayout (width);
            float x;
            switch (alignment) {
                case CENTER:
                    // Centers the line in the inner width; for example, a width of 200 with an
                    // advance of 120 gives x = 40.
                    x = width / 2f - layout.getAdvance () / 2;
                    break;
                case RIGHT:
                    x = width - layout.getAdvance ();
                    break;
                default:
                    x = 0;
            }
            // Moves y down to this line's baseline, then past its descent and leading for the next
            // line.
            y += layout.getAscent ();
            layout.draw ((Graphics2D) graphics, x + i.left, y + i.top);
            y += (layout.getDescent () + layout.getLeading ());
        }
    }

    public boolean isDataFlavorSupported (DataFlavor flavor) {
        // Compares by identity with the shared string flavor constant.
        if (flavor == DataFlavor.stringFlavor) return true;
        return false;
    }

    public DataFlavor[] getTransferDataFlavors () {
        return new DataFlavor[] {DataFlavor.stringFlavor};
    }

    /**
     * Returns the same string as toString.
     */
    public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported (flavor))
            throw new UnsupportedFlavorException (flavor);
        return toString ();
    }

}
