package com.beldevia.reports;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.PrintReflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.ReportPage;
import com.beldevia.reports.tova.ComparisonPage;
import com.beldevia.reports.tova.ComparisonPage1;
import com.beldevia.reports.tova.TovaBanner;
import com.beldevia.reports.tova.TovaReportFooter;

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

public class TovaComparisonReport implements ReflowableReport
{
    private boolean protect;

    public TovaComparisonReport()
    {
        // Subjects are hidden if either the admin or the user preference asks for it. setProtect
        // overrides this later.
        protect = AdminPrefs.getPrefs().getHideSubjects() || Prefs.getPrefs().getHideSubjectsOnReport();
     }
    
    /**
     * Takes a component and formats a page for it identified with the title argument.
     * @param title the page title
     * @param contents the content of the page
     * @param pageNumber index of the page within the report
     * @param pageTotal total number of pages in the report
     * @return the formatted page
     */
    private static AbstractReflowable page (String title, Component contents, int pageNumber, int pageTotal)
    {
        ReportPage page = new ReportPage(title);
        Container topBox = new ReflowableBox();
        topBox.add(new TovaBanner(title));
        topBox.add(Box.createVerticalStrut(5));
        page.add(topBox, BorderLayout.NORTH);
        page.add(contents);
        TovaReportFooter footer = new TovaReportFooter(pageNumber, pageTotal);
        footer.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        page.add(footer, BorderLayout.SOUTH);
        return page;
    }
    
    /**
     * Determines whether all tests have the same format. mixed format reports skip the standard comparison pages.
     * @param tests the tests to check
     * @return true if every test is on the same side of format 4
     */
    private static boolean sameFormat (List<TestInfo> tests)
    {
        // tests.get(0) throws on an empty list. Formats are grouped as above or not above 4, so a
        // mix of 3 and 6 returns false.
        boolean child = tests.get(0).getFormat() > 4;
        for (TestInfo test : tests)
            if (child != test.getFormat() > 4)
                return false;
        return true;
    }
    
    @Override
    public List<AbstractReflowable> getReportPages (List<TestInfo> loadedTests) throws IOException
    {
        // Arguments are evaluated left to right. With a same-format set, the first page gets 1 of
        // 2 and the second gets 2 of 2. Otherwise the single page is 1 of 1.
        int pageNumber = 1, pageTotal = 1;
        List<AbstractReflowable> pages = new ArrayList<AbstractReflowable>();
        if (sameFormat(loadedTests))
            pages.add(page("Standard Comparison Graphs", new ComparisonPage1(loadedTests, protect), pageNumber++, ++pageTotal));
        pages.add(page("Small Comparison Graphs", new ComparisonPage(loadedTests, protect), pageNumber, pageTotal));
        return pages;
    }

    @Override
    public void prepReport (Iterator<TestInfo> iter)
    {}
    
    @Override
    public void runReport (Iterator<TestInfo> iter, OutputStream stream) throws Exception
    {
        // The iterator is fully drained, since the page layout needs the whole list at once.
        List<TestInfo> loadedTests = new ArrayList<TestInfo>();
        while (iter.hasNext())
            loadedTests.add(iter.next());
        
        Paper paper = new Paper();
        // At 72 points per inch, this is 8.5 by 11 inches. The 36-point offsets leave half-inch
        // margins: 612 - 72 = 540 and 792 - 72 = 720.
        paper.setSize(612, 792);
        paper.setImageableArea(36, 36, 540, 720);
        PageFormat page = new PageFormat();
        page.setPaper(paper);
        
        try
        {
            PDFPrinter.print(PrintReflowable.getPageable(getReportPages(loadedTests), page), stream);
        }
        catch(IOException e)
        {
            // Any IOException from layout or printing reaches the caller as a RuntimeException
            // carrying it as the cause.
            throw new RuntimeException("can't generate report", e);
        }
    }

    @Override
    public String getDescription ()
    {
        return "T.O.V.A. Comparision Report";
    }

    @Override
    public String getExtension ()
    {
        return ".pdf";
    }

    @Override
    public void setProtect (boolean protect)
    {
        this.protect = protect;
    }
}
