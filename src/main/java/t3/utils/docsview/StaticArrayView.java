/*
 * Shows a single array field inside the shared docs view, presented as a one-document query result
 * with no navigation bar. showArray wraps the array in an ArrayDocument, builds a QueryResult
 * holding just that document and shows it. showResult then expands the array in the tree and moves
 * focus once to a pending control. The overrides for querying, paging, editing, adding, removing
 * and cancelling are empty, so the popup menu offers only copy actions.
 */
package t3.utils.docsview;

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

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.properties.AppProperties;

public class StaticArrayView extends DocsViewContainer {
	protected Control resetFocusControl = null;

	public StaticArrayView(Composite parent, CollectionViewerApp controller, AppProperties.CollectionView initView, DBValueConverter valueConverter) {
		super(parent, SWT.NONE, valueConverter);
		this.backgroundOperationController = controller.getBackgroundOperationController();
		this.docsViewController = controller.getDocsViewController();
		// Must be set before createNavigationBar, which receives it below.
		isShowNavigationBar = false;
		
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
		
		createNavigationBar(this, isShowNavigationBar);

		// null is passed where LiveCollectionView passes the controller's cell editor provider.
		docsView = new DocsView(this, this, valueConverter, null, controller.createColComparator());
		docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		docsView.init(true, initView, AppProperties.INSTANCE.isKeysSortOrderAlpha(), AppProperties.INSTANCE.getJsonViewFormat());
		docsView.registerFocusListener(focusAdapter);

		setViewSelection(initView);
		addPopupHandler();
		createBottomStatusBar();
	}
	
	public void showArray(ArrayField array) {
		ArrayDocument doc = new ArrayDocument(array);
		// No query, so hasProjection is forced to false for this result.
		QueryResult result = new QueryResult(null, null, null) {
			@Override public boolean hasProjection() { return false; };
		};
		// From 0, limit 50 and a total count of 1 describe a single page holding the one wrapper
		// document.
		result.setLimit(50);
		result.setFrom(0);
		result.setTotalCount(1L);
		result.addDocument(doc);
		// false means no document count is displayed.
		showResult(result, false);

		// Steps into the array in the table view only when every element is an object.
		if(array.hasAllObjectElements())
			docsView.getDocsTableView().stepInto(false);
	}
	
	/**
	 * Assigned in the constructor, which runs before this view is used.
	 */
	protected boolean isShowNavigationBar;
	
	/**
	 * There is only one result and no query, so there is nothing to page.
	 */
	@Override
	public void queryNext(int from, int limit) {
	}
	
	@Override
	public void showUpdateDialog(boolean preselectQuery) {
	}
	
	@Override
	public void showRemoveDialog(boolean preselectQuery) {
	}
	
	@Override
    public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiOption multiOption) {
	}
	
	@Override
	public void updateFieldName(Field field, String newName) {
		
	}
	
	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
		
	}

	@Override
	public void refreshDocument() {
	}
	
	@Override
	public void showQueryBuilder() {
	}
	
	@Override
	public void addDocument() {
	}
	
	@Override
	public void deleteDocument() {
	}
	
	@Override
	public void addKey() {
	}
	
	@Override
	public void renameKey() {
	}
	
	@Override
	public void removeField() {
	}
	
	@Override
	public void removeMultipleItems() {
	}
	
	@Override
	public void pasteDocuments() {
	}
	
	@Override
	public void editValue() {
	}

	@Override
	public void editDocumentJson() {
	}

	@Override
	public void editDocumentJson(int selStart, int selEnd) {
	}

	@Override
	public void addNewValue() {
		
	}
	
	@Override
	public void addElementInTableView() {
		
	}
	
	@Override
	public void addTableColumn() {
		
	}
	
	@Override
	public void selectionChanged() {
	}
	
	@Override
	protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		// A single selection gets value, field and document copy entries; a multiple selection
		// gets selected items and selected documents.
		if(states.mnCollectionCopyValue) {
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Value To Clipboard");
			// MOD1 is Ctrl on most platforms and Command on macOS.
			mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { copySelectionToClipboard(true); }			
			});
	
			MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
			mnCopyField.setText("Copy Field To Clipboard");
			mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT  + 'C');
			mnCopyField.setImage(iconBlank16x16);
			mnCopyField.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { copySelectionToClipboard(false); }			
			});
			
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Document To Clipboard");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { copyDocumentsToClipboard(); }			
			});
		}
		else if(states.mnCollectionCopyMultiple) {
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Selected Items To Clipboard");
			mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { copySelectionToClipboard(false); }			
			});
			
			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Selected Documents To Clipboard");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { copyDocumentsToClipboard(); }			
			});
		}

		return null;
	}
	
	/**
	 * No background task is started here, so there is nothing to cancel.
	 */
	@Override
	protected void cancelTask() {
	}

	public void setResetFocusControl(Control resetFocusControl) {
		this.resetFocusControl = resetFocusControl;
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		super.showResult(result, displayDocsCount);

		// A single document, as showArray always produces, is expanded in the tree so its contents
		// show without a click; the tree's root is the document's array.
		if(result != null && result.getDocsContainer().size() == 1)
			docsView.getDocsTreeView().getTreeViewer().setExpandedState(((ArrayDocument) result.getDocsContainer().getFirst()).getArray(), true);

		// Focus moves only once: the field is cleared after use, and a disposed control is
		// skipped.
		if(resetFocusControl != null && !resetFocusControl.isDisposed()) {
			resetFocusControl.setFocus();
			resetFocusControl = null;
		}
	}
}
