/*
 * A Swing action that saves an image of one window as a PNG in the screenshot folder, named after
 * a stored class name, and then tells the user.
 */
package com.beldevia.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class TOVAWindowScreenshotAction extends AbstractAction
{
	private final String className;
	
	private final Window thisWindow;

	TOVAWindowScreenshotAction(String className, Window thisWindow)
	{
		this.className = className;
		this.thisWindow = thisWindow;
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		File file = new File(TOVAWindowHelper.getScreenshotPath(), "screenshot_" + this.className + ".png");
		Screenshot.snapFrameToFile(this.thisWindow, file);
		// The message hedges because this method never checks whether the snapshot call succeeded.
		JOptionPane.showMessageDialog(this.thisWindow, "Screenshot '" + file.getAbsoluteFile()
				+ "' has probably been created.", "Screenshot", JOptionPane.INFORMATION_MESSAGE);
	}
}
