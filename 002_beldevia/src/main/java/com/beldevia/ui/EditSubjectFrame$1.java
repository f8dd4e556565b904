/*
 * Checks the subject's birth-date field and reports the result on a validity label. The error is
 * flagged unless the parsed date gives an age from 3.5 to 125 years. verify always returns true,
 * so focus is never held in the field and the label alone shows the problem.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

final class EditSubjectFrame$1 extends InputVerifier
{
	final EditSubjectFrame frame;
	private final ValidityLabel birthDateChecker;
	private final JTextField birthField;

	EditSubjectFrame$1( EditSubjectFrame frame, final ValidityLabel validityLabel, final JTextField jTextField )
	{
		super();
		this.frame = frame;
		this.birthDateChecker = validityLabel;
		this.birthField = jTextField;
		// Calling verify once here sets the label's state before the user types anything.
		verify(null);
	}

	public boolean verify(JComponent input)
	{
		// This generic error is flagged first and stays only if the field has no formatter,
		// because every path inside the branch below replaces it.
		this.birthDateChecker.flagError( "You must enter a valid date." );
		final JFormattedTextField ftf = (JFormattedTextField)this.birthField;
		final JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
		if ( formatter != null )
		{
			final String text = ftf.getText();
			try
			{
				final double years = SubjectInfo.getAge(new GregorianCalendar(), (Calendar)formatter.stringToValue(text));
				// Both bounds are inclusive: an age of exactly 3.5 or 125 clears the error, while
				// 3.4 flags it.
				if ( years < 3.5 || years > 125 )
					this.birthDateChecker.flagError( "The subject must be between 3.5 and 125 years of age. Please verify the birth date." );
				else
					this.birthDateChecker.clearError();
			}
			catch ( ParseException e )
			{ this.birthDateChecker.flagError( "This date was not recognized. Please enter a valid date." ); };
		}
		return true;
	}
}
