package com.beldevia.db;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;

/**
 * An interface that when implemented by a listener will
 * notify itself when changes occur either when subjects are
 * added that the program as a whole may be interested in.
 */
public interface SubjectTestListener
{

	/**
	 * Broad change notices for when the affected rows can't be told apart. SessionQueryModel
	 * reloads its whole list on these.
	 */
	public void fireSubjectsChanged();

	public void fireTestsChanged(SubjectInfo subject);

	/**
	 * When a subject is added to the SubjectDatabase
	 * this gets called.
	 */
	public void fireSubjectAdded(SubjectInfo subject);


	/**
	 * When a subject is removed to the SubjectDatabase
	 * this gets called.
	 */
	public void fireSubjectDeleted(SubjectInfo subject);

	/**
	 * When a subject is changed this gets called
	 */
	public void fireSubjectChanged(SubjectInfo subject);

	/**
	 * When a session is added to the SubjectDatabase
	 * this gets called.
	 */
	public void fireTestAdded(TestInfo session);


	/**
	 * When a session is removed to the SubjectDatabase
	 * this gets called.
	 */
	public void fireTestDeleted(TestInfo session);

	/**
	 * When a session is changed this gets called
	 */
	public void fireTestChanged(TestInfo session);
}
