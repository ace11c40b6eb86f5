/*
 * Maps the entry classes of the tools that are present to a tool enum and gives each tool a
 * settings folder under the user's home directory. The folders are created on demand and are
 * shared by the log setup and the EULA check. Methods that take a Class first look it up in the
 * class map, then delegate to the overloads that take the enum. Any unmapped class, or a folder
 * that can't be created, yields null, so callers must check. The current tool is a separate static
 * value set by the caller.
 */
package t3.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;
import org.pmw.tinylog.labelers.CountLabeler;
import org.pmw.tinylog.policies.Policy;
import org.pmw.tinylog.policies.SizePolicy;
import org.pmw.tinylog.writers.ConsoleWriter;
import org.pmw.tinylog.writers.RollingFileWriter;

import t3.utils.gui.dialogs.EulaDialog;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;

public class App
{
    /**
     * Only entry classes found on the classpath get an entry, so a lookup for any other class
     * returns null and every Class-based method below returns null.
     */
    private static final Map<Class<?>, T3Tools> APP_CLASS_TO_ENUM_MAP = initClassToEnumMap();

    private static Map<Class<?>, T3Tools> initClassToEnumMap()
    {
        Map<Class<?>, T3Tools> result = new HashMap<>();

        try
        {
            // Class.forName loads and initializes the class, so its static initializers run here
            // while App itself is being initialized.
            Class<?> appClass = Class.forName("t3.dataman.mongodb.app.AppRunner");
            result.put(appClass, T3Tools.DM);
        }
        catch (ClassNotFoundException ex)
        {
            // Not a problem...
        }

        try
        {
            Class<?> appClass = Class.forName("t3.schemaexplorer.mongodb.app.AppRunner");
            result.put(appClass, T3Tools.SE);
        }
        catch (ClassNotFoundException ex)
        {
            // Not a problem...
        }

        try
        {
            Class<?> appClass = Class.forName("t3.datacomp.ui.DataCompGui");
            result.put(appClass, T3Tools.DCS);
        }
        catch (ClassNotFoundException ex)
        {
            // Not a problem...
        }

        // Read-only once built, so later lookups can't change which classes count as known tools.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Unknown has no folder name, so getPathToolSettings(T3Tools.Unknown) logs an error and
     * returns null.
     */
    private static final Map<T3Tools, String> APP_SETTINGS_PATHS_MAP = initAppSettingsPathsMap();

    private static Map<T3Tools, String> initAppSettingsPathsMap()
    {
        Map<T3Tools, String> result = new HashMap<>();

        result.put(T3Tools.DM, "data-man-mongodb");
        result.put(T3Tools.SE, "schema-explorer-mongodb");
        result.put(T3Tools.DCS, "data-comp-gui");

        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns the settings folder name, not a display name, and returns null for an unmapped
     * class.
     */
    public static String getAppName(Class<?> appClass)
    {
        T3Tools tool = APP_CLASS_TO_ENUM_MAP.get(appClass);

        if (tool == null)
        {
            return null;
        }
        else
        {
            return APP_SETTINGS_PATHS_MAP.get(tool);
        }
    }

    public static java.nio.file.Path getPathToolSettings(Class<?> appClass)
    {
        T3Tools tool = APP_CLASS_TO_ENUM_MAP.get(appClass);

        if (tool == null)
        {
            return null;
        }

        return getPathToolSettings(tool);
    }

    public static java.nio.file.Path getPathToolSettings(Class<?> appClass, String fileName)
    {
        T3Tools tool = APP_CLASS_TO_ENUM_MAP.get(appClass);

        if (tool == null)
        {
            return null;
        }

        return getPathToolSettings(tool, fileName);
    }

    /**
     * Returns the tool folder, creating it and any missing parents first; the folder is the home
     * directory, then the hidden common folder, then the name from the settings map.
     */
    public static java.nio.file.Path getPathToolSettings(T3Tools tool)
    {
        String hiddenDir = APP_SETTINGS_PATHS_MAP.get(tool);

        if (hiddenDir == null)
        {
            Logger.error("No app directory configured for '" + tool + "'.");
            return null;
        }

        java.nio.file.Path result = Paths.get(System.getProperty("user.home"), ".3T", hiddenDir);

        try
        {
            // createDirectories succeeds when the folder already exists, so repeated calls are
            // fine, but each call touches the file system.
            return Files.createDirectories(result);
        }
        catch (IOException e)
        {
            Logger.error(e, "Unable to create app directory for '" + tool + "'.");
            return null;
        }
    }

    /**
     * Only the folder is created; the returned file path may not exist yet.
     */
    public static java.nio.file.Path getPathToolSettings(T3Tools tool, String fileName)
    {
        java.nio.file.Path hiddenDir = getPathToolSettings(tool);

        if (hiddenDir == null)
        {
            return null;
        }

        return Paths.get(hiddenDir.toString(), fileName);
    }

    public static java.nio.file.Path getPathToolSettingsRoamed(Class<?> appClass)
    {
        T3Tools tool = APP_CLASS_TO_ENUM_MAP.get(appClass);

        if (tool == null)
        {
            return null;
        }

        return getPathToolSettingsRoamed(tool);
    }

    public static java.nio.file.Path getPathToolSettingsRoamed(Class<?> appClass, String filename)
    {
        T3Tools tool = APP_CLASS_TO_ENUM_MAP.get(appClass);

        if (tool == null)
        {
            return null;
        }

        return getPathToolSettingsRoamed(tool, filename);
    }

    /**
     * Gives the "roaming" subfolder inside the tool folder, creating it if needed.
     */
    public static java.nio.file.Path getPathToolSettingsRoamed(T3Tools tool)
    {
        java.nio.file.Path tollSettingsRoot = getPathToolSettings(tool);

        if (tollSettingsRoot == null)
        {
            return null;
        }

        java.nio.file.Path path = Paths.get(tollSettingsRoot.toString(), "roaming");

        try
        {
            return Files.createDirectories(path);
        }
        catch (IOException e)
        {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }
    }

    /**
     * Same as the overload above plus a file name; the roaming folder is created but the file is
     * not.
     */
    public static java.nio.file.Path getPathToolSettingsRoamed(T3Tools tool, String filename)
    {
        java.nio.file.Path tollSettingsRoot = getPathToolSettings(tool);

        if (tollSettingsRoot == null)
        {
            return null;
        }

        java.nio.file.Path path = Paths.get(tollSettingsRoot.toString(), "roaming");

        try
        {
            Files.createDirectories(path);
        }
        catch (IOException e)
        {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }

        return Paths.get(path.toString(), filename);
    }

    /**
     * Gives the root folder shared by all tools, the parent of every tool folder.
     */
    public static java.nio.file.Path getPathCommonSettings()
    {
        java.nio.file.Path path = Paths.get(System.getProperty("user.home"), ".3T");

        try
        {
            return Files.createDirectories(path);
        }
        catch (IOException e)
        {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }
    }

    public static java.nio.file.Path getPathCommonSettings(String fileName)
    {
        java.nio.file.Path root = getPathCommonSettings();

        if (root == null)
        {
            return null;
        }

        return Paths.get(root.toString(), fileName);
    }

    public static java.nio.file.Path getPathCommonSettingsRoamed()
    {
        // Built straight from the home directory rather than from getPathCommonSettings, so it
        // creates the common root too if it is missing.
        java.nio.file.Path path = Paths.get(System.getProperty("user.home"), ".3T", "roaming");
        
        try
        {
            return Files.createDirectories(path);
        }
        catch (IOException e)
        {
            Logger.error(e, "Failed to create a dir: {0}", path);
            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static java.nio.file.Path getPathCommonSettingsRoamed(String fileName)
    {
        java.nio.file.Path root = getPathCommonSettingsRoamed();

        if (root == null)
        {
            return null;
        }

        return Paths.get(root.toString(), fileName);
    }

    /**
     * Sends logs to log.txt in the tool's settings folder; for an unmapped class it only logs an
     * error and leaves the logging setup unchanged.
     */
    public static void configureLogging(Class<?> appClass)
    {
        java.nio.file.Path logFile = getPathToolSettings(appClass, "log.txt");

        if (logFile == null)
        {
            Logger.error("Unable to configure logging for '" + appClass.getCanonicalName() + "'.");
            return;
        }
        
        // Delete old date-stamped log files.
        java.nio.file.Path parentDir = logFile.getParent();
        if (null != parentDir)
        {
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only date-stamped names of this fixed pattern match, so log.txt itself is
                    // never deleted here.
                    return name.matches("^log\\.2014-\\d{1,2}-\\d{1,2}_\\d{1,2}-\\d{1,2}-\\d{1,2}\\.txt$");
                }
            };

            List<File> oldLogFiles = Arrays.asList(parentDir.toFile().listFiles(filenameFilter));

            for (File aFile: oldLogFiles)
            {
                try
                {
                    Files.delete(aFile.toPath());
                }
                catch (IOException e)
                {
                    // Printed to standard output because the new log writer is activated only
                    // further down.
                    System.out.println("Failed to delete old log file: " + aFile.getAbsolutePath());
                }
            }
        }

        // When this property is set, also log to the console at debug level.
        if (System.getProperties().containsKey("3t.logToConsole"))
        {
            // tinylog rolls log.txt once it reaches 4194304 bytes (4 × 1024 × 1024) and keeps 10
            // numbered backups; this branch also writes to the console and logs from DEBUG up.
            Configurator.defaultConfig()
                        .writer(new RollingFileWriter(logFile.toString(), 10, new CountLabeler(), new Policy[] {new SizePolicy(4194304)}))  // 4mb
                        .addWriter(new ConsoleWriter())
                        .level(Level.DEBUG)
                        .activate();
        }
        else
        {
            // Without the property only warnings and errors are logged, and only to the file.
            Configurator.defaultConfig()
                        .writer(new RollingFileWriter(logFile.toString(), 10, new CountLabeler(), new Policy[] {new SizePolicy(4194304)}))  // 4mb
                        .level(Level.WARNING)
                        .activate();
        }
    }

    /**
     * Shows the EULA unless it was already accepted for this build's version; on Windows it
     * returns at once and shows nothing. A user who declines ends the process with exit status 1.
     */
    @SuppressWarnings("WeakerAccess")
    public static void displayEula(Class<?> appClass, Shell shell)
    {
        if (OperatingSystem.isWindows())
        {
            return;
        }

        // Reloads the stored properties before the check, so an acceptance saved since they were
        // last read is seen.
        AppProperties.INSTANCE.reload();
        boolean showEula = true;

        try
        {
            Metadata metadata = JarReader.getManifestMetadata(appClass);

            // Acceptance is tracked per long version number, so a new version shows the EULA
            // again.
            showEula = !AppProperties.INSTANCE.hasAcceptedEula(metadata.getLongVersionNumber());
        }
        catch (IOException e)
        {
            // If the manifest can't be read and this system property is set, a fixed version is
            // checked instead; otherwise the error is logged and showEula stays true, so the
            // dialog is shown.
            if (System.getProperties().containsKey("3t.useDummyMetadata"))
            {
                showEula = !AppProperties.INSTANCE.hasAcceptedEula("1.0.0.0");
            }
            else
            {
                Logger.error(e, "Unable to read manifest metadata for '" + appClass.getCanonicalName() + "'.");
            }
        }

        if (!showEula)
        {
            return;
        }

        EulaDialog dialog = new EulaDialog(appClass, shell);

        // The dialog is created before open() is called.
        dialog.create();

        if (dialog.open() != Window.OK)
        {
            System.exit(1);
        }
    }

    public enum T3Tools
    {
        DM,   // Data Man
        DCS,  // Data Comp
        SE,   // Schema Explorer
        Unknown
    }
    
    /**
     * Starts as Unknown and changes only through setCurrentTool; it is not derived from the class
     * map.
     */
    private static T3Tools currentTool = T3Tools.Unknown;
    
    public static T3Tools getCurrentTool()
    {
        return(currentTool);
    }

    public static void setCurrentTool(T3Tools currentTool)
    {
        App.currentTool = currentTool;
    }
}
