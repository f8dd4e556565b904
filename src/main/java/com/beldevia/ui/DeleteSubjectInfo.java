package com.beldevia.ui;

import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;

import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * User interface and call back for deleting a SubjectInfo from the
 * database.
 */
public class DeleteSubjectInfo {

    /**
     * Static method that prompts the user to delete a subject's
     * information.  A message box pops up and asks if the subject
     * should be deleted.
     * @param subject the subject to be deleted.
     * @return <tt>true</tt> if the subject was deleted or
     * <tt>false</tt> on cancel.
     */
    public static boolean confirm(SubjectInfo subject) {
        int result = JOptionPane.showConfirmDialog
            (null, "Are you sure you want to delete " + subject.getName()
             + " and all their test data?",
             "Delete Subject", JOptionPane.OK_CANCEL_OPTION);
        // Cancel and closing the dialog both return false and leave the database untouched.
        if (result != JOptionPane.OK_OPTION) return false;
        deleteSubject(subject);
        return true;
    }

    /**
     * Delete a subject and all their test sessions from the database.
     * This is a transactional method, so all access to the database
     * is done in a transaction.
     * @param subject the subject to be deleted.
     */
    @Transactional
    private static void deleteSubject(SubjectInfo subject) {
        Session session = TransactionalAspect.getCurrentSession();
        // Locks the subject's row for update and attaches the subject to this Hibernate session
        // before its tests are read.
        session.lock(subject, LockMode.UPGRADE);
        List sessions = TransactionalAspect.query
            (SessionInfo.class, Restrictions.eq("subject", subject));
        // The tests refer to the subject through their "subject" property, so they are deleted
        // before the subject itself.
        for (Iterator i = sessions.iterator(); i.hasNext(); ) {
            SessionInfo s = (SessionInfo) i.next();
            session.delete(s);
        }
        session.delete(subject);
    }
}
