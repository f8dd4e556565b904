package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Calendar;
import java.util.List;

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
      .add(Restrictions.eq("birthDate",birthDate))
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
