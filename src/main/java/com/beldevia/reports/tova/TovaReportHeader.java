/*
 * Builds a bordered header with the subject ID at the left and, in the centre column, the name and
 * birth date. When built from a test, it also shows the test kind, version, serial, sex, age and
 * test date and time. Built from a subject alone, the sex appears in parentheses beside the birth
 * date; built from a test, it moves to a second row next to the age. As a Transferable it offers
 * only string data: a tab-separated copy of the same fields, with a newline after each test row.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public class TovaReportHeader extends ReflowableBox implements Transferable {

    /**
     * Attribute maps for 9-point plain and bold text, passed to AttributedStringBuilder and
     * AttributedString.
     */
    private static final Map<AttributedCharacterIterator.Attribute, Object> atts = new HashMap<>();
    private static final Map<AttributedCharacterIterator.Attribute, Object> bold = new HashMap<>();

    static {
        atts.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.PLAIN, 9));
        bold.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.BOLD, 9));
    }

    /**
     * Medium-length date and short time formats for the default locale.
     */
    private static DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static DateFormat times = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * test stays null with the subject-only constructor, and both create and getTransferData
     * branch on it.
     */
    private TestInfo test = null;
    private SubjectInfo subject = null;

    public TovaReportHeader(SubjectInfo subject) {
        this.subject = subject;
        create();
    }

    public TovaReportHeader(TestInfo test) {
        this.test = test;
        // The subject comes from the test, so create needs the test to return one.
        this.subject = test.getSubject();
        create();
    }
    
    public void create() {
    	// An anonymous AbstractReflowable with a BorderLayout; the ID column goes WEST and
    	// everything else CENTER.
    	JComponent c = new AbstractReflowable(new BorderLayout()) {};
        c.setBorder(TovaStyle.getBorder());

        Box b = Box.createVerticalBox();
        b.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 6));
        AttributedStringBuilder asb = new AttributedStringBuilder("ID: ", atts);
        asb.append(Integer.toString(subject.getSubjectNumber()), bold);
        b.add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));
        c.add(b, BorderLayout.WEST);

        b = Box.createVerticalBox();
        b.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 3));

        // h is the current row: the name and birth date on the left, then glue that pushes
        // whatever follows to the right edge.
        Box h = Box.createHorizontalBox();

        asb = new AttributedStringBuilder(atts);
        asb.append(subject.getName(), bold);
        asb.append(" (");
        if (test == null) {
            asb.append(subject.isMale() ? "Male" : "Female").append(", ");
        }
        asb.append(dates.format(subject.getBirthDate().getTime()));
        asb.append(")");
        h.add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));

        h.add(Box.createHorizontalGlue());

        if (test != null) {
            asb = new AttributedStringBuilder(atts);
            // A format above 8 is labelled "Single", above 4 up to 8 "Short", and 4 or below gets
            // no prefix. A format of 6 on a visual test gives "Short Visual T.O.V.A.".
            if (test.getFormat() > 8) {
                asb.append("Single ", bold);
            } else if (test.getFormat() > 4) {
                asb.append("Short ", bold);
            }
            asb.append(test.isVisual() ? "Visual T.O.V.A." : "Auditory T.O.V.A.", bold);
            asb.append(" (v").append(test.getVersion());
            asb.append(" sn").append(test.getSerial());
            asb.append(")");
            h.add(new Text(asb.toAttributedString().getIterator(), Alignment.RIGHT));
            // The first row is added here and h is then replaced by the second row, which the add
            // after this block appends. Without a test, that later add appends the only row.
            b.add(h);

            h = Box.createHorizontalBox();
            h.add(new Text(new AttributedString(
                    (subject.isMale() ? "Male" : "Female") + " - " + test.ageString(), bold).getIterator(),
                    Alignment.LEFT));
            h.add(Box.createHorizontalGlue());
            h.add(new Text(new AttributedString(
                    dates.format(test.getDate().getTime()) +
                            " at " + times.format(test.getDate().getTime()),
                    atts).getIterator(), Alignment.RIGHT));
        }
        b.add(h);

        c.add(b, BorderLayout.CENTER);
        add(c);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only DataFlavor.stringFlavor is accepted, compared by identity with the shared constant.
        if (flavor == DataFlavor.stringFlavor) {
            return true;
        }
        return false;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.stringFlavor };
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Mirrors the on-screen text with tab-separated fields. A subject-only header yields ID,
        // name, sex and birth date on one line; a test header yields two lines.
        StringBuilder sb = new StringBuilder();
        sb.append("ID: ").append(subject.getSubjectNumber()).append('\t');
        sb.append(subject.getName()).append('\t');
        if (test == null) {
            sb.append(subject.isMale() ? "Male" : "Female").append('\t');
        }
        sb.append(dates.format(subject.getBirthDate().getTime())).append('\t');
        if (test != null) {
            if (test.getFormat() > 8) {
                sb.append("Single ");
            } else if (test.getFormat() > 4) {
                sb.append("Short ");
            }
            sb.append(test.isVisual() ? "Visual " : "Auditory ").append("T.O.V.A.").append('\t');
            sb.append("(v").append(test.getVersion()).append(" sn").append(test.getSerial()).append(")").append('\n');
            sb.append(subject.isMale() ? "Male" : "Female").append(" - ").append(test.ageString()).append('\t');
            sb.append(dates.format(test.getDate().getTime())).append(" at ")
              .append(times.format(test.getDate().getTime())).append('\n');
        }
        // trim drops the trailing newline left after the last test row.
        return sb.toString().trim();
    }

}
