/*
 * Acts as a SAX event source that turns subjects and test sessions into one XML document, rooted
 * at a sessions element. The document holds subject elements, each containing tova elements with
 * attributes, medications and custom fields. When interpret is on, each tova element also gets an
 * interpretation summary and a nested total, half and quarter group tree with statistics, z-scores
 * and per-ISI responses. parse stores the ContentHandler in a field that every write helper uses,
 * so those helpers only work during parse. The export, protect and interpret flags, set before
 * parse, choose which parts are written and how decimals are formatted.
 */
package com.beldevia.reports;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.Norms;
import com.beldevia.data.Prefs;
import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;
import com.beldevia.util.MeanVariance;
import com.beldevia.util.MonitorCalibration;
import com.beldevia.util.UpdateMonitor;
import com.beldevia.xml.Element;
import com.beldevia.xml.EndElement;
import com.beldevia.xml.SimpleSAXReader;

import java.io.IOException;
import java.lang.annotation.Annotation;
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

import org.hibernate.criterion.Restrictions;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * SimpleSAXReader that generates an XML document from analysis
 */
public class AnalysisXMLReader implements SimpleSAXReader {

  /**
   * The locale-dependent short formats feed the display attributes, while the iso formats give a
   * fixed layout for the same dates.
   */
  protected static final DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
  protected static final DateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");  
  protected static final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
  protected static final DateFormat isoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  protected static final NumberFormat number = NumberFormat.getInstance();
  static {
    // Dosage and interval get at most two fraction digits and no grouping, so 1234.567 is written
    // as "1234.57".
    number.setMaximumFractionDigits(2);
    number.setGroupingUsed(false);
  }
  /**
   * This is an instance field because setExport changes its symbols per reader. It writes up to 15
   * fraction digits without trailing zeros, so 0.5 becomes "0.5".
   */
  protected final DecimalFormat decimal = new DecimalFormat("0.###############");
  /**
   * The same window is passed to Analysis.analyze and test.getTypes and is also written as an
   * attribute, so the error types and statistics agree with the reported value.
   */
  protected final int anticipatoryTime = SessionSettings.DEFAULT_ANTICIPATORY_TIME;
  
  // handler set during parse lifecycle 
  protected ContentHandler handler;

  /**
   * Construct an XMLReader for TestInfo iterators
   * either iterator can be null but not both
   * @param subjects if present write the data by subject
   * @param tests if present write the data by test
   */
  public AnalysisXMLReader(Iterator<SubjectInfo> subjects, Iterator<TestInfo> tests) {
    // Called here so the decimal format gets default-locale symbols before any parse.
    setExport(false);
    this.subjects = subjects;
    this.tests = tests;
  }
  
  /**
   * With only tests given, parse writes in session mode, one subject element per test.
   */
  public AnalysisXMLReader(Iterator<TestInfo> tests) { this(null, tests); }
  
  protected final Iterator<SubjectInfo> subjects;
  protected final Iterator<TestInfo> tests;

  /**
   * control if interpetation is generated
   */
  private boolean interpret = false;
  public void setInterpret(boolean interpret) { this.interpret = interpret; }
  public boolean isInterpret() { return interpret; }

  /** make the export complete with extra private information */
  private boolean export = false;
  public void setExport(boolean export) {
    this.export = export;
    // Export forces US symbols so the decimal separator is '.' in any locale; for example, 1.5 is
    // never written as "1,5".
    if (export) decimal.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
    else decimal.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
  }
  public boolean isExport() { return export; }

  /** make all data anonymous */
  private boolean protect = false;
  public void setProtect(boolean protect) { this.protect = protect; }
  public boolean isProtect() { return protect; }
  
  private boolean backup = false;
  /**
   * Only affects the backup attribute on the root element.
   */
  public void setBackup(boolean backup) { this.backup = backup; }
  
  private static Element element(String name) { return new Element("", "", name); }

  private String formatDecimal(double value) {
    // NaN is written as the literal text "NaN" rather than the NaN symbol of the format's symbols.
    if (Double.isNaN(value)) return "NaN";
    else return decimal.format(value);
  }
  
  /** write a analysis measure as element */
  private void write(String kind, String name, String units, Number value, Number ratio) throws SAXException {
    Element el = element(kind).attr("name", name).attr("units", units);
    // Double values go through formatDecimal; other Number types, such as counts, are passed to
    // attr unchanged.
    if (value instanceof Double) {
      el.attr("value", formatDecimal((Double)value));
    } else {
      el.attr("value", value);
    }
    // The ratio carries the denominator of a count, for example the nontarget total for Commission
    // Errors, and is omitted when null.
    if (ratio != null) el.attr("ratio", ratio);
    el.start(handler).end();
  }
 
  private void stat(String name, String units, Number value) throws SAXException {
    write("statistics", name, units, value, null);
  }
  
  private void stat(String name, String units, Number value, Number ratio) throws SAXException {
    write("statistics", name, units, value, ratio);
  }
  
  private void zscore(String name, Number raw, MeanVariance norm, int sign) throws SAXException {
    // No norm means no zscore element at all.
    if (norm==null) return;
    // The score is (mean - raw) / stddev times sign, so a raw value above the norm mean is
    // negative. Example: mean 400, raw 450, stddev 50 gives -1.0; with sign -1, as used for D
    // Prime, it gives 1.0.
    Number value = ((norm.getMean() - raw.doubleValue())/norm.getStddev()) * sign; 
    write("zscore", name, null, value, null);
  }

  private void zscore(String name, Number raw, MeanVariance norm) throws SAXException {
    zscore(name, raw, norm, 1);
  }
  
  /** generate a section header element */
  private void header(String klass, String title, Object result) throws SAXException {
    // The section class and result go in attributes and the title goes in the text content.
    element("header").attr("class", klass).attr("result", result).start(handler).characters(title.toCharArray()).end();
  }
  
  /**
   * generate an end section note element
   */
  private void note(String klass, String lead, String content) throws SAXException {
    element("note").attr("class", klass).attr("lead", lead).start(handler).characters(content.toCharArray()).end();
  }

  
  @Override
  public void parse(ContentHandler handler) throws IOException, SAXException {
    // Must be set before any element is written, because every helper writes to this field.
    this.handler = handler;
    handler.startDocument();
    // If both iterators are given, subject-mode output is followed by session-mode output inside
    // the same root.
    EndElement sessions = element("sessions").attr("version", UpdateMonitor.getInstalledVersion()).
          attr("backup", backup?"true":"false").start(handler);
    if (subjects != null) bySubjects();
    if (tests != null) bySessions();
    sessions.end();
    handler.endDocument();
  }

  @Transactional
  private List<TestInfo> testsForSubject(SubjectInfo subject) {
    // Returns every TestInfo whose subject equals the given subject.
    return DB.query(TestInfo.class, Restrictions.eq("subject", subject));
  }
  
  private void bySubjects() throws IOException, SAXException {
    while (subjects.hasNext()) {
      SubjectInfo subject = subjects.next();
      // The subject element is left open so that each test element nests inside it.
      EndElement subjectElem = generate(subject);
      for (TestInfo test: testsForSubject(subject))
        generate(TestInfo.loadLazy(test));
      subjectElem.end();
    }
  }

  private void bySessions() throws IOException, SAXException {
    while (tests.hasNext()) {
      TestInfo test = tests.next();
      SubjectInfo subject = test.getSubject();
      // Each test gets its own subject element, so two tests of one subject produce two subject
      // elements.
      EndElement subjectElem = generate(subject);
      generate(test);
      subjectElem.end();
    }
  }

  /** generate the interpretation header */
  private void interpret(Interpretation interp) throws SAXException {
    // An unusable interpretation writes nothing here, but generate still calls genT afterwards.
    if (!interp.isUsable()) return;
    EndElement elem = element("interpretation").
      attr("attention-comparison-index", interp.getACI()).
      attr("sei-excessive-errors", interp.hasExcessiveErrorsSEI()).
      attr("sei-excessive-variability", interp.hasExcessiveVariabilitySEI()).
      attr("sei-fast-post-commission", interp.hasFastPostCommissionSEI()).
      attr("sei-slow-commission", interp.hasSlowCommissionSEI()).
      attr("symptom-exaggeration-index", interp.getSymptomExaggerationIndex()).
      attr("max-response-validity", interp.getMaxResponseValidity()?"OK":"CAUTION").
      attr("pv-excessive-omisions", interp.hasExcessiveOmissions()).
      attr("pv-excessive-commisions", interp.hasExcessiveCommissions()).
      attr("pv-excessive-skew", interp.hasExcessiveSkew()).
      attr("pv-slow_commission", interp.hasSlowCommissionErrors()).
      start(handler);
    // The sections are written in a fixed order: validity with its notes, symptom exaggeration,
    // performance validity, norm with its notes, ADHD comparison, summary, then pattern notes.
    header("validity", "Test and Response Validity", interp.getValidity());
    for (Interpretation.ValidityNote note: interp.getValidityNotes())
      note("validity", note.validity.lead, note.note);
    header("symptom-exaggeration", "Symptom Exaggeration", interp.getSymptomExaggeration());
    header("performance-validity", "Performance Validity", interp.getPerformanceValidity());
    header("norm", "Comparison to the Normative Sample", interp.getNormality());
    for (String note: interp.getNormNotes())
      note("norm", null, note);
    header("adhd", "Comparison to the ADHD Sample", interp.getACIState());
    // The result is WNL when the final response validity holds, otherwise NWNL.
    header("summary", "T.O.V.A. Interpretation Summary", interp.getFinalResponseValidity()?"WNL":"NWNL");
    note("summary", null, interp.getSummary());
    for (String note: interp.getPatternNotes())
      note("patterns", null, note);
    elem.end();
  }

  /**
   * generate the statistics and zscore elements of a group
   */
  private void genGroup(Group g, Interpretation interp) throws SAXException {
    // Each measure is written as a statistics element; a zscore element follows only for measures
    // that have a group norm.
    Analysis analysis = interp.analysis(g);
    double value;
    
    // reaction time variability
    value = analysis.getCorrectResponse().getStddev();
    stat("RT Variability","msec", value);
    zscore("RT Variability", value, interp.groupNorm(g, Norms.VARIABILITY));
    
    // response time
    value = analysis.getCorrectResponse().getMean();
    stat("Response Time", "msec", value);
    zscore("Response Time", value, interp.groupNorm(g, Norms.RESPONSE));
    
    // SEI Data
    stat("Post-commission Responses", "#", analysis.getPostCommission().getResponseCount());
    stat("Post-commission Response Time", "msec", analysis.getPostCommission().getMean());
    stat("Post-commission Variability", "msec", analysis.getPostCommission().getStddev());
    
    // dprime
    value = analysis.getDPrime();
    stat("D Prime", null, value);
    zscore("D Prime", value, interp.groupNorm(g, Norms.DPRIME), -1);
    
    // commission and impulsivity
    int raw = (int)analysis.getCommissionTimes().getResponseCount();
    int total = analysis.getNontarget();
    // Example: 3 commissions out of 150 nontargets gives 2.0. If the total is 0 and raw is 0, the
    // value is NaN and is written as "NaN".
    value = 100.0 * raw / total;    
    stat("Commission Errors", "#", raw, total);
    stat("Impulsivity", "%", value);
    // The z-score uses the percentage, not the raw count.
    zscore("Commission Errors", value, interp.groupNorm(g, Norms.COMMISSION));
    stat("Commission Response Time", "msec", analysis.getCommissionTimes().getMean());
    stat("Commission Variability", "msec", analysis.getCommissionTimes().getStddev());

    // omission and inattention
    raw = analysis.getOmission();
    total = analysis.getTarget();
    value = 100.0 * raw / total;
    stat("Omission Errors", "#", raw, total);    
    stat("Inattention", "%", value);
    zscore("Omission Errors", value, interp.groupNorm(g,Norms.OMISSION));
      
    // anticipatory
    value = 100.0*(analysis.getAnticipatoryTarget() + analysis.getAnticipatoryNontarget())/(analysis.getTarget()+analysis.getNontarget());
    stat("Anticipatory Responses", "%", value);
    stat("Anticipatory Nontargets", "#", analysis.getAnticipatoryNontarget());
    stat("Anticipatory Targets", "#", analysis.getAnticipatoryTarget());

    // multiple and correct
    stat("Multiple Responses", "#", analysis.getMultiple());
    stat("Correct Responses", "#", analysis.getCorrectResponse().getResponseCount());
    stat("Correct Nonresponses", "#", analysis.getCorrectNonresponse());
    
    // beta signal detection measure
    stat("Beta", null, analysis.getBeta());

    // ExGaussian
    double[] exgaussian = analysis.getExGaussianCorrect();
    // The array is read by position: 0 is mu, 1 is sigma, 2 is tau.
    stat("Correct mu", null, exgaussian[0]);
    stat("Correct sigma", null, exgaussian[1]);
    stat("Correct tau", null, exgaussian[2]);

    // mode and skew
    stat("Mode", "msec", analysis.getMode());
    stat("Skew", "msec", analysis.getSkew());
    
    // hardware validity
    stat("User interrupts", "#", analysis.getInterrupt());
    stat("Hardware errors", "#", analysis.getError());
  }
 
  private int isiOfGroup(TestPattern p, Group g) {
    // Returns the index of the group's first response, in units of the pattern's section size. Q1,
    // H1 and T start at 0, Q2 and H2 at one section, Q3 at two and Q4 at three. For example, with
    // section size 100, Q3 starts at 200.
    switch (g) {
    case Q1: case H1: case T: return 0;
    case Q2: case H2: return p.sectionSize();
    case Q3: return p.sectionSize()*2;
    case Q4: return p.sectionSize()*3;
    default: return 0;
    }
  }
  
  /**
   * generate the isi elements for a group
   */
  private void genIsis(Group g, TestInfo test) throws SAXException {
    TestPattern pattern = TestPattern.getForTest(test);
    List<Response> responses = test.getResponses();
    int isi = isiOfGroup(pattern, g);
    // The window [isi, hi) covers one section, clipped to the recorded responses. With section
    // size 100 and 250 responses, Q3 covers indices 200 to 249. Q4 would start at 300, so it
    // returns early.
    int hi = Math.min(responses.size(), isi+pattern.sectionSize());
    if (hi <= isi) return;  // nothing to do
    Set<Response.Type>t;
    // Indexed by the absolute ISI position, in parallel with responses; isi advances as both lists
    // are walked together.
    List<Set<Response.Type>>types = test.getTypes(anticipatoryTime);  // isi -> error types
    for (Response r: responses.subList(isi, hi)) {
      t = types.get(isi);
      // MULTIPLE is removed because the number of response elements already shows it.
      t.remove(Response.Type.MULTIPLE);  // handled by response count
      EndElement target = 
        element("isi").attr("target", pattern.isTarget(isi)).start(handler); 
      for (int time: r.getTimes()) { // response times within the isi
        // The raw time is divided by 1000, so 412345 becomes 412.345.
        Element response = element("response").attr("time", time/1000.0) ;
        // remove returns true only the first time, so only the first response in the ISI is marked
        // postCommission.
        if (t.remove(Response.Type.POSTCOMMISSION))
          response.attr("postCommission", "true");
        response.start(handler).end();
      }
      // The error types left after the removals above become error elements.
      for (Response.Type e: t) // errors for the isi 
        element("error").attr("type", e).start(handler).end();
      target.end();
      ++isi;
    }
  }

  /** generate the group node */
  private EndElement startGroup(Group g, Interpretation interp) throws SAXException {
    // group statistics
    Analysis a = interp.analysis(g);
    // Block validity is chosen in this order: EMPTY if there is no data, else UNUSABLE, then
    // INCOMPLETE, then OK if valid, otherwise INTERRUPTED. Response validity is CAUTION when
    // correct responses are too few or anticipatory ones too many.
    EndElement block = element("group").
    attr("name", g.name()).
    attr("block-validity", !a.isEmpty()?(!a.isUsable()?"UNUSABLE":(!a.isComplete()?"INCOMPLETE":(a.isValid()?"OK":"INTERRUPTED"))):"EMPTY").
    attr("response-validity", a.insufficientCorrect() || a.excessiveAnticipatory()?"CAUTION":"OK").
    attr("normality",interp.getNormality(g)).
    start(handler);
    genGroup(g, interp);
    return block;
  }
  
  /**
   * generate a quarter node
   * @return false if the node was skipped (missing data)
   */
  private boolean genQ(Group g, TestInfo test, Interpretation interp) throws SAXException {
    // A null analysis for the quarter means no element is written, and false tells genH to fall
    // back to the half's own ISI data.
    if (interp.analysis(g)==null) return false; // missing data
    EndElement quarter = startGroup(g, interp);
    genIsis(g, test);  
    quarter.end();
    return true;
  }
  
  /**
   * generate the complete half element and either 2 quarter elements
   * or for paritial data the quarter's isi data
   */
  private void genH(Group g, TestInfo test, Interpretation interp) throws SAXException {
    EndElement half = startGroup(g, interp);
    boolean data;
    // The non-short-circuit | makes both quarters be written even when the first returns true.
    if (g.equals(Group.H1))
      data = genQ(Group.Q1, test, interp) |  // must use non short circuiting OR!
             genQ(Group.Q2, test, interp);
    else
      data = genQ(Group.Q3, test, interp) |
             genQ(Group.Q4, test, interp);
    // no quarter data: write the half's isi data
    if (!data) genIsis(g, test);
    half.end();
  }
  
  /**
   * generate the total element and 2 halves elements
   */
  private void genT(TestInfo test, Interpretation interp) throws SAXException {
    // The total element holds the two halves and gets no ISI data of its own.
    EndElement total = startGroup(Group.T, interp);
    genH(Group.H1, test, interp);
    genH(Group.H2, test, interp);
    total.end();
  }
  
  
  /**
   * generate the events for the test 
   */
  private void genEvents(TestInfo test) throws SAXException {
    for (TestEvent te: test.getEvents())
      element("event").attr("time", decimal.format(te.getTime()/1000000.0)).attr("type", te.getEvent().getCode()).start(handler).end();
     
  }
  
  /** either return the value or null based on the protect flag */
  private String protect(String value) {
    // Under protect, null is passed to attr instead of the value.
    if (isProtect()) return null;
    else return value;
  }
  
  /** 
   * generate the custom child node of subject or test
   */
  private void writeCustom(FieldDef key, Map<FieldDef, String> fields) throws SAXException {
    // Only called with keys taken from the same map, so get finds a value for the key.
    element("custom").attr("name", key.getName()).attr("personal", key.isPersonal()).start(handler).
      characters(fields.get(key).toCharArray()).end();
  }
  
  /**
   * generate the custom nodes whose name matches the field
   */
  private void writeCustom(String field, Map<FieldDef, String> fields) throws SAXException {
    // Scans every key, so all field definitions sharing the name are written.
    for (FieldDef key: fields.keySet()) 
      if (key.getName().equals(field)) 
        writeCustom(key, fields);
  }
  
  /** 
   * generate the test subject node 
   */
  private EndElement generate(SubjectInfo subject) throws SAXException {
    // The name goes through protect, but subject id, gender and birth date are written under
    // protect too.
    EndElement subj = element("subject").
      attr("subjectid", subject.getSubjectNumber()).
      attr("name", protect(subject.getName())).
      attr("gender", subject.isMale()?"Male":"Female").
      attr("iso-dob",isoDate.format(subject.getBirthDate().getTime())).
      attr("birth-date", date.format(subject.getBirthDate().getTime())).
      start(handler);    
    Map<FieldDef, String> custom = subject.getCustomFields(); 
    if (custom != null) {
      // Export writes every custom field except personal ones under protect. Otherwise only the
      // fields named in the report preferences are written, in preference order, and protect is
      // not checked.
      if (isExport()) {
        for (FieldDef key: custom.keySet()) {
          if (isProtect() && key.isPersonal()) continue;
          writeCustom(key, custom); 
        }
      } else {
        for (String field: Prefs.getPrefs().getReportSubjectFields())
          writeCustom(field, custom);
      }
    }      
    // Returned still open so the caller can nest tests before ending it.
    return subj;
  }
  
  /** 
   * generate the TOVA test node
   */
  private void generate(TestInfo test) throws IOException, SAXException {
    MonitorCalibration mc = test.getMonitorCalibration();
    // Built only when interpret is set; every later use of interpretation is guarded by
    // isInterpret.
    Interpretation interpretation = !isInterpret()?null:new Interpretation(test, test.getNorms(), 
        Analysis.analyze(test, anticipatoryTime));
    EndElement tova = element("tova").
      attr("session", test.getSession()).
      attr("guid", test.getGuid()).
      attr("age", formatDecimal(test.getAge())).
      attr("agestring", test.ageString()).
      attr("tester", test.getTester()).
      attr("iso-time", isoDateTime.format(test.getDate().getTime())).
      attr("test-date", date.format(test.getDate().getTime())).
      attr("test-time", time.format(test.getDate().getTime())).
      attr("version", test.getVersion()).
      attr("serial", test.getSerial()).
      attr("usertype", test.getUserType()).
      attr("device-versions", test.getDeviceVersions()).
      // pattern
      attr("type", test.isVisual()?"Visual":"Auditory").
      attr("format", test.getFormat()).
      attr("isi", test.getIsi()).
      attr("on-time", test.getOnTime()).
      attr("off-time", test.getOffTime()).
      attr("anticipatory-time", anticipatoryTime).
      // calibration
      attr("calibration-mean", mc==null?null:mc.getMeanDelay()).
      attr("calibration-state", mc==null?null:mc.getCurrentResult()).
      // version specifics
      attr("comments", test.getComments()).
      attr("import-file", test.getImportFile()).
      attr("import-date", test.getImportDate()==null?null:isoDate.format(test.getImportDate().getTime())).
      attr("import-hash", test.getImportHash()).
      attr("usable", isInterpret()?interpretation.isUsable():null).
    start(handler);
    for (Medication m: test.getMedications()) {
      element("medication").attr("type", m.getType()).
      attr("dosage", number.format(m.getDosage())).
      attr("interval", number.format(m.getInterval())).
      start(handler).
      characters(m.getName().toCharArray()).end();
    }
    // custom fields
    Map<FieldDef, String> custom =test.getCustomFields();
    // Unlike subject custom fields, test custom fields are written only in export mode.
    if (custom != null && isExport()) {
      for (FieldDef key: custom.keySet()) {
        // A personal field is not written under protect.
        if (isProtect() && key.isPersonal()) continue;
        writeCustom(key, custom); 
      }
    }
    // calibration times and errors
    for (int time: test.getCalibrationTimes())
      element("calibration").attr("time", decimal.format(time/1000000.0)).start(handler).end();
    if (isInterpret()) { // add the <interpretation> element, else omit
      interpret(interpretation);
      // The interpretation summary comes first, followed by the total, half and quarter group
      // tree.
      genT(test, interpretation);
    }
    if (isExport()) {
      // Error strings and events are written only for export.
      for (String error: test.getErrors())
        element("error").start(handler).characters(error.toCharArray()).end();
      // events
      genEvents(test);
    }
    tova.end();
  }


}
