/*
 * Wraps a TableWithHeaders in a transparent pane laid over it. The pane offers a popup menu to
 * copy the table to the system clipboard, and target widths pass through to the table.
 */
package com.beldevia.reports.layout;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SpringLayout;

/**
 * A component that displays a TableWithHeaders so that it can be copied to the clipboard.
 *
 * The component overlays a transparent layer over the whole TableWithHeaders area.
 */
public class CopyableTable extends AbstractReflowable {
    private final TableWithHeaders table;
    public CopyableTable(TableWithHeaders table) {
        super(new SpringLayout());
        this.table = table;
        SpringLayout layout = (SpringLayout)getLayout();
        // The glass pane, the table and this container share one SpringLayout constraints object,
        // so all three get the same bounds.
        SpringLayout.Constraints constraints = layout.getConstraints(table);
        // Added first, the glass pane sits at the top of Swing's z-order and receives mouse events
        // before the table.
        add(new TableGlassPane(),constraints);
        add(table);
        layout.addLayoutComponent(this,constraints);
    }

    @Override public void setTargetWidth(int width) {
        super.setTargetWidth(width);
        table.setTargetWidth(width);
    }

    private class TableGlassPane extends JComponent {
        public TableGlassPane() {
            setOpaque(false);
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { checkPopup(e); }
                @Override public void mouseReleased(MouseEvent e) { checkPopup(e); }
            });
        }
        /**
         * Checked on both press and release because platforms differ on which event is the popup
         * trigger.
         */
        protected void checkPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(new AbstractAction("Copy table") {
                    @Override public void actionPerformed(ActionEvent e) {
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // The table itself goes on the clipboard as the Transferable, with no
                        // ClipboardOwner to notify.
                        clipboard.setContents(table, null);
                    }
                });
                menu.setInvoker(e.getComponent());
                menu.setLocation(e.getXOnScreen(),e.getYOnScreen());
                menu.setVisible(true);
            }
        }
    }
}
