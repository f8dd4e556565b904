package com.beldevia.util;

import java.net.URL;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * StatusListener is just an update function to send status icons
 *
 * To add a new status object just add it here
 */
public interface StatusListener extends Observer {

	public enum Status {
		/**
		 * The second value is the priority. raisePriorityTo keeps whichever has the smaller
		 * number, e.g. WARNING(15) against CHECKING(40) gives WARNING. On a tie it returns the
		 * argument.
		 */
		ERROR("Light Red Round 16 h p.png",10),
		WARNING("Light Yellow Round 16 h p.png",15),
		ALL_GOOD("Light Green Round 16 h p.png",25),
		DISABLED("Light White Round 16 h p.png",30),
		CHECKING("Light Blue Round 16 h p.png", 40),
		OUT_OF_ORDER("Light Black Round 16 h p.png", 45);

		
		private final Icon icon;
		private final int priority;

		private Status(String smallIconPath, int priorityValue) {
			// Resolved relative to this interface's package, so the icon files must sit beside it.
			URL imgURL = StatusListener.class.getResource(smallIconPath);
			icon = new ImageIcon(imgURL);
			
			priority = priorityValue;
		}

		public Icon getIcon() { return icon; }
		public int getPriority() { return priority; }
		
		public Status raisePriorityTo(Status proposition) {
			return priority < proposition.priority ? this : proposition;
		}
		
	};
}
