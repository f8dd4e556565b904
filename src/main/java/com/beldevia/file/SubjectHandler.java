/*
 * Callback for subjects read from a file, plus a backup flag.
 */
package com.beldevia.file;

import com.beldevia.data.SubjectInfo;

public interface SubjectHandler {
	public void isBackup(boolean isBackup);
	void handleSubject(String source, SubjectInfo newSubject);
}
