/*
 * Turns the interpretation's pattern notes into a column of justified paragraphs in the normal
 * TOVA style, then closes the page with a NothingBar.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.text.AttributedString;

import javax.swing.Box;

public class ResponsePatternsPage extends ReflowableBox {
	public ResponsePatternsPage(TestInfo test, Interpretation interpretation) {
		for (String note : interpretation.getPatternNotes()) {
			add(new Text(new AttributedString(note, TovaStyle.normal())
					.getIterator(), Alignment.JUSTIFY));
			// A 5-pixel gap follows every note, the last one included, so it also separates the
			// final note from the bar.
			add(Box.createVerticalStrut(5));
		}
		add(new NothingBar());
	}
}
