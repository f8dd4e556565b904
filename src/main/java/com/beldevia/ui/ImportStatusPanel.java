/*
 * A panel whose constructor ignores its parent frame and length arguments.
 */
package com.beldevia.ui;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ImportStatusPanel extends JPanel {

	public ImportStatusPanel(JFrame parentPane, int length)	{
	}
}
