/*
 * Builds one fixed visual session in memory and checks two outputs made from it: the spreadsheet
 * report's header and data row, and an export file that is read back through TovaDataReader. Both
 * reports are also run with protect on, and then the subject's surname must not appear in the
 * output. The static event-type list in TestInfo is filled once before any test builds, writes or
 * reads a session.
 */
package com.beldevia.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.EventType;
import com.beldevia.data.Medication;
import com.beldevia.data.Response;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.data.TovaEvent;
import com.beldevia.file.TovaDataReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The export formats: CSV columns, and a version 8 file that imports back. */
public class ExportTest {

	/**
	 * Registers one EventType for each TovaEvent constant, in enum order, as TestInfo's static
	 * list before any test in the class runs.
	 */
	@BeforeClass
	public static void eventTypes() {
		List<EventType> ev = new ArrayList<EventType>();
		for (TovaEvent event : TovaEvent.values())
			ev.add(new EventType(event));
		TestInfo.setEventTypes(ev);
	}

	/** A visual format 1 session: every target answered in 400 ms but the first, no commission. */
	private static TestInfo session() {
		TestInfo test = new TestInfo();
		test.setFormat(1);
		test.setIsi(2000);
		test.setOnTime(200);
		test.setOffTime(300);
		test.setVisual(true);
		test.setVersion("8.0");
		test.setSession(3);
		test.setDate(new GregorianCalendar(2020, 0, 15, 10, 0));
		SubjectInfo subject = new SubjectInfo();
		subject.setName("Jane Roe");
		subject.setMale(false);
		subject.setBirthDate(new GregorianCalendar(2000, 0, 1));
		test.setSubject(subject);
		// The pattern chosen from the format and version set above fixes the number of responses:
		// one for each of its trials.
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = new ArrayList<Response>();
		// Only the first target is left unanswered. The flag is cleared at that target, so every
		// later target gets an answer, and the session has exactly one omission.
		boolean first = true;
		for (int i = 0; i < pattern.size(); i++) {
			boolean answer = pattern.isTarget(i) && !first;
			if (pattern.isTarget(i))
				first = false;
			responses.add(new Response(false, false,
					answer ? Arrays.asList(400000) : Collections.<Integer>emptyList()));
		}
		test.setResponses(responses);
		return test;
	}

	/**
	 * Runs the spreadsheet report over a one-session list. prepReport is called first and then
	 * runReport, and each gets its own fresh iterator. The output is split on "\n" into a header
	 * line and a row line.
	 */
	private static List<String> csv(boolean protect) throws Exception {
		Spreadsheet csv = new Spreadsheet();
		csv.setProtect(protect);
		List<TestInfo> tests = Arrays.asList(session());
		csv.prepReport(tests.iterator());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.runReport(tests.iterator(), out);
		return Arrays.asList(out.toString().split("\n"));
	}

	@Test
	public void spreadsheetColumns() throws Exception {
		List<String> lines = csv(false);
		assertEquals(2, lines.size());
		// The -1 limit keeps trailing empty cells, so the header and the row can be compared cell
		// for cell.
		List<String> header = Arrays.asList(lines.get(0).split(",", -1));
		List<String> row = Arrays.asList(lines.get(1).split(",", -1));
		assertEquals(header.size(), row.size());
		assertEquals(Arrays.asList("SUBNUM", "NAME", "DOB"), header.subList(0, 3));
		assertEquals("Jane Roe", row.get(header.indexOf("NAME")));
		assertEquals("F", row.get(header.indexOf("GENDER")));
		assertEquals("3", row.get(header.indexOf("SESNUM")));
		// The session falls 14 days past the day of the month of the birth date, hence 14.
		assertEquals("14", row.get(header.indexOf("AGEDAY")));
		// The single unanswered target is the first one, so it counts in the first quarter and not
		// in the second.
		assertEquals("1", row.get(header.indexOf("OMERRQ1")));
		assertEquals("0", row.get(header.indexOf("OMERRQ2")));
		assertEquals("400", row.get(header.indexOf("RTMEANT")));

		// With protect on, both the NAME column and the surname in the row are gone.
		List<String> prot = csv(true);
		assertFalse(prot.get(0).contains("NAME"));
		assertFalse(prot.get(1).contains("Roe"));
	}

	@Test
	public void exportImportsBack() throws Exception {
		TestInfo test = session();
		Export export = new Export();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		export.runReport(test, out);

		// The bytes just written are parsed as a file named export.tova. The three other arguments
		// are passed as null.
		List<TestInfo> back = TovaDataReader.readFile(new ByteArrayInputStream(out.toByteArray()),
				"export.tova", null, null, null);
		assertEquals(1, back.size());
		TestInfo read = back.get(0);
		assertEquals("Jane Roe", read.getSubject().getName());
		assertEquals(1, read.getFormat());
		assertTrue(read.isVisual());
		// The dates are compared as milliseconds, so the instant must survive the round trip.
		assertEquals(test.getDate().getTimeInMillis(), read.getDate().getTimeInMillis());
		assertEquals(test.getResponses().size(), read.getResponses().size());
		// Each response's list of times must come back equal, including the empty list of the
		// unanswered target.
		for (int i = 0; i < test.getResponses().size(); i++)
			assertEquals(test.getResponses().get(i).getTimes(), read.getResponses().get(i).getTimes());

		// The same Export object is reused with protect set. out.reset() drops the first export's
		// bytes before the second run.
		export.setProtect(true);
		out.reset();
		export.runReport(test, out);
		assertFalse(out.toString("UTF-8").contains("Roe"));
	}

	@Test
	public void medicationNameWithAmpersandImportsWhole() throws Exception {
		TestInfo test = session();
		// The ampersand in the medication name must survive writing and reading, so that the name
		// comes back whole and not cut at the ampersand.
		test.setMedications(new ArrayList<Medication>(Arrays.asList(new Medication("Salt & Pepper", 5, 4, Medication.NON_CHALLENGE_MED))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Export().runReport(test, out);

		TestInfo read = TovaDataReader.readFile(new ByteArrayInputStream(out.toByteArray()),
				"export.tova", null, null, null).get(0);
		assertEquals("Salt & Pepper", read.getMedications().get(0).getName());
	}
}
