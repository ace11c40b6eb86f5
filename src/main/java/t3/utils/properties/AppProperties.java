/*
 * Keeps the application's persistent settings in one shared instance, stored as an
 * XStream-serialized map inside a zip file in the tool's settings folder. load records the
 * application class and calls reload, which reads the map and hands it to fillFromMap. fillFromMap
 * applies settings in blocks keyed to the stored file version, so an older file keeps the field
 * defaults for settings added later. When reading fails, or fillFromMap sets forcePropertiesSave,
 * reload writes the in-memory state straight back through save, which serializes toMap stamped
 * with the current FILE_VERSION. The setters in this class only assign fields, so nothing they
 * change reaches disk until save runs.
 */
package t3.utils.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.OperatingSystem;
import t3.utils.export.ExportFormat;

/**
 * Class for persistent application settings
 */
public class AppProperties {
	/* global utility fields */
	private boolean forcePropertiesSave = false;
	
	
	/**
	 * Properties file version
	 */
	private static final String KEY_FILE_VERSION_LEGACY = "VERSION";
	/**
	 * fillFromMap reads this key to decide which version blocks apply; the legacy "VERSION" key
	 * above only affects how checkForUpdates is read.
	 */
	private static final String KEY_FILE_VERSION = "PropertiesFileVersion";
	// NOTE: Always increment value when making updates to any properties
	private static final Integer FILE_VERSION = 16;
	
	/**
	 * EULA versions accepted by user
	 */
	private static final String KEY_ACCEPTED_EULAS = "acceptedEulaVersions";
	/**
	 * Loading replaces this set wholesale with the one deserialized from the file, and its key is
	 * the one field whose absence makes fillFromMap report failure.
	 */
	private Set<String> acceptedEulaVersions = new HashSet<>();
	
	/**
	 * Flag - should the products default and check for updates
	 */
	private static final String KEY_CHECK_FOR_UPDATES = "checkForUpdates";
	/**
	 * Read and written through getNotifyAboutUpdates/setNotifyAboutUpdates, which are separate
	 * from getCheckForUpdates, the accessor for checkForUpdatesCommercial.
	 */
	private boolean checkForUpdates = true;
	
	/**
	 * Encoding to use for exporting LUUID fields <br>
	 */
	private static final String KEY_LUUID_ENCODING = "EncodingLUUID";
	/**
	 * Kept as a string code; getEncodignLUUID turns it into the enum and treats null or any
	 * unknown code as RAW.
	 */
	private String encodingLUUID = "RAWUUID";
	
	
	/* The Class of the main Java Application - used to retrieve settings path and name */
	private Class<?> appClass;

	/**
	 * The Random UUID generated for this Application Install (Saved in Properties )
	 */
	private static final String KEY_INSTALLATION_UUID = "AnonymousID";
	/**
	 * Stays null until fillFromMap reads or generates it; toMap also generates one when it is null
	 * or empty, so a saved file always carries an ID.
	 */
	private String installationUUID = null;

	/**
	 * The number of documents to show in Docs tab when a new query is submitted
	 */
	private static final String KEY_INIT_NUM_DOCS_IN_DOCS_VIEW = "initNumDocsInDocsView";
	/**
	 * A file of version 3 or later that lacks this key resets it to 50.
	 */
	private int initNumDocsInDocsView = 50;
	
	private static final String KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH = "useMegaShellExecutableOnPath";
	private boolean useMegaShellExecutableOnPath = true;
	
	private static final String KEY_MEGA_SHELL_EXECUTABLE_PATH = "megaShellExecutablePath";
	/**
	 * On load a null value becomes "" and surrounding whitespace is trimmed; the setter stores its
	 * argument unchanged.
	 */
	private String megaShellExecutablePath = "";
	
	private static final String KEY_MEGA_SHELL_LOAD_RESOURCE_FILE = "megaShellLoadResourceFile";
	/**
	 * Starts false, but a file of version 4 or later without this key sets it to true.
	 */
	private boolean megaShellLoadResourceFile = false;
	
	private static final String KEY_MEGA_SHELL_ENTER_EXECUTES = "megaShellEnterExecutes";
	private boolean megaShellEnterExecutes = true;
	
	private static final String KEY_DEFAULT_COLLECTION_VIEW = "defCollView";
	/**
	 * Persisted through CollectionView.toPropertiesString and read back with fromPropertiesString,
	 * where an unrecognised string gives TREE_VIEW.
	 */
	private CollectionView defaultCollectionView = CollectionView.TREE_VIEW;
	
	/* Date Display Settings */
	private static final String KEY_DATE_DISPLAY_TIMEZONE = "dateDisplayTZ";
	/**
	 * On load it is replaced only when the stored value is a String; anything else keeps this
	 * default.
	 */
	private String dateDisplayTimeZone = "UTC"; 
	
	private static final String KEY_DATE_DISPLAY_FORMAT = "dateDisplayFormat";
	private DateDisplayFormat dateDisplayFormat = DateDisplayFormat.ISO;
	
	private static final String KEY_CHECK_FOR_UPDATES_COMMERCIAL = "checkForUpdatesCommercial";
	/**
	 * This flag is what getCheckForUpdates returns; for files older than version 6 it is copied
	 * from checkForUpdates.
	 */
	private boolean checkForUpdatesCommercial = true;
		
	private static final String KEY_SHOW_PROJECTION_SORT = "showProjectionSort";
	private boolean showProjectionSort = true;
	
	private static final String KEY_SHOW_TYPE_ICONS_TREE_VIEW = "showTypeIconsTreeView";
	private boolean showTypeIconsTreeView = true;
	
	private static final String KEY_USE_RICH_WELCOME_PAGE = "useRichContentWelcomePage";
	private boolean useRichContentWelcomePage = true;
	
	private static final String KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP = "startupWithCM";
	private boolean showConnectionManagerOnStartup = true;
	
	private static final String KEY_SORT_ORDER = "keysSortOrder";
	/**
	 * Holds "natural" or "alpha"; isKeysSortOrderAlpha tests for "alpha" only, so any other stored
	 * text behaves as natural.
	 */
	private String keysSortOrder = "natural";
	
	private static final String KEY_JSON_VIEW_FORMAT = "jsonViewFormat";
	/**
	 * Holds "shell", "mongoexport" or "simple"; getJsonViewFormat maps any other text to the shell
	 * format.
	 */
	private String jsonViewFormat = "shell";
	
	private static final String KEY_AUTO_EXPAND_FIRST = "autoExpandFirstDoc";
	private boolean isAutoExpandFirstDoc = false;
	
	private static final String KEY_SHOW_TYPE_ICONS_TABLE_VIEW = "showTypeIconsTableView";
	private boolean showTypeIconsTableView = true;
	
	private static final String KEY_ALLOW_MULTIPLE_COLLECTION_TABS = "allowMultipleCollectionTabs";
	private boolean allowMultipleCollectionTabs = true;
	
	/**
	 * These two keys persist values held in intelliShellProperties and are read only from version
	 * 15 files on.
	 */
	private static final String KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY = "IntelliShellRetainPreviousResultTabs";
	private static final String KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY = "IntelliShellShowRawShellOutput";
	
	
	/**
	 * Final, so callers of getIntelliShellProperties share this one object; fillFromMap pushes
	 * loaded values in through its setters and toMap reads them back through its getters.
	 */
	private final IntelliShellProperties intelliShellProperties = new IntelliShellProperties();
	
	/**
	 * Properties governing settings of user selected, "don't ask again" dialogs
	 */
	private final DontAskAgainSettings dontAskAgainSettings = new DontAskAgainSettings();
	

	
	/**
	 * Only runs cleanup: when properties.db exists under the roamed settings path it is deleted,
	 * then the .p and .t variants are deleted too, each failure ignored; if properties.db is
	 * absent the variants are left alone.
	 */
	private AppProperties() {
		Path path = App.getPathToolSettingsRoamed(App.getCurrentTool(), "properties.db");

		if (path == null) return;

		// Check if file exists
		if(!Files.exists(path)) return;

		// Delete old properties file
		try {
			Files.delete(path);
		} catch ( Exception ex ) { /* Ignore exception */ }

		// Delete old properties preview file
		try {
			path = App.getPathToolSettingsRoamed(App.getCurrentTool(), "properties.db.p");
			Files.delete(path);
		} catch ( Exception ex ) { /* Ignore exception */ }

		// Delete even older properties preview file
		try {
			path = App.getPathToolSettingsRoamed(App.getCurrentTool(), "properties.db.t");
			Files.delete(path);
		} catch ( Exception ex ) { /* Ignore exception */ }
	}
	
	/**
	 * Created eagerly when the class initialises, which runs the cleanup constructor; reload and
	 * save use appClass, which only load sets, so load must be called first.
	 */
	public static final AppProperties INSTANCE = new AppProperties();


	/**
	 * Returns false only when the EULA key is missing; a bad cast or a null unboxed to a primitive
	 * throws instead, and reload's catch turns that into a failed load followed by a save of the
	 * current values.
	 */
	private boolean fillFromMap(Map<String, Object> map) {

		final Set<String> missing = FieldChecker.getMissingFields(Sets.newHashSet(KEY_ACCEPTED_EULAS), map);

		if (!missing.isEmpty()) {
			Logger.error("App properties has missing fields: " + missing);
			return(false);
		}

		// Fields populated in all file versions
		if (map.containsKey(KEY_FILE_VERSION_LEGACY)) {

			String fileVersion = (String)map.get(KEY_FILE_VERSION_LEGACY);

			if(fileVersion.equals("1.0.0")) {
				checkForUpdates = true;
			}
			else {
				/* fields for Version 2 */
				checkForUpdates = (boolean)map.get(KEY_CHECK_FOR_UPDATES);
			}
		}

		acceptedEulaVersions = (Set<String>)map.get(KEY_ACCEPTED_EULAS);

		// A file without the numeric version key counts as version 0, so only the legacy fields
		// and EULAs are read, a fresh installation UUID is made and a save is forced.
		int fileVersion = 0;

		if (map.containsKey(KEY_FILE_VERSION)) {
			fileVersion = (int)map.get(KEY_FILE_VERSION);
		}

		/* Fields for current file format */
		if (fileVersion >= 1) {
			checkForUpdates = (boolean)map.get(KEY_CHECK_FOR_UPDATES);
			encodingLUUID = (String)map.get(KEY_LUUID_ENCODING);
			// Not read from the file here; always reset to true
			showProjectionSort = true;
		}

		if (fileVersion >= 2) {
			Object uuid = map.get(KEY_INSTALLATION_UUID);

			if(null != uuid) {
				installationUUID = (String)uuid;
			}
			else {
				// An ID generated here is not on disk yet, so forcePropertiesSave makes reload
				// write the file immediately and the ID stays stable across runs.
				generateNewInstallationUUID();
				forcePropertiesSave = true;
			}
		} else {
			generateNewInstallationUUID();
			forcePropertiesSave = true;
		}
				
		if(fileVersion >= 3) {
			// Absent key resets to 50 even if a value had been set in memory before reload.
			if(map.containsKey(KEY_INIT_NUM_DOCS_IN_DOCS_VIEW)) {
				initNumDocsInDocsView = (int)map.get(KEY_INIT_NUM_DOCS_IN_DOCS_VIEW);
			} else {
				initNumDocsInDocsView = 50;
			}
		}
		
		if(fileVersion >= 4) {
			if(map.containsKey(KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH)) {
				useMegaShellExecutableOnPath = (boolean)map.get(KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH);
			} else {
				useMegaShellExecutableOnPath = true;
			}
			
			if(map.containsKey(KEY_MEGA_SHELL_EXECUTABLE_PATH)) {
				megaShellExecutablePath = Strings.nullToEmpty((String) map.get(KEY_MEGA_SHELL_EXECUTABLE_PATH)).trim();
			} else {
				megaShellExecutablePath = "";
			}
			
			if(map.containsKey(KEY_MEGA_SHELL_LOAD_RESOURCE_FILE)) {
				megaShellLoadResourceFile = (boolean)map.get(KEY_MEGA_SHELL_LOAD_RESOURCE_FILE);
			} else {
				megaShellLoadResourceFile = true;
			}
			
			if(map.containsKey(KEY_MEGA_SHELL_ENTER_EXECUTES)) {
				megaShellEnterExecutes = (boolean)map.get(KEY_MEGA_SHELL_ENTER_EXECUTES);
			} else {
				megaShellEnterExecutes = true;
			}
			
			if(map.containsKey(KEY_DEFAULT_COLLECTION_VIEW)) {
				Object asObject = map.get(KEY_DEFAULT_COLLECTION_VIEW);
				
				// A non-String value leaves the current view unchanged rather than resetting it.
				if(asObject instanceof String) {
					defaultCollectionView = CollectionView.fromPropertiesString((String)asObject);
				}
			} else {
				// Default value (if not overwritten)
				defaultCollectionView = CollectionView.TREE_VIEW;
			}
		}
		
		if(fileVersion >= 5) {
			if(map.get(KEY_DATE_DISPLAY_TIMEZONE) instanceof String) {
				dateDisplayTimeZone = (String)map.get(KEY_DATE_DISPLAY_TIMEZONE);
			}
			
			if(map.get(KEY_DATE_DISPLAY_FORMAT) instanceof String) {
				dateDisplayFormat = DateDisplayFormat.fromString((String)map.get(KEY_DATE_DISPLAY_FORMAT));
			}
		}
		
		if(fileVersion >= 6) {
			// From version 6 on this key is expected; a missing or non-boolean value throws, which
			// reload handles as a failed load.
			checkForUpdatesCommercial = (boolean)map.get(KEY_CHECK_FOR_UPDATES_COMMERCIAL);
		} else {
			// Example: a version 5 file with checkForUpdates false yields
			// checkForUpdatesCommercial false, so getCheckForUpdates also reports false.
			checkForUpdatesCommercial = checkForUpdates;
		}
		
		if(fileVersion >= 7) {
			if(map.containsKey(KEY_SHOW_PROJECTION_SORT)) {
				showProjectionSort = (boolean)map.get(KEY_SHOW_PROJECTION_SORT);
			}
			
			if(map.containsKey(KEY_SHOW_TYPE_ICONS_TREE_VIEW)) {
				showTypeIconsTreeView = (boolean)map.get(KEY_SHOW_TYPE_ICONS_TREE_VIEW);
			}
		}
		
		if(fileVersion >= 9) {
			if(map.containsKey(KEY_USE_RICH_WELCOME_PAGE)) {
				useRichContentWelcomePage = (boolean)map.get(KEY_USE_RICH_WELCOME_PAGE);
			}
			if(map.containsKey(KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP)) {
				showConnectionManagerOnStartup = (boolean) map.get(KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP);
			}
		}
		
		if (fileVersion >= 11) {
			if (map.containsKey(KEY_SORT_ORDER)) {
				keysSortOrder = (String) map.get(KEY_SORT_ORDER);
			}
		}
		if (fileVersion >= 12) {
			if (map.containsKey(KEY_JSON_VIEW_FORMAT)) {
				jsonViewFormat = (String) map.get(KEY_JSON_VIEW_FORMAT);
			}
		}
		if (fileVersion >= 13) {
			if (map.containsKey(KEY_AUTO_EXPAND_FIRST)) {
				// Cast to Boolean then unboxed on assignment; a stored null would throw here.
				isAutoExpandFirstDoc = (Boolean) map.get(KEY_AUTO_EXPAND_FIRST);
			}
		}
		
		if(fileVersion >= 14) {
			if(map.containsKey(KEY_SHOW_TYPE_ICONS_TABLE_VIEW)) {
				showTypeIconsTableView = (boolean)map.get(KEY_SHOW_TYPE_ICONS_TABLE_VIEW);
			}
			
			if(map.containsKey(KEY_ALLOW_MULTIPLE_COLLECTION_TABS)) {
				allowMultipleCollectionTabs = (boolean)map.get(KEY_ALLOW_MULTIPLE_COLLECTION_TABS);
			}
		}
		
		if(fileVersion >= 15) {
			if(map.containsKey(KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY)) {
				intelliShellProperties.setRetainPreviousResultTabs((boolean)map.get(KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY), false);
			}
			
			if(map.containsKey(KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY)) {
				intelliShellProperties.setShowRawShellOutput((boolean)map.get(KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY), false);
			}
		}
		return(true);
	}
	
	
	/**
	 * Produces a random (type 4) UUID in its standard 36-character text form.
	 */
	private void generateNewInstallationUUID() {
		installationUUID = UUID.randomUUID().toString();
	}
	
	
	private Map<String, Object> toMap() {
		// A LinkedHashMap keeps insertion order, so the serialized XML lists entries in the order
		// they are put here, version first.
		Map<String, Object> result = new LinkedHashMap<>();
		
		/* Version number */
		result.put(KEY_FILE_VERSION, FILE_VERSION);
		
		/* Preferences / Settings. NOTE: Changing this structure will require handling upgrades */
		result.put(KEY_CHECK_FOR_UPDATES, checkForUpdates);
		
		/* Accepted EULA versions */
		result.put(KEY_ACCEPTED_EULAS, acceptedEulaVersions);
		
		result.put(KEY_LUUID_ENCODING, encodingLUUID);
		
		
		/* Installation UUID */
		if(Strings.isNullOrEmpty(installationUUID)) {
			generateNewInstallationUUID();
		}
		
		result.put(KEY_INSTALLATION_UUID, installationUUID);
		
		result.put(KEY_INIT_NUM_DOCS_IN_DOCS_VIEW, initNumDocsInDocsView);
		
		result.put(KEY_SHOW_PROJECTION_SORT, showProjectionSort);
		
		
		result.put(KEY_SHOW_TYPE_ICONS_TREE_VIEW, showTypeIconsTreeView);
		
		result.put(KEY_USE_MEGA_SHELL_EXECUTABLE_ON_PATH, useMegaShellExecutableOnPath);
		
		result.put(KEY_MEGA_SHELL_EXECUTABLE_PATH, megaShellExecutablePath);
		
		result.put(KEY_MEGA_SHELL_LOAD_RESOURCE_FILE, megaShellLoadResourceFile);
		
		result.put(KEY_MEGA_SHELL_ENTER_EXECUTES, megaShellEnterExecutes);
		
		// The enum is stored as its lowercase properties string rather than its name, matching
		// what fillFromMap expects.
		result.put(KEY_DEFAULT_COLLECTION_VIEW, defaultCollectionView.toPropertiesString());
		
		/* Date Display Settings */
		result.put(KEY_DATE_DISPLAY_TIMEZONE, dateDisplayTimeZone);
		// Read back on load through DateDisplayFormat.fromString, so this string form must stay
		// compatible with it.
		result.put(KEY_DATE_DISPLAY_FORMAT, dateDisplayFormat.toString());
		
		/* Commercial update check */
		result.put(KEY_CHECK_FOR_UPDATES_COMMERCIAL, checkForUpdatesCommercial);
		
		
		/* Rich Content Welcome Page */
		result.put(KEY_USE_RICH_WELCOME_PAGE, useRichContentWelcomePage);
		
		result.put(KEY_SHOW_CONNECTION_MANAGER_ON_STARTUP, showConnectionManagerOnStartup);
		
		/* Document key name sort order */
		result.put(KEY_SORT_ORDER, keysSortOrder);
		
		result.put(KEY_JSON_VIEW_FORMAT, jsonViewFormat);
		
		result.put(KEY_AUTO_EXPAND_FIRST, isAutoExpandFirstDoc);
		
		result.put(KEY_SHOW_TYPE_ICONS_TABLE_VIEW, showTypeIconsTableView);
		
		result.put(KEY_ALLOW_MULTIPLE_COLLECTION_TABS, allowMultipleCollectionTabs);
		
		/* InteliShell Properties */
		result.put(KEY_INTELLISHELL_RETAIN_PREVIOUS_RESULT_TABS_KEY, intelliShellProperties.getRetainPreviousResultTabs());
		result.put(KEY_INTELLISHELL_SHOW_RAW_SHELL_OUTPUT_KEY, intelliShellProperties.getShowRawShellOutput());
		
		return(result);
	}
	
	
	/**
	 * Records the class used to locate the settings file and name the zip entry, then delegates to
	 * reload.
	 */
	public boolean load(Class<?> appClass) {
		this.appClass = appClass;
		
		//force the NOT show connection manager at startup for the dataman users on mac or win
		if (appClass.getName().equals("t3.dataman.mongodb.app.AppRunner")) {
			if (OperatingSystem.isWindows() || OperatingSystem.isMac()) {
				showConnectionManagerOnStartup = false;
			}
		}
				
		return(reload());
	}


	/**
	 * Returns true when the file was read and applied, or when the recovery save after a failure
	 * succeeds; the don't-ask-again settings are reloaded in either case.
	 */
	public boolean reload() {

		// Get path
		Path path = App.getPathToolSettings(appClass, "properties.dat");

		// Check
		if(path == null) {
			Logger.error("Unable to load properties for '" + appClass.getCanonicalName() + "'. Failed to create path.");
			return(false);
		}

		boolean result = false;

		// A missing file, a missing entry or unreadable content all end in the catch below,
		// leaving result false.
		try (ZipFile zip = new ZipFile(path.toFile())) {

			// Open zip entry
			try (InputStream in = zip.getInputStream(zip.getEntry("3T." + App.getAppName(appClass) + ".properties"))) {

				// XStream rebuilds the whole object graph written by save, so the map values come
				// back with their saved types.
				Map<String, Object> map = (Map<String, Object>) (new XStream()).fromXML(in);
				result = fillFromMap(map);
			}

		} catch(Exception ex) {
			Logger.error(ex, "Unable to load properties for '" + appClass.getCanonicalName() + "'.");
		} finally{
			// If loading failed or a save was forced, save the properties
			if(false == result || (true == result && true == forcePropertiesSave)) {
				Logger.debug("Saving properties");
				result = save();
			}
		}


		// Runs after the main properties whatever their outcome.
		dontAskAgainSettings.reload();

		// Return success
		return(result);
	}


	/**
	 * Rewrites the whole file as a zip with a single entry; Files.newOutputStream creates or
	 * truncates it, and a failure is logged and reported as false.
	 */
	public boolean save() {

		// Get path
		Path path = App.getPathToolSettings(appClass, "properties.dat");

		// Check
		if(path == null) {
			Logger.error("Unable to save properties for '" + appClass.getCanonicalName() + "'. Failed to create path.");
			return(false);
		}

		// Save current properties to zip file
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {

			// The entry name must match the one reload looks up, or the next load will fail and
			// overwrite the file with defaults.
			out.putNextEntry(new ZipEntry("3T." + App.getAppName(appClass) + ".properties"));			
			Map<String, Object> map = toMap();
			(new XStream()).toXML(map, out);

		} catch (Exception ex) {

			Logger.error(ex, "Unable to save properties for '" + appClass.getCanonicalName() + "'.");
			return(false);
		}

		// Return success
		return(true);
	}
	
	
	/**
	 * Check for acceptance of eula by version
	 * @param version the version key
	 * @return true if version has been accepted
	 */
	public boolean hasAcceptedEula(String version) { 
		// Checks only the in-memory set, which reflects the file after load plus any acceptEula
		// calls since.
		return acceptedEulaVersions.contains(version);
	}
	
	
	/**
	 * Accepts eula by version
	 * @param version the version key
	 */
	public void acceptEula(String version) {
		// A repeated version adds nothing since this is a set; the acceptance is persisted only on
		// the next save.
		acceptedEulaVersions.add(version);
	}
	
	
	public boolean getNotifyAboutUpdates() {
		return(checkForUpdates);
	}
	
	public void setNotifyAboutUpdates(boolean value) {
		checkForUpdates = value;
	}
	
	
	public String getInstallationUUID() {
		return(installationUUID);
	}
	
	
	/**
	 * Translates the stored code to the enum; null, "RAWUUID" and any unrecognised code all give
	 * RAW.
	 */
	public EncodingLUUID getEncodignLUUID() {
		if(null == encodingLUUID) {
			return(EncodingLUUID.RAW);
		}

		switch(encodingLUUID) {
		case "CSUUID":
			return(EncodingLUUID.CSUUID);
		case "JUUID":
			return(EncodingLUUID.JUUID);
		case "PYUUID":
			return(EncodingLUUID.PYUUID);

		case "RAWUUID":
			return(EncodingLUUID.RAW);

		default:
			return(EncodingLUUID.RAW);
		}
	} // getEncodignLUUID
	
	
	/**
	 * Inverse of getEncodignLUUID: each constant maps to the code that getter recognises, RAW to
	 * "RAWUUID".
	 */
	public void setEncodingLUUID(EncodingLUUID encoding) {
		switch(encoding) {

		case CSUUID:
			encodingLUUID = "CSUUID";
			break;

		case JUUID:
			encodingLUUID = "JUUID";
			break;

		case PYUUID:
			encodingLUUID = "PYUUID";
			break;

		case RAW:
			encodingLUUID = "RAWUUID";
			break;
		}
	} // setEncodingLUUID
	
	
	/**
	 * Enum for various possible encoding of the 
	 * LUUID Hex representation.
	 *
	 */
	public enum EncodingLUUID {
		CSUUID,
		JUUID,
		PYUUID,
		RAW;

		@Override
		public String toString() {
			// User-facing labels; toShortString below gives the shorter forms.
			switch(this) {
			case CSUUID:
				return "Legacy .NET/C# Encoding";

			case JUUID:
				return "Legacy Java Encoding";

			case PYUUID:
				return "Legacy Python Encoding";

			case RAW:
				return "No Encoding / Raw Data";
			}

			// Shouldn't get here
			Logger.warn("Reached unexpected code path. toString not defined for {0}", this);

			return "";
		} // toString


		public String toShortString() {
			switch(this) {

			case CSUUID:
				return ".NET UUID";

			case JUUID:
				return "Java UUID";

			case PYUUID:
				return "Python UUID";

			case RAW:
				return "LUUID";
			}

			// Shouldn't get here
			Logger.warn("Reached unexpected code path. toString not defined for {0}", this);

			return "LUUID";
		} // toShortString
	} // EncodingLUUID [enum]
	
	
	/**
	 * Enum for what view should be shown by default when viewing docs in a collection tab. 
	 *
	 */
	public enum CollectionView {
		TREE_VIEW,
		TABLE_VIEW,
		JSON_VIEW;
		
		
		/**
		 * These lowercase strings are the stored form; fromPropertiesString below maps them back,
		 * and both fall back to the tree view.
		 */
		protected String toPropertiesString() {
			switch (this) {
				case TREE_VIEW:
					return "tree_view";
					
				case TABLE_VIEW:
					return "table_view";
				
				case JSON_VIEW:
					return "json_view";
			}
			
			// Without corresponding case, assume treeview
			return "tree_view";
		}
		
		/**
		 * Example: "json_view" gives JSON_VIEW, while "grid" or "" gives TREE_VIEW.
		 */
		protected static CollectionView fromPropertiesString(String view) {
			switch (view) {
				case "tree_view":
					return CollectionView.TREE_VIEW;
					
				case "table_view":
					return CollectionView.TABLE_VIEW;
				
				case "json_view":
					return CollectionView.JSON_VIEW;
			}
			
			// Without corresponding case, assume treeview
			return CollectionView.TREE_VIEW;
		}
	} // CollectionView [enum]
	
	
	public CollectionView getDefaultCollectionView() {
		return(defaultCollectionView);
	} // getDefaultCollectionView
	
	
	public void setDefaultCollectionView(CollectionView defaultCollectionView) {
		this.defaultCollectionView = defaultCollectionView;
	} // setDefaultCollectionView
	
	
	public int getInitNumDocsInDocsView() {
		return initNumDocsInDocsView;
	}

	public void setInitNumDocsInDocsView(int initNumDocsInDocsView) {
		this.initNumDocsInDocsView = initNumDocsInDocsView;
	}

	public boolean isUseMegaShellExecutableOnPath() {
		return useMegaShellExecutableOnPath;
	}

	public void setUseMegaShellExecutableOnPath(boolean useMegaShellExecutableOnPath) {
		this.useMegaShellExecutableOnPath = useMegaShellExecutableOnPath;
	}

	public String getMegaShellExecutablePath() {
		return megaShellExecutablePath;
	}

	public void setMegaShellExecutablePath(String megaShellExecutablePath) {
		this.megaShellExecutablePath = megaShellExecutablePath;
	}

	public boolean getMegaShellLoadResourceFile() {
		return megaShellLoadResourceFile;
	}

	public void setMegaShellLoadResourceFile(boolean megaShellLoadResourceFile) {
		this.megaShellLoadResourceFile = megaShellLoadResourceFile;
	}
	
	public String getDateDisplayTimeZone() {
		return dateDisplayTimeZone;
	}
	
	public void setDateDisplayTimeZone(String dateDisplayTimeZone) {
		this.dateDisplayTimeZone = dateDisplayTimeZone;
	}
	
	public DateDisplayFormat getDateDisplayFormat() {
		return dateDisplayFormat;
	}
	
	public void setDateDisplayFormat(DateDisplayFormat dateDisplayFormat) {
		this.dateDisplayFormat = dateDisplayFormat;
	}
	
	/**
	 * Returns the commercial update flag, not the value behind getNotifyAboutUpdates.
	 */
	public boolean getCheckForUpdates() {
		return checkForUpdatesCommercial;
	}
	
	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdatesCommercial = checkForUpdates;
	}
	
	public boolean isShowProjectionSort() {
		return showProjectionSort;
	}

	public void setShowProjectionSort(boolean showProjectionSort) {
		this.showProjectionSort = showProjectionSort;
	}
	
	public boolean isShowTypeIconsTreeView() {
		return showTypeIconsTreeView;
	}

	public void setShowTypeIconsTreeView(boolean showTypeIconsTreeView) {
		this.showTypeIconsTreeView = showTypeIconsTreeView;
	}
	
	public boolean isShowTypeIconsTableView() {
		return showTypeIconsTableView;
	}

	public void setShowTypeIconsTableView(boolean showTypeIconsTableView) {
		this.showTypeIconsTableView = showTypeIconsTableView;
	}
	
	public boolean isAllowMultipleCollectionTabs() {
		return allowMultipleCollectionTabs;
	}

	public void setAllowMultipleCollectionTabs(boolean allowMultipleCollectionTabs) {
		this.allowMultipleCollectionTabs = allowMultipleCollectionTabs;
	}
	
	public boolean isUseRichContentWelcomePage() {
		return useRichContentWelcomePage;
	}

	public void setUseRichContentWelcomePage(boolean useRichContentWelcomePage) {
		this.useRichContentWelcomePage = useRichContentWelcomePage;
	}
	
	public boolean isShowConnectionManagerOnStartup() {
		return showConnectionManagerOnStartup;
	}

	public void setShowConnectionManagerOnStartup(boolean showConnectionManagerOnStartup) {
		this.showConnectionManagerOnStartup = showConnectionManagerOnStartup;
	}
	
	public boolean isKeysSortOrderAlpha() {
		return keysSortOrder.equals("alpha");
	}

	public void setKeysSortOrderAlpha(boolean isAlpha) {
		// Only two values are ever written from here, so after this call isKeysSortOrderAlpha
		// reflects the argument exactly.
		keysSortOrder = isAlpha ? "alpha" : "natural";
	}
	
	public ExportFormat getJsonViewFormat() {
		// Maps the stored code to an export format; "shell" and any unknown text both give
		// JSON_MONGO_SHELL.
		if (jsonViewFormat.equals("mongoexport")) {
			return ExportFormat.JSON_MONGOEXPORT;
		}
		else if (jsonViewFormat.equals("simple")) {
			return ExportFormat.JSON_SIMPLE_MULTILINE;
		}
		else {
			return ExportFormat.JSON_MONGO_SHELL;
		}
	}

	/**
	 * Any format other than the two JSON variants tested here is stored as "shell".
	 */
	public void setJsonViewFormat(ExportFormat jsonViewFormat) {
		if (jsonViewFormat == ExportFormat.JSON_MONGOEXPORT) {
			this.jsonViewFormat = "mongoexport";
		}
		else if (jsonViewFormat == ExportFormat.JSON_SIMPLE_MULTILINE) {
			this.jsonViewFormat = "simple";
		}
		else {
			this.jsonViewFormat = "shell";
		}
	}
	
	public boolean isAutoExpandFirstDoc() {
		return isAutoExpandFirstDoc;
	}

	public void setAutoExpandFirstDoc(boolean isAutoExpandFirstDoc) {
		this.isAutoExpandFirstDoc = isAutoExpandFirstDoc;
	}
	
	/**
	 * Returns the shared instance, so changes made through it are the ones toMap saves.
	 */
	public IntelliShellProperties getIntelliShellProperties() {
		return intelliShellProperties;
	}
	
	/**
	 * Returns the shared instance whose reload is triggered at the end of reload.
	 */
	public DontAskAgainSettings getDontAskAgainSettings() {
		return dontAskAgainSettings;
	}
}
