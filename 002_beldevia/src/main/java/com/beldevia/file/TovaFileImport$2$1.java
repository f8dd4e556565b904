/*
 * Status-update task that, when run, calls setStatus with the file's name and the importer's
 * access$2 value as read at run time, not when the task was queued.
 */
package com.beldevia.file;

import java.io.File;

final class TovaFileImport$2$1 implements Runnable {
	final TovaFileImport$2 owner;
	private final File file;

	TovaFileImport$2$1(TovaFileImport$2 importer, File file) {
		owner = importer;
		this.file = file;
	}

	public void run() {
		TovaFileImport.access$1(owner.importer).setStatus(file.getName(),
				TovaFileImport.access$2(owner.importer));
	}
}
