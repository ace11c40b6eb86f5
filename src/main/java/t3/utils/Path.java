/*
 * Path helpers. One makes relative paths absolute against the user's home directory, and the other
 * asks the user before an existing file is replaced.
 */
package t3.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class Path
{
    public static String toAbsolutePath(String path)
    {
        java.nio.file.Path targetLocationPath = Paths.get(path);

        if (targetLocationPath.isAbsolute())
        {
            return(path);
        }

        // A relative path resolves against the home directory, not the working directory, so
        // "out/a.json" becomes <home>/out/a.json.
        java.nio.file.Path homePath = Paths.get(System.getProperty("user.home"));

        return(homePath.resolve(path).toString());
    }

    public static boolean confirmOverwrite(Shell parent, String path)
    {
        if (Files.exists(Paths.get(path)))
        {
            // Returns the user's choice; the dialog shows only the file name.
            return(MessageDialog.openConfirm(parent,
                                             "Confirm Save As",
                                             String.format("%s already exists.\nDo you want to replace it?", Paths.get(path).getFileName())));
        }

        return(true);
    }
}
