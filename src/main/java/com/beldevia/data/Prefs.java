package com.beldevia.data;

import com.beldevia.data.Columns.ColumnSpec;
import com.beldevia.data.Columns.CustomColumn;
import com.beldevia.data.Columns.SessionColumns;
import com.beldevia.data.Columns.SessionSubjectColumn;
import com.beldevia.data.Columns.SubjectColumns;
import com.beldevia.db.CustomFields;
import com.beldevia.ui.UI;
import com.beldevia.util.Platform;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Singleton holding per-user settings in one Preferences node; list values are stored as
 * comma-joined strings and split on ',' when read back.
 */
public class Prefs extends AbstractPrefs{

	private static final Logger logger = Logger.getLogger(Prefs.class);
	
	private static final String PREFS_VERSION = "Version";
	private static final int CURRENT_VERSION = 1;
	
	private static final String SUBJECT_COLUMNS = "Subject Columns";
	private static final String SESSION_COLUMNS = "Session Columns";
	private static final String SUBJECT_COLUMN_WIDTHS = "Subject Column Widths";
	private static final String SESSION_COLUMN_WIDTHS = "Session Column Widths";
	private static final String FILE_DIALOG_DIR = "File Dialog Directory";
	private static final String LOG_FILE = "JUI Log File";
	private static final String LOG_TO_FILE = "Log to File";
	private static final String LOG_TO_STD_OUT = "Log to Standard Out";
	private static final String THRESHOLD = "Threshold";
	private static final String USBD_THRESHOLD = "USBD Threshold";
	private static final String DB_THRESHOLD = "DB Threshold";
    private static final String SEPARATE_DB_PATH = "Custom Private Database Path";
	private static final String REPORT_SUBJECT_FIELDS = "Report Subject Fields";
	private static final String REPORT_SESSION_FIELDS = "Report Session Fields";
	private static final String READONLY_SUBJECT_FIELDS = "Read-only Subject Fields";
	private static final String READONLY_SESSION_FIELDS = "Read-only Session Fields";
	private static final String MAIN_WINDOW_GEOMETRY = "Main Window Geometry";
	private static final String LAST_SERIAL_NUMBER = "Last Serial Number";
	private static final String LAST_USER_TYPE = "Last User Type";
	private static final String LAST_REPORT_TYPE = "Last Report Type";
	private static final String LAST_CALIBRATION = "Last Calibration: ";
	private static final String LAST_ORDER = "Last Order";
	private static final String CONTACT_NAME = "Contact Name";
	private static final String CONTACT_EMAIL = "Contact Email";
	private static final String CONTACT_PHONE = "Contact Phone";
	private static final String SHOW_ALL_DB = "Show All";
	private static final String LAST_POWER_CFG = "Last Power Cfg";
	private static final String LAST_BACKUP = "Last Backup";
	private static final String BACKUP_PATH = "Backup Path";
	private static final String LIMIT_TESTS = "Limit Tests";
	private static final String LAST_AUTO_BACKUP = "Last Auto Backup";
	private static final String LAST_AUTO_BACKUP_RESULTS = "Last Auto Backup Results";
	private static final String LAST_UPLOAD = "Last Upload";
	private static final String UPLOAD_RESULTS = "Upload Results";
	private static final String UPLOAD_BLIND = "Upload Blind";
	private static final String UPLOAD_NORMAL = "Upload Normal";
	
	/**
	 * userNodeForPackage gives one node per user for the package com.beldevia.data, so any other
	 * class in that package using the same call shares these keys.
	 */
	private final Preferences prefs = 
		Preferences.userNodeForPackage(Prefs.class);
	
	/**
	 * Each entry must be a SubjectColumns constant name, because getSubjectColumns resolves it
	 * with Enum.valueOf.
	 */
	private static final String DEFAULT_SUBJECT_COLUMNS = 
			"lastName,firstName,birthDate,male";
	/**
	 * Entries with the "subject_" prefix name subject columns shown in the session table; the rest
	 * must be SessionColumns constant names.
	 */
	private static final String DEFAULT_SESSION_COLUMNS =
			"testType,date,importDate," +
			"subject_lastName,subject_firstName,subject_birthDate";

	private static final String HIDE_SUBJECTS_ON_REPORT = "Hide Subjects on Report";
	
	private static final String SHOW_SEI_ON_REPORT = "Show SEI on Report";
	
	/**
	 * Report pages to include by default
	 */
	public static final Set<Page> DEFAULT_PAGES = 
		Collections.unmodifiableSet(EnumSet.of(Page.INTRO,
			Page.INTERP, Page.PATTERNS, Page.NORMS, Page.TABLES, 
			Page.RAWGRAPHS, Page.RAWTABLES));
	
	/**
	 * Screening report pages to include by default
	 */
	public static final Set<Page> DEFAULT_SCREENING = 
		Collections.unmodifiableSet(EnumSet.of(
			Page.INTRO, Page.INTERP));

	/**
	 * All pages needed for screening
	 */
	public static final Set<Page> ALL_SCREENING = 
		DEFAULT_PAGES;

	public boolean getHideSubjectsOnReport(){
		return prefs.getBoolean(HIDE_SUBJECTS_ON_REPORT, false);
	}

	public void setHideSubjectsOnReport(final boolean value){
		prefs.putBoolean(HIDE_SUBJECTS_ON_REPORT, value);
	}

	public boolean getShowSEIOnReport(){
		return prefs.getBoolean(SHOW_SEI_ON_REPORT, true);
	}

	public void setShowSEIOnReport(final boolean value){
		prefs.putBoolean(SHOW_SEI_ON_REPORT, value);
	}

	/**
	 * Get pages selected for printing
	 * @param screening Return screening (true) or complete
	 * (false) report pages
	 * @return Set of pages
	 */
	public Set<Page> getPages(final boolean screening){
		final Set<Page> pages = EnumSet.noneOf(Page.class);
		if(screening){
			// Screening keys exist only for the pages in ALL_SCREENING, and they carry a
			// "Screening " prefix. For example, "Screening INTRO" and "INTRO" are stored apart
			// from each other.
			for(final Page p : ALL_SCREENING)
				if(prefs.getBoolean("Screening "+p.name(), 
						DEFAULT_SCREENING.contains(p)))
					pages.add(p);
		}else{
			// When nothing is stored, a page is selected only if DEFAULT_PAGES contains it.
			for(final Page p : Page.values()){
				if(prefs.getBoolean(p.name(), 
						DEFAULT_PAGES.contains(p)))
					pages.add(p);
			}
		}
		return pages;
	}
		
	/**
	 * Get pages selected for printing the complete report
	 * @return Set of pages
	 */
	public Set<Page> getPages(){
		return getPages(false);
	}

	/**
	 * Change pages selected for printing
	 * @param screening Change screening (true) or complete
	 * (false) report pages
	 * @param pages Set of pages
	 */
	public void setPages(final boolean screening, 
			final Set<Page> pages){
		if(screening){
			// Pages in the argument that are outside ALL_SCREENING are not stored for the
			// screening report.
			for(final Page p : ALL_SCREENING)
				prefs.putBoolean("Screening "+p.name(),
					pages.contains(p));
		}else{
			for(final Page p : Page.values())
				prefs.putBoolean(p.name(), pages.contains(p));
		}
	}
	
	/**
	 * Clear all preferences
	 * @throws BackingStoreException error clearing preferences
	 */
	@Override
	public void clearPrefs() throws BackingStoreException{
		// Preferences.clear removes only this node's keys; the column-width child nodes stay.
		prefs.clear();
	}
	
	/**
	 * Export preferences to the specified stream in XML format
	 * @param os Stream
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws BackingStoreException  
	 */
	public void export(final OutputStream os)
	throws FileNotFoundException,
	IOException, BackingStoreException {
		// exportSubtree includes the column-width child nodes.
		prefs.exportSubtree(os);
	}
	
	//----------------------------------------------------
	// Private preferences stuff below here
	//----------------------------------------------------
	
	private static final Prefs singleton = new Prefs();

	/**
	 * The listener fields are initialised before this body runs, so they are non-null here.
	 */
	private Prefs() {
		CustomFields fields = CustomFields.getFields();
		fields.addPropertyChangeListener("subjectFields", subjectColumnsUpdater);
		// A subject field change also refreshes the session table, because that table can show
		// subject columns through "subject_" names.
		fields.addPropertyChangeListener("subjectFields", sessionColumnsUpdater);
		fields.addPropertyChangeListener("sessionFields", sessionColumnsUpdater);
	}

	public static Prefs getPrefs(){
		return singleton;
	}

	/**
	 * Concatenate columngs to comma separated string
	 * @param columns
	 * @return comma separated string
	 */
	static String commaString(Object[] columns) {
		// Without this early return, an empty array would reach setLength(-1) and throw.
		if(columns.length==0) return "";
		StringBuffer b = new StringBuffer();
		for(Object c : columns) b.append(c).append(',');
		// This drops the trailing comma, so {"a","b"} gives "a,b," and then "a,b". A name that
		// contains a comma reads back as two entries.
		b.setLength(b.length()-1);
		return b.toString();
	}

	/**
	 * Concatenate comlumns to comma separated string
	 * @param columns
	 * @return comma separated string
	 */
	private static String columnString(ColumnSpec[] columns) {
		String[] names = new String[columns.length];
		// These names are read back through getColumn, so each one must be an enum constant name
		// or start with "custom_".
		for(int i = 0; i < columns.length; i++)	names[i] = columns[i].name();
		return commaString(names);
	}
	
	/**
	 * Lookup a ColumnSpec based on its name.
	 * 
	 * @param fixed
	 * @param entity
	 * @param name
	 * @return a ColumnSpec
	 * @throws IllegalArgumentException if the name isn't a valid spec
	 */
	private static <E extends CustomFieldContainer, T extends Enum<T> & ColumnSpec> 
	ColumnSpec getColumn(Class<T> fixed, Class<E> entity, List<FieldDef> customFields, String name) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name, and callers catch it
		// to skip that column.
		if(!name.startsWith("custom_")) return (ColumnSpec) Enum.valueOf(fixed, name);

		// This strips the 7-character "custom_" prefix, so "custom_Grade" becomes "Grade". The
		// first custom field with that name wins.
		name = name.substring(7);
		for(FieldDef f : customFields)
			if(f.getName().equals(name)) return new CustomColumn<E>(entity, f);

		throw new IllegalArgumentException("unknown custom field name " + name);
	}

	/**
	 * Retrieve subject table column spec from the preferences
	 * @return subject table columns
	 */
	public ColumnSpec[] getSubjectColumns() {
		List<FieldDef> subjectFields = CustomFields.getFields().getSubjectFields();
		ArrayList<ColumnSpec> newColumns = new ArrayList<ColumnSpec>();
		// An empty stored string splits to a single "", which fails the lookup and is skipped, so
		// the result is an empty array.
		for(String name : prefs.get(SUBJECT_COLUMNS, DEFAULT_SUBJECT_COLUMNS).split(","))
			try {
				newColumns.add(getColumn(SubjectColumns.class, SubjectInfo.class, subjectFields, name));
			} catch(IllegalArgumentException e) { /* skip columns that no longer exist */ }
		// Columns keep their stored order.
		return newColumns.toArray(new ColumnSpec[newColumns.size()]);
	}

	/**
	 * Write subject table columns into the preferences
	 * @param columns Subject table columns
	 */
	public void setSubjectColumns(final ColumnSpec[] columns){
		prefs.put(SUBJECT_COLUMNS, columnString(columns));
	}

	/**
	 * Retrieve session table column spec from the preferences
	 * @return session table columns
	 */
	public ColumnSpec[] getSessionColumns(){
        CustomFields fields = CustomFields.getFields();
        List<FieldDef> subjectFields = fields.getSubjectFields();
        List<FieldDef> sessionFields = fields.getSessionFields();

		ArrayList<ColumnSpec> newColumns = new ArrayList<ColumnSpec>();
		for(String name : prefs.get(SESSION_COLUMNS, DEFAULT_SESSION_COLUMNS).split(",")){
			try {
                ColumnSpec c;
                // This strips the 8-character "subject_" prefix, so "subject_lastName" becomes
                // lastName from SubjectColumns. "subject_custom_X" resolves against the custom
                // subject fields.
                if(name.startsWith("subject_"))
                    c = new SessionSubjectColumn(getColumn(SubjectColumns.class, SubjectInfo.class,
                            subjectFields, name.substring(8)));
                else c = getColumn(SessionColumns.class, SessionInfo.class, sessionFields, name);
                newColumns.add(c);
			} catch(IllegalArgumentException e) { /* skip columns that no longer exist */ }
		}
		return newColumns.toArray(new ColumnSpec[newColumns.size()]);
	}

	/**
	 * Write session table columns into the preferences
	 * @param columns Session table columns
	 */
	public void setSessionColumns(final ColumnSpec[] columns){
		prefs.put(SESSION_COLUMNS, columnString(columns));
	}
	
	/**
	 * Get preferences associated with column widths
	 * in the subject table
	 * @return column widths for subject table
	 */
	public Preferences getSubjectColumnWidths(){
		// Preferences.node creates the child node if it is absent.
		return prefs.node(SUBJECT_COLUMN_WIDTHS);
	}
	
	/**
	 * Get preferences associated with column widths
	 * in the session table
	 * @return column widths for session table
	 */
	public Preferences getSessionColumnWidths(){
		return prefs.node(SESSION_COLUMN_WIDTHS);
	}
	
	public static final String reportSubjectFields = "reportSubjectFields";
	public static final String reportSessionFields = "reportSessionFields";

	/**
	 * Get custom subject fields to print on the report
	 * @return Set of custom fields for reports
	 */
	public String[] getReportSubjectFields(){
		// When nothing is stored, this returns an array holding one empty string, not an empty
		// array.
		return prefs.get(REPORT_SUBJECT_FIELDS, "").split(",");
	}

	/**
	 * Set custom subject fields to print on the report
	 * @param fields Custom fields to include in report
	 */
	public void setReportSubjectFields(final String[] fields){
		prefs.put(REPORT_SUBJECT_FIELDS, commaString((Object[]) fields));
	}
	
	/**
	 * Get custom session fields to print on the report
	 * @return Set of custom fields for reports
	 */
	public String[] getReportSessionFields(){
		return prefs.get(REPORT_SESSION_FIELDS, "").split(",");
	}

	/**
	 * Set custom session fields to print on the report
	 * @param fields Custom fields to include in report
	 */
	public void setReportSessionFields(final String[] fields){
		prefs.put(REPORT_SESSION_FIELDS, commaString((Object[]) fields));
	}
	
	/**
	 * Get set of read-only subject fields. Field
	 * with name in this set cannot be edited in 
	 * certain graphical user interface components
	 * @return Set of names of read-only fields
	 */
	public Set<String> getReadOnlySubjectFields(){
		final String[] fields = prefs.get(READONLY_SUBJECT_FIELDS, 
				"Subject number").split(",");
		// Order is lost and duplicates collapse.
		return new HashSet<String>(Arrays.asList(fields));
	}
	
	/**
	 * Set the read-only subject field set. Fields with
	 * names in this set cannot be edited in certain 
	 * certain graphical user interface components
	 * @param fields Set of names of read-only fields
	 */
	public void setReadOnlySubjectFields(
			final Set<String> fields){
		prefs.put(READONLY_SUBJECT_FIELDS, 
			commaString(fields.toArray()));
	}
	
	/**
	 * Get set of read-only session fields. Field
	 * with name in this set cannot be edited in 
	 * certain graphical user interface components
	 * @return Set of names of read-only fields
	 */
	public Set<String> getReadOnlySessionFields(){
		final String[] fields = prefs.get(READONLY_SESSION_FIELDS, 
				"Session number,Height,Weight").split(",");
		return new HashSet<String>(Arrays.asList(fields));
	}
	
	/**
	 * Set the read-only session field set. Fields with
	 * names in this set cannot be edited in certain 
	 * certain graphical user interface components
	 * @param fields Set of names of read-only fields
	 */
	public void setReadOnlySessionFields(
			final Set<String> fields){
		prefs.put(READONLY_SESSION_FIELDS, 
			commaString(fields.toArray()));
	}
	
	/**
	 * The stored geometry is either this marker or the text "x,y,width,height".
	 */
	private final String MAXIMIZED = "MAX";

	/**
	 * Apply the stored window geometry to the specified window
	 * @param frame The window to use
	 */
	public void getMainWindowGeometry(final java.awt.Frame frame) {
		String geo = prefs.get(MAIN_WINDOW_GEOMETRY, MAXIMIZED);
		if (geo.equals(MAXIMIZED)) {
			int state = frame.getExtendedState() |
			java.awt.Frame.MAXIMIZED_BOTH;
			frame.setExtendedState(state);
			// Stores the frame's state after maximizing.
			setMainWindowGeometry(frame);
		}
		else {
			// A part that is not an integer throws NumberFormatException to the caller.
			final String[] strs = prefs.get(MAIN_WINDOW_GEOMETRY, "").split(",");
			if (strs.length == 4){
				final int x = Integer.parseInt(strs[0]);
				final int y = Integer.parseInt(strs[1]);
				final int width = Integer.parseInt(strs[2]);
				final int height = Integer.parseInt(strs[3]);
				frame.setBounds(x, y, width, height);
			}
			else {
				// Any value without exactly four parts centres the window on screen and stores the
				// resulting bounds.
				frame.setLocationRelativeTo(null);
				setMainWindowGeometry(frame);
			}
		}
	}
	
	/**
	 * Update the window geometry preferences with the specified window
	 * @param frame The window to use
	 */
	public void setMainWindowGeometry(final java.awt.Frame frame) {
		// Bounds are saved only when neither maximized bit is set; a frame maximized in just one
		// direction is stored as MAXIMIZED.
		if((frame.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) == 0){
			final java.awt.Rectangle bounds = frame.getBounds();
			prefs.put(MAIN_WINDOW_GEOMETRY, bounds.x+","+bounds.y+","+
				bounds.width+","+bounds.height);
		}
		else 
			prefs.put(MAIN_WINDOW_GEOMETRY, MAXIMIZED);
	}

	/**
	 * Get location of database files
	 * @return the location of the databases
	 */
	public String getSeparateDBPath(){
		String path = prefs.get(SEPARATE_DB_PATH, "");
		// A non-empty stored path overrides the per-platform default.
		if (!path.equals("")) return path;

		String system = System.getProperty("user.home");
		switch(Platform.get()){
		    case LINUX:
			    return system + "/.tova/data";
		    case WINDOWS:
                // Windows uses the APPDATA environment variable rather than user.home.
                return System.getenv("APPDATA") + "\\TOVA\\data";
		    case MAC:
                return system + "/Library/Application Support/TOVA/data";
		    // Platforms other than these three throw.
		    default:
		        throw new RuntimeException(
		        	"Unsupported system: "+System.getProperty("os.name"));
		}
	}
	
	List<Double> getLastCalibration(String deviceID) {
		// There is one key per device, "Last Calibration: " followed by the device ID. Parts that
		// do not parse are skipped, so "1.5,x,2" gives [1.5, 2.0] and an empty value gives an
		// empty list.
		final String[] strs = prefs.get(LAST_CALIBRATION+deviceID, "").split(",");
		List<Double> calibration = new ArrayList<Double>();
		for (String str : strs)
			try { calibration.add(Double.parseDouble(str)); }
			catch (NumberFormatException ex){};
		return calibration;
	}
	
	public void setLastCalibration(String deviceID, List<Double> calibration) {
		prefs.put(LAST_CALIBRATION+deviceID, commaString(calibration.toArray()));
	}

	/**
	 * Get location of the most recently used directory 
	 * for the file open/save dialog
	 * @return the location of the most recently used directory
	 */
	public String getFileDialogDirectory(){
		 return prefs.get(FILE_DIALOG_DIR, System.getProperty("user.home"));
	}
	
	/**
	 * Set location of the most recently used directory 
	 * for the file open/save dialog
	 * @param file the most recently used directory
	 */
	public void setFileDialogDirectory(final String file){
		 prefs.put(FILE_DIALOG_DIR, file);
	}

	/**
	 * Get the most recent value in show all databases filter 
	 * @return the most recent value in show all databases filter 
	 */
	public boolean getNoShowAllDB(){
		 // The key stores the positive "show all" sense, and both accessors invert it. When
		 // nothing is stored, this returns false.
		 return !prefs.getBoolean(SHOW_ALL_DB, true);
	}
	
	/**
	 * Modify the most recent value in show all databases filter 
	 * @param value the value to set
	 */
	public void setNoShowAllDB(boolean value){
		 prefs.putBoolean(SHOW_ALL_DB, !value);
	}
	
	public String getLogFile(){ return prefs.get(LOG_FILE, ""); }
	public boolean getLogToFile(){ return prefs.getBoolean(LOG_TO_FILE, true); }
	public boolean getLogToStdOut(){ return prefs.getBoolean(LOG_TO_STD_OUT, false); }
	public String getThreshold(){
		 return prefs.get(THRESHOLD, Level.WARN.toString());
	}
	public String getUsbdThreshold(){
		 return prefs.get(USBD_THRESHOLD, Level.WARN.toString());
	}
	public String getDbThreshold(){
		 return prefs.get(DB_THRESHOLD, Level.WARN.toString());
	}
	
	/**
	 * Get last serial number
	 * @return the last serial number
	 */
	public String getLastSerialNumber(){
		// Screenshot mode always reports this fixed value, whatever is stored.
		if (UI.isScreenshotMode()) return "20000";
		return prefs.get(LAST_SERIAL_NUMBER, "");
	}

	/**
	 * Get last user/report type
	 * @return the last user/report type
	 */
	public String getLastReportType(){
		// A value under "Last Report Type" wins; otherwise the "Last User Type" value is used,
		// then "CLINICAL".
		return prefs.get(LAST_REPORT_TYPE, 
			prefs.get(LAST_USER_TYPE, "CLINICAL"));
	}

	/**
	 * Get the user type last reported by the device (written by setLastReportType)
	 * @return the last user type
	 */
	public String getLastUserType(){
		return prefs.get(LAST_USER_TYPE, "CLINICAL");
	}

	/**
	 * Whether a new test needs a test credit on the device
	 * @return true unless the stored value says otherwise
	 */
	public boolean isLimitTests(){
		return prefs.getBoolean(LIMIT_TESTS, true);
	}

	/**
	 * Get last test order number
	 * @return the last test order number
	 */
	public int getLastOrder(){
		return prefs.getInt(LAST_ORDER, 25);
	}
	
	public String getContactName(){
		return prefs.get(CONTACT_NAME, "");
	}
	
	public String getContactEmail(){
		return prefs.get(CONTACT_EMAIL, "");
	}
	
	public String getContactPhone(){
		return prefs.get(CONTACT_PHONE, "");
	}
	
	@Override
	protected int getVersion() {
		// A store with no version key reads as version 0.
		return prefs.getInt(PREFS_VERSION, 0);
	}

	@Override
	protected int getCurrentVersion() {
		return CURRENT_VERSION;
	}
	public String getLastPowerCfg() {
		return prefs.get(LAST_POWER_CFG, "");
	}
	
	public Date getLastBackup() {
		try {
			// The default text must match the fmtTime pattern. On a parse failure, this returns
			// the epoch instead of throwing.
			return fmtTime.parse(prefs.get(LAST_BACKUP, "2014-01-01 00:00:00.0"));
		} catch (ParseException ex) {
			logger.error("Could not parse last backup date.", ex);
			return new Date(0);
		}
	}
	
	public String getBackupPath(){
		String path = prefs.get(BACKUP_PATH, "");
		// An unset or nonexistent path falls back to the parent of the database directory. On
		// Linux that is user.home + "/.tova".
		if (path.isEmpty() || !new File(path).exists()) {
			path = new File(getSeparateDBPath()).getParent();
		}
		return path;
	}
	
	public void setLogFile(final String value){ prefs.put(LOG_FILE, value);}
	public void setLogToFile(final boolean value){ prefs.putBoolean(LOG_TO_FILE, value); }
	public void setLogToStdOut(final boolean value){ prefs.putBoolean(LOG_TO_STD_OUT, value); }
	public void setThreshold(final String level){ prefs.put(THRESHOLD, level); }
	public void setUsbdThreshold(final String level){ prefs.put(USBD_THRESHOLD, level); }
	public void setDbThreshold(final String level){ prefs.put(DB_THRESHOLD, level); }
    public void setSeparateDBPath(final String path){ prefs.put(SEPARATE_DB_PATH, path); }
	public void setLastSerialNumber(final String lastSerialNumber){
		prefs.put(LAST_SERIAL_NUMBER, lastSerialNumber);
	}
	public void setLastReportType(final String userType){
		// "Last User Type" is kept for getLastUserType.
		prefs.put(LAST_REPORT_TYPE, userType);
		prefs.put(LAST_USER_TYPE, userType);
	}
	public void setLastOrder(final int order){
		prefs.putInt(LAST_ORDER, order);
	}
	public void setContactName(String name){
		prefs.put(CONTACT_NAME, name);
	}
	public void setContactEmail(String email){
		prefs.put(CONTACT_EMAIL, email);
	}
	public void setContactPhone(String phone){
		prefs.put(CONTACT_PHONE, phone);
	}
	@Override
	protected void setVersion(int version) {
		prefs.putInt(PREFS_VERSION, version);
	}
	
	public void setLastPowerCfg(String s) {
		prefs.put(LAST_POWER_CFG, s);
	}
	
	public void setLastBackup(Date date) {
		prefs.put(LAST_BACKUP, fmtTime.format(date));
	}
	
	public void setBackupPath(String path){
		prefs.put(BACKUP_PATH, path);
	}

	/** @return the time of the last successful automatic backup, or "None recorded" */
	public String getLastAutoBackup() {
		return prefs.get(LAST_AUTO_BACKUP, SystemPrefs.NONE_RECORDED);
	}

	/** @return the time of the last successful automatic backup, or the epoch when none was made */
	public Date getLastAutoBackupDate() {
		try {
			return fmtTime.parse(prefs.get(LAST_AUTO_BACKUP, fmtTime.format(new Date(0))));
		} catch (ParseException ex) {
			logger.error("Could not parse last automatic backup date.", ex);
			return new Date(0);
		}
	}

	/** Record a successful automatic backup now. */
	public void setLastAutoBackup() {
		prefs.put(LAST_AUTO_BACKUP, fmtTime.format(new Date()));
		prefs.put(LAST_AUTO_BACKUP_RESULTS, "Automatic backup succeeded");
	}

	public String getLastAutoBackupResults() {
		return prefs.get(LAST_AUTO_BACKUP_RESULTS, SystemPrefs.NONE_RECORDED);
	}

	/** Record a failed automatic backup now. */
	public void setLastAutoBackupError(String error) {
		prefs.put(LAST_AUTO_BACKUP_RESULTS, fmtTime.format(new Date()) + " - " + error);
	}

	public String getLastUpload() {
		return prefs.get(LAST_UPLOAD, SystemPrefs.NONE_RECORDED);
	}

	public String getUploadResults() {
		return prefs.get(UPLOAD_RESULTS, SystemPrefs.NONE_RECORDED);
	}

	/** Record the result of a backup upload made now. */
	public void setUploadResults(String results) {
		prefs.put(LAST_UPLOAD, fmtTime.format(new Date()));
		prefs.put(UPLOAD_RESULTS, results);
	}

	public boolean getUploadBlind() {
		return prefs.getBoolean(UPLOAD_BLIND, false);
	}

	public void setUploadBlind(boolean value) {
		prefs.putBoolean(UPLOAD_BLIND, value);
	}

	public boolean getUploadNormal() {
		return prefs.getBoolean(UPLOAD_NORMAL, false);
	}

	public void setUploadNormal(boolean value) {
		prefs.putBoolean(UPLOAD_NORMAL, value);
	}

	// listeners that announce column changes when custom fields are 
	// added, changed, or deleted.
  
	private final PropertyChangeListener subjectColumnsUpdater =
		new PropertyChangeListener() {
		// The event carries null old and new values, so listeners must re-read the columns; custom
		// columns resolve against the current field list.
		public void propertyChange(final PropertyChangeEvent evt)
				{ firePropertyChange("subjectColumns",null,null); }};
	private final PropertyChangeListener sessionColumnsUpdater =
		new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent evt)
				{ firePropertyChange("sessionColumns",null,null); }};
	
	/**
	 * Constant names are preference keys in getPages and setPages, so renaming one loses the
	 * stored selection for that page.
	 */
	public static enum Page {
		INTRO, INTERP,
		PATTERNS,
		NORMS,
		ZSCOREGRAPHS,
		TABLES,
		ERRORGRAPHS,
		HISTOGRAMS,
		RAWGRAPHS,
		RAWTABLES
	}
	
}
