/*
 * Menu action that opens the update wizard for its monitor and brings an already visible wizard
 * window to the front instead of opening another.
 */
package com.beldevia.ui;

import com.beldevia.util.UpdateMonitor;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class InstallAction extends SingletonFrame
{
	private Window window = null;
	private UpdateMonitor updater;
	
	public InstallAction(UpdateMonitor u)
	{
		super("", TFrame.class);
		updater = u;
	}	
	
	@Override
	public synchronized void actionPerformed(ActionEvent e)
	{
		if (window != null) {
			if (window.isVisible()) {
				window.toFront();
				return;
			} else {
				window = null;
			}
		}
		
		window = FileViewerFrame.showUpdateWizard(updater);
		window.addWindowListener(close);
	}

}
