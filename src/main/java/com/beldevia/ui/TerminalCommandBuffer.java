package com.beldevia.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of the commands sent from the {@link DeviceTerminal}, browsed with the up and down
 * keys. Browsing back from the newest entry keeps the text being typed, and browsing forward past
 * the newest entry brings it back. At either end the text is left as it is.
 */
public class TerminalCommandBuffer {
	private final List<String> commands = new ArrayList<String>();
	/** Position in the history; commands.size() means the text being typed. */
	private int position = 0;
	/** The text being typed when browsing started. */
	private String draft = "";

	public void add(String command) {
		commands.add(command);
		position = commands.size();
		draft = "";
	}

	public String getPrevious(String current) {
		if (position == 0)
			return current;
		if (position == commands.size())
			draft = current;
		return commands.get(--position);
	}

	public String getNext(String current) {
		if (position >= commands.size())
			return current;
		++position;
		return position == commands.size() ? draft : commands.get(position);
	}
}
