package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class TablePanel extends JPanel {

   /**
    * A panel with a table in a scroll pane, and a label
    * and a panel of buttons on top of it.
    */
   protected static Component makeTablePanel(String label, JPanel buttons, JTable table) {
      JPanel panel = new JPanel(new BorderLayout());
      
      JPanel top = new JPanel(new BorderLayout());
      JLabel l = new JLabel(label, SwingConstants.LEFT);        
      Font f = l.getFont();
      // The label is 1.5 times its normal size: a 12pt font becomes 18pt.
      l.setFont(f.deriveFont(f.getSize2D() * 1.5f));
      // With no constraint, the label goes to CENTER and the buttons sit to its right.
      top.add(l);
      top.add(buttons, BorderLayout.EAST);
      panel.add(top, BorderLayout.NORTH);
      
      // Can't select columns in tables
      table.setColumnSelectionAllowed(false);
      // Columns stay in model order, because header dragging is turned off.
      table.getTableHeader().setReorderingAllowed(false);
      panel.add(new JScrollPane(table));
      
      return panel;
   }

   public TablePanel(LayoutManager layout) {
      super(layout);
   }
   
   
}
