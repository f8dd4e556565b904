/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): the document
 * shown by the viewer.
 */
package com.qoppa.pdf;

public interface IPDFDocument {
    /** @return the outline root, whose children are the top-level bookmarks */
    Bookmark getRootBookmark();

    int getPageCount();
}
