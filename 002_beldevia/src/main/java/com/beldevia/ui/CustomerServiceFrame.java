/*
 * Customer service contact window. It passes its title, a details prompt and an upload address to
 * ContactFrame, then sizes, centers and shows itself.
 */
package com.beldevia.ui;

public class CustomerServiceFrame extends ContactFrame {
	private static final String detailsLabelText = "<html>Please detail your questions or concerns about registration, billing, or other customer service issues.</html>";

	public CustomerServiceFrame() {
		super("Customer Service", "", detailsLabelText, false, "https://service.example/scripts/upload/");
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
