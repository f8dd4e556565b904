/*
 * Builds a small Swing window with a label above a vertical box holding a checkbox and a second
 * label, then sizes it to fit and shows it.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class TestFrame extends TFrame {
  public TestFrame() {
    setLayout(new BorderLayout());
    add(new JLabel("Label 1"), BorderLayout.NORTH);
    Box p2 = Box.createVerticalBox();
    p2.add(new JCheckBox ("CheckBox!"));
    Box p3 = Box.createHorizontalBox();
    p3.add(new JLabel("Label 2"));
    p2.add(p3);
    add(p2, BorderLayout.CENTER);
    // Sizing runs after every component is added, so the window fits them.
    pack();
    setVisible(true);
  }
  public static void main(String[] args) throws Exception {
    try {
      // If the system look and feel cannot be set, the exception is ignored and the window opens
      // with the default one.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch(Exception e) {}
    new TestFrame();
  }
}
