/*
 * Writes test sessions as a CSV spreadsheet with a header row and then one row per session, each
 * cell the result of an XPath query against XML built for that session. The constructor fills the
 * suffix and path tables for single and block columns. prepReport must run before runReport,
 * because it fills the tables for medication and custom-field columns, and runReport looks up
 * every column kind in those tables. runReport writes the header row from each column's legend
 * plus its suffixes. It then renders each test through an AnalysisXMLReader into a DOM and
 * evaluates each column's XPath plus the matching path suffix against the session's tova element.
 * The protect flag drops personal columns from both header and rows and is also passed to the XML
 * reader.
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
 * Generates a spreadsheet file in CSV (comma-separated-value) format, one row per session,
 * with the columns listed in {@link Column}.
 */
public class Spreadsheet implements Report
{
    /***************************************
     * Column specification
     */

    public enum Column
    {
        /*
         * This lists all available columns in the XML data
         */
        SUBNUM ("Subject number", "../@subjectid"),
        /**
         * NAME is the only column built with personal set to true, so it is the one column dropped
         * when protect is on.
         */
        NAME ("Name", "../@name", Kind.SINGLE, true),
        DOB ("Birth date", "../@birth-date"),
        AGE ("Age (decimal)", "@age"),
        AGEYR ("Age (years)", "floor(@age)"),
        /**
         * Whole months past the last birthday: for an age of 7.5, floor(90) mod 12 gives 6.
         */
        AGEMO ("Age (months)", "floor(@age * 12) mod 12"),
        /**
         * Days within the current month from the fractional month count: for an age of 7.55, 90.6
         * months leaves 0.6, and 0.6 * 365 div 12 = 18.25 floors to 18.
         */
        AGEDAY ("Age (days)", "floor((@age * 12 - floor(@age * 12)) * 365 div 12)"),
        GENDER ("Gender", "substring(../@gender, 1, 1)"),
        CUSTSUBJ ("Custom subject field", "../custom", Kind.CUSTOMSUBJECT),
        SESNUM ("Session", "@session"),
        TDATE ("Test date", "@test-date"),
        TTIME ("Test time", "@test-time"),
        /**
         * Joined with suffixes such as "[1]/text()" to pick the nth medication element, so the
         * number of columns depends on prepReport's count.
         */
        TRT ("Medications", "medication", Kind.MEDICATION),
        CMTS ("Comments", "normalize-space(@comments)"),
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
         * An XPath sum of two statistics; if either statistic is absent, its number is NaN, so the
         * cell reads "NaN".
         */
        CORRSP ("Correct trials (#)", stat("Correct Responses") + " + " + stat("Correct Nonresponses"), Kind.BLOCK),
        CORTGT ("Correct responses (#)", stat("Correct Responses"), Kind.BLOCK),
        CORNON ("Correct nonresponses (#)", stat("Correct Nonresponses"), Kind.BLOCK),
        COMERR ("Commissions (#)", stat("Commission Errors"), Kind.BLOCK),
        COMPER ("Commissions (%)", stat("Impulsivity"), Kind.BLOCK),
        COMPST ("Post-commissions (#)", stat("Post-commission Responses"), Kind.BLOCK),
        OMERR ("Omissions (#)", stat("Omission Errors"), Kind.BLOCK),
        OMPER ("Omissions (%)", stat("Inattention"), Kind.BLOCK),
        ANTERR ("Anticipatories (#)", stat("Anticipatory Targets") + " + " + stat("Anticipatory Nontargets"), Kind.BLOCK),
        ANTPER ("Anticipatories (%)", stat("Anticipatory Responses"), Kind.BLOCK),
        ANTTGT ("Anticipatory targets (#)", stat("Anticipatory Targets"), Kind.BLOCK),
        ANTNON ("Anticipatory nontargets (#)", stat("Anticipatory Nontargets"), Kind.BLOCK),
        MULT ("Multiples", stat("Multiple Responses"), Kind.BLOCK),
        UINT ("User interrupts", stat("User interrupts"), Kind.BLOCK),
        HDWERR ("Hardware errors", stat("Hardware errors"), Kind.BLOCK),
        DPRIME ("D'", stat("D Prime"), Kind.BLOCK),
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
        DMODE ("Deviation from the mode", stat("Skew"), Kind.BLOCK),
        /**
         * Converts a z-score to a standard score with mean 100 and spread 15: a z of -1 gives 85.
         */
        VARSS ("Variability standard score", zscore("RT Variability") + " * 15 + 100", Kind.BLOCK),
        RTMSS ("Response time standard score", zscore("Response Time") + " * 15 + 100", Kind.BLOCK),
        COMSS ("Commissions standard score", zscore("Commission Errors") + " * 15 + 100", Kind.BLOCK),
        OMSS ("Omissions standard score", zscore("Omission Errors") + " * 15 + 100", Kind.BLOCK),
        DPRSS ("D' standard score", zscore("D Prime") + " * 15 + 100", Kind.BLOCK),
        VARZ ("Variability standard deviations", zscore("RT Variability"), Kind.BLOCK),
        RTMZ ("Response time standard deviations", zscore("Response Time"), Kind.BLOCK),
        COMZ ("Commissions standard deviations", zscore("Commission Errors"), Kind.BLOCK),
        OMZ ("Omissions standard deviations", zscore("Omission Errors"), Kind.BLOCK),
        DPRZ ("D' standard deviations", zscore("D Prime"), Kind.BLOCK),
        
        /**
         * number() of a boolean yields 1 or 0, so the flag cell is 1 only when the attribute
         * equals 'true'.
         */
        SEI1 ("Excessive errors flag", "number(interpretation/@excessive-errors='true')"),
        SEI2 ("Excessive variability flag", "number(interpretation/@excessive-variability='true')"),
        SEI3 ("Fast post-commission flag", "number(interpretation/@fast-post-commission='true')"),
        SEI4 ("Slow commission flag", "number(interpretation/@slow-commission='true')"),
        SEITOTAL ("Symptom Exaggeration Index", "interpretation/@symptom-exaggeration-index"),
        SEISTATE ("Symptom Exaggeration State", state("symptom-exaggeration")),
        
        /**
         * Ratio of two standard scores: a response time z of 0 gives 100, and a commission z of -1
         * gives 85, so the index is 100 div 85, about 1.18.
         */
        IMPIND ("Impulsivity Index", "(" + zscore("Response Time") + "*15+100) div (" + zscore("Commission Errors") + "*15+100)", Kind.BLOCK),
        NRMST ("Norm comparison state", "@normality", Kind.BLOCK),
        MAXNRMST ("Maximum norm comparision state", state("norm")),
        API ("Attention Performance Index", "interpretation/@attention-performance-index"),
        APISTATE ("Attention Performance State", state("adhd")),
        COMPSUM ("Comparison summary", state("summary")),
        BLKVAL ("Block validity", "@block-validity", Kind.BLOCK),
        RSPVAL ("Response validity", "@response-validity", Kind.BLOCK),
        MAXRSPVL ("Maximum response validity", "interpretation/@max-response-validity"),
        
        SESSVAL ("Session validity", state("validity"));

        private final String description;
        private final String path;
        private final Kind kind;
        private final boolean personal;
        
        private static String stat(String kind)
        {
            // Relative to the evaluation node; for BLOCK columns, that node is the selected group
            // rather than the tova element.
            return "statistics[@name='" + kind + "']/@value";
        }
        
        private static String zscore(String kind)
        {
            // Builds a z-score value path in the same relative form as stat().
            return "zscore[@name='" + kind + "']/@value";
        }
        
        private static String state(String kind)
        {
            // Reads the result attribute of the interpretation header whose class matches, such as
            // "adhd" or "validity".
            return "interpretation/header[@class='" + kind + "']/@result";
        }

        private Column (String description, String path)
        {
            this(description, path, Kind.SINGLE, false);
        }
        
        private Column (String description, String path, Kind kind)
        {
            this(description, path, kind, false);
        }

        private Column (String description, String path, Kind kind, boolean personal)
        {
            this.description = description;
            this.path = path;
            this.kind = kind;
            this.personal = personal;
        }
        
        public String getLegend()
        {
            // Custom columns get an empty prefix, so their header is just the field name taken
            // from the suffix table.
            return name().startsWith("CUST") ? "" : name();
        }

        @Override
        public String toString ()
        {
            return description;
        }
    }
    
    /***************************************
     * Portions of the column are suffixed with some additional bits
     */
    
    public enum Kind
    {
        /*
         * This is used by Column description to mark repeated or expanded columns
         */
        
        SINGLE,         // do not expand
        MEDICATION,     // expand for the largest number of medications in any session
        BLOCK,          // expand for Q1, Q2, ..., Q4, H1, H2, T
        CUSTOMSUBJECT,  // expand the custom subject fields
        CUSTOMSESSION   // expand the custom session fields
    }

    /***************************************
     * Fields
     */
    
    /*
     * These tables record the suffixes and expansion rules for the above kinds
     */
    private final EnumMap<Kind, String[]> suffixes = new EnumMap<Kind, String[]>(Kind.class);
    /**
     * Parallel to suffixes: the header writes one cell per suffix and each row one cell per path,
     * so both arrays for a kind must have equal length or the rows shift against the header.
     */
    private final EnumMap<Kind, String[]> paths = new EnumMap<Kind, String[]>(Kind.class);
    
    /*
     * These store the columns we are writing and the column separator
     */
    private final char[] separator;
    /**
     * The array order fixes the CSV column order for the header and for every row.
     */
    private final Column[] columns;
    
    /*
     * Whether personal columns are left out of the export
     */
    private boolean protect;
    
    /***************************************
     * Methods
     */    

    /**
     * @see com.beldevia.reports.Report#setProtect(boolean)
     */
    @Override
    public void setProtect(boolean protect)
    {
        // The same flag both filters personal columns here and is handed to the analysis reader in
        // runReport.
        this.protect = protect;
    }

    /*
     * This tracks the maximum number of medications for any session
     */
    private int medicationCount = 0;

    /**
     * Create the generator with defaults: a standard set of columns, a comma separator unless the
     * decimal separator for this locale is a comma, in which case a semicolon is used.
     */
    
    public Spreadsheet()
    {
        // Picks ';' when the locale writes decimals with ',' so that numbers such as 1,5 are not
        // split across cells.
        this(new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator() == ',' ? ';' : ',', Column.values());
    }
    
    /**
     * Create the generator with custom settings
     * @param separator the separator between values
     * @param columns a list of the columns to query and export
     */
    private Spreadsheet(char separator, Column ... columns)
    {
        // Held as a char array so it can go straight to Writer.write and be turned into a String
        // for the quoting checks.
        this.separator = new char[] { separator };
        this.columns = columns;
        
        // One empty entry means exactly one cell per SINGLE column, with nothing appended to the
        // header or the path.
        String[] empty = { "" };
        
        /*
         * The default kind is single column, no suffix
         */
        suffixes.put(Kind.SINGLE, empty);
        paths.put(Kind.SINGLE, empty);
       
        /*
         * For block-kind of column, duplicate with these suffixes
         */
        String[] block = new String[] { "Q1", "Q2", "Q3", "Q4", "H1", "H2", "T" };
        // Seven block columns per statistic: RTMEAN becomes RTMEANQ1 through RTMEANT in the
        // header.
        suffixes.put(Kind.BLOCK, block);
        List<String> blockPath = new ArrayList<String>(block.length);
        for (String blockName : block)
            blockPath.add(".//group[@name='" + blockName + "']");
        // Each path finds the named group anywhere below the tova element; runReport uses the
        // group as the context node.
        paths.put(Kind.BLOCK, blockPath.toArray(new String[blockPath.size()]));
    }

    /**
     * Quotes a string as an XPath 1.0 literal, using concat() when it holds both quote kinds.
     */
    private static String xpathLiteral(String text)
    {
        // String.valueOf turns null into the text "null" instead of failing.
        text = String.valueOf(text);
        if (text.indexOf('\'') < 0)
            return "'" + text + "'";
        if (text.indexOf('"') < 0)
            return "\"" + text + "\"";
        // Text holding both quote kinds is split at each apostrophe: a'b"c becomes
        // concat('a',"'",'b"c').
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }

    private void addCustomFields(Kind kind, List<FieldDef> fields, Set<FieldDef> except)
    {
        // Names and XPath predicates are built in the same loop and order, keeping the two tables
        // aligned.
        List<String> customFields = new ArrayList<String>();
        List<String> customFieldPaths = new ArrayList<String>();
        for (FieldDef field : fields)
            if (!except.contains(field))
            {
            	customFields.add(field.getName());
                // The field name is quoted as a literal so names with quotes still give a valid
                // predicate after "custom".
                customFieldPaths.add("[@name=" + xpathLiteral(field.getName()) + "]/text()");
            }
        
        // put replaces any earlier entry for the kind, so a later prepReport rebuilds these
        // columns from scratch.
        suffixes.put(kind, customFields.toArray(new String[customFields.size()]));
        paths.put(kind, customFieldPaths.toArray(new String[customFieldPaths.size()]));
    }
    
    /**
     * Scan through the entire collection to determine the maximum number of medications for
     * any one session and which custom fields hold data
     * @see com.beldevia.reports.Report#prepReport(java.util.Iterator)
     */
    @Override
    public void prepReport (Iterator<TestInfo> tests)
    {
        // Every defined field starts out marked as empty, and each test removes the fields it
        // holds; whatever is left is excluded from the columns.
        Set<FieldDef> noCustomSubjectData = new HashSet<FieldDef>(CustomFields.getFields().getSubjectFields());
        Set<FieldDef> noCustomSessionData = new HashSet<FieldDef>(CustomFields.getFields().getSessionFields());

        while (tests.hasNext())
        {
            TestInfo test = tests.next();
            noCustomSubjectData.removeAll(test.getSubject().getCustomFields().keySet());
            noCustomSessionData.removeAll(test.getCustomFields().keySet());
            // medicationCount starts at 0 and only ever grows, so a second scan keeps the larger
            // count from an earlier one.
            int meds = test.getMedications().size();
            if (meds > medicationCount)
                medicationCount = meds;
        }

        addCustomFields(Kind.CUSTOMSUBJECT,
        		CustomFields.getFields().getSubjectFields(), noCustomSubjectData);
        addCustomFields(Kind.CUSTOMSESSION,
        		CustomFields.getFields().getSessionFields(), noCustomSessionData);
        
        List<String> meds = new ArrayList<String>(medicationCount * 3);
        List<String> medPath = new ArrayList<String>(medicationCount * 3);
        for (int i = 1; i <= medicationCount; ++i)
        {
            // Four columns per medication slot: a count of 2 gives TRTNAM1, TRTCHA1, TRTDOS1,
            // TRTINT1, then the same four ending in 2.
            meds.add("NAM" + i);
            medPath.add("[" + i + "]/text()");
            meds.add("CHA" + i);
            // A comparison, so the cell holds the XPath string "true" or "false", and "false" also
            // appears when the slot is empty.
            medPath.add("[" + i + "]/@type = 1");
            meds.add("DOS" + i);
            medPath.add("[" + i + "]/@dosage");
            meds.add("INT" + i);
            medPath.add("[" + i + "]/@interval");
        }
        suffixes.put(Kind.MEDICATION, meds.toArray(new String[meds.size()]));
        paths.put(Kind.MEDICATION, medPath.toArray(new String[medPath.size()]));
    }
    
    /**
     * After determining medication counts, actually generate the spreadsheet
     * @see com.beldevia.reports.Report#runReport(java.util.Iterator, java.io.OutputStream)
     */
    @Override
    public void runReport (Iterator<TestInfo> tests, OutputStream output) throws TransformerException, IOException, XPathExpressionException
    {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer identity = transformerFactory.newTransformer();
        // Uses the platform default charset; the writer is flushed at the end but never closed.
        Writer writer = new OutputStreamWriter(output);
        
        // Tracks whether a separator must come before the next cell; it is reset for each row.
        boolean first = true;
        for (Column column : columns)
            if (!column.personal || !protect)
            {
	            char[] nameChars = column.getLegend().toCharArray();
	
	            /* Write all headers for this column */
	            for (String suffix : suffixes.get(column.kind))
	            {
	                if (!first)
	                    writer.write(separator);
	                
	                first = false;
	                String header = new String(nameChars) + suffix;
	                // CSV quoting: a cell holding a quote, newline or the separator is wrapped in
	                // quotes with inner quotes doubled, so a"b becomes "a""b".
	                if (header.contains ("\"") || header.contains ("\n") || header.contains (new String(separator)))
	                    header = "\"" + header.replace ("\"", "\"\"") + "\"";
	                writer.write(header);
	            }
            }
        writer.write('\n');
        
        while (tests.hasNext())
        {
            TestInfo test = tests.next();
            // A fresh reader for each test produces a one-session document, which the identity
            // transformer copies into a DOM for XPath queries.
            AnalysisXMLReader analysis = new AnalysisXMLReader(Collections.singleton(test).iterator());
            analysis.setExport(true);
            analysis.setInterpret (true);
            analysis.setProtect (protect);
            DOMResult result = new DOMResult();
            identity.transform(SimpleXMLReader.getSource(analysis), result);
            // The first tova element is the context for all columns in this row.
            Node tovaElement = (Node)xpath.evaluate("/sessions/subject/tova", result.getNode(), XPathConstants.NODE);
            
            first = true;
            // Loops over columns, then paths, then the personal check, the same order as the
            // header, so cells stay under their headings.
            for (Column column : columns)
                for (String path : paths.get(column.kind))
                    if (!column.personal || !protect)
                    {
                        if (!first)
                            writer.write(separator);
                        
                        first = false;
                        Node context = tovaElement;
                        if (column.kind == Kind.BLOCK)
                        {
                            // select the block group node, leave the cell empty if not found
                            context = (Node)xpath.evaluate(path, tovaElement, XPathConstants.NODE);
                            // The separator has already been written, so skipping here leaves an
                            // empty cell and keeps the row aligned.
                            if (context == null)
                                continue;
                            
                            // evaluate the column path relative to the group just selected
                            path = "";
                        }
                        // For non-block kinds the suffix is appended to the column path, for
                        // example "medication" + "[2]/@dosage".
                        String value = (String)xpath.evaluate (column.path + path, context, XPathConstants.STRING);
                        if (value.contains ("\"") || value.contains ("\n") || value.contains (new String(separator)))
                            value = "\"" + value.replace ("\"", "\"\"") + "\"";
                        writer.write(value);
                    }
            writer.write('\n');
        }
        
        // Flushes buffered text into the caller's stream without closing it; the caller still owns
        // the stream.
        writer.flush();
    }

    /**
     * @see com.beldevia.reports.Report#getExtension()
     */
    @Override
    public String getExtension ()
    {
        // Fixed extension for the CSV output.
        return ".csv";
    }

    /**
     * @see com.beldevia.reports.Report#getDescription()
     */
    @Override
    public String getDescription ()
    {
        return "Spreadsheet (CSV) file";
    }
    
}
