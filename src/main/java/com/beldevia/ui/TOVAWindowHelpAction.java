/*
 * A Swing action, titled by its caller, that opens the manual at the help entry matching a stored
 * name.
 */
package com.beldevia.ui;

import com.beldevia.util.ContextualHelp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TOVAWindowHelpAction extends AbstractAction
{
	private final String className;

	TOVAWindowHelpAction(String title, String className)
	{
		super(title);
		this.className = className;
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// valueOf throws if no ContextualHelp constant has exactly this name, and that case
			// ends in the error dialog below.
			ManualFrame.findContextualHelp(ContextualHelp.valueOf(this.className));
		} catch (Exception ex)
		{
			new ErrorDialog("No online help is currently available" + " for this window (" + this.className + ").");
		}
	}
}
