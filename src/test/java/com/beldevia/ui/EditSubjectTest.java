/*
 * Opens the New Subject dialog on a fresh database and checks two things: the birthdate and gender
 * rules flag errors, and they keep Save from closing the dialog. The errors are then fixed and the
 * subject saved. All form work runs inside one invokeAndWait. The stored subject is then found by
 * a SubjectQueryModel search on its subject number, and a latch waits for the search's done
 * callback before the result is read on the event dispatch thread. The dialog and panel are held
 * in fields so the code after the dispatch-thread block can reach the panel's subject.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;
import com.beldevia.db.DoneListener;
import com.beldevia.db.SubjectQueryModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** New Subject: the form's checks keep a bad subject out of the database; a good one is saved. */
public class EditSubjectTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private TDialog dialog;
	private EditSubjectPanel panel;

	@Test
	public void newSubjectIsCheckedThenSaved() throws Exception {
		File dir = new File(tmp.getRoot(), "data");
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), dir.getPath(), true));

		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			dialog = new TDialog((Window) null, "New Subject");
			panel = new EditSubjectPanel(dialog, new SubjectInfo(), false);
			dialog.add(panel);
			dialog.pack();
			dialog.setVisible(true);

			// A null text matches the first component of the type, which here is taken as the
			// birthdate field.
			JDescribedTextField birth = find(panel, JDescribedTextField.class, null);
			ValidityLabel birthLabel = find(panel, ValidityLabel.class, "Birthdate:");
			ValidityLabel genderLabel = find(panel, ValidityLabel.class, "Gender:");
			AbstractButton save = find(panel, AbstractButton.class, "Save");
			assertNotNull(genderLabel.getError()); // a new subject has no gender yet

			for (Component c : all(panel)) // the name field: the one plain text field
				if (c instanceof JTextField && !(c instanceof JFormattedTextField))
					((JTextField) c).setText("Ann Smithson");
			// Three years and a day back lies outside the accepted range of 4 to 125 years.
			enterDate(birth, 3);
			assertTrue(birthLabel.getError().contains("between 4 and 125"));
			save.doClick();
			// While an error stands, Save leaves the dialog open.
			assertTrue(dialog.isDisplayable());

			// Ten years back is accepted and clears the label's error.
			enterDate(birth, 10);
			assertNull(birthLabel.getError());
			find(panel, AbstractButton.class, "Male").doClick();
			assertNull(genderLabel.getError());
			save.doClick();
			assertFalse(dialog.isDisplayable());
		}});

		final CountDownLatch done = new CountDownLatch(1);
		final SubjectQueryModel search = new SubjectQueryModel(new DoneListener() {
			public void notifyDone(Object result) { done.countDown(); }});
		// Setting the search term starts the query. Its listener counts the latch down when the
		// results are in.
		search.setSearchTerm("sub:" + panel.getSubject().getSubjectNumber());
		assertTrue(done.await(30, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			assertEquals(1, search.getSize());
			SubjectInfo saved = search.getElementAt(0);
			// The single name field is typed as "Ann Smithson", and "Ann" comes back as the first
			// name.
			assertEquals("Ann", saved.getFirstName());
			assertTrue(saved.isMale());
			assertEquals(panel.getSubject().getSubjectNumber(), saved.getSubjectNumber());
		}});
	}

	/** Types a birth date the given number of years ago and leaves the field, as the user would. */
	private static void enterDate(JFormattedTextField field, int yearsAgo) {
		// Going back the given number of years and then one more day makes the age just over that
		// many full years. Ten years gives an age of ten years and one day.
		Calendar date = new GregorianCalendar();
		date.add(Calendar.YEAR, -yearsAgo);
		date.add(Calendar.DATE, -1);
		try {
			// The field's own formatter turns the date into text as a user would type it, and
			// commitEdit parses that text into the field's value.
			field.setText(field.getFormatter().valueToString(date));
			field.commitEdit();
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
		// Runs the field's input verifier directly, the check that would run when focus leaves the
		// field.
		field.getInputVerifier().verify(field);
	}

	private static java.util.List<Component> all(Container c) {
		java.util.List<Component> list = new java.util.ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) list.addAll(all((Container) child));
		}
		return list;
	}

	/**
	 * Returns the first component of the type whose text matches. A null text matches any
	 * component, a button must have exactly the text, and a label must start with it. Any other
	 * component matches only when the text is null. If nothing matches, it fails with an
	 * AssertionError.
	 */
	public static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : all(c)) {
			if (!type.isInstance(child)) continue;
			if (text == null
					|| child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
					|| child instanceof javax.swing.JLabel && ((javax.swing.JLabel) child).getText().startsWith(text))
				return type.cast(child);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}
}
