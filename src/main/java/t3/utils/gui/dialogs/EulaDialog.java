/*
 * Asks the user to accept or decline the license agreement, shown in a resizable dialog with a
 * title area. createDialogArea adds a read-only text field filled from a classpath resource.
 * create relabels the standard OK and Cancel buttons after JFace has built them. Accepting records
 * the version from the application class's manifest in AppProperties and saves it. Declining goes
 * through the inherited cancel path, which records nothing here.
 */
package t3.utils.gui.dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;

/**
 * The end user license agreement dialog
 *
 *
 */
public class EulaDialog extends TitleAreaDialog {

    private final Class<?> appClass;

    /**
     * Create the dialog.
     *
     * @param appClass
     * @param parentShell
     */
    public EulaDialog(Class<?> appClass, Shell parentShell) {
        super(parentShell);
        // Used only in okPressed, to find the manifest whose version is recorded on acceptance.
        this.appClass = appClass;
    }
    
    @Override
	public void create() {
		// super.create() must run first because it builds the button bar; getButton returns the OK
		// and Cancel buttons only after that.
		super.create();
		// Set the title
		setTitle("Example Corp");
		// Set the message
		setMessage("End user license agreement", IMessageProvider.INFORMATION);
		getButton(IDialogConstants.OK_ID).setText("Accept");
		getButton(IDialogConstants.CANCEL_ID).setText("Decline");
	}

    @Override
    protected Control createDialogArea(Composite parent) {
        // The inherited area already uses the title-area layout; the container is nested inside
        // it, and the area, not the container, is returned.
        final Composite area = (Composite) super.createDialogArea(parent);
        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        final GridLayout layout = new GridLayout(2, false);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(layout);

        createEulaText(container);

        return area;
    }

    /**
     * Lines are rejoined with '\n', and a read error is only logged, leaving the field empty and
     * the Accept button still usable.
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
	protected boolean isResizable() {
		return true;
	}

    @Override
    protected void okPressed() {
        try {
            // An IOException while reading the manifest skips both the acceptance and the save and
            // falls through to the catch below.
            final Metadata metadata = JarReader.getManifestMetadata(appClass);
            AppProperties.INSTANCE.acceptEula(metadata.getLongVersionNumber());
            AppProperties.INSTANCE.save();
        } catch (final IOException e) {
            if (System.getProperties().containsKey("3t.useDummyMetadata")) {
                AppProperties.INSTANCE.acceptEula("1.0.0.0");
                AppProperties.INSTANCE.save();
            } else {
                Logger.error(e, "Unable to read manifest metadata for '" + appClass.getCanonicalName() + "'.");
            }
        }
        // Reached in every case, so the dialog closes with OK even when the acceptance could not
        // be stored.
        super.okPressed();
    }

	@Override
	protected Point getInitialSize() {
		return new Point(600, 600);
	}

}
