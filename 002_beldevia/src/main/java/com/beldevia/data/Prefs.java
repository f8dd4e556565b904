/*
 * Stores user settings for the application in the per-user java.util.prefs node of this package.
 * These settings cover table column layouts, report page choices, window geometry, logging levels
 * and paths. The single Prefs instance reads every value straight from the node on each getter
 * call and writes it straight back in each setter, so no copy is cached here. Column lists are
 * saved as comma-joined names and rebuilt against the current custom field definitions from
 * CustomFields. The constructor subscribes to changes in those definitions and then fires
 * subjectColumns or sessionColumns change events, so that column tables re-read their layout.
 */
package com.beldevia.data;

import com.beldevia.data.Columns.ColumnSpec;
import com.beldevia.data.Columns.CustomColumn;
import com.beldevia.data.Columns.SessionColumns;
import com.beldevia.data.Columns.SessionSubjectColumn;
import com.beldevia.data.Columns.SubjectColumns;
import com.beldevia.db.CustomFields;
import com.beldevia.ui.UI;
import com.beldevia.util.Platform;

import java.awt.Frame;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Level;

public class Prefs extends AbstractPrefs {
	/*
	 * Preferences mechanism for storing longer-term user/system-specific
	 * settings like column orders.
	 */

	//version of the stored preferences format
	private final static String PREFS_VERSION = "Version";
	private final static int CURRENT_VERSION = 1;

	private final static String SUBJECT_COLUMNS = "Subject Columns";
	private final static String SESSION_COLUMNS = "Session Columns";
	private final static String SUBJECT_COLUMN_WIDTHS = "Subject Column Widths";
	private final static String SESSION_COLUMN_WIDTHS = "Session Column Widths";
	private final static String FILE_DIALOG_DIR = "File Dialog Directory";
	private final static String LOG_FILE = "JUI Log File";	
	private final static String LOG_TO_FILE = "Log to File";
	private final static String LOG_TO_STD_OUT = "Log to Standard Out";	
	private final static String THRESHOLD = "Threshold";
	private final static String USBD_THRESHOLD = "USBD Threshold";
	private final static String DB_THRESHOLD = "DB Threshold";
	private final static String CUSTOM_PRIVATE_DB_PATH = "Custom Private Database Path";
	private final static String REPORT_SUBJECT_FIELDS = "Report Subject Fields";
	private final static String REPORT_SESSION_FIELDS = "Report Session Fields";
	private final static String READONLY_SUBJECT_FIELDS = "Read-only Subject Fields";
	private final static String READONLY_SESSION_FIELDS = "Read-only Session Fields";
	private final static String MAIN_WINDOW_GEOMETRY = "Main Window Geometry";
	private final static String LAST_SERIAL_NUMBER = "Last Serial Number";
	private final static String LAST_USER_TYPE = "Last User Type";
	private final static String LAST_REPORT_TYPE = "Last Report Type";
	private final static String LAST_CALIBRATION = "Last Calibration: ";
	private final static String LAST_ORDER = "Last Order";
	private final static String CONTACT_NAME = "Contact Name";
	private final static String CONTACT_EMAIL = "Contact Email";
	private final static String CONTACT_PHONE = "Contact Phone";
	private final static String SHOW_ALL_DB = "Show All";
	private final static String LAST_POWER_CFG = "Last Power Cfg";

	private final static String DEFAULT_SUBJECT_COLUMNS = "lastName,firstName,birthDate,male";

	private final static String DEFAULT_SESSION_COLUMNS =
		"date,importDate,subject_lastName,subject_firstName,subject_birthDate";

	private final static String HIDE_SUBJECTS_ON_REPORT = "Hide Subjects on Report";
	private final static String SHOW_SEI_ON_REPORT = "Show SEI on Report";
	
	public final static Set<Page> DEFAULT_PAGES = Collections.unmodifiableSet(
			EnumSet.of(Page.INTRO, Page.INTERP, Page.PATTERNS, Page.NORMS, Page.TABLES, Page.RAWGRAPHS));
	
	public final static Set<Page> DEFAULT_SCREENING = Collections.unmodifiableSet(
			EnumSet.of(Page.INTRO, Page.INTERP));
		
	public final static Set<Page> ALL_SCREENING = Collections.unmodifiableSet(
			EnumSet.of(Page.INTRO, Page.INTERP, Page.NORMS, Page.TABLES, Page.RAWGRAPHS, Page.RAWTABLES));

	/**
	 * Page names double as preference keys: a normal report page is stored under its bare name,
	 * and a screening page under "Screening " plus its name.
	 */
	public enum Page { INTRO, INTERP, PATTERNS, NORMS, ZSCOREGRAPHS, TABLES, ERRORGRAPHS,
		HISTOGRAMS, RAWGRAPHS, RAWTABLES };

	/**
	 * A user node for the package com.beldevia.data, so any class in that package asking for the
	 * same node shares these keys.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(Prefs.class);

	public boolean getHideSubjectsOnReport() {
		return prefs.getBoolean(HIDE_SUBJECTS_ON_REPORT, false);
	}

	public @BoundAccess void setHideSubjectsOnReport(boolean value) {
		prefs.putBoolean(HIDE_SUBJECTS_ON_REPORT, value);
	}

	public boolean getShowSEIOnReport() {
		return prefs.getBoolean(SHOW_SEI_ON_REPORT, true);
	}

	public @BoundAccess void setShowSEIOnReport(boolean value) {
		prefs.putBoolean(SHOW_SEI_ON_REPORT, value);
	}

	/**
	 * Each page's flag falls back to whether the matching default set contains it. With nothing
	 * stored, screening yields {INTRO, INTERP}. A page outside ALL_SCREENING, such as PATTERNS,
	 * can never appear in a screening result.
	 */
	public Set<Page> getPages(boolean screening) {
		Set<Page> pages = EnumSet.noneOf(Page.class);
		
		if (screening) {
			for (Page p : ALL_SCREENING)
				if (prefs.getBoolean("Screening "+p.name(), DEFAULT_SCREENING.contains(p)))
					pages.add(p);
		} else {
			for (Page p : Page.values())
				if (prefs.getBoolean(p.name(), DEFAULT_PAGES.contains(p))) pages.add(p);
		}

		return pages;
	}

	/**
	 * Only keys the matching getPages loop reads are written. Pages outside ALL_SCREENING are
	 * ignored when screening is true, and every page gets an explicit true or false otherwise.
	 */
	public void setPages(boolean screening, Set<Page> pages) {
		if (screening) {
			for (Page p : ALL_SCREENING) {
				prefs.putBoolean("Screening "+p.name(), pages.contains(p));
			}
		} else {
			for (Page p : Page.values()) prefs.putBoolean(p.name(), pages.contains(p));
		}
	}
	
	/**
	 * Preferences.clear removes only this node's own keys; the column-width child nodes keep their
	 * entries.
	 */
	@Override public void clearPrefs() throws BackingStoreException {
		prefs.clear();
	}

	public void export(OutputStream os)
		throws FileNotFoundException, IOException, BackingStoreException
	{
		// exportSubtree writes this node and its child nodes, including both column-width nodes,
		// as a preferences XML document.
		prefs.exportSubtree(os);
	}

	/**
	 * The listener fields are initialised before this body runs, so they are non-null when
	 * registered. Subject field changes refresh both layouts because session columns can show
	 * subject fields through the "subject_" prefix.
	 */
	private Prefs() {
		CustomFields fields = CustomFields.getFields();
		fields.addPropertyChangeListener("subjectFields", subjectColumnsUpdater);
		fields.addPropertyChangeListener("subjectFields", sessionColumnsUpdater);
		fields.addPropertyChangeListener("sessionFields", sessionColumnsUpdater);
	}

	public static Prefs getPrefs() { return singleton; }
	/**
	 * Declared after the static constants and page sets, so they are already initialised when this
	 * constructor runs.
	 */
	private final static Prefs singleton = new Prefs();

	/**
	 * Joins items with commas, e.g. ["a","b"] builds "a,b," and then drops the last comma to give
	 * "a,b". The empty case returns early because setLength(-1) would throw. Items must not
	 * contain commas, or the getters' split will break them apart.
	 */
	static String commaString(Object[] items) {
		if (items.length == 0) return "";
		StringBuffer builder = new StringBuffer();
		for (Object item : items) builder.append(item).append(',');
		builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	private static String columnString(ColumnSpec[] columns) {
		String[] names = new String[columns.length];
		for (int i = 0; i < columns.length; ++i) names[i] = columns[i].name();
		return commaString(names);
	}

	/**
	 * Names starting with "custom_" (7 characters) select a custom field, e.g. "custom_Grade"
	 * looks for a field named "Grade". Any other name must match a constant of the fixed enum,
	 * otherwise Enum.valueOf throws IllegalArgumentException. Callers rely on that exception type
	 * to drop stale names.
	 */
	private static <E extends CustomFieldContainer, T extends Enum<T> & ColumnSpec> ColumnSpec getColumn(
			Class<T> fixed, Class<E> entity, List<FieldDef> customFields, String name)
	{
		if (!name.startsWith("custom_")) return Enum.valueOf(fixed, name);
		final String fieldName = name.substring(7);
		
		for (FieldDef f : customFields) {
			if (f.getName().equals(fieldName)) return new CustomColumn<E>(entity, f);
		}

		throw new IllegalArgumentException("unknown custom field name "+fieldName);
	}

	public ColumnSpec[] getSubjectColumns() {
		List<FieldDef> subjectFields = CustomFields.getFields().getSubjectFields();
		ArrayList<ColumnSpec> newColumns = new ArrayList<ColumnSpec>();

		// An unknown or deleted name is skipped silently, so the result can be shorter than the
		// stored list. A stored empty string splits to a single "", which valueOf rejects, giving
		// an empty array.
		for (String name : prefs.get(SUBJECT_COLUMNS, DEFAULT_SUBJECT_COLUMNS).split(","))
		{
			try { newColumns.add(getColumn(SubjectColumns.class, SubjectInfo.class, subjectFields, name)); }
			catch (IllegalArgumentException e) { }
		}

		return newColumns.toArray(new ColumnSpec[newColumns.size()]);
	}

	public @BoundAccess void setSubjectColumns(ColumnSpec[] columns) {
		prefs.put(SUBJECT_COLUMNS, columnString(columns));
	}

	public ColumnSpec[] getSessionColumns() {
		CustomFields fields = CustomFields.getFields();
		List<FieldDef> subjectFields = fields.getSubjectFields();
		List<FieldDef> sessionFields = fields.getSessionFields();

		ArrayList<ColumnSpec> newColumns = new ArrayList<ColumnSpec>();

		for (String name : prefs.get(SESSION_COLUMNS, DEFAULT_SESSION_COLUMNS).split(","))
		{
			try {
				ColumnSpec column;
				// "subject_" is 8 characters, so "subject_lastName" resolves "lastName" among
				// subject columns and wraps it for the session table. "subject_custom_X" reaches a
				// custom subject field the same way.
				if (name.startsWith("subject_")) column = new SessionSubjectColumn(
						getColumn(SubjectColumns.class, SubjectInfo.class, subjectFields, name.substring(8)));
				else column = getColumn(SessionColumns.class, SessionInfo.class, sessionFields, name);
					
				newColumns.add(column);
			} catch (IllegalArgumentException e) { }
		}

		return newColumns.toArray(new ColumnSpec[newColumns.size()]);
	}

	public @BoundAccess void setSessionColumns(ColumnSpec[] columns) {
		prefs.put(SESSION_COLUMNS, columnString(columns));
	}

	/** @return Preferences node under which the column widths are stored.
	 */
	public Preferences getSubjectColumnWidths() { return prefs.node(SUBJECT_COLUMN_WIDTHS); }
	/**
	 * Preferences.node creates the child node if it does not yet exist.
	 */
	public Preferences getSessionColumnWidths() { return prefs.node(SESSION_COLUMN_WIDTHS); }

	public final static String reportSubjectFields = "reportSubjectFields";
	public final static String reportSessionFields = "reportSessionFields";

	public String[] getReportSubjectFields() {
		// With nothing stored, "".split(",") returns a one-element array holding an empty string,
		// not an empty array.
		return prefs.get(REPORT_SUBJECT_FIELDS, "").split(",");
	}

	public @BoundAccess void setReportSubjectFields(String[] fields) {
		prefs.put(REPORT_SUBJECT_FIELDS, commaString(fields));
	}

	public String[] getReportSessionFields() {
		return prefs.get(REPORT_SESSION_FIELDS, "").split(",");
	}

	public @BoundAccess void setReportSessionFields(String[] fields) {
		prefs.put(REPORT_SESSION_FIELDS, commaString(fields));
	}

	/**
	 * A new HashSet is built on each call, so changing the returned set does not touch the stored
	 * value until the setter is called.
	 */
	public Set<String> getReadOnlySubjectFields() {
		return new HashSet<String>(Arrays.asList(
				prefs.get(READONLY_SUBJECT_FIELDS, "Subject number").split(",")));
	}
	
	public @BoundAccess void setReadOnlySubjectFields(Set<String> fields) {
		prefs.put(READONLY_SUBJECT_FIELDS, commaString(fields.toArray()));
	}
	
	public Set<String> getReadOnlySessionFields() {
		return new HashSet<String>(Arrays.asList(
				prefs.get(READONLY_SESSION_FIELDS, 
						"Session number,Height,Weight").split(",")));
	}
	
	public @BoundAccess void setReadOnlySessionFields(Set<String> fields) {
		prefs.put(READONLY_SESSION_FIELDS, commaString(fields.toArray()));
	}

	private final String MAXIMIZED = "MAX";	
	
	/**
	 * The stored value is either the MAXIMIZED marker or "x,y,width,height", e.g. "10,20,800,600"
	 * becomes setBounds(10, 20, 800, 600). Any other shape, including nothing stored, centres the
	 * window. In both the maximized and the centred case, the resulting state is saved back
	 * immediately.
	 */
	public void getMainWindowGeometry(Frame window) {
		String geometry = prefs.get(MAIN_WINDOW_GEOMETRY, ""); 
		if (geometry.equals(MAXIMIZED)) {
			window.setExtendedState(window.getExtendedState()|Frame.MAXIMIZED_BOTH);
			setMainWindowGeometry(window);
		}
		else {
			String[] s = prefs.get(MAIN_WINDOW_GEOMETRY, "").split(",");
			if(s.length == 4) {
				int x = Integer.parseInt(s[0]);
				int y = Integer.parseInt(s[1]);
				int w = Integer.parseInt(s[2]);
				int h = Integer.parseInt(s[3]);
				window.setBounds(x, y, w, h);
			}
			else {
				window.setLocationRelativeTo(null);
				setMainWindowGeometry(window);
			}
		}
	}
	
	public @BoundAccess void setMainWindowGeometry(Frame window) {
		// When the window is maximized, only the marker is saved, and its normal bounds are not
		// kept.
		if((window.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0)
		{
			final Rectangle bounds = window.getBounds();
			prefs.put(MAIN_WINDOW_GEOMETRY,
					String.valueOf(bounds.x) + "," + String.valueOf(bounds.y) + 
					"," + String.valueOf(bounds.width) + "," + String.valueOf(bounds.height));
		}
		else {
			prefs.put(MAIN_WINDOW_GEOMETRY, MAXIMIZED);
		}
	}

	/**
	 * An empty stored path means no custom path was set; the default then depends on the platform.
	 * On Windows it is built from the APPDATA environment variable, and elsewhere from user.home.
	 * Platforms other than the three listed throw.
	 */
	public String getCustomPrivateDBPath() {
		String dbPath = prefs.get(CUSTOM_PRIVATE_DB_PATH, "");
		if (!dbPath.equals("")) return dbPath;

		final String user = System.getProperty("user.home");
		//get application data folder for relevant os

		switch(Platform.get())
		{
		case WINDOWS: return System.getenv("APPDATA") + "\\TOVA\\data";
		case MAC: return user + "/Library/Application Support/TOVA/data";
		case LINUX: return user + "/.tova/data";
		default:
			throw new RuntimeException("Unsupported system: "+System.getProperty("os.name"));
        }
	}

	/**
	 * Each id has its own key, "Last Calibration: " plus the id. Parts that fail to parse are
	 * dropped, e.g. "1.5,x,2" gives [1.5, 2.0], and nothing stored gives an empty list.
	 */
	List<Double> getLastCalibration(String id) {
		final String[] parts =
			prefs.get(LAST_CALIBRATION + id, "").split(",");
		final List<Double> calibration = new ArrayList<Double>();

		for (String p : parts) {
			try { calibration.add(Double.parseDouble(p)); }
			catch (NumberFormatException e) { }
		}

		return calibration;
	}

	public String getFileDialogDirectory() {
		return prefs.get(FILE_DIALOG_DIR, System.getProperty("user.home"));
	}

	public @BoundAccess void setFileDialogDirectory(String dir) {
		prefs.put(FILE_DIALOG_DIR, dir);
	}

	/**
	 * The stored key holds the opposite of this property. With nothing stored, "Show All" defaults
	 * to true, so this returns false.
	 */
	public boolean getNoShowAllDB() {
		return !prefs.getBoolean(SHOW_ALL_DB, true);
	}

	public @BoundAccess void setNoShowAllDB(boolean value) {
		prefs.putBoolean(SHOW_ALL_DB, !value);
	}

	public String getLogFile() {
		return prefs.get(LOG_FILE, "");
	}

	public boolean getLogToFile() {
		return prefs.getBoolean(LOG_TO_FILE, true);
	}

	public boolean getLogToStdOut() {
		return prefs.getBoolean(LOG_TO_STD_OUT, false);
	}
	
	public String getThreshold() {
	    // Each logging threshold is kept as a level name string and defaults to the log4j WARN
	    // level's name.
	    return prefs.get(THRESHOLD, Level.WARN.toString());
	}

	public String getUsbdThreshold() {
	    return prefs.get(USBD_THRESHOLD, Level.WARN.toString());
	}
	
	public String getDbThreshold() {
	    return prefs.get(DB_THRESHOLD, Level.WARN.toString());
	}
		
	public String getLastSerialNumber() {
		// In screenshot mode a fixed value is returned in place of whatever was stored.
		if(UI.isScreenshotMode()) {
			return "20000";
		}
		else {
			return prefs.get(LAST_SERIAL_NUMBER, "");
		}
	}

	public String getLastReportType() {
		// If no report type is stored, the value under the Last User Type key is used, and
		// "CLINICAL" if that is absent too.
		return prefs.get(LAST_REPORT_TYPE, prefs.get(LAST_USER_TYPE, "CLINICAL"));
	}

	public int getLastOrder() {
		return prefs.getInt(LAST_ORDER, 25);
	}

	public String getContactName() {
		return prefs.get(CONTACT_NAME, "");
	}

	public String getContactEmail() {
		return prefs.get(CONTACT_EMAIL, "");
	}

	public String getContactPhone() {
		return prefs.get(CONTACT_PHONE, "");
	}
	
	@Override
	protected int getVersion() {
		// Returns 0 when no version key has been written.
		return prefs.getInt(PREFS_VERSION, 0);
	}

	@Override
	protected int getCurrentVersion() {
		return CURRENT_VERSION;
	}

	public String getLastPowerCfg() {
		return prefs.get(LAST_POWER_CFG, "");
	}

	public @BoundAccess void setLogFile(String value) {
		prefs.put(LOG_FILE, value);
	}
	
	public @BoundAccess void setLogToFile(boolean value) {
		prefs.putBoolean(LOG_TO_FILE, value);
	}
	
	public @BoundAccess void setLogToStdOut(boolean value) {
		prefs.putBoolean(LOG_TO_STD_OUT, value);
	}
	
	public @BoundAccess void setThreshold(String value) {
		prefs.put(THRESHOLD, value);
	}
	
	public @BoundAccess void setUsbdThreshold(String value) {
		prefs.put(USBD_THRESHOLD, value);
	}
	
	public @BoundAccess void setDbThreshold(String value) {
		prefs.put(DB_THRESHOLD, value);
	}
	
	public @BoundAccess void setCustomPrivateDBPath(String value) {
		prefs.put(CUSTOM_PRIVATE_DB_PATH, value);
	}

	public @BoundAccess void setLastSerialNumber(String value) {
		prefs.put(LAST_SERIAL_NUMBER, value);
	}

	public @BoundAccess void setLastReportType(String type) {
		prefs.put(LAST_REPORT_TYPE, type);
	}

	public @BoundAccess void setLastOrder(int value) {
		prefs.putInt(LAST_ORDER, value);
	}

	public @BoundAccess void setContactName(String value) {
		prefs.put(CONTACT_NAME, value);
	}

	public @BoundAccess void setContactEmail(String value) {
		prefs.put(CONTACT_EMAIL, value);
	}

	public @BoundAccess void setContactPhone(String value) {
		prefs.put(CONTACT_PHONE, value);
	}

	@Override
	protected @BoundAccess void setVersion(int value) {
		prefs.putInt(PREFS_VERSION, value);
	}

	public @BoundAccess void setLastPowerCfg(String value) {
		prefs.put(LAST_POWER_CFG, value);
	}

	/**
	 * Both listeners pass null old and new values, so receivers must re-read columns through the
	 * getters rather than use the event's values.
	 */
	private final PropertyChangeListener subjectColumnsUpdater =
		new PropertyChangeListener() { @Override
			public void propertyChange(PropertyChangeEvent evt) {
				firePropertyChange("subjectColumns", null, null);
			}
		};

	private final PropertyChangeListener sessionColumnsUpdater =
		new PropertyChangeListener() { @Override
			public void propertyChange(PropertyChangeEvent evt) {
				firePropertyChange("sessionColumns", null, null);
			}
		};
}
