package com.beldevia.ui;

import com.beldevia.util.StatusListener;

import java.awt.event.ActionEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * Creates a button on the main screen that opens the status window
 * It also updates itself when the status of a pane is changed
 * 
 *
 */
public class StatusButton extends JButton implements StatusListener
{
	/**
	 * Null until addWorst is called; the Status action then opens the window without selecting a
	 * tab.
	 */
	WorstStatus worst = null;
	
	public static StatusButton get()
	{
		StatusButton b = new StatusButton()
		{
			{
				setAction(new AbstractAction("Status")
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						StatusPane sp = null;
						if (worst != null)
							sp = worst.getWorstPane();
						StatusWindow.showPaneInWindow(sp);
					}
				});
			}
		};
		// Starts as OUT_OF_ORDER until WorstStatus reports a status.
		b.setIcon(StatusListener.Status.OUT_OF_ORDER.getIcon());
		b.addWorst(StatusWindow.worst);
		return b;
	}
	
	public void addWorst(WorstStatus worst)
	{
		this.worst = worst;
		worst.addObserver(this);
	}
	
	public void update(Observable observable, Object arg)
	{
		// Only Status arguments change the icon; other notifications are ignored.
		if (arg instanceof StatusListener.Status)
		{
			StatusListener.Status s = (StatusListener.Status) arg;
			setIcon(s.getIcon());
		}
	}
}
