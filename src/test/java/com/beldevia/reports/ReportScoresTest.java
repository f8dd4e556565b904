/*
 * Feeds hand-built response lists through Analysis and checks the numbers the report code derives
 * from them: error percentages, mean response time and d', standard scores and interpretation
 * states against made-up norms, per-quarter target counts, page names and footers of the
 * comparison report, the end points of the error graphs, the axis range of the treatment chart,
 * and the PDF page count. session() fills the caller's list with one response per trial but does
 * not attach it to the test. Each caller decides whether to call setResponses with it. The static
 * event-type list is set once before the tests run.
 */
package com.beldevia.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevia.data.EventType;
import com.beldevia.data.Norms;
import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.data.TovaEvent;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.tova.ErrorGraphsPage;
import com.beldevia.reports.tova.TovaChartFactory;
import com.beldevia.reports.tova.TovaReportFooter;
import com.beldevia.util.MeanVariance;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scores the report pages show, computed from known response patterns, and the PDF. */
public class ReportScoresTest {

	/**
	 * A negative ms stands for no response. Otherwise there is a single time of ms * 1000, so
	 * answer(400) is scored as 400 ms.
	 */
	private static Response answer(int ms) {
		return new Response(false, false, ms < 0 ? Collections.<Integer>emptyList() : Arrays.asList(ms * 1000));
	}

	/** A visual format 1 session of a 20-year-old man: every target answered in 400 ms, no commission. */
	private static TestInfo session(List<Response> responses) {
		TestInfo test = new TestInfo();
		test.setFormat(1);
		test.setIsi(2000);
		test.setOnTime(200);
		test.setOffTime(300);
		test.setVisual(true);
		test.setVersion("8.0");
		test.setDate(new GregorianCalendar(2020, 0, 15, 10, 0));
		SubjectInfo subject = new SubjectInfo();
		subject.setName("Test Subject");
		subject.setMale(true);
		subject.setBirthDate(new GregorianCalendar(2000, 0, 1));
		test.setSubject(subject);
		// Adds one response for each trial of the pattern: 400 ms on targets and nothing on
		// non-targets. A session built this way therefore has no errors.
		TestPattern pattern = TestPattern.getForTest(test);
		for (int i = 0; i < pattern.size(); i++)
			responses.add(answer(pattern.isTarget(i) ? 400 : -1));
		return test;
	}

	/** Made-up norms for the test (no norm data ships): the same mean and SD for every group. */
	private static Map<Norms, Map<Group, MeanVariance>> norms(double resp, double respSd) {
		Map<Norms, Map<Group, MeanVariance>> norms = new EnumMap<Norms, Map<Group, MeanVariance>>(Norms.class);
		// Row n is used for the Norms constant with ordinal n, so the rows follow the enum's
		// declaration order. The tests' own comments rely on row 0 carrying the caller's response
		// values and on omissions being scored against 3 +- 2.
		double[][] v = { { resp, respSd }, { 30, 10 }, { 1, 2 }, { 3, 2 }, { 3, 1 } };
		for (Norms n : Norms.values()) {
			Map<Group, MeanVariance> m = new EnumMap<Group, MeanVariance>(Group.class);
			for (Group g : Group.values())
				m.put(g, new MeanVariance(-1, v[n.ordinal()][0], v[n.ordinal()][1]));
			norms.put(n, m);
		}
		return norms;
	}

	@Test
	public void analysisCountsErrorsAndDPrime() {
		// 80 trials in 4 quarters, targets on even trials; one omission and one commission
		BitSet bits = new BitSet();
		// Sets every even trial as a target: 40 targets and 40 non-targets.
		for (int i = 0; i < 80; i += 2)
			bits.set(i);
		List<Response> responses = new ArrayList<Response>();
		// Trial 0, a target, gets no answer and is the omission. Trial 1, a non-target, is
		// answered in 300 ms and is the commission. Every other even trial is answered in 400 ms,
		// and every other odd trial is left blank.
		for (int i = 0; i < 80; i++)
			responses.add(answer(i == 0 || (i % 2 == 1 && i != 1) ? -1 : i % 2 == 0 ? 400 : 300));
		// The pattern is built from the bits, 4 and 80. Responses earlier than the default
		// anticipatory time would be treated apart.
		Map<Group, Analysis> blocks = Analysis.analyze(new TestPattern(bits, 4, 80), responses, SessionSettings.DEFAULT_ANTICIPATORY_TIME);

		Analysis t = blocks.get(Group.T);
		// The result holds every Group, iterated in the order of Group.values().
		assertEquals(Arrays.asList(Group.values()), new ArrayList<Group>(blocks.keySet()));
		assertEquals(1, t.getOmission());
		// 1 missed target out of 40 is 2.5 percent, and the one commission out of 40 non-targets
		// is 2.5 percent as well.
		assertEquals(2.5, Norms.OMISSION.getValue(t), 1e-9);
		assertEquals(2.5, Norms.COMMISSION.getValue(t), 1e-9);
		// The mean of 400 shows that the 300 ms commission does not enter the response-time mean.
		assertEquals(400, Norms.RESPONSE.getValue(t), 1e-9);
		// hit rate .975 and false-alarm rate .025: d' = 2 x 1.95996
		assertEquals(3.91993, t.getDPrime(), 1e-4);
		// Trials 0 to 19 make up the first quarter, so the miss at trial 0 counts there and the
		// second quarter has none.
		assertEquals(1, blocks.get(Group.Q1).getOmission());
		assertEquals(0, blocks.get(Group.Q2).getOmission());
	}

	/** Target counts per quarter follow the format's quarter order: format 2 starts with a frequent quarter. */
	@Test
	public void quarterTargetsFollowTheFormat() {
		TestInfo test = new TestInfo();
		test.setFormat(2);
		test.setVersion("8.0");
		TestPattern pattern = TestPattern.getForTest(test);
		// Indices 0 and 3 are the first and last quarters. Index 4 returns a further count, which
		// is pinned here at 252.
		assertEquals(126, pattern.targets(0));
		assertEquals(36, pattern.targets(3));
		assertEquals(252, pattern.targets(4));
	}

	@Test
	public void interpretationScoresAgainstNorms() {
		List<Response> responses = new ArrayList<Response>();
		TestInfo test = session(responses);
		// Analysis of the error-free session: every target is answered in 400 ms.
		Map<Group, Analysis> blocks = Analysis.analyze(TestPattern.getForTest(test), responses, SessionSettings.DEFAULT_ANTICIPATORY_TIME);

		Interpretation normal = new Interpretation(test, norms(430, 100), blocks);
		assertEquals(Interpretation.Validity.VALID, normal.getValidity());
		// response time 400 against 430 +- 100: z = 0.3, 100 + 4.5 rounds to 105
		assertEquals(105, normal.standardScore(Group.T, Norms.RESPONSE));
		// no omissions against 3 +- 2: z = 1.5
		assertEquals(123, normal.standardScore(Group.Q1, Norms.OMISSION));
		// With scores such as 105 and 123 against these norms, both the overall normality and the
		// ACI state come out normal.
		assertEquals(Interpretation.Normality.NORMAL, normal.getNormality());
		assertEquals(Interpretation.ACIState.NORMAL, normal.getACIState());

		// 400 ms against 300 +- 60 is z = -1.67: not within normal limits
		Interpretation slow = new Interpretation(test, norms(300, 60), blocks);
		// (300 - 400) / 60 = -1.667, and 15 x -1.667 = -25, so 100 - 25 = 75.
		assertEquals(75, slow.standardScore(Group.T, Norms.RESPONSE));
		assertEquals(Interpretation.Normality.ABNORMAL, slow.getNormality());
		// slow in every group, halves and total included; the rest is normal
		assertTrue(slow.getPatternNotes().contains(Interpretation.NOTE_SLUGGISH));
	}

	@BeforeClass
	public static void eventTypes() {
		// Same setup as in the export test: one EventType per TovaEvent constant, set before any
		// test runs.
		List<EventType> ev = new ArrayList<EventType>();
		for (TovaEvent event : TovaEvent.values())
			ev.add(new EventType(event));
		TestInfo.setEventTypes(ev);
	}

	@Test
	public void comparisonOfTwoSessionsOfOneSubject() throws Exception {
		List<Response> responses = new ArrayList<Response>();
		TestInfo first = session(responses);
		// Both sessions share one response list and one subject object. The list that session()
		// filled for the second test is discarded.
		first.setResponses(responses);
		TestInfo second = session(new ArrayList<Response>());
		second.setResponses(responses);
		second.setSubject(first.getSubject());

		// The footer keeps its page text in a private field, so the field is read by reflection.
		Field number = TovaReportFooter.class.getDeclaredField("pageString");
		number.setAccessible(true);
		List<String> names = new ArrayList<String>();
		List<Object> footers = new ArrayList<Object>();
		// Each page is searched for footers among its direct children only, and the page names are
		// recorded in order.
		for (Component page : new TovaComparisonReport().getReportPages(Arrays.asList(first, second))) {
			names.add(page.getName());
			for (Component c : ((Container) page).getComponents())
				if (c instanceof TovaReportFooter)
					footers.add(number.get(c));
		}
		assertEquals(Arrays.asList("Standard Comparison Graphs", "Treatment Comparison Graphs",
				"Small Comparison Graphs"), names);
		// the footers count all pages
		assertEquals(Arrays.<Object>asList("Page 1/3", "Page 2/3", "Page 3/3"), footers);
	}

	@Test
	public void errorGraphsOfAnErrorFreeSessionEndAtTheTop() {
		List<Response> responses = new ArrayList<Response>();
		TestInfo test = session(responses);
		test.setResponses(responses);
		int max = TestPattern.getForTest(test).size();

		// Walks the page's component tree breadth first, queueing the children of every container
		// until no component is left.
		List<Component> todo = new ArrayList<Component>(Arrays.<Component>asList(new ErrorGraphsPage(test, null)));
		int charts = 0;
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (c instanceof ChartPanel) {
				// no errors, so the closing point stays at the starting level
				XYDataset data = ((ChartPanel) c).getChart().getXYPlot().getDataset(0);
				// The last y of series 0 must equal the trial count, the level the series starts
				// from.
				assertEquals(max, data.getYValue(0, data.getItemCount(0) - 1), 0);
				charts++;
			} else if (c instanceof Container)
				todo.addAll(Arrays.asList(((Container) c).getComponents()));
		}
		// Exactly four charts must be found anywhere in the page.
		assertEquals(4, charts);
	}

	@Test
	public void treatmentChartKeepsOutOfRangeScoresOnTheAxis() {
		// The two lists stand for two sessions. Scores of 150 and 30 sit far from 100, and every
		// plotted y value must still fall inside the range axis.
		ChartPanel chart = TovaChartFactory.makeComparisonTreatmentChart("Response Time",
				Arrays.asList(20.0, 21.0), Arrays.asList(150, 30), Arrays.asList(true, true),
				Arrays.asList(22.0), Arrays.asList(100), Arrays.asList(true));
		XYPlot plot = chart.getChart().getXYPlot();
		Range axis = plot.getRangeAxis().getRange();
		XYDataset data = plot.getDataset();
		for (int s = 0; s < data.getSeriesCount(); s++)
			for (int i = 0; i < data.getItemCount(s); i++)
				assertTrue(axis.contains(data.getYValue(s, i)));
	}

	@Test
	public void pdfReportIsWritten() throws Exception {
		List<Response> responses = new ArrayList<Response>();
		TestInfo test = session(responses);
		test.setResponses(responses);

		TovaPDFReport report = new TovaPDFReport();
		// The pages are built once before runReport so that the expected page count is known.
		List<AbstractReflowable> all = report.getReportPages(Arrays.asList(test));
		int pages = all.size();
		// the footers count the pages printed (without norms the analyzed-data pages are left out)
		Field number = TovaReportFooter.class.getDeclaredField("pageString");
		number.setAccessible(true);
		// The footer of the last page must read "Page n/n", where n is the number of pages built.
		for (Component c : all.get(pages - 1).getComponents())
			if (c instanceof TovaReportFooter)
				assertEquals("Page " + pages + "/" + pages, number.get(c));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		report.runReport(test, out);

		// Parses the written bytes back as a PDF. The document is closed in the finally block even
		// when an assertion fails.
		PDDocument pdf = PDDocument.load(out.toByteArray());
		try {
			assertTrue(pages >= 4);
			assertEquals(pages, pdf.getNumberOfPages());
		} finally {
			pdf.close();
		}
	}
}
