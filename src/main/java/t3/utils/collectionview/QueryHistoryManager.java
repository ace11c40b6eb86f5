/*
 * Dialog that lists the shared query history in a three-column table (query, projection, sort) and
 * lets the user pick an entry to reuse, remove entries, or clear the list. The table viewer is
 * bound directly to the list from PreviousQuery.getHistory, so removals and clears change that
 * shared list and are saved through commitHistory before the viewer refreshes. Use Query is
 * enabled only while exactly one row is selected. Accepting through the button, Enter, or the
 * popup stores the first selected row's PreviousQuery, which callers read with getSelectedQuery
 * after the dialog closes.
 */
package t3.utils.collectionview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.OperatingSystem;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class QueryHistoryManager extends SmartSizeDialogBase {
	
	private Table historyTable;
	/**
	 * Set only when okPressed accepts a selection; it stays null if the dialog is closed any other
	 * way.
	 */
	private PreviousQuery selectedQuery = null;
	
	private T3TableViewer tvHistory;
	
	public QueryHistoryManager(Shell parentShell) {
		super(parentShell);
		
		setShellText("History Manager");
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// CLIENT_ID is not one of the close ids JFace handles, so this button leaves the dialog
		// open; it clears and saves the history and refreshes the table.
		createButton(parent, IDialogConstants.CLIENT_ID, "Clear &History", false)
			.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					clear();
				}
		});
		
		// Inserts a blank label that grabs the spare width, so Clear History sits on the left and
		// Close and Use Query are pushed to the right.
		addButtonBarPadding(parent);
		
		createButton(parent, IDialogConstants.CANCEL_ID, "&Close", false);
		Button btnUseQuery = createButton(parent, IDialogConstants.OK_ID, "&Use Query", true);
		
		// Starts disabled because no row is selected yet; selectionChanged enables it when a
		// single row is selected.
		btnUseQuery.setEnabled(false);
	}
	
	/**
	 * Reached from the button, Enter and the popup item. With nothing selected it returns without
	 * closing; with several rows selected the first one is taken.
	 */
	@Override
	protected void okPressed() {
		
		TableItem[] sel = historyTable.getSelection();
		if (sel == null || sel.length == 0)
			return;
		selectedQuery = (PreviousQuery)sel[0].getData();
		super.okPressed();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The hints give a starting size of 500x250, and the minimums keep the area from shrinking
		// below 400x100.
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_container.widthHint = 500;
		gd_container.heightHint = 250;
		gd_container.minimumHeight = 100;
		gd_container.minimumWidth = 400;
		container.setLayoutData(gd_container);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);
		
		// table container
		
		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// table
		
		historyTable = new Table(containerTable, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		historyTable.setHeaderVisible(true);
		
		if (OperatingSystem.isWindows()) 
			historyTable.setLinesVisible(false);
		else
			historyTable.setLinesVisible(true);
		
		// Every selection change re-checks whether Use Query should be enabled.
		historyTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		
		// columns
		
		TableColumn col2 = new TableColumn(historyTable, SWT.NONE);
		col2.setText("Query");
		
		TableColumn col3 = new TableColumn(historyTable, SWT.NONE);
		col3.setText("Projection");
		
		TableColumn col4 = new TableColumn(historyTable, SWT.NONE);
		col4.setText("Sort");
			
		// column sizing
		
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// The weights split the table width 2:1:1, so the query column gets half of it as the
		// dialog is resized.
		tableColumnLayout.setColumnData(col2, new ColumnWeightData(2));
		tableColumnLayout.setColumnData(col3, new ColumnWeightData(1));
		tableColumnLayout.setColumnData(col4, new ColumnWeightData(1));
		containerTable.setLayout(tableColumnLayout);
		
		// viewer
		
		tvHistory = new T3TableViewer(historyTable);
		
		// The label providers read the public fields directly, and any element that is not a
		// PreviousQuery shows as empty text.
		TableViewerColumn tvCol2 = new TableViewerColumn(tvHistory, col2);
		tvCol2.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery))
					return "";
				return ((PreviousQuery)element).query;
			}
		});
		TableViewerColumn tvCol3 = new TableViewerColumn(tvHistory, col3);
		tvCol3.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery))
					return "";
				return ((PreviousQuery)element).projection;
			}
		});
		TableViewerColumn tvCol4 = new TableViewerColumn(tvHistory, col4);
		tvCol4.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if (!(element instanceof PreviousQuery))
					return "";
				return ((PreviousQuery)element).sort;
			}
		});
		
		final TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvHistory, new T3FocusCellOwnerDrawHighlighter(tvHistory));
        tvHistory.setFocusCellManager(focusCellManager); 
		
        tvHistory.setContentProvider(new ArrayContentProvider());
        // The input is the shared cached list itself, so in-place removals and clears appear after
        // refresh.
        tvHistory.setInput(PreviousQuery.getHistory());
		
		// Delete removes the selected rows, Enter or keypad Enter accepts, and Ctrl+A (Cmd+A on
		// macOS, via MOD1) selects all rows.
		historyTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				
				if (e.keyCode == SWT.DEL) {
					QueryHistoryManager.this.removeQuery();
					return;
				}
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					QueryHistoryManager.this.okPressed();
					return;
				}
				if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) {
					QueryHistoryManager.this.historyTable.selectAll();
					selectionChanged(); // selectAll fires no selection event
					return;
				}
				
			}
		});
		
		// On macOS the table is packed and redrawn now, and the parent is laid out again later on
		// the UI thread, after createDialogArea has returned.
		if (OperatingSystem.isMac()) {
			historyTable.pack();
			historyTable.getParent().redraw();
			historyTable.getDisplay().asyncExec(() -> historyTable.getParent().layout(true, true));
		}
		
		addPopup();
		
		return container;
	}
	
	/**
	 * Enables Use Query only when exactly one row is selected; zero or several rows disable it.
	 */
	private void selectionChanged() {
		TableItem[] sel = historyTable.getSelection();
		Button button = getButton(IDialogConstants.OK_ID);
		button.setEnabled(sel != null && sel.length == 1);
	}
	
	/**
	 * The menu is rebuilt each time it opens: old items are disposed, and with no selection it
	 * stays empty. Use Query is disabled for a multi-row selection, while Remove and Clear History
	 * work on any non-empty selection.
	 */
	private void addPopup() {
		
		final Menu popupMenu = new Menu(historyTable);
		historyTable.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				
				MenuItem[] items = popupMenu.getItems();
				for (MenuItem item : items) {
					item.dispose();
				}
				
				final TableItem[] sel = historyTable.getSelection();
				if (sel == null || sel.length == 0)
					return;
				
				AccMenuItem mnRun = new AccMenuItem(popupMenu, SWT.NONE);
				mnRun.setText("&Use Query");
				mnRun.setAccelerator(SWT.CR);
				mnRun.setEnabled(sel.length == 1);
				mnRun.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						okPressed();
					}
				});
				popupMenu.setDefaultItem(mnRun);
				
				// remove
				
				AccMenuItem mnRemove = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemove.setText("&Remove");
				mnRemove.setAccelerator(SWT.DEL);
				mnRemove.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						removeQuery();
					}
				});
				
				new MenuItem(popupMenu, SWT.SEPARATOR);
				
				// clear
				
				AccMenuItem mnRemoveAll = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemoveAll.setText("Clear &History");
				mnRemoveAll.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						clear();
					}
				});
			}
		});
	}
	
	/**
	 * clearHistory empties and saves the list the viewer is bound to; refresh then shows an empty
	 * table, and selectionChanged disables Use Query.
	 */
	private void clear() {
		PreviousQuery.clearHistory();
		tvHistory.refresh(true, true);
		selectionChanged();
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control composite = super.createButtonBar(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return composite;
	}
	
	/**
	 * Adds a column to the button bar's GridLayout for an empty label that grabs the horizontal
	 * space. Unequal column widths let that label take the spare room instead of widening every
	 * button.
	 */
	@Override
	protected void addButtonBarPadding(Composite parent) {
		
		((GridLayout)parent.getLayout()).numColumns++;
		((GridLayout)parent.getLayout()).makeColumnsEqualWidth = false;
		
		Label padding = new Label(parent, SWT.NONE);
		padding.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
	
	/**
	 * Removes each selected entry from the shared list by identity and saves once after the loop;
	 * removing three rows makes three in-memory removals and one commit, then refreshes the table
	 * and button state.
	 */
	private void removeQuery() {
		
		TableItem[] sel = historyTable.getSelection();
		if (sel == null || sel.length == 0)
			return;
		
		for (TableItem item : sel) {
			if (item.getData() instanceof PreviousQuery) {
				PreviousQuery query = (PreviousQuery)item.getData();
				query.deleteFromHistory();
			}
		}
		
		PreviousQuery.commitHistory();
		tvHistory.refresh(true, true);
		selectionChanged();
	}
	
	/**
	 * Null unless the dialog closed through okPressed with at least one row selected.
	 */
	public PreviousQuery getSelectedQuery() {
		return selectedQuery;
	}
	
}
