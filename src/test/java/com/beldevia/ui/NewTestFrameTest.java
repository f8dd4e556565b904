/*
 * Initialises a fresh database in a temporary folder and opens the New Test Session dialog for a
 * subject born 69 months ago. The test chooses the auditory test and Launch, then waits for the
 * Invalid Test Type message. It borrows waitFor from EditSessionTest and find from
 * EditSubjectTest.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertTrue;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;

import java.awt.Window;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The New Test Session dialog refuses an auditory test for a subject under 6. Opens dialogs: run under xvfb-run. */
public class NewTestFrameTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void auditoryIsRefusedUnderSix() throws Exception {
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(tmp.getRoot(), "data").getPath(), true));
		final SubjectInfo subject = new SubjectInfo();
		Calendar birth = new GregorianCalendar();
		birth.add(Calendar.MONTH, -69); // 5 years and 9 months old: the standard format, yet under 6
		subject.setBirthDate(birth);
		final TestInfo test = new TestInfo();
		test.setSubject(subject);
		// invokeLater keeps the test thread free to look for the dialog by title.
		SwingUtilities.invokeLater(new Runnable() { public void run() { new NewTestFrame(subject, test, true); }});
		final Window frame = EditSessionTest.waitFor("New Test Session");
		// Both clicks run in one task on the dispatch thread, so the test type is chosen before
		// Launch.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			EditSubjectTest.find(frame, AbstractButton.class, "Auditory T.O.V.A. Test").doClick();
			EditSubjectTest.find(frame, AbstractButton.class, "Launch").doClick();
		}});
		EditSessionTest.waitFor("Invalid Test Type").dispose();
		// Disposes the frame on the dispatch thread so no window is left behind.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { frame.dispose(); }});
	}
}
