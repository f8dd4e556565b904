package com.beldevia.ui;

import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.hibernate.Session;

/**
 * This handler allows drag and drop to move a test from one subject
 * to another in the database. This class is a singleton--there is no
 * point creating multiple handlers, so use {@link #getInstance}.
 */
public class ReassignSubjectHandler extends TransferHandler {
    /**
     * Data flavor for moving sessions from one subject to another.
     */
    private static final DataFlavor SESSION_FLAVOR =
        new DataFlavor(SessionInfo.class, "session");
    /**
     * Transfer class for test data.
     */
    public class TransferSession implements Transferable {
        private final SessionInfo session;
        public TransferSession(SessionInfo session) {
            this.session = session;
        }
        /**
         * Only SESSION_FLAVOR is supported. Any other flavor throws UnsupportedFlavorException.
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return session;
        }
        public DataFlavor[] getTransferDataFlavors() {
            // A new array is returned on every call, so callers cannot alter a shared one.
            DataFlavor flavors[] = { SESSION_FLAVOR };
            return flavors;
        }
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(SESSION_FLAVOR);
        }
    }
    /**
     * Singleton instance for handling dragging session information
     * from one place in the program to another.
     */
    private final static ReassignSubjectHandler handler =
        new ReassignSubjectHandler();
    /**
     * Private, so getInstance is the only way to obtain a handler.
     */
    private ReassignSubjectHandler() { }

    /**
     * Get the singleton instance of this class.
     *
     * @return instance used to move test sessions from one subject
     * to another.
     */
    public static ReassignSubjectHandler getInstance() {
        return handler;
    }
    /**
     * Only tables backed by TestTableModel can start a drag, and only as MOVE. Any other
     * component, including a non-table caught by the failed cast, gets NONE.
     */
    public int getSourceActions(JComponent c) {
        try {
            JTable tests = (JTable) c;
            if (tests.getModel() instanceof TestTableModel)
                return MOVE;
        }  catch (ClassCastException e) {
            // must not be a table
        }
        return NONE;
    }

    /**
     * Carries the selected test of the source table. With several rows selected, getSelectedRow
     * gives the first one.
     */
    protected Transferable createTransferable(JComponent c) {
        try {
            JTable tests = (JTable) c;
            TestTableModel testModel =
                (TestTableModel) tests.getModel();
            SessionInfo session =
                testModel.getRow(tests.getSelectedRow());
            return new TransferSession(session);
        } catch (ClassCastException e) {
            // not transferable
        }
        // Returning null means no transfer is started.
        return null;
    }
    protected void exportDone(JComponent source, Transferable data, int action) {
        // The subject listeners are told only after a completed move. A copy or a cancelled drop
        // does nothing.
        if (action != MOVE) return;
        try {
            JTable tests = (JTable) source;
            TestTableModel testModel =
                (TestTableModel) tests.getModel();
            testModel.fireSubjectsChanged();
        } catch (ClassCastException e) {
            // no longer dealing with a table!
        }
    }
    /**
     * Drops are accepted only on tables backed by SubjectTableModel, and only when the data offers
     * SESSION_FLAVOR.
     */
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        try {
            JTable subjects = (JTable) comp;
            if (!(subjects.getModel() instanceof SubjectTableModel))
                return false;
        } catch (ClassCastException e) {
            // Should be a table
            return false;
        }
        for (DataFlavor flavor : transferFlavors)
            if (flavor.equals(SESSION_FLAVOR)) return true;
        return false;
    }

    /**
     * The destination is the row selected in the subjects table, and the user must confirm before
     * the test is reassigned.
     */
    public boolean importData(JComponent comp, Transferable t) {
        try {
            SessionInfo session =
                (SessionInfo) t.getTransferData(SESSION_FLAVOR);
            JTable subjects = (JTable) comp;
            SubjectTableModel subjectModel =
                (SubjectTableModel) subjects.getModel();
            SubjectInfo subject = subjectModel.getRow
                (subjects.getSelectedRow());
            String srcName = session.getSubject().getName();
            String testDate = DateFormat.getDateTimeInstance().format
                (session.getDate().getTime());
            String destName = subject.getName();
            int result = JOptionPane.showConfirmDialog
                (comp, 
                 "Are you sure you want to reassign the test of "
                 + srcName + " given on " + testDate + " to "
                 + destName + "?",
                 "Reassign Session", JOptionPane.YES_NO_OPTION);
            // Answering No or closing the dialog leaves the test with its old subject and returns
            // false.
            if (result == JOptionPane.YES_OPTION) {
                reassign(session, subject);
                return true;
            }
        }  catch (UnsupportedFlavorException e) {
            // pass...
        } catch (IOException e) {
            // pass
        } catch (ClassCastException e) {
            // pass
        }
        // A flavor, I/O or cast failure all report the import as not done.
        return false;
    }
    /**
     * Sets the new subject first, then update attaches the session object to this Hibernate
     * session so the change is written within the transaction.
     */
    @Transactional
    private void reassign(SessionInfo session, SubjectInfo subject) {
        Session s = TransactionalAspect.getCurrentSession();
        session.setSubject(subject);
        s.update(session);
    }
}
