/*
 * Runnable whose run method, marked @Transactional, just calls frame.saveNow().
 */
package com.beldevia.ui;

import com.beldevia.db.Transactional;

final class EditSubjectFrame$5 implements Runnable
{
	final EditSubjectFrame frame;

	EditSubjectFrame$5( EditSubjectFrame frame )
	{ this.frame = frame; }

	@Transactional
	public void run()
	{ frame.saveNow(); }
}
