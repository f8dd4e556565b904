/*
 * Builds a test report as a list of Swing page components and prints such pages to a PDF. The
 * static getReportPages analyzes the test's responses once, then adds one titled page per selected
 * section in a fixed order. Each page is wrapped by page() with a banner, an optional test header
 * and a numbered footer. The instance methods read the selected sections from a ValueModel and can
 * strip identifying data first; runReport paginates the pages of the iterated tests on US Letter
 * paper. countPages must use the same conditions as getReportPages, or footer totals will not
 * match the pages produced.
 */
package com.beldevia.reports;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Norms;
import com.beldevia.data.Prefs;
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
import com.beldevia.reports.tova.RawDataGraphsPage;
import com.beldevia.reports.tova.RawDataTablesPage;
import com.beldevia.reports.tova.ResponsePatternsPage;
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

public class TovaPDFReport implements ReflowableReport {
    private boolean protect = false;
    private boolean showSEI = true;
    private final ValueModel pages;

    /**
     * Sections absent from pages are skipped. Response patterns, standard-score graphs, error
     * graphs and histograms are also skipped for screening tests. Response patterns, analyzed data
     * and standard-score graphs also need norms.
     */
    public static List<AbstractReflowable> getReportPages(TestInfo test, Set<Prefs.Page> pages, boolean showSEI) throws IOException {
        final boolean screening = test.isScreening();
        // Page numbers start at 1. The footer total is the number of pages actually added below,
        // leaving out any that are skipped for screening tests or missing norms.
        int page = 1, total;
        Map<Group,Analysis> blocks = Analysis.analyze(TestPattern.getForTest(test), test.getResponses(), 150);
        // norms may be null; the pages that need it are then left out, and the others receive
        // null.
        final Map<Norms,Map<Group,MeanVariance>> norms = test.getNorms();
        // Example: a screening test with every section selected and norms present counts six
        // pages: introduction, screening report, analyzed data, tabulated data and both raw data
        // pages.
        total = countPages(pages, screening, norms != null);
        // One Interpretation, built from the analysis blocks, is shared by the summary, response
        // patterns, analyzed data and standard-score graph pages.
        Interpretation interpretation = new Interpretation(test,norms,blocks);

        List<AbstractReflowable> contents = new ArrayList<AbstractReflowable>(pages.size());

        // Each added page takes the current number and then increments it, so numbering stays
        // consecutive across skipped sections. The introduction passes a null test and so gets no
        // test header.
        if (pages.contains(Prefs.Page.INTRO))
            contents.add(page("Introduction",null,new IntroPage(test),page++,total));
        if (pages.contains(Prefs.Page.INTERP))
            contents.add(page(screening ? "Screening Report" : "Summary",test,new SummaryPage(test,interpretation, showSEI),page++,total));
        if (!screening && pages.contains(Prefs.Page.PATTERNS) && norms != null)
            contents.add(page("Response Patterns",test,new ResponsePatternsPage(test,interpretation),page++,total));
        if (pages.contains(Prefs.Page.NORMS) && norms != null)
            contents.add(page("Analyzed Data",test,new AnalyzedDataPage(test,blocks,norms,interpretation, showSEI),page++,total));
        if (!screening && pages.contains(Prefs.Page.ZSCOREGRAPHS) && norms != null)
            contents.add(page("Analyzed Data (Graphs)",test,new StandardScoreGraphsPage(test,interpretation),page++,total));
        if (pages.contains(Prefs.Page.TABLES))
            contents.add(page("Tabulated Data",test,new TabulatedDataPage(test,blocks,norms),page++,total));
        if (!screening && pages.contains(Prefs.Page.ERRORGRAPHS))
            contents.add(page("Error Graphs",test,new ErrorGraphsPage(test,norms),page++,total));
        if (!screening && pages.contains(Prefs.Page.HISTOGRAMS))
            contents.add(page("Histograms",test,new HistogramPage(test,blocks,norms),page++,total));
        if (pages.contains(Prefs.Page.RAWGRAPHS))
            contents.add(page("Raw Data Graphs",test,new RawDataGraphsPage(test,norms==null?null:norms.get(Norms.RESPONSE)),page++,total));
        if (pages.contains(Prefs.Page.RAWTABLES))
            contents.add(page("Raw Data Tables",test,new RawDataTablesPage(test),page++,total));

        return contents;
    }

    /**
     * Counts the pages that getReportPages adds, using the same conditions.
     */
    private static int countPages(Set<Prefs.Page> pages, boolean screening, boolean hasNorms) {
        // Example: a non-screening test without norms and with every section selected counts
        // seven, leaving out response patterns, analyzed data and standard-score graphs.
        int n = 0;
        if (pages.contains(Prefs.Page.INTRO)) n++;
        if (pages.contains(Prefs.Page.INTERP)) n++;
        if (!screening && pages.contains(Prefs.Page.PATTERNS) && hasNorms) n++;
        if (pages.contains(Prefs.Page.NORMS) && hasNorms) n++;
        if (!screening && pages.contains(Prefs.Page.ZSCOREGRAPHS) && hasNorms) n++;
        if (pages.contains(Prefs.Page.TABLES)) n++;
        if (!screening && pages.contains(Prefs.Page.ERRORGRAPHS)) n++;
        if (!screening && pages.contains(Prefs.Page.HISTOGRAMS)) n++;
        if (pages.contains(Prefs.Page.RAWGRAPHS)) n++;
        if (pages.contains(Prefs.Page.RAWTABLES)) n++;
        return n;
    }


    /**
     * The header is a vertical box holding the banner and, for a non-null test, the test header,
     * with 5-pixel struts between and below them. The contents go in the center, and the footer
     * showing pg of total gets a 5-pixel empty top border.
     */
    private static AbstractReflowable page(String title, TestInfo test, Component contents, int pg, int total) {
        ReportPage page = new ReportPage(title);

        Container header = new ReflowableBox();
        header.add(new TovaBanner(title));
        if (test!= null) {
            header.add(Box.createVerticalStrut(5));
            header.add(new TovaReportHeader(test));
        }
        header.add(Box.createVerticalStrut(5));
        // The header box is Reflowable, so ReportPage.setTargetWidth passes the page width down to
        // it; the footer in SOUTH gets none.
        page.add(header,BorderLayout.NORTH);
        page.add(contents);
        TovaReportFooter footer = new TovaReportFooter(pg,total);
        footer.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        page.add(footer,BorderLayout.SOUTH);

        return page;
    }

    public TovaPDFReport() {
        this(new ValueHolder(EnumSet.allOf(Prefs.Page.class)));
    }

    /**
     * pages must hold a Set of Prefs.Page. It is read on every getReportPages call, so a changed
     * selection affects the next report built.
     */
    public TovaPDFReport(ValueModel pages) {
        this.pages = pages;
    }

    /**
     * Only the first test in loaded is reported; an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public List<AbstractReflowable> getReportPages(List<TestInfo> loaded) throws IOException {
        final Set<Prefs.Page> newPages = (Set<Prefs.Page>) pages.getValue();
        TestInfo protectedTest = loaded.get(0);
        // When protect is set, edits are made on the objects returned by clone(). The subject's
        // name becomes empty, and the custom-field maps of both the subject and the test are
        // replaced by new maps holding only fields whose FieldDef is not personal.
        if (protect) {
            protectedTest = protectedTest.clone();
            SubjectInfo protectedSubject = protectedTest.getSubject().clone();
            protectedSubject.setName("");
            Map<FieldDef,String> customFields = protectedSubject.getCustomFields();
            Map<FieldDef,String> protectedFields = new HashMap<FieldDef,String>();
            for (FieldDef thisField: customFields.keySet()) {
                if (!thisField.isPersonal())
                    protectedFields.put(thisField, customFields.get(thisField));
            }
            protectedSubject.setCustomFields(protectedFields);
            protectedTest.setSubject(protectedSubject);
            customFields = protectedTest.getCustomFields();
            protectedFields = new HashMap<FieldDef,String>();
            for (FieldDef thisField: customFields.keySet()) {
                if (!thisField.isPersonal())
                    protectedFields.put(thisField, customFields.get(thisField));
            }
            protectedTest.setCustomFields(protectedFields);
            
        }
        return getReportPages(protectedTest, newPages, showSEI);
    }

    public void setShowSEI(boolean showSEI) {
        this.showSEI=showSEI;
    }

    public void setProtect(boolean protect) { this.protect = protect; }

    /**
     * No preparation is done; runReport builds each test's pages itself.
     */
    public void prepReport(Iterator<TestInfo> tests) { }

    public void runReport(Iterator<TestInfo> tests, OutputStream output) throws PrinterException, IOException {
        // Paper is 612 by 792 points, with a 540 by 720 point imageable area starting 36 points in
        // from the top-left corner.
        Paper paper = new Paper();
        paper.setSize(8.5*72,11*72); // US Letter
        paper.setImageableArea(0.5*72,0.5*72,7.5*72,10*72); // half-inch margins
        PageFormat pageFormat = new PageFormat();
        pageFormat.setPaper(paper);
        // map() builds one test's pages through getReportPages with a single-element list, so the
        // protect and section settings apply to every test. The iterator form of getPageable
        // reports an unknown page count of -1.
        Pageable pall = PrintReflowable.getPageable(
                new ConcatIterator<AbstractReflowable>(new MapIterator<TestInfo,Iterator<AbstractReflowable>>(tests) {
                    @Override public Iterator<AbstractReflowable> map(TestInfo test) {
                        try {
                            return getReportPages(Arrays.asList(test)).iterator();
                        } catch (IOException e) {
                            // map() declares no checked exception, so an IOException is rethrown
                            // unchecked and leaves runReport through printing.
                            throw new RuntimeException("can't generate report",e);
                        }
                    }
                }),
                pageFormat);
        PDFPrinter.print(pall, output);
    }

    public String getExtension() { return ".pdf"; }
    public String getDescription() { return "Report (PDF)"; }
}
