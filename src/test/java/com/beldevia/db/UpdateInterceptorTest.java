/*
 * Tests that UpdateInterceptor holds back the notice of a saved subject while its transaction is
 * still open, even when another thread commits a read in between. The listener only collects added
 * subjects. reported is checked after an empty invokeAndWait has let queued event-dispatch work
 * run.
 */
package com.beldevia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.SubjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A saved row is reported to the lists after its own commit, not by another thread's commit. */
public class UpdateInterceptorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final List<SubjectInfo> reported = new ArrayList<SubjectInfo>();
	/**
	 * Only the added list is recorded; updates and deletions are ignored.
	 */
	private final DBListener<SubjectInfo> listener = (added, updated, deleted) -> reported.addAll(added);

	@Test(timeout = 120000)
	public void anotherThreadsCommitDoesNotReportARunningTransaction() throws Exception {
		DBTest.open(new File(tmp.getRoot(), "data"));
		UpdateInterceptor.getInstance().addListener(SubjectInfo.class, listener);
		SubjectInfo subject = new SubjectInfo();
		subject.setFirstName("Ann");
		subject.setLastName("Smith");
		subject.setBirthDate(new GregorianCalendar(2000, 0, 1));
		DB.before(false);
		DB.getCurrentSession().save(subject);
		// a read of another thread (a table's query) commits meanwhile
		Thread other = new Thread(() -> { DB.before(true); DB.afterReturning(); });
		other.start();
		other.join();
		// An empty task run with invokeAndWait returns only after every event queued before it,
		// including any listener notice, has been handled.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(reported.isEmpty());
		// This commits the save, after which this one subject must be reported exactly once.
		DB.afterReturning();
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(Arrays.asList(subject), reported);
	}
}
