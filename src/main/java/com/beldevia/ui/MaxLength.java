package com.beldevia.ui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Caps the length of the text a field accepts, so that what is typed or pasted fits the database
 * column it is saved to. Text beyond the cap is dropped.
 */
public class MaxLength extends DocumentFilter {
	/** Hibernate's default length for a string column. */
	public static final int DEFAULT = 255;

	private final int max;

	private MaxLength(int max) {
		this.max = max;
	}

	public static <T extends JTextComponent> T limit(T field) {
		return limit(field, DEFAULT);
	}

	public static <T extends JTextComponent> T limit(T field, int max) {
		((AbstractDocument) field.getDocument()).setDocumentFilter(new MaxLength(max));
		return field;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
			throws BadLocationException {
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
			throws BadLocationException {
		if (text != null) {
			int room = max - (fb.getDocument().getLength() - length);
			if (text.length() > room)
				text = text.substring(0, Math.max(room, 0));
		}
		super.replace(fb, offset, length, text, attrs);
	}
}
