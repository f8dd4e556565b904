/*
 * Handles drag and drop that moves a test session from a test table onto a subject in a subject
 * table, then reassigns the session to that subject in the database. On the source side,
 * getSourceActions and createTransferable wrap the selected TestTableModel row in a
 * TransferSession. On the target side, canImport and importData accept it only on a
 * HierarchicalTable whose real model is a SubjectTableModel, ask the user to confirm, and call
 * reassign. exportDone then tells the source model that subjects changed. One shared instance
 * comes from getInstance, and a component of the wrong type is caught as a ClassCastException and
 * turns into NONE, null or false.
 */
package com.beldevia.ui;

import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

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

public class ReassignSessionHandler extends TransferHandler {

    /**
     * This data flavor is for transferring a single test session (as
     * {@code SessionInfo} object).
     */
    private static final DataFlavor SESSION_FLAVOR = new DataFlavor(SessionInfo.class, "session");

    /**
     * Offers exactly one flavor, SESSION_FLAVOR, and returns the wrapped SessionInfo for it;
     * asking for any other flavor throws UnsupportedFlavorException.
     */
    public class TransferSession implements Transferable {

        private final SessionInfo session;

        public TransferSession(SessionInfo session) {
            this.session = session;
        }

        @Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            } else {
                return session;
            }
        }

        @Override
		public DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] flavors = new DataFlavor[]{SESSION_FLAVOR};
            return flavors;
        }

        @Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(SESSION_FLAVOR);
        }
    }
    /**
     * The constructor is private, so every caller shares this single instance.
     */
    private static final ReassignSessionHandler handler = new ReassignSessionHandler();

    private ReassignSessionHandler() {
    }

    public static ReassignSessionHandler getInstance() {
        return handler;
    }

    @Override
    public int getSourceActions(JComponent c) {
        try {
            // A component that is not a JTable, or whose model is not a TestTableModel, ends at
            // NONE, so a drag can only start from a test table.
            JTable tests = (JTable) c;
            if (tests.getModel() instanceof TestTableModel) {
                return MOVE;
            }
        } catch (ClassCastException e) {
        }
        return NONE;
    }

    @Override
    @Transactional
    protected Transferable createTransferable(JComponent c) {
        try {
            JTable tests = (JTable) c;
            TestTableModel testModel = (TestTableModel) tests.getModel();
            // Only the session in the selected row is carried, so a drag moves one session at a
            // time.
            SessionInfo session = testModel.getRow(tests.getSelectedRow());
            return new TransferSession(session);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Clean up after moving a test.
     *
     * @param action the action on export completion
     */
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Swing reports NONE when the drop failed or importData returned false, for example when
        // the user answered No. The source is refreshed only after a completed move.
        if (action != MOVE) {
            return;
        }
        try {
            JTable tests = (JTable) source;
            TestTableModel testModel = (TestTableModel) tests.getModel();
            testModel.fireSubjectsChanged();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        try {
            // The drop target must be a HierarchicalTable whose real model is a SubjectTableModel;
            // anything else rejects the drop before the flavors are checked.
            HierarchicalTable subjects = (HierarchicalTable) comp;
            if (!(subjects.getRealModel() instanceof SubjectTableModel)) {
                return false;
            }
        } catch (ClassCastException e) {
            return false;
        }
        // The drop is accepted if any offered flavor equals SESSION_FLAVOR.
        for (DataFlavor flavor : transferFlavors) {
            if (flavor.equals(SESSION_FLAVOR)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional
    public boolean importData(JComponent comp, Transferable t) {
        try {
            SessionInfo session = (SessionInfo) t.getTransferData(SESSION_FLAVOR);
            HierarchicalTable subjects = (HierarchicalTable) comp;
            SubjectTableModel subjectModel = (SubjectTableModel) subjects.getRealModel();
            // The target subject is the table's selected row, not a row computed from the drop
            // point.
            SubjectInfo subject = subjectModel.getRow(subjects.getSelectedRow());
            String srcName = session.getSubject().getName();
            // A blank name falls back to the subject number; for example, name "" and number 12
            // gives "subject #12". The destination at 201 is handled the same way.
            if (srcName.length() == 0) {
                srcName = "subject #" + session.getSubject().getSubjectNumber();
            }
            // The session date is formatted in the default locale's date-time style for the
            // dialog.
            String testDate =
                    DateFormat.getDateTimeInstance().format(session.getDate().getTime());
            String destName = subject.getName();
            if (destName.length() == 0) {
                destName = "subject #" + subject.getSubjectNumber();
            }
            // With a null parent the dialog is not tied to any window; only YES reassigns, while
            // NO or closing the dialog falls through to false.
            int result = JOptionPane.showConfirmDialog(null,
                    "Are you sure you want to reassign the test of "
                    + srcName + " given on " + testDate + " to " + destName + "?", "Reassign Session",
                    JOptionPane.YES_NO_OPTION
            );
            if (result == JOptionPane.YES_OPTION) {
                reassign(session, subject);
                return true;
            }
        } catch (UnsupportedFlavorException | IOException | ClassCastException e) {
        }
        return false;
    }

    @Transactional
    private void reassign(SessionInfo session, SubjectInfo subject) {
        // The subject is set on the entity before update, so the state handed to the current
        // Hibernate session already holds the new subject.
        Session s = DB.getCurrentSession();
        session.setSubject(subject);
        s.update(session);
    }
}
