/*
 * Saves the subject and leaves the frame open. It turns the close-after-save flag off, then hands
 * the bean's id to frame.saveSubject together with the current birth-date, gender and name values
 * and the optional id model value.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SubjectInfo;

import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;

final class EditSubjectFrame$3 extends AbstractAction
{
	final EditSubjectFrame frame;
	private final ValueModel birthDateModel;
	private final ValueModel genderModel;
	private final BufferedValueModel nameModel;

	EditSubjectFrame$3( EditSubjectFrame frame, final String string, final ValueModel birthDateModel, 
			final ValueModel genderModel, final BufferedValueModel nameModel )
	{
		super(string);
		this.frame = frame;
		this.birthDateModel = birthDateModel;
		this.genderModel = genderModel;
		this.nameModel = nameModel;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The flag is set before saveSubject is called so it is already in place during that call.
		frame.setCloseAfterSave( false );
		final SubjectInfo si = (SubjectInfo)frame.getPresentationModel().getBean();
		// When idModel is null, null is passed as the last argument. The casts throw
		// ClassCastException if a model holds a value of another type.
		frame.saveSubject(
			si.getId(),
			(Calendar)this.birthDateModel.getValue(),
			(Boolean)this.genderModel.getValue(),
			(String)this.nameModel.getValue(),
			frame.idModel == null? null : (Integer) frame.idModel.getValue() );
	}
}
