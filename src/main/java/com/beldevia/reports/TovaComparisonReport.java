/*
 * Builds a PDF of up to three comparison pages from a list of tests. getReportPages decides which
 * pages apply: a standard page when there are at most four tests sharing a format group, a
 * treatment page when all tests share a subject, and a small page when there are at most four
 * tests. runReport gathers the iterator into a list, builds a PageFormat from the stored
 * dimensions and margins, and hands the paged layout to PDFPrinter. The protect flag comes from
 * the preferences unless setProtect overrides it, and is passed to every page body.
 */
package com.beldevia.reports;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.PrintReflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.ReportPage;
import com.beldevia.reports.tova.ComparisonPage;
import com.beldevia.reports.tova.ComparisonPage1;
import com.beldevia.reports.tova.ComparisonPage2;
import com.beldevia.reports.tova.TovaBanner;
import com.beldevia.reports.tova.TovaReportFooter;
import com.beldevia.reports.tova.TovaReportHeader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;

public class TovaComparisonReport implements ReflowableReport {        
    private boolean protect = AdminPrefs.getPrefs().getHideSubjects() || Prefs.getPrefs().getHideSubjectsOnReport();
    
    /**
     * Dimensions are in points; the defaults of 612 by 792 with 36 margins describe US Letter with
     * half-inch margins.
     */
    private int width = 612;
    private int height = 792;
    private int margins = 36;
    
    /**
     * Stacks the banner, then, only when a subject is given, the subject header, in the north; the
     * body takes the center and the numbered footer the south.
     */
    private static AbstractReflowable page(String title, SubjectInfo subject, Component contents, int pg, int total) {
        final ReportPage page = new ReportPage(title);
        final Container header = new ReflowableBox();
        header.add(new TovaBanner(title, false));
        if (subject != null) {
            header.add(Box.createVerticalStrut(5));
            header.add(new TovaReportHeader(subject));
        }
        header.add(Box.createVerticalStrut(5));
        page.add(header, BorderLayout.NORTH);
        page.add(contents);
        TovaReportFooter footer = new TovaReportFooter(pg, total);
        footer.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        page.add(footer, BorderLayout.SOUTH);
        return page;
    }
    
    private static boolean sameFormat(List<TestInfo> tests) {
        // Integer division groups formats in fours, e.g. formats 1–4 give 0 and 5–8 give 1, so
        // formats 4 and 5 are not the same; an empty list throws on get(0).
        final int type = (tests.get(0).getFormat() - 1) / 4;
        for (TestInfo test : tests) {
            if ((test.getFormat() - 1) / 4 != type) return false;
        }
        return true;
    }
    
    /**
     * Compares subjects with equals(); subjects not saved (read from files) have no id and are
     * the same only as themselves. An empty list throws on get(0).
     */
    private static boolean sameSubject(List<TestInfo> tests) {
        final SubjectInfo s = tests.get(0).getSubject();
        for (TestInfo test : tests) {
            final SubjectInfo t = test.getSubject();
            // If either subject has no id the check is object identity, otherwise equals().
            if (t.getId() == null || s.getId() == null ? t != s : !t.equals(s)) return false;
        }
        return true;
    }
    
    @Override
    public void setPageDimensions(int width, int height, int margins) {
        this.width = width;
        this.height = height;
        this.margins = margins;
    }    
    
    @Override
    public List<AbstractReflowable> getReportPages(List<TestInfo> loaded) throws IOException {
        // With all three pages, the footers receive (1,3), (2,3), (3,3). The total is counted
        // before any page is built.
        boolean small = loaded.size() <= 4, standard = small && sameFormat(loaded),
                treatment = sameSubject(loaded);
        // Example: five tests of one subject give small = false and standard = false, so only the
        // treatment page is built, numbered (1,1).
        int page = 1, total = (standard ? 1 : 0) + (treatment ? 1 : 0) + (small ? 1 : 0);
        List<AbstractReflowable> pages = new ArrayList<AbstractReflowable>();

        if (standard) 
            pages.add(page("Standard Comparison Graphs", null,
                    new ComparisonPage1(loaded, protect), page++, total));
        
        if (treatment)
            pages.add(page("Treatment Comparison Graphs", loaded.get(0).getSubject(),
                    new ComparisonPage2(loaded, protect), page++, total));

        if (small)
            pages.add(page("Small Comparison Graphs", null,
                    new ComparisonPage(loaded, protect), page, total));

        return pages;
    }
    
    /**
     * Nothing to prepare; all page decisions are made from the full list in runReport.
     */
    @Override
    public void prepReport(Iterator<TestInfo> tests) {        
    }
	
    @Override
    public void runReport(Iterator<TestInfo> tests, OutputStream output) throws Exception {
        List<TestInfo> testList = new ArrayList<TestInfo>();
        while (tests.hasNext()) testList.add(tests.next());
        
        Paper paper = new Paper();
        paper.setSize(width, height);
        // The printable area is inset by the margin on every side, e.g. 612 - 72 = 540 points
        // wide.
        paper.setImageableArea(margins, margins, width - 2 * margins, height - 2 * margins);
        
        PageFormat pageFormat = new PageFormat();
        pageFormat.setPaper(paper);
        
        try {
        	PDFPrinter.print(PrintReflowable.getPageable(getReportPages(testList), pageFormat), output);
        } catch (IOException e) {
            // Wraps IOException from page building or printing in an unchecked exception.
            throw new RuntimeException("can't generate report", e);
        }	
    }
    
    @Override
    public void runReport(TestInfo tests, OutputStream output) throws Exception {
        // Every single-test call throws, since the comparison pages need a list of tests.
        throw new RuntimeException("Comparision reports require multiple tests.");
    }

	@Override
	public String getDescription() {
		return "T.O.V.A. Comparision Report";
	}

	@Override
	public String getExtension() {
		return ".pdf";
	}

	@Override
	public void setProtect(boolean protect) {
		this.protect = protect;
	}

}
