package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;

/**
 * This class presents a GUI interface for changing test subject data.
 */
public class EditSubjectFrame extends TFrame
{
	public EditSubjectFrame( final SubjectInfo subject )
	{
		// A null birth date means a subject not yet entered, so the title reads "New Subject".
		super(subject.getBirthDate()==null? "New Subject" : "Edit Subject");

		// Unlike the dialog, the frame passes true as the third panel argument.
		getContentPane().add( new EditSubjectPanel(this,subject,true) );

		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
