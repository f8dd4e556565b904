/*
 * Checks two form helpers on bare components, with no dialog. A ValidityLabel registered with a
 * ValidityChecker shows its error only after displayInvalidFields is called, and MaxLength caps
 * the text of fields and areas.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** The form rules the edit dialogs rest on, wired as NewTreatment and EditSubjectPanel wire them. */
public class FormRulesTest {
	@Test
	public void emptyRequiredFieldIsFlaggedUntilFilled() {
		ValidityChecker checker = new ValidityChecker();
		final JTextField name = new JTextField();
		final ValidityLabel label = new ValidityLabel(checker, "Medication", name);
		// Runs on every change to the document. Text that is blank after trimming flags the error,
		// and any other text clears it.
		name.getDocument().addDocumentListener(new ChangeWatcher() {
			public void changed() {
				if (name.getText().trim().equals(""))
					label.flagError("You must enter a medication name.");
				else
					label.clearError();
			}
		});
		name.setText("  ");
		assertEquals("Medication", label.getText()); // quiet until the form is accepted
		// Returns true while a registered label holds an error, and shows that error in the
		// label's text.
		assertTrue(checker.displayInvalidFields());
		assertTrue(label.getText().contains("You must enter a medication name."));

		name.setText("ritalin");
		assertNull(label.getError());
		assertEquals("Medication", label.getText());
		// With the error cleared, there is nothing to show and the call returns false.
		assertFalse(checker.displayInvalidFields());
	}

	@Test
	public void maxLengthCapsTypedAndPastedText() {
		JTextField field = MaxLength.limit(new JTextField());
		field.setText(repeat('a', 300));
		// The 300 characters are cut to MaxLength.DEFAULT.
		assertEquals(MaxLength.DEFAULT, field.getText().length());

		JTextArea comments = MaxLength.limit(new JTextArea(), 10);
		comments.setText("12345678");
		comments.replaceRange("abcd", 2, 3); // replacing one character with four leaves room for three
		// The limit is 10. Removing "3" leaves 7 characters, so only "abc" of "abcd" goes in at
		// index 2.
		assertEquals("12abc45678", comments.getText());
	}

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(c);
		return sb.toString();
	}
}
