/*
 * Shows a fixed, in-memory list of documents in a DocsView and pages through that list locally
 * instead of running a query. The constructor builds a one-column grid with no margins: an
 * optional navigation bar, the DocsView, then a status bar. showDocuments stores the list and asks
 * queryNext for the first page. queryNext copies a slice into a QueryResult and passes it to
 * showResult, which expands a lone document and then gives focus, once, to any control registered
 * with setResetFocusControl. Editing, query-building and task overrides have empty bodies, and the
 * popup menu offers only copy actions.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.properties.AppProperties;

public class StaticDocumentsView extends DocsViewContainer {

	/**
	 * Control that gets focus after the next result is shown; showResult clears it after one use,
	 * so later pages leave focus alone.
	 */
	protected Control resetFocusControl = null;
	/**
	 * The whole list that queryNext slices into pages; showDocuments replaces this reference with
	 * the caller's list.
	 */
	protected List<Document> documents = new ArrayList<Document>();

	/**
	 * When false, showDocuments asks for the whole list as one page instead of a first page of 50.
	 */
	protected boolean isShowNavigationBar;

	public StaticDocumentsView(Composite parent, CollectionViewerApp controller, AppProperties.CollectionView initView,boolean isShowNavigationBar) {
		super(parent, SWT.NONE, controller.createDBValueConverter());

		this.backgroundOperationController = controller.getBackgroundOperationController();
		this.docsViewController = controller.getDocsViewController();

		this.isShowNavigationBar = isShowNavigationBar;
		
		// Zero margins and spacing make the navigation bar, the docs view and the status bar sit
		// flush against each other and against the parent.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		// A one-column GridLayout stacks children in creation order, so this call must come before
		// the DocsView and createBottomStatusBar must come after it.
		createNavigationBar(this, isShowNavigationBar);
		docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
		// Grabs spare space on both axes, so the docs view takes whatever the two bars leave.
		docsView.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true,   true, 1, 1));
		// Key ordering and JSON format come from the global AppProperties instance, not from
		// initView.
		docsView.init(true, initView, AppProperties.INSTANCE.isKeysSortOrderAlpha(), AppProperties.INSTANCE.getJsonViewFormat());
		
		docsView.registerFocusListener(focusAdapter);
		setViewSelection(initView);
		
		addPopupHandler();
		
		createBottomStatusBar();
	}	


	/**
	 * Always starts at index 0. With the bar, the limit is 50. Without it, the limit is the list
	 * size, for example 120 for 120 documents. An empty list gives 0, which queryNext turns into
	 * 50 with nothing to add.
	 */
	public void showDocuments(List<Document> documents) {
		this.documents = documents;
		queryNext(0, isShowNavigationBar?50:documents.size());
	}


	@Override
	public void queryNext(int from, int limit) {
		// A result with no query behind it; it reports no projection because the documents come
		// straight from memory.
		QueryResult result = new QueryResult(null, null, null) {

			@Override
			public boolean hasProjection() {
				return false;
			}          

		};

		// A limit of 0 falls back to a page of 50.
		if(limit == 0) {
			limit = 50;
		}

		// A from of -1 asks for the last page. With 120 documents and a limit of 50, from becomes
		// 70 and items 70 to 119 are shown. Math.max keeps from at 0 when the list is shorter than
		// one page.
		if(from == -1) {
			from  = Math.max(documents.size()-limit, 0);
		}
		
		result.setLimit(limit);
		result.setFrom(from);		
		// The total is the size of the whole list, not the number of documents on this page.
		result.setTotalCount(documents.size());

		// Stops at the end of the list or after limit items, whichever comes first; a from past
		// the end gives an empty page.
		for(int i = from; i < documents.size() && i < from+limit; i++) {
			result.addDocument(documents.get(i));
		}

		showResult(result, true);
	}
	

	/**
	 * Adds items straight into the given menu and always returns null. A single-value selection
	 * gets three items: value, field and document. A multiple selection gets two: selected items
	 * and selected documents. Any other state adds nothing.
	 */
	@Override
	protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {


		if(states.mnCollectionCopyValue) {
			// Copy Value To Clipboard
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Value To Clipboard");
			// SWT.MOD1 is Ctrl on most platforms and Command on macOS.
			mnCopyValue.setAccelerator(SWT.MOD1+'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {     
				public void widgetSelected(SelectionEvent e) {                
					copySelectionToClipboard(true);
				}
			});

			// Copy Field To Clipboard
			MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
			mnCopyField.setText("Copy Field To Clipboard");
			// Adding Alt to the value shortcut copies the whole field instead of only its value.
			mnCopyField.setAccelerator(SWT.MOD1+SWT.ALT+'C');
			mnCopyField.setImage(iconBlank16x16);
			mnCopyField.addSelectionListener(new SelectionAdapter() {     
				public void widgetSelected(SelectionEvent e) {                
					copySelectionToClipboard(false);
				}
			});

			// Copy Document To Clipboard
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Document To Clipboard");
			mnCopyDoc.setAccelerator(SWT.SHIFT+SWT.MOD1+'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {     
				public void widgetSelected(SelectionEvent e) {                
					copyDocumentsToClipboard();
				}
			});

		}
		else if(states.mnCollectionCopyMultiple) {		

			// Copy Value To Clipboard
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Selected Items To Clipboard");
			mnCopyValue.setAccelerator(SWT.MOD1+'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {     
				public void widgetSelected(SelectionEvent e) {                
					// For a multiple selection this copies the selected items in the same way as
					// the single field copy (argument false).
					copySelectionToClipboard(false);
				}
			});

			// Copy Document To Clipboard
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Selected Documents To Clipboard");
			mnCopyDoc.setAccelerator(SWT.SHIFT+SWT.MOD1+'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {     
				public void widgetSelected(SelectionEvent e) {                
					copyDocumentsToClipboard();
				}
			});
		}
		return null;		
	}


	/**
	 * Must be set before showDocuments or queryNext for the focus change to apply to that result.
	 */
	public void setResetFocusControl(Control resetFocusControl) {
		this.resetFocusControl  = resetFocusControl;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount){
		super.showResult(result, displayDocsCount);

		// Expands the tree node only when exactly one document is shown, so a single result opens
		// without a click.
		if(result != null && result.getDocsContainer().size() == 1) {
			docsView.getDocsTreeView().getTreeViewer().setExpandedState(result.getDocsContainer().getFirst(), true);
		}

		// SWT throws on calls to a disposed widget, so the disposed check comes before setFocus.
		if(resetFocusControl != null && !resetFocusControl.isDisposed()) {
			resetFocusControl.setFocus();
			resetFocusControl = null;
		}	
	}


	/**
	 * From here to the end of the class, each override has an empty body, so cancelling, editing,
	 * adding, removing, pasting and query building do nothing in this view.
	 */
	@Override
	protected void cancelTask() {
		// Not supported
	}		

	@Override	
	public void showUpdateDialog(boolean preselectQuery) {
		// Not supported
	}		

	@Override
	public void showRemoveDialog(boolean preselectQuery) {
		// Not supported
	}		

	@Override
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiOption multiOption) {
		// Not supported		
	}


	@Override
	public void updateFieldName(Field field, String newName) {
		// Not supported		
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
		// Not supported		
	}

	@Override
	public void refreshDocument() {
		// Not supported		
	}
	

	@Override
	public void showQueryBuilder() {
		// Not supported		
	}	

	@Override
	public void addDocument() {
		// Not supported		
	}	

	@Override
	public void deleteDocument() {
		// Not supported		
	}

	@Override	
	public void addKey() {
		// Not supported
	}	

	@Override	
	public void renameKey() {
		// Not supported		
	}

	@Override	
	public void removeField() {
		// Not supported
	}

	@Override
	public void removeMultipleItems() {
		// Not supported		
	}	

	@Override	
	public void pasteDocuments() {
		// Not supported		
	}

	@Override	
	public void editValue() {
		// Not supported		
	}
	
	@Override	
	public void editDocumentJson() {
		// Not supported		
	}

	@Override
	public void editDocumentJson(int selStart, int selEnd) {
		// Not supported
	}

	@Override	
	public void addNewValue() {
		// Not supported		
	}	
	
	@Override	
	public void addElementInTableView() {
		// Not supported		
	}	
	
	@Override	
	public void addTableColumn() {
		// Not supported		
	}	
	
	@Override
	public void selectionChanged() {
		// Not supported
	}
}
