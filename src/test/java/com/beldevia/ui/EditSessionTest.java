/*
 * Starts a fresh embedded database in a temporary folder, stores a subject and a session, and then
 * drives the Edit Session Information dialog from the test thread. A treatment is added after two
 * refused OK clicks, two bad dates are refused, a good date is saved, and the session is read back
 * to check the year and the medication. Dialogs are created and clicked on the event dispatch
 * thread through invokeLater or invokeAndWait, while the test thread finds them by title with
 * waitFor. waitFor and the component helpers are shared with the other UI tests.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.Medication;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TovaEvent;
import com.beldevia.db.DB;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.exception.LockAcquisitionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Edit Session Information: a treatment is added past its checks, a bad date is refused, Save stores both. */
public class EditSessionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void sessionEditIsCheckedThenSaved() throws Exception {
		// Sends the embedded database's error log into the temporary folder.
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(tmp.getRoot(), "data").getPath(), true));
		final TestInfo test = new TestInfo();
		Session s = DB.getCurrentSession();
		// The subject is saved before the session that refers to it, and both are saved in one
		// transaction committed before the dialog opens.
		s.beginTransaction();
		SubjectInfo subject = new SubjectInfo();
		subject.setLastName("Smith");
		subject.setBirthDate(new GregorianCalendar(1996, 0, 1)); // after the refused dates below
		s.save(subject);
		test.setSubject(subject);
		test.setDate(new GregorianCalendar(2010, 5, 1, 10, 0));
		test.setVersion("8.0");
		List<TestEvent> events = new ArrayList<TestEvent>();
		// A single START event at time 0, looked up in the static event list by its code.
		events.add(new TestEvent(0, TestInfo.findEvent(TovaEvent.START.getCode())));
		test.setEvents(events);
		s.save(test);
		s.getTransaction().commit();

		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// The dialog is built on the event dispatch thread from a freshly loaded copy.
			// invokeLater leaves the test thread free to look for its window.
			new EditSessionInfo(TestInfo.loadLazy(test));
		}});
		final Window edit = waitFor("Edit Session Information");

		click(edit, "Add Treatment");
		final Window add = waitFor("Add treatment");
		// The field order comes from the depth-first walk in all().
		final List<JTextField> f = fields(add); // medication name, dose, interval
		// Pressing OK with every field empty must not close the dialog, because its fields are
		// filled and used right after.
		click(add, "OK"); // all empty
		set(f.get(0), "ritalin");
		set(f.get(1), "five");
		set(f.get(2), "1:30");
		click(add, "OK"); // dose is not a number
		assertTrue(add.isDisplayable());
		set(f.get(1), "5");
		click(add, "OK");
		// Once the dose is a number, the OK click closes the treatment dialog.
		assertTrue(!add.isDisplayable());

		// The first text field in the edit dialog is the session date.
		final JFormattedTextField date = (JFormattedTextField) fields(edit).get(0);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			date.setValue(new GregorianCalendar(1985, 0, 1, 9, 0));
		}});
		click(edit, "Save");
		// The refusal message is disposed so that the edit dialog can take the next click.
		waitFor("Invalid Test Date").dispose();
		assertTrue(edit.isDisplayable());
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			date.setValue(new GregorianCalendar(1995, 0, 1, 9, 0)); // before the birth date
		}});
		click(edit, "Save");
		waitFor("Invalid Age").dispose();
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			date.setValue(new GregorianCalendar(2011, 2, 4, 9, 0));
		}});
		click(edit, "Save");
		// Waits up to 200 x 50 ms, about 10 seconds, for the save to close the dialog.
		for (int i = 0; i < 200 && edit.isDisplayable(); i++) Thread.sleep(50);
		assertTrue(!edit.isDisplayable());

		// The update commits just after the dialog closes. A read that meets the commit can be
		// chosen as the victim of a row-lock deadlock; it is then read again.
		TestInfo saved = null;
		// Reads again up to 100 times, 50 ms apart, until the saved year shows up.
		for (int i = 0; i < 100 && (saved == null || saved.getDate().get(Calendar.YEAR) != 2011); i++) {
			Thread.sleep(50);
			try {
				saved = TestInfo.loadLazy(test);
			} catch (LockAcquisitionException e) { /* read again */ }
		}
		assertEquals(2011, saved.getDate().get(Calendar.YEAR));
		assertEquals(1, saved.getMedications().size());
		Medication med = saved.getMedications().get(0);
		assertEquals("ritalin", med.getName());
		// An interval typed as "1:30" is stored as 1.5: one and a half.
		assertEquals(1.5, med.getInterval(), 1e-9);
	}

	/**
	 * Polls every 50 ms, up to 200 times, for a showing JDialog whose title equals the given one
	 * exactly. If none appears, it fails with an AssertionError.
	 */
	static Window waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
					return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	/** Clicks later, as a modal dialog the click opens would block until it closes. */
	private static void click(final Container c, final String text) throws Exception {
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			for (Component b : all(c))
				if (b instanceof AbstractButton && text.equals(((AbstractButton) b).getText())) {
					((AbstractButton) b).doClick();
					return;
				}
			throw new AssertionError("no button " + text);
		}});
		// Queues an empty task behind the click and waits for it, so the click has been dispatched
		// before the caller goes on.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	private static void set(final JTextField field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { field.setText(text); } });
	}

	private static List<JTextField> fields(Container c) {
		List<JTextField> list = new ArrayList<JTextField>();
		for (Component child : all(c))
			if (child instanceof JTextField) list.add((JTextField) child);
		return list;
	}

	/**
	 * Lists every descendant, depth first, with each parent placed before its children.
	 */
	private static List<Component> all(Container c) {
		List<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container) list.addAll(all((Container) child));
		}
		return list;
	}
}
