/*
 * Shows a row of clickable crumbs separated by ">". The label and icon lists are the model. show
 * discards every crumb and separator widget and rebuilds them from these lists, so push and pop
 * always redraw the whole row. Clicks reach the handler through each Breadcrumb, which reads
 * owner.handler.
 */
package t3.utils.gui;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class Breadcrumbs extends Composite {
	protected SelectionHandler handler;
	/**
	 * Widgets from the last show call, disposed at the start of the next one.
	 */
	protected ArrayList<Breadcrumb> crumbs = new ArrayList<Breadcrumb>();
	protected ArrayList<Label> separators = new ArrayList<Label>();
	protected ArrayList<String> crumbLabels = new ArrayList<String>();
	/**
	 * Parallel to crumbLabels: the same index gives a crumb's icon, and null means no icon.
	 */
	protected ArrayList<Image> crumIcons = new ArrayList<Image>();

	public interface SelectionHandler {
		public void selected(int index, String label);
	}

	public Breadcrumbs(Composite parent, SelectionHandler handler) {
		super(parent, SWT.NONE);
		this.handler = handler;
	}

	
	public void setLabel(int index, String label) {
		// Changes only the model; the crumb on screen keeps its old text until show runs again. An
		// index at or past the end is ignored.
		if(crumbLabels.size()>index) {
            crumbLabels.set(index, label);
        }
	} 
	
	public void show() {
		for(Breadcrumb crumb : crumbs) {
			crumb.control.dispose();
		}
		crumbs.clear();
		for(Label sep : separators) {
			sep.dispose();
		}
		separators.clear();
		
		// Two columns per crumb, one for the crumb and one for its separator. Three crumbs give
		// six columns, of which five cells are filled because the last crumb has no separator.
		GridLayout layout = new GridLayout(crumbLabels.size() * 2, false);
		layout.marginTop = 0;
		layout.marginBottom = 5;
		layout.marginLeft = 5;
		layout.marginRight = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		int sz = crumbLabels.size();
		for(int i = 0; i<sz; i++) {
			String label = crumbLabels.get(i);
			Image icon = crumIcons.get(i);
			
			Breadcrumb crumb = new Breadcrumb(this, i, label, icon);
			crumbs.add(crumb);
			crumb.control.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
					false, 1, 1));

			if (i + 1 < sz) {
				Label separator = new Label(this, SWT.NONE);
				separator.setText(">");
				separator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
						false));
				separators.add(separator);
			}
		}
		// Lays out the rebuilt children again so the new crumbs and separators appear.
		layout(true);
		
	}
	
	public void push(String label, Image icon) {
		crumbLabels.add(label);
		crumIcons.add(icon);
		show();
	}
	
	public String pop() {
		// On an empty trail it returns null and does not rebuild.
		if(crumbLabels.size()==0) {
            return null;
        }
		String label = crumbLabels.remove(crumbLabels.size()-1);
		crumIcons.remove(crumIcons.size()-1);
		show();
		return label;
	}
}
