/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): one entry of
 * a document's outline (bookmarks), built from the outline that Apache PDFBox reads.
 */
package com.qoppa.pdf;

import java.util.Vector;

import com.qoppa.pdfViewer.actions.Action;

public class Bookmark {
    private final String title;
    private final Vector<Bookmark> children = new Vector<Bookmark>();
    private final Vector<Action> actions = new Vector<Action>();

    public Bookmark(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @SuppressWarnings("rawtypes")
    public Vector getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public Bookmark getChildBookmarkAt(int index) {
        return children.get(index);
    }

    public void addChild(Bookmark child) {
        children.add(child);
    }

    /** @return the actions run when the bookmark is chosen (raw Vector, as the library has it) */
    @SuppressWarnings("rawtypes")
    public Vector getActions() {
        return actions;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    @Override
    public String toString() {
        return title;
    }
}
