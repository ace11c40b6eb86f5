package t3.utils.swt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

public class SwtUtils
{
    /**
     * Releases the mouse capture that a control keeps after the button press that opens a popup
     * menu, so that the menu receives the next clicks and closes normally.
     */
    public static void forcePopUpMenuToCloseCorrectly(Control c)
    {
        if (c != null && !c.isDisposed())
        {
            c.setCapture(false);
        }
    }

    /**
     * The absolute paths of every file chosen in a multi-selection dialog after open() returned;
     * open() itself gives only the first one.
     */
    public static List<File> getSelectedAbsolutePathsFromDialog(FileDialog dialog)
    {
        List<File> result = new ArrayList<>();

        for (String name : dialog.getFileNames())
        {
            result.add(new File(dialog.getFilterPath(), name).getAbsoluteFile());
        }

        return result;
    }
}
