/*
 * Callbacks for a per-row button: configure sets it up for row y, and actionPerformed handles a
 * press.
 */
package com.beldevia.ui;

import javax.swing.JButton;

public interface RowAction {
  public void configure(int y,JButton b);
  public void actionPerformed(int y);
}
