/*
 * Prints reflowable components, one per page. getPageable wraps a sequence of pages as a Pageable
 * that walks the sequence forward as pages are requested. Each request yields a PrintReflowable
 * that sizes, lays out and paints its single page into the printer's Graphics.
 */
package com.beldevia.reports.layout;

import com.beldevia.util.IterableOnce;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Collection;
import java.util.Iterator;

public class PrintReflowable<T extends Component & Reflowable> implements Printable {
    private final T page;

    public static <T extends Component & Reflowable> Pageable getPageable(Collection<T> allPages, PageFormat pageFormat) {
        return getPageable(allPages,pageFormat,allPages.size());
    }

    public static <T extends Component & Reflowable> Pageable getPageable(Iterator<T> allPages, PageFormat pageFormat) {
        // With an iterator, the page count is unknown and is reported as -1.
        return getPageable(new IterableOnce<T>(allPages),pageFormat,-1);
    }


    public static <T extends Component & Reflowable> Pageable getPageable(final Iterable<T> allPages, final PageFormat pageFormat, final int pageCount) {
        return new Pageable() {
            // Starting above any index forces the first advanceTo to create the iterator.
            private int currentPageIndex = Integer.MAX_VALUE;
            private Iterator<T> pages;
            private T currentPage;

            public int getNumberOfPages() {
                return pageCount;
            }

            private void advanceTo(int pageIndex) throws IndexOutOfBoundsException {
                // Asking for an earlier page restarts from a fresh iterator: after page 2, a
                // request for page 1 resets to -1 and steps forward twice. Running out of pages
                // throws IndexOutOfBoundsException.
                if (currentPageIndex > pageIndex) {
                    pages = allPages.iterator();
                    currentPageIndex = -1;
                }
                while (currentPageIndex < pageIndex) {
                    if (!pages.hasNext())
                        throw new IndexOutOfBoundsException("no such page "+pageIndex);
                    currentPage = pages.next();
                    ++currentPageIndex;
                }
            }

            public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
                advanceTo(pageIndex);
                return pageFormat;
            }

            public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
                advanceTo(pageIndex);
                return new PrintReflowable<T>(currentPage);
            }
        };
    }

    public PrintReflowable(T page) {
        this.page = page;
    }

    /**
     * pageIndex is not used; each instance prints the page it was built with, after shifting the
     * origin to the imageable area.
     */
    public int print(Graphics _graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Graphics graphics = _graphics;
        graphics.translate((int)pageFormat.getImageableX(),(int)pageFormat.getImageableY());
        int width = (int)pageFormat.getImageableWidth();
        page.setSize(width,(int)pageFormat.getImageableHeight());
        // The font render context is set before the target width and validation, so layout
        // measures text with the printer's context.
        LayoutUtils.setFontRenderContext(((Graphics2D)graphics).getFontRenderContext(),page);
        page.setTargetWidth(width);
        page.validate();
        page.paint(graphics);
        return PAGE_EXISTS;
    }
}
