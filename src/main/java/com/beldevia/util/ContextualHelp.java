/*
 * Maps each help topic constant to a display title, and toString returns that title, so wherever a
 * constant is turned into text its title appears, not its identifier. The indentation only groups
 * the topics for the reader; the enum stores no parent-child link, and ordinal() simply follows
 * this flat list. Several constants share one title, so a title does not identify a single
 * constant.
 */
package com.beldevia.util;

public enum ContextualHelp
{
	/**
	 * Declaration order sets ordinal() and values() order; the nesting shown by indentation is not
	 * kept anywhere at runtime.
	 */
	GETTING_STARTED("Getting Started"),
	InstallingTova("Installing the T.O.V.A."),
		InstallHardware("Installing the T.O.V.A. Hardware"),
			InstallMac("Installing the T.O.V.A. 7.3 on Macintosh"),
			InstallWin("Installing the T.O.V.A. 8 on Windows"),
			UninstallMac("Uninstalling the T.O.V.A. 8 on a Mac"),
			UninstallWin("Uninstalling the T.O.V.A. 8 in Windows"),
	ReferencePart("Reference"),
		BootCD("Using the T.O.V.A. 8 Boot CD"),
		BiosBootSection("Modifying Boot Order in the PC BIOS"),
		CheckUSBDeviceFrame("Check T.O.V.A. Hardware dialog"),
		ManualFirmwareUpdate("Manual Firmware Update"),
		Compare("Comparison Report"),
		EditSession("Edit Session Information"),
		SessionLaunchOptions("Session Launch Options"),
		SubjectsFrame("The Main Window"),
		MicroswitchReplace("Replacing the T.O.V.A. Microswitch"),
		TovaModes("T.O.V.A. Modes"),
		RunAsAdministrator("Running the T.O.V.A. as an Administrator"),
		Service("T.O.V.A. PTE activation service"),
		TroubleshootingCalibration("Troubleshooting Hardware Calibration"),
		TroubleHardware("Troubleshooting T.O.V.A. Hardware"),
		DriverProblems("Fixing the T.O.V.A. hardware drivers"),
		TroubleSoftware("Troubleshooting T.O.V.A. Software"),
		Report("The Forms of the T.O.V.A. Report"),
	UsingPart("Using the T.O.V.A. 8"),
		AdministerTest("Administering the T.O.V.A. Test"),
			NewSubject("Creating a new subject"),
			SelectSubject("Selecting an existing subject"),
			NewSession("Entering test session information"),
			tova_sessions("The T.O.V.A. test session"),
			TestInstructions("Test instructions"),
		BackupDatabase("Backing up the T.O.V.A. Database"),
		ExportFrame("Exporting T.O.V.A. data"),
		Import("Importing 7.x Data"),
		ImportManager("The Import Manager"),
		PHI("Protecting Health Information"),
			PreferencesFrame("Preferences"),
				CustomFields("Custom Subject/Session Fields"),
				PreferencesSessionLaunch("Session launch settings"),
		prefs_update("Automatic Update"),
	Reporting("Reporting"),
		/**
		 * RequestCredits and TestCredits carry the same title, as do Support and the three frames
		 * after it, so toString output cannot tell these constants apart; name() still can.
		 */
		RequestCredits("Requesting Credits"),
		TestCredits("Requesting Credits"),
	Support("Requesting service/support"),
		TechSupportFrame("Requesting service/support"),
		CustomerServiceFrame("Requesting service/support"),
		ClinicalSupportFrame("Requesting service/support"),
	Updates("Updating the T.O.V.A."),
		FirmwareUpdate("Firmware updates"),
	;
	
	/**
	 * Set once by the constructor but neither private nor final, so code in com.beldevia.util can
	 * read or reassign it directly.
	 */
	String bookmark;
	
	private ContextualHelp(String name)
	{
		bookmark = name;
	}
	
	/**
	 * Returns the title rather than the identifier, so valueOf(toString()) throws for these
	 * constants; use name() to round-trip.
	 */
	public String toString()
	{
		return bookmark;
	}
}
