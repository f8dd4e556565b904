package com.beldevia.ui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only, word-wrapped message that keeps a narrow width, for option dialogs and for text
 * placed beside other components. Messages may hold line breaks.
 */
public class NarrowOptionMessage extends JTextArea {
	private static final int COLUMNS = 50;

	private NarrowOptionMessage(String text, int rows, int columns) {
		super(text, rows, columns);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFocusable(false);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(UIManager.getFont("Label.font"));
		fitHeight();
	}

	public static NarrowOptionMessage get(String text) {
		return new NarrowOptionMessage(text, 0, COLUMNS);
	}

	public static NarrowOptionMessage get(String text, int rows, int columns) {
		return new NarrowOptionMessage(text, rows, columns);
	}

	@Override
	public void setText(String t) {
		super.setText(t);
		fitHeight();
	}

	/** Lays the text out at the column width so the preferred height covers the wrapped lines. */
	private void fitHeight() {
		if (getColumns() > 0 && getFont() != null)
			setSize(getColumns() * getColumnWidth(), Short.MAX_VALUE);
	}
}
