/*
 * Writes one CSV row per test session, with columns defined by the Column enum, each pairing a
 * header legend with an XPath expression. prepReport must run first: it scans the tests to decide
 * how many medication columns and which custom-field columns exist, and fills the suffixes and
 * paths maps for those kinds. runReport writes the header from the suffixes, then turns each test
 * into a DOM through AnalysisXMLReader and evaluates every column against that test's tova
 * element. The header loop and the row loop walk the same columns in the same order, so header
 * cells and value cells line up.
 */
package com.beldevia.reports;

import com.beldevia.data.FieldDef;
import com.beldevia.data.TestInfo;
import com.beldevia.db.CustomFields;
import com.beldevia.xml.SimpleXMLReader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Exports test sessions as a CSV spreadsheet, one row per session. Blocks that are
 * not recorded are simply left blank.
 */
public class Spreadsheet implements Report {
    /**
     * Each constant's path is evaluated relative to the tova element, or to a block's group
     * element for Kind.BLOCK, and its kind selects which suffix/path list multiplies it into
     * several cells.
     */
    public enum Column {
        SUBNUM ("Subject number", "../@subjectid"),
        NAME ("Name", "../@name", Kind.SINGLE, true),
        DOB ("Birth date", "../@iso-dob"),
        AGE ("Age (decimal)", "@age"),
        AGEYR("Age (years)", "floor(@age)"),
        AGEMO("Age (months)", "floor(@age * 12) mod 12"),
        /**
         * Days past the last whole month, a month being 365/12 days, e.g. 20.04 gives 14.
         */
        AGEDAY("Age (days)", "floor((@age * 12 - floor(@age * 12)) * 365 div 12)"),
        GENDER ("Gender", "substring(../@gender, 1, 1)"),
        CUSTSUBJ ("Custom subject field", "../custom", Kind.CUSTOMSUBJECT),
        SESNUM ("Session", "@session"),
        TDATE ("Test date", "substring-before(@iso-time, ' ')"),
        TTIME ("Test time", "substring(substring-after(@iso-time, ' '), 1, 5)"),
        CMTS ("Comments", "normalize-space(@comments)"),
        TRT ("Medications", "medication", Kind.MEDICATION),
        TESTER ("Tester", "@tester"),
        TTYPE ("Test type", "substring(@type, 1, 1)"),
        TFORM ("Test format", "@format"),
        ISI ("Inter-stimulus interval time", "@isi"),
        STIMON ("Stimulus-on time", "@on-time"),
        STIMOFF ("Stimulus-off time", "@off-time"),
        ANTTIME ("Anticipatory time", "@anticipatory-time"),
        VERSION ("Test version", "@version"),
        SERIAL ("Test serial", "@serial"),
        USERTYPE ("User type", "@usertype"),
        CALMEAN ("Calibration mean", "@calibration-mean"),
        CALSTATE ("Calibration state", "@calibration-state"),
        FILNAM ("Filename", "@import-file"),
        CUSTSESS ("Custom session field", "custom", Kind.CUSTOMSESSION),
        CVERSN ("Converter version", "/sessions/@version"),
        
        /**
         * Sum of two statistics; under XPath number rules a missing statistic is NaN, so the sum
         * is then written as "NaN".
         */
        CORRSP ("Correct trials (#)", stat("Correct Responses") + " + " + stat("Correct Nonresponses"), Kind.BLOCK),
        CORTGT ("Correct responses (#)", stat("Correct Responses"), Kind.BLOCK),
        CORNON ("Correct nonresponses (#)", stat("Correct Nonresponses"), Kind.BLOCK),
        COMERR ("Commissions (#)", stat("Commission Errors"), Kind.BLOCK),
        COMPER ("Commissions (%)", stat("Impulsivity"), Kind.BLOCK),
        COMPST ("Post-commissions (#)", stat("Post-commission Responses"), Kind.BLOCK),
        OMERR ("Omissions (#)", stat("Omission Errors"), Kind.BLOCK),
        OMPER ("Omissions (%)", stat("Inattention"), Kind.BLOCK),
        ANTRSP ("Anticipatories (#)", stat("Anticipatory Targets") + " + " + stat("Anticipatory Nontargets"), Kind.BLOCK),
        ANTPER ("Anticipatories (%)", stat("Anticipatory Responses"), Kind.BLOCK),
        ANTTGT ("Anticipatory targets (#)", stat("Anticipatory Targets"), Kind.BLOCK),
        ANTNON ("Anticipatory nontargets (#)", stat("Anticipatory Nontargets"), Kind.BLOCK),
        MULT ("Multiples", stat("Multiple Responses"), Kind.BLOCK),
        UINT("User interrupts", stat("User interrupts"), Kind.BLOCK),
        HDWERR("Hardware errors", stat("Hardware errors"), Kind.BLOCK),
        DPRIME ("D\'", stat("D Prime"), Kind.BLOCK),
        BETA ("Beta", stat("Beta"), Kind.BLOCK),
        RTMEAN ("Response time", stat("Response Time"), Kind.BLOCK),
        RTVAR ("Variability", stat("RT Variability"), Kind.BLOCK),
        PCRTM ("Post-commission response time", stat("Post-commission Response Time"), Kind.BLOCK),
        PCRTV ("Post-commission variability", stat("Post-commission Variability"), Kind.BLOCK),
        CERTM ("Commission response time", stat("Commission Response Time"), Kind.BLOCK),
        CERTV ("Commission variability", stat("Commission Variability"), Kind.BLOCK),
        EXGMU ("ExGaussian mu", stat("Correct mu"), Kind.BLOCK),
        EXGSIG ("ExGaussian sigma", stat("Correct sigma"), Kind.BLOCK),
        EXGTAU ("ExGaussian tau", stat("Correct tau"), Kind.BLOCK),
        MODE ("Mode", stat("Mode"), Kind.BLOCK),
        SKEW ("Deviation from the mode", stat("Skew"), Kind.BLOCK),
        /**
         * Standard score from a z-score, e.g. z = -1 gives 85 and z = 0 gives 100.
         */
        VARSS ("Variability standard score", zscore("RT Variability") + " * 15 + 100", Kind.BLOCK),
        RTMSS ("Response time standard score", zscore("Response Time") + " * 15 + 100", Kind.BLOCK),
        COMSS ("Commissions standard score", zscore("Commission Errors") + " * 15 + 100", Kind.BLOCK),
        OMSS ("Omissions standard score", zscore("Omission Errors") + " * 15 + 100", Kind.BLOCK),
        DPRSS ("D\' standard score", zscore("D Prime") + " * 15 + 100", Kind.BLOCK),
        VARZ ("Variability standard deviations", zscore("RT Variability"), Kind.BLOCK),
        RTMZ ("Response time standard deviations", zscore("Response Time"), Kind.BLOCK),
        COMZ ("Commissions standard deviations", zscore("Commission Errors"), Kind.BLOCK),
        OMZ ("Omissions standard deviations", zscore("Omission Errors"), Kind.BLOCK),
        DPRZ ("D\' standard deviations", zscore("D Prime"), Kind.BLOCK),
        
        /**
         * Converts the boolean comparison to 1 or 0; an absent attribute compares false and gives
         * 0.
         */
        SEI1("Excessive errors flag", "number(interpretation/@sei-excessive-errors='true')"),
        SEI2("Excessive variability flag", "number(interpretation/@sei-excessive-variability='true')"),
        SEI3("Fast post-commission flag", "number(interpretation/@sei-fast-post-commission='true')"),
        SEI4("Slow commission SEI flag", "number(interpretation/@sei-slow-commission='true')"),
        SEITOTAL("Symptom Exaggeration Index", "interpretation/@symptom-exaggeration-index"),
        SEISTATE("Symptom Exaggeration State", state("symptom-exaggeration")),

        PV1("Excessive omissions flag", "number(interpretation/@pv-excessive-omissions='true')"),
        PV2("Excessive commissions flag", "number(interpretation/@pv-excessive-commissions='true')"),
        PV3("Excessive skew flag", "number(interpretation/@pv-excessive-skew='true')"),
        PV4("Slow commission PV flag", "number(interpretation/@pv-slow-commission='true')"),
        PVSTATE("Performance Validity State", state("performance-validity")),

        /**
         * Ratio of two standard scores, e.g. RT z = 0 (100) over commission z = -1 (85) gives
         * about 1.18.
         */
        IMPIND("Impulsivity Index", "(" + zscore("Response Time") + "*15+100) div (" + zscore("Commission Errors") + "*15+100)", Kind.BLOCK),
        NRMST("Norm comparison state", "@normality", Kind.BLOCK),
        MAXNRMST("Maximum norm comparision state", state("norm")),
        ACI("Attention Comparison Index", "interpretation/@attention-comparison-index"),
        ACISTATE("Attention Comparison State", state("adhd")),
        COMPSUM("Comparison summary", state("summary")),
        BLKVAL("Block validity", "@block-validity", Kind.BLOCK),
        RSPVAL("Response validity", "@response-validity", Kind.BLOCK),
        MAXRSPVL("Maximum response validity", "interpretation/@max-response-validity"),
        SESSVAL("Session validity", state("validity"));
        
        private static String stat(String kind) {
            return "statistics[@name=\'" + kind + "\']/@value";
        }

        private static String zscore(String kind) {
            return "zscore[@name=\'" + kind + "\']/@value";
        }
        
        private static String state(String kind) {
            return "interpretation/header[@class=\'" + kind + "\']/@result";
        }
        
        private final String description;
        private final String path;
        private final Kind kind;
        /**
         * Only NAME sets this; personal columns are dropped from both header and rows when protect
         * is on.
         */
        private final boolean personal;
        
        Column(String description, String path) {
            this(description, path, Kind.SINGLE, false);
        }
        
        Column(String description, String path, Kind kind) {
            this(description, path, kind, false);
        }

        Column(String description, String path, Kind kind, boolean personal) {
            this.description = description;
            this.path = path;
            this.kind = kind;
            this.personal = personal;
        }
        
        /**
         * Custom columns return an empty legend so their header is just the field name taken from
         * the suffix; other headers are the constant name plus suffix, e.g. "CORTGTQ1".
         */
        public String getLegend() {
            if (name().startsWith("CUST"))
                return "";
            else
                return name();
        }
        
        @Override
        public String toString() {
            return description;
        }
    };

    public enum Kind {
        SINGLE, MEDICATION, BLOCK, CUSTOMSUBJECT, CUSTOMSESSION
    }

    /**
     * For each kind, suffixes (header text) and paths (XPath pieces) are parallel arrays of equal
     * length, so the header and each row produce the same number of cells.
     */
    private final EnumMap<Kind, String[]> suffixes = new EnumMap<Kind, String[]>(Kind.class);
    private final EnumMap<Kind, String[]> paths = new EnumMap<Kind, String[]>(Kind.class);
    
    /**
     * Kept as a char array so it can go straight to Writer.write; new String(separator) is used
     * for the quoting checks.
     */
    private final char[] separator;
    private final Column[] columns;
    
    private boolean protect;
    
    @Override
    public void setProtect(boolean protect) {
        this.protect = protect;
    }
    
    public Spreadsheet() {
        // Uses ';' when the default locale writes decimals with a comma, so decimal values do not
        // collide with the field separator.
        this((new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator() == ',') ? ';' : ',', Column.values());
    }
    
    /**
     * Largest medication count among the tests seen by prepReport; it only grows and sets how many
     * medication cell groups each row gets.
     */
    private int medicationCount = 0;

    private Spreadsheet(char separator, Column... columns) {
        this.separator = new char[] { separator };
        this.columns = columns;
        
        // SINGLE columns get one empty suffix and one empty path, so each yields exactly one cell
        // whose expression is the column path alone.
        final String[] empty = new String[] { "" };
        suffixes.put(Kind.SINGLE, empty);
        paths.put(Kind.SINGLE, empty);
        
        // The seven block suffixes; each path finds the group element for that block anywhere
        // under tova, e.g. ".//group[@name='H1']".
        final String[] block = new String[] { "Q1", "Q2", "Q3", "Q4", "H1", "H2", "T"};
        suffixes.put(Kind.BLOCK, block);
        final List<String> blockPath = new ArrayList<String>(block.length);
        for (String suffix : block) {
            blockPath.add(".//group[@name=\'" + suffix + "\']");
        }
        paths.put(Kind.BLOCK, blockPath.toArray(new String[blockPath.size()]));
    }
    
    /**
     * Keeps the field order of the list, skips fields in except, and uses the field name both as
     * the header suffix and, quoted, in the name predicate.
     */
    private void addCustomFields(Kind kind, List<FieldDef> fields, Set<FieldDef> except) {
        final List<String> customFields = new ArrayList<String>();
        final List<String> customFieldPaths = new ArrayList<String>();

        for (FieldDef field : fields) {
            if (except.contains(field)) continue;
            customFields.add(field.getName());
            customFieldPaths.add("[@name=" + xpathLiteral(field.getName()) + "]/text()");
        }
        
        suffixes.put(kind, customFields.toArray(new String[customFields.size()]));
        paths.put(kind, customFieldPaths.toArray(new String[customFieldPaths.size()]));
    }

    /**
     * Quotes text as an XPath string literal, using concat() when it holds both quote kinds.
     */
    private static String xpathLiteral(String s) {
        // Example: the text it's "x" becomes concat('it', "'", 's "x"'), since each single quote
        // is split out as a double-quoted piece.
        if (s.indexOf('\'') < 0) return "\'" + s + "\'";
        if (s.indexOf('"') < 0) return "\"" + s + "\"";
        return "concat(\'" + s.replace("\'", "\', \"\'\", \'") + "\')";
    }
    
    @Override
    public void prepReport(Iterator<TestInfo> tests) {
        // Starts with every defined field and removes those any test has a value for, leaving the
        // fields with no data anywhere, which get no column.
        final Set<FieldDef> noCustomSubjectData = new HashSet<FieldDef>(CustomFields.getFields().getSubjectFields());
        final Set<FieldDef> noCustomSessionData = new HashSet<FieldDef>(CustomFields.getFields().getSessionFields());

        while (tests.hasNext()) {
            final TestInfo test = tests.next();
            noCustomSubjectData.removeAll(test.getSubject().getCustomFields().keySet());
            noCustomSessionData.removeAll(test.getCustomFields().keySet());
            final int meds = test.getMedications().size();
            if (meds > medicationCount) medicationCount = meds;
        }
        
        // The maps hold no CUSTOMSUBJECT, CUSTOMSESSION or MEDICATION entry until these lines run,
        // and runReport iterates those entries, so prepReport must come first.
        addCustomFields(Kind.CUSTOMSUBJECT, CustomFields.getFields().getSubjectFields(), noCustomSubjectData);
        addCustomFields(Kind.CUSTOMSESSION, CustomFields.getFields().getSessionFields(), noCustomSessionData);
        
        final List<String> meds = new ArrayList<String>(medicationCount * 3);
        final List<String> medPath = new ArrayList<String>(medicationCount * 3);
        // Slot i yields NAM, CHA, DOS and INT cells; the CHA path is a comparison, so as a string
        // it reads "true" or "false".
        for (int i = 1; i <= medicationCount; ++i) {
            meds.add("NAM" + i);
            medPath.add("[" + i + "]/text()");
            meds.add("CHA" + i);
            medPath.add("[" + i + "]/@type = 1");
            meds.add("DOS" + i);
            medPath.add("[" + i + "]/@dosage");
            meds.add("INT" + i);
            medPath.add("[" + i + "]/@interval");
        }
        suffixes.put(Kind.MEDICATION, meds.toArray(new String[meds.size()]));
        paths.put(Kind.MEDICATION, medPath.toArray(new String[medPath.size()]));
    }
    
    @Override
    public void runReport(Iterator<TestInfo> tests, OutputStream output) throws TransformerException, IOException, XPathExpressionException {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final TransformerFactory transformerFactory = TransformerFactory.newInstance();
        final Transformer identity = transformerFactory.newTransformer();

        // Uses the platform default charset; the writer is flushed but not closed, so the caller
        // keeps ownership of the stream.
        final Writer writer = new OutputStreamWriter(output);
        boolean first = true;
        
        for (Column c : columns) {
        	// Skips the whole column, matching the per-path skip in the row loop so personal cells
        	// vanish from both.
        	if (c.personal && protect) continue;
            final String name = c.getLegend();
            for (String suffix : suffixes.get(c.kind)) {
                if (!first) writer.write(separator);
                first = false;
                String header = name + suffix;
                // CSV quoting: a cell holding a quote, newline or the separator is wrapped in
                // quotes with inner quotes doubled, e.g. a"b becomes "a""b".
                if (header.contains("\"") || header.contains("\n") || header.contains(new String(separator)))
                    header = "\"" + header.replace("\"", "\"\"") + "\"";
                writer.write(header);
            }
        }
        writer.write('\n');

        while (tests.hasNext()) {
            final TestInfo test = tests.next();
            // Each test gets its own reader and DOM, so relative paths like "../@subjectid" reach
            // the subject element and "/sessions/@version" the root of that one test.
            final AnalysisXMLReader analysis = new AnalysisXMLReader(Collections.singleton(test).iterator());
            analysis.setExport(true);
            analysis.setInterpret(true);
            analysis.setProtect(protect);
            final DOMResult result = new DOMResult();
            identity.transform(SimpleXMLReader.getSource(analysis), result);
            final Node tovaElement = (Node) xpath.evaluate("/sessions/subject/tova", result.getNode(), XPathConstants.NODE);
            
            first = true;
            for (Column c : columns) {
                for (String path : paths.get(c.kind)) {
                	if (c.personal && protect) continue;
                	if (!first) writer.write(separator);
                	first = false;
                    // The separator is already written, so a block whose group is missing
                    // continues with an empty cell and the columns stay aligned.
                    Node context = tovaElement;
                    if (c.kind == Kind.BLOCK) {
                        context = (Node) xpath.evaluate(path, tovaElement, XPathConstants.NODE);
                        if (context == null) continue;
                        // The group found is now the context, so the column path is evaluated on
                        // it alone rather than with the group path appended.
                        path = "";
                    }
                    // For non-block kinds the kind's path is appended, e.g. "medication" +
                    // "[1]/text()"; for SINGLE it adds nothing.
                    String value = (String) xpath.evaluate(c.path + path, context, XPathConstants.STRING);
                    if (value.contains("\"") || value.contains("\n") || value.contains(new String(separator)))
                        value = "\"" + value.replace("\"", "\"\"") + "\"";
                    writer.write(value);
                }                
            }
            writer.write('\n');
        }
        writer.flush();
    }

    @Override
    public void runReport(TestInfo test, OutputStream output) throws TransformerException, IOException, XPathExpressionException {
    	// Wraps the single test in a one-element iterator; prepReport still has to have been
    	// called with it.
    	runReport(Arrays.asList(test).iterator(), output);
    }

    @Override
    public String getExtension() {
        return ".csv";
    }

    @Override
    public String getDescription() {
        return "Spreadsheet (CSV) file";
    }
}
