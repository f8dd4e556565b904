/*
 * Tests a fresh database end to end. open creates the database in a temporary folder, and test
 * builds an unsaved test together with its subject. The search models report their results through
 * a DoneListener. rows waits on a latch that this listener counts down, then reads the model on
 * the event dispatch thread. UpdateInterceptorTest reuses open.
 */
package com.beldevia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.EventType;
import com.beldevia.data.Medication;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TovaEvent;
import com.beldevia.ui.OpenDBProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A new data folder: DB creates the database, a test is saved and found again by search. */
public class DBTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the database in dir as the program does at start-up. */
	static void open(File dir) {
		// Derby's error log is written to a file beside the data folder, in the temporary folder's
		// root.
		System.setProperty("derby.stream.error.file", new File(dir.getParentFile(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), dir.getPath(), true));
	}

	/** Runs the search in the model and returns the rows it lists when done. */
	static List<Object> rows(final HibernateQueryListModel<?> model, final CountDownLatch done) throws Exception {
		// The wait is capped at 30 seconds, so a query that never reaches the one-row result fails
		// with a message instead of hanging until the test timeout.
		assertTrue("query timed out", done.await(30, TimeUnit.SECONDS));
		final List<Object> rows = new ArrayList<Object>();
		// invokeAndWait reads the model on the event dispatch thread, after Swing events queued
		// before it have run.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			ListModel m = model;
			for (int i = 0; i < m.getSize(); i++) rows.add(m.getElementAt(i));
		}});
		return rows;
	}

	/** A test of a new subject, with a start, a target, a press 350 ms after it and a stop. */
	static TestInfo test(String first, String last, String comments) {
		SubjectInfo subject = new SubjectInfo();
		subject.setFirstName(first);
		subject.setLastName(last);
		subject.setBirthDate(new GregorianCalendar(2000, 0, 1));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setDate(new GregorianCalendar(2010, 5, 1, 10, 0));
		test.setVersion("8.0");
		test.setVisual(true);
		test.setComments(comments);
		List<TestEvent> events = new ArrayList<TestEvent>();
		// The target at 200000 and the press at 550000 differ by 350000, which the method comment
		// calls 350 ms, so one unit is a microsecond.
		events.add(new TestEvent(0, TestInfo.findEvent(TovaEvent.START.getCode())));
		events.add(new TestEvent(200000, TestInfo.findEvent(TovaEvent.TOVA_VISUAL_TARGET.getCode())));
		events.add(new TestEvent(550000, TestInfo.findEvent(TovaEvent.MICROSWITCH_1_DOWN.getCode())));
		events.add(new TestEvent(2000000, TestInfo.findEvent(TovaEvent.STOP.getCode())));
		test.setEvents(events);
		return test;
	}

	@Test(timeout = 120000)
	public void newDatabaseSavesAndFindsATest() throws Exception {
		File dir = new File(tmp.getRoot(), "data");
		open(dir);
		assertTrue(new File(dir, "service.properties").exists());
		assertEquals(36, DB.getGuid().length());

		TestInfo test = test("Ann", "Smith", "calm"), other = test("Bob", "Jones", "");
		test.setMedications(new ArrayList<Medication>(Arrays.asList(new Medication("ritalin", 5, 2, Medication.CHALLENGE_MED))));
		// before(false) opens a write transaction and afterReturning commits it. Each subject is
		// saved before its test, so the test refers to a stored subject.
		DB.before(false);
		for (TestInfo t : Arrays.asList(test, other)) {
			DB.getCurrentSession().save(t.getSubject());
			DB.getCurrentSession().save(t);
		}
		DB.afterReturning();

		final CountDownLatch subjectsDone = new CountDownLatch(1), sessionsDone = new CountDownLatch(1);
		// Each model first lists everything (two rows), then the search result (one row).
		final SubjectQueryModel subjects = new SubjectQueryModel(new DoneListener() {
			public void notifyDone(Object result) { if (((ListModel) result).getSize() == 1) subjectsDone.countDown(); }});
		// last: matches only Ann Smith, and med: below matches only the test that carries the
		// ritalin medication.
		subjects.setSearchTerm("last:smith");
		final SessionQueryModel sessions = new SessionQueryModel(new DoneListener() {
			public void notifyDone(Object result) { if (((ListModel) result).getSize() == 1) sessionsDone.countDown(); }});
		sessions.setSearchTerm("med:ritalin");

		List<Object> found = rows(subjects, subjectsDone);
		assertEquals(1, found.size());
		assertEquals("Ann", ((SubjectInfo) found.get(0)).getFirstName());
		found = rows(sessions, sessionsDone);
		assertEquals(1, found.size());
		// loadLazy is applied to the listed row before its events, responses and medications are
		// read.
		TestInfo back = TestInfo.loadLazy((TestInfo) found.get(0));
		assertEquals("calm", back.getComments());
		assertEquals(4, back.getEvents().size());
		// The check compares getClass for equality, not instanceof, so a subclass or proxy of
		// EventType would fail it.
		assertEquals(EventType.class, back.getEvents().get(2).getEvent().getClass());
		// One response is expected: the single target followed by the press.
		assertEquals(1, back.getResponses().size());
		assertEquals(Medication.CHALLENGE_MED, back.getMedications().get(0).getType());
	}
}
