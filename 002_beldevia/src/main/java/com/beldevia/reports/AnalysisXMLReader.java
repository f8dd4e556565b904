/*
 * Turns an iterator of tests into a stream of SAX events for a `sessions` XML document, so that a
 * transformer can consume it as a source. `parse` stores the handler that every private writer
 * uses, then calls `generate` once per test. `generate` writes the subject and test attributes,
 * medications, custom fields and calibrations. When interpreting is on, it adds the interpretation
 * and the nested group statistics (`genT` → `genH` → `genQ` → `genIsis`). The export and protect
 * flags decide which fields appear and which locale numbers are formatted in.
 */
package com.beldevia.reports;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.Norms;
import com.beldevia.data.Prefs;
import com.beldevia.data.Response;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.util.DownloadUpdate;
import com.beldevia.util.MeanVariance;
import com.beldevia.util.MonitorCalibration;
import com.beldevia.xml.Element;
import com.beldevia.xml.EndElement;
import com.beldevia.xml.SimpleSAXReader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class AnalysisXMLReader implements SimpleSAXReader {
	/**
	 * These date formatters are static, so all instances share them; the `iso` variants use fixed
	 * patterns while the others follow the default locale.
	 */
	protected static final DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);

	protected static final DateFormat isoDate = new SimpleDateFormat("yyyy/MM/dd");

	protected static final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

	protected static final DateFormat isoDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Set below to at most two fraction digits with no grouping, so a dosage of 1234.567 prints as
	 * "1234.57".
	 */
	protected static final NumberFormat number = NumberFormat.getInstance();

	/**
	 * Prints up to fifteen fraction digits and drops trailing zeros (3.0 → "3", 2.5 → "2.5");
	 * `setExport` swaps its symbols, so this field is per instance.
	 */
	protected final DecimalFormat decimal = new DecimalFormat("0.###############");
	
	static {
		number.setMaximumFractionDigits(2);
		number.setGroupingUsed(false);
	}

	/**
	 * The same threshold goes to `getTypes`, to `Analysis.analyze` and into the
	 * `anticipatory-time` attribute, so the ISI errors and the statistics classify responses
	 * alike.
	 */
	protected final int anticipatoryTime = 150;

	
	/**
	 * Set only by `parse`; every writer below sends events here, so none of them may run before
	 * `parse`.
	 */
	protected ContentHandler handler;
	
	/**
	 * Consumed by `parse`, so a second `parse` call finds no tests and writes an empty `sessions`
	 * element.
	 */
	protected final Iterator<TestInfo> tests;
	
	private boolean interpret;
	private boolean export;
	private boolean protect;
	
	/**
	 * The setters run here rather than as field defaults, because `setExport(false)` also installs
	 * the default-locale symbols on `decimal`.
	 */
	public AnalysisXMLReader(Iterator<TestInfo> tests) {
		super();
		setInterpret(false);
		setExport(false);
		setProtect(false);
		this.tests = tests;
	}
	
	private static Element element(String name) {
		return new Element("", "", name);
	}
	
	/**
	 * NaN is turned into the literal "NaN" before formatting, so statistics over empty sets still
	 * read uniformly.
	 */
	private String formatDecimal(double value) {
		if (Double.isNaN(value))
			return "NaN";
		return decimal.format(value);
	}

	/**
	 * Only `Double` values pass through `formatDecimal`; integer counts are handed to `attr`
	 * unchanged. `ratio` carries the denominator, e.g. the number of nontargets behind a
	 * commission count.
	 */
	private void write(String kind, String name, String units, Number value, Number ratio)
		throws SAXException
	{
		Element el = element(kind) .attr("name", name) .attr("units", units);
		if (value instanceof Double)
			el.attr("value", formatDecimal(((Double)value).doubleValue()));
		else
			el.attr("value", value);
		if (ratio != null)
			el.attr("ratio", ratio);
		el.start(handler) .end();
	}
	
	private void stat(String name, String units, Number value)
		throws SAXException
	{
		write("statistics", name, units, value, null);
	}

	private void stat(String name, String units, Number value, Number ratio)
		throws SAXException
	{
		write("statistics", name, units, value, ratio);
	}

	private void zscore(String name, Number raw, MeanVariance norm, int sign)
		throws SAXException
	{
		// The score is (mean − raw) / stddev × sign, so values above the norm come out negative.
		// With mean 400, raw 450 and stddev 100 it gives −0.5, and `sign` −1 flips it to 0.5.
		Number value = (norm.getMean() - raw.doubleValue()) / norm.getStddev() * sign;
		write("zscore", name, null, value, null);
	}

	private void zscore(String name, Number raw, MeanVariance norm)
		throws SAXException
	{
		zscore(name, raw, norm, 1);
	}

	private void header(String klass, String title, Object result) 
		throws SAXException
	{
		element("header") .attr("class", klass) .attr("result", result)
			.start(handler) .characters(title.toCharArray()) .end();
	}

	private void note(String klass, String lead, String content) 
		throws SAXException
	{
		element("note") .attr("class", klass) .attr("lead", lead)
			.start(handler) .characters(content.toCharArray()) .end();
	}

	@Override
	public void parse(ContentHandler handler) throws IOException, SAXException {
		// Must be stored before any element is written, since all helpers read the field.
		this.handler = handler;
		handler.startDocument();
		EndElement sessions = element("sessions") 
			.attr("version", DownloadUpdate.getInstalledVersion()) .start(handler);
		while (tests.hasNext())
			generate(tests.next());
		sessions.end();
		handler.endDocument();
	}
	
	/**
	 * Writes the summary attributes, then header/note sections in a fixed order: validity, symptom
	 * exaggeration, normative, ADHD, then the summary with its pattern notes.
	 */
	private void interpret(Interpretation interp) 
		throws SAXException
	{
		EndElement elem = 
			element("interpretation")
				.attr("attention-performance-index", interp.getAPI())
				.attr("excessive-errors", interp.hasExcessiveErrors())
				.attr("excessive-variability", interp.hasExcessiveVariability())
				.attr("fast-post-commission", interp.hasFastPostCommission())
				.attr("slow-commission", interp.hasSlowCommission())
				.attr("symptom-exaggeration-index", interp.getSymptomExaggerationIndex())
				.attr("max-response-validity", interp.getMaxResponseValidity() ? "OK" : "CAUTION")
			.start(handler);
		header("validity", "Test and Response Validity", interp.getValidity());
		for (Interpretation.ValidityNote note : interp.getValidityNotes())
			note("validity", note.validity.lead, note.note);

		header("symptom-exaggeration", "Symptom Exaggeration", interp.getSymptomExaggeration());

		header("norm", "Comparison to the Normative Sample", 
				interp.getNormality());
		for (String note : interp.getNormNotes())
			note("norm", null, note);

		header("adhd", "Comparison to the ADHD Sample", 
				interp.getAPIState());

		header("summary", "T.O.V.A. Interpretation Summary",
				interp.getFinalResponseValidity() ? "WNL" : "NWNL");
		note("summary", null, interp.getSummary());
		for (String note : interp.getPatternNotes())
			note("patterns", null, note);
		elem.end();
	}
	
	/**
	 * Writes each statistic for one group, adding a z-score against `groupNorm` where a norm
	 * exists.
	 */
	private void genGroup(Group g, Interpretation interp) throws SAXException {
		Analysis a = interp.analysis(g);
		double value;
		
		value = a.getCorrectResponse().getStddev();
		stat("RT Variability", "msec", value);
		zscore("RT Variability", value, interp.groupNorm(g, Norms.VARIABILITY));
		
		value = a.getCorrectResponse().getMean();
		stat("Response Time", "msec", value);
		zscore("Response Time", value, interp.groupNorm(g, Norms.RESPONSE));
		
		stat("Post-commission Responses", "#", a.getPostCommission().getResponseCount());
		stat("Post-commission Response Time", "msec", a.getPostCommission().getMean());
		stat("Post-commission Variability", "msec", a.getPostCommission().getStddev());

		value = a.getDPrime();
		stat("D Prime", null, value);
		// The sign −1 makes a D Prime above the norm mean score positive, which is the reverse of
		// the timing statistics.
		zscore("D Prime", value, interp.groupNorm(g, Norms.DPRIME), -1);
		
		int raw = (int) a.getCommissionTimes().getResponseCount();
		int total = a.getNontarget();
		// Floating-point division: with zero nontargets this gives NaN (raw 0) or Infinity instead
		// of throwing.
		value = 100.0 * raw / total;
		stat("Commission Errors", "#", raw, total);
		stat("Impulsivity", "%", value);
		zscore("Commission Errors", value, interp.groupNorm(g, Norms.COMMISSION));
		
		stat("Commission Response Time", "msec", a.getCommissionTimes().getMean());
		stat("Commission Variability", "msec", a.getCommissionTimes().getStddev());
		
		raw = a.getOmission();
		total = a.getTarget();
		value = 100.0 * raw / total;
		stat("Omission Errors", "#", raw, total);
		stat("Inattention", "%", value);
		zscore("Omission Errors", value, interp.groupNorm(g, Norms.OMISSION));

		// The anticipatory percentage is taken over all stimuli, e.g. (3 + 2) / (80 + 320) × 100 =
		// 1.25.
		value = 100.0 *
			(a.getAnticipatoryTarget() + a.getAnticipatoryNontarget()) /
			(a.getTarget() + a.getNontarget());
		stat("Anticipatory Responses", "%", value);
		stat("Anticipatory Nontargets", "#", a.getAnticipatoryNontarget());
		stat("Anticipatory Targets", "#", a.getAnticipatoryTarget());
		stat("Multiple Responses", "#", a.getMultiple());
		stat("Correct Responses", "#", a.getCorrectResponse().getResponseCount());
		stat("Correct Nonresponses", "#", a.getCorrectNonresponse());

		stat("Beta", null, a.getBeta());
		
		// Indices 0, 1 and 2 are written as mu, sigma and tau.
		double[] exgaussian = a.getExGaussianCorrect();
		stat("Correct mu", null, exgaussian[0]);
		stat("Correct sigma", null, exgaussian[1]);
		stat("Correct tau", null, exgaussian[2]);
		stat("Mode", "msec", a.getMode());
		stat("Skew", "msec", a.getSkew());
		
		stat("User interrupts", "#", a.getInterrupt());
		stat("Hardware errors", "#", a.getError());
	}
	
	// The first ISI index of the given group in the test
	private int isiOfGroup(TestPattern p, Group g) {
		// With a `sectionSize` of 162, Q3 starts at 324; H2 shares Q2's start, and T shares Q1's.
		switch (g) {
		case Q1:
		case H1:
		case T:
			return 0;
		case Q2:
		case H2:
			return p.sectionSize();
		case Q3:
			return p.sectionSize() * 2;
		case Q4:
			return p.sectionSize() * 3;
		default:
			return 0;
		}
	}
	
	private void genIsis(Group g, TestInfo test) throws SAXException {
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = test.getResponses();
		int isi = isiOfGroup(pattern, g);
		// The window spans one `sectionSize` from the start index and is clipped to the responses
		// recorded, so a test cut short yields fewer ISIs.
		int hi = Math.min(responses.size(), isi + pattern.sectionSize());
		// Empty window: the group element stays empty.
		if (hi <= isi) return;
		List<Set<Response.Type>> types = test.getTypes(anticipatoryTime);
		for (Response r : responses.subList(isi, hi)) {
			// `isi` is the absolute index, so the type sets line up with `responses` and not with
			// the sublist.
			Set<Response.Type> t = types.get(isi);
			t.remove(Response.Type.MULTIPLE);
			EndElement target = element("isi")
				.attr("target", pattern.isTarget(isi))
				.start(handler);
			for (int time: r.getTimes()) {
				Element response = element("response")
					.attr("time", ((double) time) / 1000);
				// `remove` returns true only once, so only the first response of an ISI carries
				// the post-commission flag, and that type is not written again as an `error`
				// element.
				if (t.remove(Response.Type.POSTCOMMISSION))
					response.attr("postCommission", "true");
				response.start(handler)
					.end();
			}
			// Whatever types remain after MULTIPLE and POSTCOMMISSION are taken out become `error`
			// children.
			for (Response.Type e : t)
				element("error")
					.attr("type", e)
					.start(handler)
					.end();
			target.end();
			isi++;
		}
	}
	
	/**
	 * The block is CAUTION when usable but not valid, and INCOMPLETE otherwise. The element is
	 * returned still open, so callers can nest quarters or ISIs before closing it.
	 */
	private EndElement startGroup(Group g, Interpretation interp) throws SAXException {
		Analysis a = interp.analysis(g);
		EndElement block = element("group")
			.attr("name", g.name())
			.attr("block-validity", a.isValid() ? "OK" : a.isUsable() ? "CAUTION" : "INCOMPLETE")
			.attr("response-validity", 
				a.insufficientCorrect() || a.excessiveAnticipatory() ? "CAUTION" : "OK")
			.attr("normality", interp.getNormality(g))
			.start(handler);
		genGroup(g, interp);
		return block;
	}
	
	/**
	 * Writes nothing and returns false when the interpretation has no analysis for the quarter.
	 */
	private boolean genQ(Group g, TestInfo test, Interpretation interp) throws SAXException {
		if (interp.analysis(g) == null) return false;
		EndElement q = startGroup(g, interp);
		genIsis(g, test);
		q.end();
		return true;
	}

	private void genH(Group g, TestInfo test, Interpretation interp) throws SAXException {
		EndElement h = startGroup(g, interp);
		boolean data;
		if (g.equals(Group.H1))
			data = genQ(Group.Q1, test, interp) | genQ(Group.Q2, test, interp);
		else
			data = genQ(Group.Q3, test, interp) | genQ(Group.Q4, test, interp);
		if (!data) genIsis(g, test); // No quarter analyses available
		h.end();
	}

	/**
	 * Produces the nesting T → H1/H2 → Q1–Q4, with each level's statistics written before its
	 * children.
	 */
	private void genT(TestInfo test, Interpretation interp) throws SAXException {
		EndElement t = startGroup(Group.T, interp);
		genH(Group.H1, test, interp);
		genH(Group.H2, test, interp);
		t.end();
	}
	
	private void genEvents(TestInfo test) throws SAXException {
		for (TestEvent te : test.getEvents())
			element("event")
				.attr("time", decimal.format(te.getTime() / 1e6))
				.attr("type", te.getEvent().getCode()) 
				.start(handler) .end();
	}
	
	/**
	 * Returns null when protecting, which withholds the subject name.
	 */
	private String protect(String value) {
		if (isProtect())
			return null;
		else
			return value;
	}

	private void writeCustom(FieldDef key, Map<FieldDef,String> fields) 
		throws SAXException
	{
		element("custom")
			.attr("name", key.getName())
			.start(handler)
				.characters(fields.get(key).toCharArray())
			.end();
	}
	
	/**
	 * Matches by display name, so every definition with that name is written, in map order.
	 */
	private void writeCustom(String field, Map<FieldDef,String> fields) 
		throws SAXException
	{
		for (FieldDef key : fields.keySet())
			if (key.getName().equals(field))
				writeCustom(key, fields);
	}
	
	private void generate(TestInfo test) throws IOException, SAXException {
		SubjectInfo subject = test.getSubject();
		EndElement subj = element("subject")
			.attr("subjectid", subject.getSubjectNumber())
			.attr("name", protect(subject.getName()))
			.attr("gender", subject.isMale() ? "Male" : "Female")
			.attr("iso-dob", isoDate.format(subject.getBirthDate().getTime())) 
			.attr("birth-date", date.format(subject.getBirthDate().getTime()))
			.start(handler);
		Map<FieldDef,String> custom = subject.getCustomFields();
		if (custom != null) {
			// Export writes every custom field, skipping personal ones when protecting; reports
			// write only the fields listed in the preferences, in the order given there.
			if (isExport()) {
				for (FieldDef key : custom.keySet()) {
					if (isProtect() && key.isPersonal())
						continue;
					writeCustom(key, custom);
				}
			} else {
				for (String field : Prefs.getPrefs().getReportSubjectFields())
					writeCustom(field, custom);
			}
		}

		MonitorCalibration mc = test.getMonitorCalibration();
		// Built only when interpreting; the `usable` attribute and `interpret`/`genT` below are
		// guarded by the same flag, because otherwise this is null.
		Interpretation interpretation = !isInterpret() 
			? null 
			: new Interpretation(test, test.getNorms(), Analysis.analyze(test, anticipatoryTime));
		EndElement tova = element("tova")
			.attr("session", test.getSession())
			.attr("guid", test.getGuid())
			.attr("age", formatDecimal(test.getAge()))
			.attr("agestring", test.ageString())
			.attr("tester", test.getTester())
			.attr("iso-time", isoDateTime.format(test.getDate().getTime()))
			.attr("test-date", date.format(test.getDate().getTime()))
			.attr("test-time", time.format(test.getDate().getTime()))
			.attr("version", test.getVersion())
			.attr("serial", test.getSerial())
			.attr("usertype", test.getUserType())
			.attr("device-versions", test.getDeviceVersions())
			.attr("type", test.isVisual() ? "Visual" : "Auditory")
			.attr("format", test.getFormat())
			.attr("isi", test.getIsi())
			.attr("on-time", test.getOnTime())
			.attr("off-time", test.getOffTime())
			.attr("anticipatory-time", anticipatoryTime)
			.attr("calibration-mean", mc == null ? null : mc.getMeanDelay())
			.attr("calibration-state", mc == null ? null : mc.getCurrentResult())
			.attr("comments", test.getComments())
			.attr("import-file", test.getImportFile())
			.attr("import-date", test.getImportDate() == null ? null : isoDate.format(test.getImportDate().getTime()))
			.attr("usable", isInterpret() ? interpretation.isUsable() : null)
			.start(handler);
		for (Medication m: test.getMedications())
			element("medication")
				.attr("type", m.getType())
				.attr("dosage", number.format(m.getDosage()))
				.attr("interval", number.format(m.getInterval()))
				.start(handler)
					.characters(m.getName().toCharArray())
				.end();
		custom = test.getCustomFields();
		if (custom != null && isExport())
			for (FieldDef key : custom.keySet()) {
				if (isProtect() && key.isPersonal())
					continue;
				writeCustom(key, custom);
			}
				
		for (Integer time : test.getCalibrationTimes())
			element("calibration")
				.attr("time", decimal.format(time / 1e6))
				.start(handler).end();
		// The interpretation must come before the group tree, because both read the same
		// `Interpretation` object.
		if (isInterpret()) {
			interpret(interpretation);
			genT(test, interpretation);
		}
		if (isExport()) {
			for (String error : test.getErrors())
				element("error")
					.start(handler) .characters(error.toCharArray()) .end();
			genEvents(test);
		}
		tova.end();
		// `tova` closes before `subj`, since it was opened inside it.
		subj.end();
	}

	public void setInterpret(boolean interpret) {
		this.interpret = interpret;
	}

	public boolean isInterpret() {
		return interpret;
	}

	public void setExport(boolean export) {
		this.export = export;
		// Export pins the US symbols, so files read the same in any locale; report output follows
		// the user's locale.
		if (export)
			decimal.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
		else
			decimal.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
	}

	public boolean isExport() {
		return export;
	}

	public void setProtect(boolean protect) {
		this.protect = protect;
	}

	public boolean isProtect() {
		return protect;
	}
}
