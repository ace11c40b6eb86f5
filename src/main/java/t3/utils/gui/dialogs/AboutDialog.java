/*
 * Shows a fixed-size dialog with two tabs: one with the logo and the application name and version,
 * and one with the license text read from a classpath resource. The constructor loads the logo
 * image. JFace later calls configureShell to set the window title and createDialogArea to build
 * the tab folder, which then fills each tab through createAboutTab and createEULATab. The tab
 * items are created before their fill methods run, because those methods attach their composites
 * to the stored TabItem fields. A single OK button closes the dialog.
 */
package t3.utils.gui.dialogs;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.gui.ImageSource;

/**
 * The about dialog
 *
 *
 */
public class AboutDialog extends Dialog {

    protected Shell     shell;
    private   TabFolder tabFolder;
    private   TabItem   tabAbout;
    private   TabItem   tabEULA;

    private final String appName;
    private final String appVersion;
    private final Image  iconLogo;

    /**
     * Create the dialog.
     *
     * @param parent
     */
    public AboutDialog(Shell parent, String appName, String appVersion) {
        super(parent);
        this.appName = appName;
        this.appVersion = appVersion;
        // Loaded once at construction and reused by the icon label on the about tab.
        iconLogo = ImageSource.getImage("/t3/utils/gui/LOGO_256Pixels.png");
    }
    
    @Override
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The name is joined as-is, so a null appName shows as "null" in the title, unlike the
        // about text, which passes it through nullToEmpty.
        newShell.setText("About 3T " + appName);
	}

    @Override
    protected Control createDialogArea(Composite parent) {

        tabFolder = new TabFolder(parent, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        tabAbout = new TabItem(tabFolder, SWT.NONE);
        tabAbout.setText("About");
        // createAboutTab reads tabFolder and tabAbout, so both must be assigned before this call;
        // the same holds for tabEULA before createEULATab.
        createAboutTab();

        tabEULA = new TabItem(tabFolder, SWT.NONE);
        tabEULA.setText("License Agreement");
        createEULATab();

        return tabFolder;
    }
    
    @Override
    protected boolean isResizable() {
    	return false;
    }
    
    /**
     * create about tab
     */
    private void createAboutTab() {
        final Composite aboutContainer = new Composite(tabFolder, SWT.NONE);
        // Setting the container as the tab's control is what makes it appear when this tab is
        // selected.
        tabAbout.setControl(aboutContainer);
        final GridLayout grid = new GridLayout(1, false);
        aboutContainer.setLayout(grid);

        final Label iconLabel = new Label(aboutContainer, SWT.NONE);
        iconLabel.setImage(iconLogo);
        iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));

        final Label lblAbout = new Label(aboutContainer, SWT.CENTER | SWT.WRAP);
        // Grabbing extra vertical space and aligning to the bottom pushes the text toward the
        // lower edge, below the logo.
        lblAbout.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
        // Ampersands are doubled because an SWT label treats a single & as a mnemonic marker, so
        // "A&B" becomes "A&&B" and displays as "A&B"; appVersion is appended unchanged.
        lblAbout.setText(
            "3T " + Strings.nullToEmpty(appName).replaceAll("&", "&&") + " " + appVersion +
            '\n' + "\u00a9 2015 Example Corp" + "   " +
            "www.examplecorp.example");
    }

    private void createEULATab() {
        final Composite container = new Composite(tabFolder, SWT.NONE);
        tabEULA.setControl(container);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        final GridLayout layout = new GridLayout(2, false);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(layout);

        createEulaText(container);
    }

    /**
     * Lines are rejoined with '\n', so every line, including the last, ends in a newline; on an
     * IOException the error is only logged and the text field stays empty.
     */
    private void createEulaText(Composite parent) {
        final Text eulaText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        eulaText.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        eulaText.setEditable(false);

        try (final BufferedReader bin = new BufferedReader(
            new InputStreamReader(getClass().getResourceAsStream("/t3/utils/gui/3T-EULA.txt")))) {
            final StringBuilder sb = new StringBuilder();

            String line;
            while ((line = bin.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }

            eulaText.setText(sb.toString());
        } catch (final IOException e) {
            Logger.error(e, "Unable to read 3T EULA file.");
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, and it is the default button, so Enter closes the dialog.
        this.createButton(parent, IDialogConstants.OK_ID, "OK", true);
    }

    @Override
	protected Point getInitialSize() {
		// Together with isResizable returning false, the dialog keeps this 600 by 450 pixel size.
		return new Point(600, 450);
	}

}
