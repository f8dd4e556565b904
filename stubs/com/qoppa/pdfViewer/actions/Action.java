/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): a bookmark
 * action. PDF outlines read here only go to a page, so an action holds the target page index.
 */
package com.qoppa.pdfViewer.actions;

public class Action {
    private final int pageIndex;

    public Action(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** @return zero-based index of the page this action goes to */
    public int getPageIndex() {
        return pageIndex;
    }
}
