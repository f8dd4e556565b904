package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class ResolveDuplicateSubjects extends JPanel {

  /** Build a panel for resolving one or more matches for a subject.
   */
  public ResolveDuplicateSubjects () {
    setLayout(new BorderLayout(10, 10));
  }

  /** Buttons added by the subclasses, shown below the subjects. */
  protected final Box buttonPanel = Box.createHorizontalBox();

  /** When selected, the chosen stored subject takes the information of the subject shown first. */
  protected final JCheckBox override = new JCheckBox("Replace the stored subject's information with this information");

  /**
   * Show a subject beside its possible matches. Each match gets a "Same Subject" button that passes
   * it to decide; the buttons in buttonPanel decide otherwise.
   */
  public void showProblem(final SubjectInfo subject, final List<SubjectInfo> matches) {
    removeAll();
    final JPanel grid = new JPanel(new GridLayout(0, matches.size() + 2, 10, 2));
    final String[] names = {null, "Subject number", "First name", "Last name", "Birth date", "Gender"};
    for (int row = 0; row < names.length; ++row) {
      final String value = getField(subject, row, "This subject");
      grid.add(getLabel(names[row], true, row == 0));
      grid.add(getLabel(value, true, row == 0));
      for (int i = 0; i < matches.size(); ++i) {
        final String other = getField(matches.get(i), row, "Stored subject " + (i + 1));
        grid.add(getLabel(other, other.equals(value), row == 0));
      }
    }
    grid.add(new JLabel());
    grid.add(new JLabel());
    for (final SubjectInfo match : matches) {
      grid.add(new JButton(new AbstractAction("Same Subject") {
        public void actionPerformed(ActionEvent e) {
          decide(match);
        }
      }));
    }
    final Box southPanel = Box.createVerticalBox();
    addLeft(southPanel, override);
    override.setSelected(false);
    addLeft(southPanel, buttonPanel);
    add(new JLabel("Is this subject the same as a subject already stored?"), BorderLayout.NORTH);
    final JPanel center = new JPanel(new BorderLayout());
    center.add(grid, BorderLayout.NORTH);
    add(center, BorderLayout.CENTER);
    add(southPanel, BorderLayout.SOUTH);
    revalidate();
    repaint();
  }

  /** Row 0 is the given header; the others are the shown fields of the subject. */
  private static String getField(final SubjectInfo subject, final int row, final String header) {
    switch (row) {
      case 0: return header;
      case 1: return String.valueOf(subject.getSubjectNumber());
      case 2: return subject.getFirstName() == null ? "" : subject.getFirstName();
      case 3: return subject.getLastName() == null ? "" : subject.getLastName();
      case 4: return subject.getBirthDate() == null ? "" : DateFormat.getDateInstance().format(subject.getBirthDate().getTime());
      default: return subject.isMale() ? "Male" : "Female";
    }
  }

  /** Called with the stored subject the user chose as the same one. */
  protected void decide(final SubjectInfo target) {
  }

  public static List<SubjectInfo> getMatchingSubjectsList(final SubjectInfo subject, final boolean allowSwappedNames) {
    final Junction j = getJunction(subject, allowSwappedNames);
    // Candidates must share birth date and sex. With both names, any one matching name is enough,
    // compared with ilike and no wildcards added; allowSwappedNames also matches each name in the
    // other field. With only a last name, that name must match. Otherwise birth date and sex alone
    // decide. A saved subject never matches itself.
    return DB.query(SubjectInfo.class,j);
  }

  public static Junction getJunction(final SubjectInfo subject, final boolean allowSwappedNames) {
    final Long id = subject.getId();
    final Calendar birthDate = subject.getBirthDate();
    final boolean male = subject.isMale();
    final String firstName = subject.getFirstName();
    final String lastName = subject.getLastName();
    final Junction j = Restrictions.conjunction()
      .add(birthDate == null ? Restrictions.isNull("birthDate") : Restrictions.eq("birthDate",birthDate))
      .add(Restrictions.eq("male",male));
    if(firstName != null && lastName != null) {
      if(allowSwappedNames)
        j.add(Restrictions.disjunction()
              .add(Restrictions.ilike("firstName",firstName))
              .add(Restrictions.ilike("lastName",lastName))
              .add(Restrictions.ilike("firstName",lastName))
              .add(Restrictions.ilike("lastName",firstName)));
      else
        j.add(Restrictions.disjunction()
              .add(Restrictions.ilike("firstName",firstName))
              .add(Restrictions.ilike("lastName",lastName)));
    } else
    if(lastName != null)
      j.add(Restrictions.ilike("lastName",lastName));
    if(id != null)
      j.add(Restrictions.not(Restrictions.idEq(id)));
    return j;
  }

  /** Get a label of a header or information field. Return an empty strut of label height if the value is null.
   * @return a JLabel with the value, underlined if it is a header, in bold red if it differs.
   */
  private Component getLabel(final String value,final boolean isSame,final boolean isHeader) {
    // A null value becomes a strut one text line high, so rows stay aligned across the three
    // columns.
    if(value == null)
      return(Box.createVerticalStrut((new JLabel("x")).getPreferredSize().height));
    String text = value.isEmpty() ? "&lt;none&gt;" : value;
    if(isHeader)
      text = "<html><u>"+text+"</u>";
    else if(!isSame)
      text = "<html><b><font color=red>"+text+"</font></b>";
    else if(value.isEmpty())
      text = "<html>"+text;
    return(new JLabel(text));
  }

  /** Build panels with the indicated information.
   * @param col 0 is field names.  Others is left and right sides.
   *   In each column, row 0 is header text.
   * @param btn 0 is imported subject.  Others is left and right sides.
   */
  public void buildSubjectPanels(final String col[][], final JButton btn[]) {
    // Clears earlier content so the panels can be rebuilt for another subject.
    removeAll();
    final Box labelPanel = Box.createVerticalBox();
    final Box col1Panel = Box.createVerticalBox();
    final Box col2Panel = Box.createVerticalBox();
    final Box southPanel = Box.createHorizontalBox();

    // The row count comes from col[1]. col[0] and col[2] need at least as many rows, and col[1]
    // entries must be non-null. "In database" in the left column counts as the same.
    for(int i=0;i<col[1].length;++i) {
      final boolean same = col[1][i].equals(col[2][i]) ||
      						col[1][i].equals("In database");
      addLeft(labelPanel,getLabel(col[0][i],true,i==0));
      addLeft(col1Panel,getLabel(col[1][i],same,i==0));
      addLeft(col2Panel,getLabel(col[2][i],same,i==0));
    }
    final JLabel l = new JLabel("These subjects are the");
    // Centres the caption against the button. For example, a 26 px button and a 16 px label give a
    // 5 px strut.
    final int dy = (btn[1].getPreferredSize().height - l.getPreferredSize().height)/2;
    if (dy > 0)
      labelPanel.add(Box.createVerticalStrut(dy));
    labelPanel.add(l);
    col1Panel.add(btn[1]);
    col2Panel.add(btn[2]);

    southPanel.add(new JLabel("The imported subject is"));
    southPanel.add(Box.createHorizontalStrut(10));
    southPanel.add(btn[0]);

    add(labelPanel,BorderLayout.WEST);
    add(col1Panel,BorderLayout.CENTER);
    add(col2Panel,BorderLayout.EAST);
    add(southPanel,BorderLayout.SOUTH);
    revalidate();
  }

  /**
   * Left alignment applies only to JComponents; other components are added as they are.
   */
  private static void addLeft(final Container container,final Component component) {
    container.add(component);
    if(component instanceof JComponent)
      ((JComponent)component).setAlignmentX(0.0f);
  }
}
