/*
 * Builds one breadcrumb entry inside a Breadcrumbs owner: a composite with an optional icon and a
 * bold label. The label's background changes on hover and press. A release counts as a selection
 * only if the pointer's last tracked position is inside the label, and then the owner's handler
 * gets this crumb's index and text. The bold font is created here and freed when the composite is
 * disposed.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class Breadcrumb  {
	/**
	 * Outer widget of this crumb; Breadcrumbs disposes it on every rebuild.
	 */
	Composite control;

	String label;
	
	/**
	 * Position in the owner's list, passed back to the selection handler.
	 */
	int index;
	
	/**
	 * Last pointer position over the label in label coordinates, updated by mouse moves and read
	 * on mouse up.
	 */
	private int lastX = 0;
	private int lastY = 0;
	
	Breadcrumb(Breadcrumbs owner, int index, String label, Image icon) {
		this.label = label;
		this.index = index;
		
		control = new Composite(owner, SWT.NONE);
		GridLayout layout = new GridLayout();
		// A second column is needed only when there is an icon to the left of the label.
		layout.numColumns = icon == null ? 1 : 2;
		layout.makeColumnsEqualWidth = false;
		layout.marginHeight = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 1;
		control.setLayout(layout);

		if (icon != null) {
			Label lblIcon = new Label(control, SWT.NONE);
			lblIcon.setImage(icon);
			lblIcon.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, false,
					1, 1));
		}

		final Label lblLabel = new Label(control, SWT.NONE);
		lblLabel.setText(label);
		lblLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		
		lblLabel.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				lblLabel.setBackground(lblLabel.getDisplay().getSystemColor(
						SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				lblLabel.setBackground(null);
			}
		});
		
		lblLabel.addMouseMoveListener(new MouseMoveListener() {
			
			@Override
			public void mouseMove(MouseEvent e) {
				lastX = e.x;
				lastY = e.y;
			}
		});
		
		lblLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				lblLabel.setBackground(lblLabel.getDisplay().getSystemColor(
						SWT.COLOR_WIDGET_NORMAL_SHADOW));
			}

			@Override
			public void mouseUp(MouseEvent e) {
				lblLabel.setBackground(lblLabel.getDisplay().getSystemColor(
						SWT.COLOR_WIDGET_LIGHT_SHADOW));
				// only a release inside the label counts as a selection
				Point sz = lblLabel.getSize();
				// The test uses the last move position, not the release point. For example, with a
				// 60x18 label and the pointer last seen at (70,5), lastX 70 is not below 60, so
				// nothing is selected.
				if(lastX>=0 && lastY>=0 && lastX<sz.x && lastY<sz.y) {
                    owner.handler.selected(index, label);
                }
			}
		});
		
		Font initialFont = lblLabel.getFont();

		// Font data is fetched from the current font and each entry is set to bold, which gives
		// the emphasized variant.
		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setStyle(SWT.BOLD);
		}

		// This Font is created here and not shared, so this class must dispose it.
		final Font fontEmphasize = new Font(lblLabel.getDisplay(), fontData);
		lblLabel.setFont(fontEmphasize);

		// Frees the bold font together with the crumb; without it every rebuild in Breadcrumbs
		// would leave a font undisposed.
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				fontEmphasize.dispose();
			}
		});
		
	}
}
