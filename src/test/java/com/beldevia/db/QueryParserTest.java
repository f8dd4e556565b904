/*
 * Checks QueryParser's search syntax against a new database that holds two subjects with one
 * session each, each written in its own transaction. subjects and sessions run the parsed
 * Criterion in a read transaction and return sorted first names or testers as a string such as
 * "[Quintus, Zebedee]". Only rows whose subject number is 9100 or higher are kept, so rows stored
 * by other tests do not count.
 */
package com.beldevia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.Medication;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TovaEvent;
import com.beldevia.ui.OpenDBProgressDialog;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The search box syntax: field:value, dates, numbers, free text, "-", " OR " and an empty search. */
public class QueryParserTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Quoted dates are written in the same SmartCalendarFormat at its SEARCH_MINIMUM setting, so
	 * the parser can read them back.
	 */
	private static final SmartCalendarFormat DATE =
			SmartCalendarFormat.getDateInstance(SmartCalendarFormat.SEARCH_MINIMUM);
	/**
	 * The after: and before: values use the default locale's short date format.
	 */
	private static final DateFormat SHORT = DateFormat.getDateInstance(DateFormat.SHORT);

	@Test
	public void searchSyntax() throws Exception {
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		assertTrue(DB.init(new OpenDBProgressDialog(null), new File(tmp.getRoot(), "data").getPath(), true));
		DB.before(false);
		// Subject 9107, Quintus, has session 1 in June 2010 with tester Kim, ritalin and no
		// comments. Subject 9108, Zebedee, has session 2 in March 2012 with tester Lee, the
		// comment "restless" and no medication.
		session(subject("Quintus", "Smithers", 9107, new GregorianCalendar(2000, 0, 1)), 1,
				new GregorianCalendar(2010, 5, 1, 10, 0), "Kim", null, "ritalin");
		DB.afterReturning();
		DB.before(false); // one new subject per transaction, as the subject editor saves them
		session(subject("Zebedee", "Jonquil", 9108, new GregorianCalendar(2001, 1, 3)), 2,
				new GregorianCalendar(2012, 2, 4, 9, 0), "Lee", "restless", null);
		DB.afterReturning();

		assertEquals("[Quintus, Zebedee]", subjects(""));
		assertEquals("[Zebedee]", subjects("sub:9108"));
		// first: matches part of a name: "uint" lies inside "Quintus".
		assertEquals("[Quintus]", subjects("first:uint"));
		// A bare number matches the subject number 9107.
		assertEquals("[Quintus]", subjects("9107"));
		assertEquals("[Zebedee]", subjects("-smithers"));
		assertEquals("[Zebedee]", subjects("- smithers")); // a lone dash negates the next word
		assertEquals("[]", subjects("sub:")); // a number field without a number searches as text
		assertEquals("[Quintus, Zebedee]", subjects("smithers OR jonquil"));
		assertEquals("[Quintus, Zebedee]", subjects("smithers OR  OR jonquil")); // an empty alternative adds nothing
		assertEquals("[Quintus]", subjects(quoted(new GregorianCalendar(2000, 0, 1)))); // a date holds spaces
		assertEquals("[Zebedee]", subjects("restless")); // through the subject's sessions
		assertEquals("[Quintus]", subjects("med:ritalin"));

		// ses: takes a session number; with "x", no session matches.
		assertEquals("[Lee]", sessions("ses:2"));
		assertEquals("[]", sessions("ses:x"));
		assertEquals("[Kim]", sessions("tester:kim"));
		// The cut-off date of 1 January 2011 falls between the two sessions, so after: finds only
		// Lee's 2012 session and before: only Kim's 2010 session.
		assertEquals("[Lee]", sessions("after:" + SHORT.format(new GregorianCalendar(2011, 0, 1).getTime())));
		assertEquals("[Kim]", sessions("before:" + SHORT.format(new GregorianCalendar(2011, 0, 1).getTime())));
		assertEquals("[Kim]", sessions(quoted(new GregorianCalendar(2010, 5, 1))));
		// A subject's last name also finds that subject's sessions.
		assertEquals("[Kim]", sessions("smithers"));
		assertEquals("[Kim]", sessions("-jonquil")); // a session with no comments
	}

	/**
	 * Wraps the formatted date in double quotes so the parser takes it as a single term.
	 */
	private static String quoted(Calendar date) {
		return "\"" + DATE.format(date) + "\"";
	}

	private static SubjectInfo subject(String first, String last, int number, Calendar born) {
		SubjectInfo s = new SubjectInfo();
		s.setFirstName(first);
		s.setLastName(last);
		s.setSubjectNumber(number);
		s.setBirthDate(born);
		s.setMale(true);
		// The subject is saved at once in the caller's open transaction, before its session refers
		// to it.
		DB.getCurrentSession().save(s);
		return s;
	}

	private static void session(SubjectInfo subject, int number, Calendar date, String tester,
			String comments, String med) {
		TestInfo t = new TestInfo();
		t.setSubject(subject);
		t.setSession(number);
		t.setDate(date);
		t.setVersion("8.0");
		t.setTester(tester);
		t.setComments(comments);
		if (med != null)
			t.setMedications(new ArrayList<Medication>(Arrays.asList(new Medication(med, 5, 2, Medication.CHALLENGE_MED))));
		List<TestEvent> events = new ArrayList<TestEvent>();
		// A start at 0 and a stop at 2000000 make the smallest event list used here.
		events.add(new TestEvent(0, TestInfo.findEvent(TovaEvent.START.getCode())));
		events.add(new TestEvent(2000000, TestInfo.findEvent(TovaEvent.STOP.getCode())));
		t.setEvents(events);
		DB.getCurrentSession().save(t);
	}

	/** First names of the subjects the search finds, sorted. */
	private static String subjects(String search) {
		DB.before(true);
		List<String> names = new ArrayList<String>();
		Criterion c = QueryParser.subjects(search); // null lists all, as the models do
		for (SubjectInfo s : c == null ? DB.query(SubjectInfo.class) : DB.query(SubjectInfo.class, c))
			if (s.getSubjectNumber() >= 9100) names.add(s.getFirstName()); // other tests' rows may share the database
		DB.afterReturning();
		Collections.sort(names);
		return names.toString();
	}

	/** Testers of the sessions the search finds, sorted. */
	private static String sessions(String search) {
		DB.before(true);
		List<String> testers = new ArrayList<String>();
		// Unlike subjects, this passes QueryParser.sessions' result straight to the query without
		// a null check; every session search here is non-empty.
		for (TestInfo t : DB.query(TestInfo.class, QueryParser.sessions(search)))
			if (t.getSubject().getSubjectNumber() >= 9100) testers.add(t.getTester());
		DB.afterReturning();
		Collections.sort(testers);
		return testers.toString();
	}
}
