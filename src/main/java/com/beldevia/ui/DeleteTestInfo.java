package com.beldevia.ui;

import com.beldevia.data.SessionInfo;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;

import javax.swing.JOptionPane;

import org.hibernate.Session;

/**
 * A static helper class that provides a way to prompt users to delete
 * test sessions from the database.
 */
public class DeleteTestInfo {

    /**
     * Static method that pops up a message box asking if a test should
     * be deleted. If the answer is yes, this calls
     * {@link #deleteTest(SessionInfo)} to do the deletion.
     * @param test test to delete
     * @return <tt>true</tt> if the test was deleted or
     * <tt>false</tt> on cancel.
     */
    static public boolean confirm(SessionInfo test) {
        // The message reads the test's subject and date, so neither may be null here.
        int result = JOptionPane.showConfirmDialog
            (null, "Are you sure you want to delete "
             + test.getSubject().getName() + "'s test from "
             + test.getDate().getTime(),
             "Delete Test", JOptionPane.OK_CANCEL_OPTION);
        // Cancel or closing the dialog returns false and deletes nothing.
        if (result != JOptionPane.OK_OPTION) return false;
        deleteTest(test);
        return true;
    }

    /**
     * Delete the indicated test from the database. This is a
     * transactional method, so all queries will be linked to the
     * transaction in this call back.
     * @param test the test to be deleted from the database.
     */
    @Transactional
    private static void deleteTest(SessionInfo test) {
        Session session = TransactionalAspect.getCurrentSession();
        // Removes only this test. Its subject stays in the database.
        session.delete(test);
    }
}
