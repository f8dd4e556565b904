package com.beldevia.ui;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that shows one image at its own size.
 */
public class ImagePanel extends JPanel {
	public ImagePanel(URL image) {
		super(new BorderLayout());
		add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
	}
}
