/*
 * Stand-in for org.jdesktop.swinghelper.transformer.JXTransformer (SwingHelper project, in no
 * registry): a panel that holds one component and shows it through an AffineTransform. Only the
 * members the report views call. The child is laid out at its own preferred size and painted
 * (and its mouse events mapped back) through the transform; the panel's preferred size is the
 * transformed bounds of the child.
 */
package org.jdesktop.swinghelper.transformer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JXTransformer extends JPanel {
    private final JComponent view;
    private final JPanel holder;
    private AffineTransform at;

    public JXTransformer(JComponent view, AffineTransform at) {
        super(null);
        this.view = view;
        this.at = new AffineTransform(at);
        // The holder never takes a hit, so mouse events land on this panel, which hands them to
        // the child's component under the inverse-transformed point.
        holder = new JPanel(null) {
            @Override
            public boolean contains(int x, int y) {
                return false;
            }
        };
        holder.setOpaque(false);
        holder.add(view);
        add(holder);
        MouseAdapter forward = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { dispatch(e); }
            @Override public void mouseReleased(MouseEvent e) { dispatch(e); }
            @Override public void mouseClicked(MouseEvent e) { dispatch(e); }
        };
        addMouseListener(forward);
    }

    public AffineTransform getTransform() {
        return new AffineTransform(at);
    }

    public void setTransform(AffineTransform at) {
        this.at = new AffineTransform(at);
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        Dimension d = view.getPreferredSize();
        Rectangle r = at.createTransformedShape(new Rectangle(0, 0, d.width, d.height)).getBounds();
        return new Dimension(r.width, r.height);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public void doLayout() {
        Dimension d = view.getPreferredSize();
        holder.setBounds(0, 0, d.width, d.height);
        view.setBounds(0, 0, d.width, d.height);
        view.validate();
    }

    @Override
    protected void paintChildren(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.transform(at);
        g2.setClip(null);
        g2.clip(new Rectangle(0, 0, view.getWidth(), view.getHeight()));
        view.paint(g2);
        g2.dispose();
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        // Children repaint in their own coordinates; repaint the whole panel instead.
        super.repaint(tm, 0, 0, getWidth(), getHeight());
    }

    /** Child repaints start here, so they are drawn through the transform. */
    @Override
    protected boolean isPaintingOrigin() {
        return true;
    }

    @Override
    public void paintImmediately(int x, int y, int w, int h) {
        // The area may come from a child (untransformed) or from this panel: paint both.
        Rectangle r = new Rectangle(x, y, w, h);
        r.add(at.createTransformedShape(r).getBounds());
        super.paintImmediately(r.x, r.y, r.width, r.height);
    }

    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    private void dispatch(MouseEvent e) {
        Point2D p;
        try {
            p = at.inverseTransform(e.getPoint(), null);
        } catch (NoninvertibleTransformException ex) {
            return;
        }
        Component target = SwingUtilities.getDeepestComponentAt(view, (int) p.getX(), (int) p.getY());
        if (target == null || target == this)
            return;
        Point tp = SwingUtilities.convertPoint(view, (int) p.getX(), (int) p.getY(), target);
        target.dispatchEvent(new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiersEx(),
                tp.x, tp.y, e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(),
                e.getButton()));
    }
}
