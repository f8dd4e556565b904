/*
 * Shows a modal dialog in which the user decides whether a subject matches a stored subject. Their
 * other choices are to create a new subject or to cancel. `selectSubject` finds candidates that
 * share the subject's birth date and sex and have a matching name, and shows them in a table. The
 * buttons can replace that list with a general subject query, pick the selected row, or open the
 * new-subject editor. The chosen subject is left in a field that `selectSubject` reads once the
 * modal dialog closes.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.IndirectListModel;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;
import com.beldevia.db.SubjectQueryModel;
import com.beldevia.db.Transactional;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/** Dialog for choosing a subject. */
public class MatchSubjectFrame extends JDialog {

    private static final int tableButtonWidth = 90;

    private final static Border TABLE_BORDER = BorderFactory
            .createCompoundBorder(BorderFactory
                    .createEmptyBorder(10, 20, 10, 10), BorderFactory
                    .createEtchedBorder());

    /**
     * Backs the table; the "Different Subject" button swaps its content from the candidate list to
     * a query model.
     */
    private final IndirectListModel<SubjectInfo> othersModel = new IndirectListModel<SubjectInfo>();

    /**
     * Stays null unless "Select Subject" or a completed new-subject edit sets it, so closing the
     * dialog any other way yields null.
     */
    private SubjectInfo selectedSubject;

    /**
     * Private, so the dialog is built only through `selectSubject`, which reads the result.
     */
    private MatchSubjectFrame(final JFrame parent, final SubjectInfo subject, final List<SubjectInfo> matchers) {
        super(parent, "Find subject for test", true);

        Box tables, b, buttons;
        JPanel p;
        JLabel l;
        JButton match, btn;

        add(tables = Box.createVerticalBox());
        tables.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tables.setAlignmentX(LEFT_ALIGNMENT);

        p = new JPanel(new BorderLayout());
        p = new JPanel(new BorderLayout());
        p.add(l = new JLabel("the same as the existing subject:"),
                BorderLayout.WEST);
        l.setAlignmentX(LEFT_ALIGNMENT);
        p.setAlignmentX(LEFT_ALIGNMENT);
        tables.add(p, BorderLayout.CENTER);

        // With no candidates the table starts on the general subject query instead of an empty
        // list.
        if (matchers != null && matchers.size() > 0)
            othersModel.setList(matchers);
        else
            othersModel.setListModel(new SubjectQueryModel());

        p = new JPanel(new BorderLayout());
        p.setBorder(TABLE_BORDER);
        // Columns follow the user's preferences
        final Prefs prefs = Prefs.getPrefs();
        // Column set and widths come from the preferences object, and the column set is tracked
        // through a property adapter.
        final CustomTableModel othersTableModel = new CustomTableModel<SubjectInfo>(
                othersModel, new PropertyAdapter(prefs, "subjectColumns"), prefs
                        .getSubjectColumnWidths());
        final JTable others = new JTable(othersTableModel,
                othersTableModel.getColumnModel());
        final JTableHeader th;
        p.add(th = others.getTableHeader(), BorderLayout.NORTH);
        // The empty right border of `tableButtonWidth` pixels keeps a strip clear beside the rows.
        others.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
                tableButtonWidth));
        others.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        th.setAlignmentX(LEFT_ALIGNMENT);
        others.setAlignmentX(LEFT_ALIGNMENT);
        p.add(new JScrollPane(others), BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        tables.add(p, BorderLayout.CENTER);

        b = Box.createHorizontalBox();
        b.add(l = new JLabel("or is this a new, different subject?"),
                BorderLayout.WEST);
        l.setAlignmentX(LEFT_ALIGNMENT);
        b.setAlignmentX(LEFT_ALIGNMENT);
        tables.add(b, BorderLayout.CENTER);

        buttons = Box.createHorizontalBox();
        buttons.add(match = new JButton(new AbstractAction("Select Subject") {

            public void actionPerformed(final ActionEvent e) {
                // With no row selected the click does nothing and the dialog stays open.
                if (others.getSelectedRow() < 0)
                    return;
                // The view row index is used directly as the index into `othersModel`.
                selectedSubject = othersModel.getElementAt(others
                        .getSelectedRow());
                dispose();
            }

        }));
        match.setAlignmentX(LEFT_ALIGNMENT);
        buttons.add(btn = new JButton(new AbstractAction("Different Subject") {

            @Transactional
            public void actionPerformed(final ActionEvent e) {
                // Replaces the candidate list with the general query and leaves the dialog open
                // for the user to pick from it.
                othersModel.setListModel(new SubjectQueryModel());
            }

        }));
        btn.setAlignmentX(LEFT_ALIGNMENT);
        buttons.add(btn = new JButton(new AbstractAction("New Subject") {

            public void actionPerformed(final ActionEvent e) {
                // The editor starts with the subject's own data. A null result from the
                // new-subject dialog keeps this dialog open.
                selectedSubject = EditSubjectDialog.newSubject(MatchSubjectFrame.this, subject);
                if (selectedSubject != null)
                    dispose();
            }

        }));
        btn.setAlignmentX(LEFT_ALIGNMENT);
        buttons.add(btn = new JButton(new DisposeAction(this, "Cancel")));
        btn.setAlignmentX(LEFT_ALIGNMENT);

        buttons.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 0));
        buttons.setAlignmentX(LEFT_ALIGNMENT);
        tables.add(buttons);

        final JLabel progress = new JLabel();
        tables.add(progress, BorderLayout.SOUTH);
        progress.setAlignmentX(LEFT_ALIGNMENT);

        // Sizing by `pack` must come first. Passing null to `setLocationRelativeTo` then centers
        // the dialog on the screen.
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * The subject's own id is passed, so the subject itself never appears among its candidates.
     */
    public static List<SubjectInfo> candidateMatches(final SubjectInfo s) {
        return candidateMatches(s.getId(), s.getBirthDate(), s.isMale(), s
                .getFirstName(), s.getLastName());
    }

    /**
     * Retrieve a list of subjects with a matching birth date and sex, and
     * either a first or last name case-insensitive match.
     * 
     * @param id
     *            the id to exclude from the list. Set to null to not filter.
     * @return list matching given criteria.
     */
    public static List<SubjectInfo> candidateMatches(final Long id,
            final Calendar birthDate, final boolean male, final String firstName,
            final String lastName) {

        // Birth date and sex must both match; a null birth date matches only subjects whose birth
        // date is also null.
        final Junction j = Restrictions.conjunction().add(
                birthDate == null ? Restrictions.isNull("birthDate") : Restrictions.eq("birthDate", birthDate)).add(
                Restrictions.eq("male", male));

        // With both names given, a subject qualifies if either name matches. For example, first
        // "ann" and last "lee" match a subject named "Ann Park". With only a last name, that name
        // must match; with only a first name, no name filter is added.
        if (firstName != null && lastName != null) {
            // `ilike` is given the names without wildcards, so each is a whole-value,
            // case-insensitive match: "lee" matches "Lee" but not "Leeds".
            j.add(Restrictions.disjunction().add(
                    Restrictions.ilike("firstName", firstName)).add(
                    Restrictions.ilike("lastName", lastName)));
        } else {
            if (lastName != null)
                j.add(Restrictions.ilike("lastName", lastName));
        }

        if (id != null)
            j.add(Restrictions.not(Restrictions.idEq(id)));

        // The criteria built above go to `DB.query`, and its list of `SubjectInfo` results is
        // returned as is.
        return DB.query(SubjectInfo.class, j);
    }

    /**
     * Shows a fixed list of subjects in five columns: number, last name, first name, gender and
     * birth date.
     */
    public class SimpleSubjectTableModel extends AbstractTableAdapter<SubjectInfo> {

        public SimpleSubjectTableModel(final List<SubjectInfo> subjects) {
            super(new ArrayListModel<SubjectInfo>(subjects), new String[] { "#",
                    "Last", "First", "Gender ", "Birth Date" });
        }

        @Override
        public Object getValueAt(final int row, final int col) {
            final SubjectInfo tt = getRow(row);
            switch (col) {
            case 0:
                return tt.getSubjectNumber();
            case 1:
                return tt.getLastName();
            case 2:
                return tt.getFirstName();
            case 3:
                // The boolean sex flag is shown as a word.
                return tt.isMale() ? "Male" : "Female";
            case 4:
                // Birth dates use the default locale's short date format.
                return DateFormat.getDateInstance(DateFormat.SHORT)
                        .format(tt.getBirthDate().getTime());
            default:
                break;
            }
            // Any column index outside 0 to 4 yields null.
            return null;
        }
    }

    @Transactional
    public static SubjectInfo selectSubject(final JFrame owner,
            final SubjectInfo subject) {
        // The candidate query runs before the dialog is built, so the table opens on matches
        // already loaded.
        final MatchSubjectFrame d = new MatchSubjectFrame(owner, subject,
                candidateMatches(subject));
        // The dialog is modal, so this call blocks until it is disposed. The field read next then
        // holds the user's choice, or null.
        d.setVisible(true);
        return d.selectedSubject;
    }
}
