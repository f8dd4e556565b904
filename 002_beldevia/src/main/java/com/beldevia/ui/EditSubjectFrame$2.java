/*
 * Keeps the gender validity label in step with the gender value model. A null value flags an error
 * and any other value clears it.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class EditSubjectFrame$2 implements PropertyChangeListener
{
	final EditSubjectFrame frame;
	private final ValueModel genderModel;
	private final ValidityLabel genderChecker;

	EditSubjectFrame$2( EditSubjectFrame frame, final ValueModel genderValueModel, final ValidityLabel genderValidityLabel )
	{
		this.frame = frame;
		this.genderModel = genderValueModel;
		this.genderChecker = genderValidityLabel;
		// The initial call with a null event sets the label before the first change arrives.
		propertyChange(null);
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		// The event is ignored and the model is read directly, which is why a null event works.
		final Boolean value = (Boolean) this.genderModel.getValue();
		if( value == null ) this.genderChecker.flagError( "You must select a gender." );
		else                this.genderChecker.clearError();
	}
}
