/*
 * Background thread that saves one matching subject for a DeduplicateImportedSubjects owner. A
 * flag decides whether the subject's info replaces the stored info. Its owner field is
 * package-visible, so KeepSubjectInfoAction and ReplaceSubjectInfoAction can also reach the
 * owner's save method and imported subjects.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.util.ProgressDialog;

import javax.swing.SwingUtilities;

final class SaveSubjectThread extends Thread {
    final DeduplicateImportedSubjects owner;
    private final SubjectInfo matchingSubject;
    private final boolean replaceSubjectInfo;
    private final ProgressDialog dialog;

    SaveSubjectThread(final DeduplicateImportedSubjects subjects, final String name,
            final SubjectInfo matchingSubject, final boolean replaceSubjectInfo,
            final ProgressDialog dialog) {
        super(name);
        this.owner = subjects;
        this.matchingSubject = matchingSubject;
        this.replaceSubjectInfo = replaceSubjectInfo;
        this.dialog = dialog;
    }

    /**
     * Saves, recounts problems, then lowers the important-problem count. The progress dialog is
     * closed on the event thread afterwards, even if one of these steps fails.
     */
    public void run() {
        try {
            owner.save(matchingSubject, replaceSubjectInfo);
            owner.updateProblemCount(true);
            // The guard keeps the count from going negative: 3 becomes 2, while 0 stays 0.
            if (owner.importantProblemCount > 0) {
                owner.importantProblemCount--;
            }
        } finally {
            // done is posted to the event thread because Swing components belong there; an
            // exception from save still propagates after the post is made.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.done();
                }
            });
        }
    }
}
