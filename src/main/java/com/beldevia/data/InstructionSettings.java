package com.beldevia.data;

import java.util.Locale;

/**
 * Settings for the test instructions: language and whether instruction audio is played.
 */
public class InstructionSettings extends BoundBean
{

	private Locale locale;

	private boolean noInstructionAudio;

	private boolean changedFromDefaults;

	public InstructionSettings()
	{
		// Defaults come from the system preferences, and the settings count as unchanged until a
		// setter runs.
		SystemPrefs prefs = SystemPrefs.get();
		locale = prefs.getInstructionsLocale();
		noInstructionAudio = prefs.getQuiet();
		changedFromDefaults = false;
	}

	/**
	 * Returns the instructionsLocale.
	 * 
	 * @return Locale
	 */
	public Locale getInstructionsLocale()
	{
		return locale;
	}

	/**
	 * Sets the instructionsLocale.
	 * 
	 * @param l The instructionsLocale to set
	 */
	@FirePropertyChange
	public void setInstructionsLocale(Locale l)
	{
		// Setting the same locale again returns early, so the changed flag stays as it was.
		if (locale.equals(l))
		{
			return;
		}
		locale = l;
		changedFromDefaults = true;
	}

	/**
	 * Getter for property noInstructionAudio.
	 * 
	 * @return Value of property noInstructionAudio.
	 */
	public boolean isQuiet()
	{
		return noInstructionAudio;
	}

	/**
	 * Setter for property noInstructionAudio.
	 * 
	 * @param quiet New value of property noInstructionAudio.
	 */
	@FirePropertyChange
	public void setQuiet(boolean quiet)
	{
		noInstructionAudio = quiet;
		// Unlike the locale setter, this marks the settings changed even when the value is the
		// same.
		changedFromDefaults = true;
	}

	/**
	 * Getter for property changed.
	 * 
	 * @return Value of property changed.
	 */
	public boolean isChanged()
	{
		return changedFromDefaults;
	}

	/**
	 * Setter for property changed.
	 * 
	 * @param changed New value of property changed.
	 */
	@FirePropertyChange
	public void setChanged(boolean changed)
	{
		changedFromDefaults = changed;
	}


}
