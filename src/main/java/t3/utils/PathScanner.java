/*
 * Finds an executable by trying each PATH entry in order and returning the absolute path of the
 * first existing match. findShell searches for the name stored with setShell.
 */
package t3.utils;

import com.google.common.base.Strings;

import java.io.File;

public class PathScanner
{
    private static String shell = null;

    public static String findShell()
    {
        return(find(shell));
    }

    public static String find(String executableName)
    {
        String pathVariable = Strings.nullToEmpty(System.getenv("PATH"));

        for (String path: pathVariable.split(File.pathSeparator))
        {
            File f = new File(path + File.separator + executableName);

            if (f.exists())
            {
                return(f.getAbsolutePath());
            }
        }

        // An empty string, not null, means no PATH entry held the name.
        return("");
    }

    public static String getShell()
    {
        return shell;
    }

    public static void setShell(String shell)
    {
        PathScanner.shell = shell;
    }
}
