/*
 * Builds a report page as a vertical stack of text blocks. The blocks are custom subject fields,
 * custom session fields and session comments, then an optional performance-validity note, then one
 * justified paragraph per pattern note, and finally a NothingBar. A vertical strut of 5 follows
 * each text block. The static hasNotes lets callers check beforehand whether any of these sources
 * has content.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;

/**
 * A page containing text description of response patterns and comments
 */
public class ResponsePatternsPage extends ReflowableBox {
    private static final Map<AttributedCharacterIterator.Attribute, Object> atts = new HashMap<>();
    private static final Map<AttributedCharacterIterator.Attribute, Object> bold = new HashMap<>();

    static {
        atts.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.PLAIN, 9));
        bold.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.BOLD, 9));
    }

    public ResponsePatternsPage(TestInfo test, Interpretation interpretation, boolean showPV) {
        SubjectInfo subject = test.getSubject();
        addSection("Custom subject information", customFields(subject.getCustomFields(),
                Prefs.getPrefs().getReportSubjectFields()));
        addSection("Custom session information", customFields(test.getCustomFields(),
                Prefs.getPrefs().getReportSessionFields()));
        addSection("Session comments", test.getComments());
        // The validity note is HTML, so it goes through TovaStyle.html, while pattern notes are
        // plain strings in the normal style.
        if (showPV) {
            add(new Text(TovaStyle.html(interpretation.getPerformanceValidityNote()).getIterator(),
                    Alignment.JUSTIFY));
            add(Box.createVerticalStrut(5));
        }

        for (String note : interpretation.getPatternNotes()) {
            add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(),
                    Alignment.JUSTIFY));
            add(Box.createVerticalStrut(5));
        }
        add(new NothingBar());
    }

    private void addSection(String title, String contents) {
        // Null or empty contents add neither text nor strut, so absent sections leave no gap.
        if (contents == null || contents.isEmpty()) {
            return;
        }
        // The builder starts in bold, so the title and colon are bold and only the contents switch
        // to normal.
        AttributedStringBuilder asb = new AttributedStringBuilder(TovaStyle.bold());
        asb.append(title).append(": ").append(contents, TovaStyle.normal());
        add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));
        add(Box.createVerticalStrut(5));
    }

    public static boolean hasNotes(TestInfo test, Interpretation interpretation) {
        // Any validity value not starting with "NA-" counts as content, even though the
        // constructor shows that note only when showPV is set.
        if (!interpretation.getPerformanceValidity().startsWith("NA-")) {
            return true;
        }
        if (!interpretation.getPatternNotes().isEmpty() ||
                test.getComments() != null && !test.getComments().isEmpty()) {
            return true;
        }
        if (!customFields(test.getSubject().getCustomFields(),
                Prefs.getPrefs().getReportSubjectFields()).isEmpty()) {
            return true;
        }
        if (!customFields(test.getCustomFields(),
                Prefs.getPrefs().getReportSessionFields()).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Output order follows the preference list, not the map. For example, with fields
     * ["Age","Site"], Age mapped to "" and Site to "X", Age is skipped and the result is "Site:
     * X".
     */
    private static String customFields(Map<FieldDef, String> custom, String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            // Keys are matched by name, and the break keeps only the first key with that name.
            for (FieldDef key : custom.keySet()) {
                if (key.getName().equals(field)) {
                    appendField(sb, field, custom.get(key));
                    break;
                }
            }
        }
        return sb.toString();
    }

    private static void appendField(StringBuilder sb, String field, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        // The four-space separator goes only between entries, so there is never a leading one.
        if (sb.length() > 0) {
            sb.append("    ");
        }
        sb.append(field).append(": ").append(value);
    }
}
