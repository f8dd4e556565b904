/*
 * Builds a PDF report from one or more tests by turning each test into a list of laid-out report
 * pages and printing them as a Pageable to an output stream. getReportPages(List) uses the first
 * test and, when protection is on, strips personal data from clones of it. It then hands off to
 * the static getReportPages, which analyzes the responses, decides which selected pages apply,
 * numbers them and wraps each page body with a banner, an optional header and a footer. The fields
 * for protection, p-value display, page size and page selection are read only when pages are
 * built, so they must be set before runReport.
 */
package com.beldevia.reports;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Norms;
import com.beldevia.data.Prefs.Page;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.PrintReflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.ReportPage;
import com.beldevia.reports.tova.AnalyzedDataPage;
import com.beldevia.reports.tova.ErrorGraphsPage;
import com.beldevia.reports.tova.HistogramPage;
import com.beldevia.reports.tova.IntroPage;
import com.beldevia.reports.tova.NotesPage;
import com.beldevia.reports.tova.RawDataGraphsPage;
import com.beldevia.reports.tova.RawDataTablesPage;
import com.beldevia.reports.tova.StandardScoreGraphsPage;
import com.beldevia.reports.tova.SummaryPage;
import com.beldevia.reports.tova.TabulatedDataPage;
import com.beldevia.reports.tova.TovaBanner;
import com.beldevia.reports.tova.TovaReportFooter;
import com.beldevia.reports.tova.TovaReportHeader;
import com.beldevia.util.ConcatIterator;
import com.beldevia.util.MapIterator;
import com.beldevia.util.MeanVariance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;

/**
 * Generate report data as a PDF file.
 */
public class TovaPDFReport implements ReflowableReport {

    /**
     * When true, pages are built from a clone of the test whose subject name is blanked and whose
     * personal custom fields are dropped.
     */
    private boolean protect;

    /**
     * Passed unchanged to the summary and notes pages.
     */
    private boolean showPV;
    /**
     * Page width, height and margin in Paper units of 1/72 inch; the defaults are 8.5 by 11 inches
     * with half-inch margins.
     */
    private int w;
    private int h;
    private int m;

    /**
     * Its value must be a Set of Page constants; it is cast without a check each time pages are
     * built, so later changes apply to later reports.
     */
    private final ValueModel pages;

    /**
     * Create a PDF report generator.
     */
    public TovaPDFReport () {
        // Selects every Page constant by default.
        this (new ValueHolder (EnumSet.allOf (Page.class)));
    }

    /**
     * Create a PDF report generator.
     *
     * @param pages - the pages to include in the report
     */
    public TovaPDFReport (ValueModel pages) {
        protect = false;
        showPV = true;
        w = 612;
        h = 792;
        m = 36;
        this.pages = pages;
    }

    /**
     * The margin applies to all four sides, so the printable area is width - 2*margin by height -
     * 2*margin; for example, 612, 792 and 36 give 540 by 720. No range check is made.
     */
    public void setPageDimensions (int width, int height, int margin) {
        w = width;
        h = height;
        m = margin;
    }

    public List<AbstractReflowable> getReportPages (List<TestInfo> tests) throws IOException {

        Set<Page> newPages = (Set<Page>) pages.getValue ();

        // Only the first test is used; an empty list makes get(0) throw.
        TestInfo test = tests.get (0);
        if (protect) {
            // The name and field edits below are made on clones of the test and its subject, and
            // the edited subject is then set back on the cloned test.
            test = test.clone ();
            SubjectInfo subj = test.getSubject ().clone ();
            subj.setName ("");
            Map<FieldDef, String> customFields = subj.getCustomFields ();
            Map<FieldDef, String> protectedFields = new HashMap<FieldDef, String> ();
            // Keeps only the custom fields whose definition is not marked personal; the same
            // filter is applied to the test's own fields below.
            for (FieldDef f : customFields.keySet ()) {
                if (!f.isPersonal ()) protectedFields.put (f, customFields.get (f));
            }
            subj.setCustomFields (protectedFields);
            test.setSubject (subj);
            customFields = test.getCustomFields ();
            protectedFields = new HashMap<FieldDef, String> ();
            for (FieldDef f : customFields.keySet ()) {
                if (!f.isPersonal ()) protectedFields.put (f, customFields.get (f));
            }
            test.setCustomFields (protectedFields);
        }

        return getReportPages (test, newPages, showPV);

    }

    public void showPV (boolean show) {
        showPV = show;
    }

    public void setProtect (boolean prot) {
        protect = prot;
    }

    public void prepReport (Iterator<TestInfo> tests) {
        // Nothing to prepare for PDF output.
    }

    /**
     * Each test from the iterator is turned into its own page list only when the concatenated
     * iterator reaches it, and each list numbers its pages from 1. The map method cannot throw a
     * checked exception, so an IOException is rethrown wrapped in a RuntimeException.
     */
    public void runReport (Iterator<TestInfo> tests, OutputStream out) throws PrinterException, IOException {

        Paper paper = new Paper ();
        paper.setSize (w, h);
        paper.setImageableArea (m, m, w - 2 * m, h - 2 * m);
        PageFormat pf = new PageFormat ();
        pf.setPaper (paper);
        Pageable p = PrintReflowable.getPageable (new ConcatIterator<AbstractReflowable> (new MapIterator<TestInfo, Iterator<AbstractReflowable>> (tests) {
            public Iterator<AbstractReflowable> map (TestInfo test) {
                try {
                    return TovaPDFReport.this.getReportPages (Arrays.asList (new TestInfo[] {test})).iterator ();
                } catch (IOException e) {
                    throw new RuntimeException ("can't generate report", e);
                }
            }
        }), pf);
        PDFPrinter.print (p, out);

    }

    /**
     * Prints a single test with the same page format as the iterator version.
     */
    public void runReport (TestInfo test, OutputStream out) throws PrinterException, IOException {
        Paper paper = new Paper ();
        paper.setSize (w, h);
        paper.setImageableArea (m, m, w - 2 * m, h - 2 * m);
        PageFormat pf = new PageFormat ();
        pf.setPaper (paper);
        Pageable p = PrintReflowable.getPageable (getReportPages (Arrays.asList (new TestInfo[] {test})).iterator (), pf);
        PDFPrinter.print (p, out);
    }

    public String getExtension () {
        return ".pdf";
    }

    public String getDescription () {
        return "Report (PDF)";
    }

    /**
     * Pages are added in the fixed order of the checks below, whatever order the set iterates in.
     * The total starts at the number of selected pages and is reduced for pages that will be
     * skipped, so the footers read correctly. For example, with INTRO, NORMS, ZSCOREGRAPHS and
     * TABLES selected and no norms, the total is 4 - 2 = 2: INTRO is page 1 of 2 and TABLES is
     * page 2 of 2.
     */
    public static List<AbstractReflowable> getReportPages (TestInfo test, Set<Page> pages,
                                                           boolean showPV)
            throws IOException {

        int number = 1;
        int total = pages.size ();

        // Groups the test's responses by the test's pattern and analyzes them, using the default
        // anticipatory time.
        Map<Group, Analysis> blocks = Analysis.analyze (TestPattern.getForTest (test), test.getResponses (), SessionSettings.DEFAULT_ANTICIPATORY_TIME);
        Map<Norms, Map<Group, MeanVariance>> norms = test.getNorms ();
        // Without norms the two analyzed-data pages are left out below, so they are not counted.
        if (norms == null) total -= (pages.contains (Page.NORMS) ? 1 : 0) + (pages.contains (Page.ZSCOREGRAPHS) ? 1 : 0);
        // The interpretation is built even when norms is null, because the notes check and the
        // summary page need it.
        Interpretation interp = new Interpretation (test, norms, blocks);
        // A selected notes page with nothing to show is left out below, so it is not counted.
        if (pages.contains (Page.PATTERNS) && !NotesPage.hasNotes (test, interp)) total--;

        List<AbstractReflowable> contents = new ArrayList<AbstractReflowable> (pages.size ());
        if (pages.contains (Page.INTRO))
            contents.add (page ("Introduction", test.isScreening (), new IntroPage (test), number++, total));
        if (pages.contains (Page.INTERP))
            contents.add (page ("Summary", test, new SummaryPage (test, blocks, norms, interp, showPV), number++, total));
        if (pages.contains (Page.PATTERNS) && NotesPage.hasNotes (test, interp))
            contents.add (page ("Notes", test, new NotesPage (test, interp, showPV), number++, total));
        if (pages.contains (Page.NORMS) && norms != null)
            contents.add (page ("Analyzed Data", test, new AnalyzedDataPage (test, blocks, norms, interp), number++, total));
        if (pages.contains (Page.ZSCOREGRAPHS) && norms != null)
            contents.add (page ("Analyzed Data Graphs", test, new StandardScoreGraphsPage (test, interp), number++, total));
        if (pages.contains (Page.TABLES))
            contents.add (page ("Tabulated Data", test, new TabulatedDataPage (test, blocks, norms), number++, total));
        if (pages.contains (Page.ERRORGRAPHS))
            contents.add (page ("Error Graphs", test, new ErrorGraphsPage (test, norms), number++, total));
        if (pages.contains (Page.HISTOGRAMS))
            contents.add (page ("Histograms", test, new HistogramPage (test, blocks, norms), number++, total));
        if (pages.contains (Page.RAWGRAPHS))
            contents.add (page ("Raw Data Graphs", test, new RawDataGraphsPage (test, (norms == null ? null : norms.get (Norms.RESPONSE))), number++, total));
        if (pages.contains (Page.RAWTABLES))
            contents.add (page ("Raw Data Tables", test, new RawDataTablesPage (test), number++, total));

        return contents;

    }

    /**
     * Page with a banner and a test header.
     */
    private static AbstractReflowable page (String name, TestInfo test, Component component,
                                            int num, int total) {
        return page (name, test, test.isScreening (), component, num, total);
    }

    /**
     * Page with a banner but no test header.
     */
    private static AbstractReflowable page (String name, boolean screening, Component component,
                                            int num, int total) {
        return page (name, null, screening, component, num, total);
    }

    private static AbstractReflowable page (String name, TestInfo test, boolean screening, Component component,
                                            int num, int total) {

        // The page is named after its title. The top box stacks the banner, the header when a test
        // is given and 5-pixel gaps; the body fills the center and the footer with a 5-pixel top
        // gap sits at the bottom.
        ReportPage page = new ReportPage (name);

        Container top = new ReflowableBox ();
        top.add (new TovaBanner (name, screening));
        if (test != null) {
            top.add (Box.createVerticalStrut (5));
            top.add (new TovaReportHeader (test));
        }
        top.add (Box.createVerticalStrut (5));
        page.add (top, BorderLayout.NORTH);
        page.add (component);
        TovaReportFooter footer = new TovaReportFooter (num, total);
        footer.setBorder (BorderFactory.createEmptyBorder (5, 0, 0, 0));
        page.add (footer, BorderLayout.SOUTH);

        return page;

    }

}
