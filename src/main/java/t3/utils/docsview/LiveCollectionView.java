/*
 * Shows a collection's documents as the result of a live query and adds a tool bar with buttons to
 * add, edit, update and remove documents. The constructor builds the widgets in a fixed order: the
 * navigation bar, the tool bar, a DocsView that fills the rest, then the popup handler and the
 * bottom status bar. showQueryResult stores the connection, database, collection and shell method
 * chain, then calls queryNext, which asks the docs view controller to retrieve documents for this
 * view. When a result is shown, showResult keeps its formatted query text for getCurrentQuery and
 * can move focus once to a pending control.
 */
package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.OperatingSystem;
import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.workbench.shellobjects.ShellMethodCall;

public class LiveCollectionView extends DocsViewContainer {
	/**
	 * Shell method calls that describe the query. They stay null until showQueryResult sets them
	 * and are then passed unchanged to every retrieval.
	 */
	protected List<ShellMethodCall> methodCallChain = null;
	protected CollectionViewerApp controller;
	/**
	 * Formatted text of the query behind the last shown result. It starts as an empty JSON object
	 * so getCurrentQuery has a value before any result arrives.
	 */
	protected String queryJson = "{}";
	/**
	 * Control that gets focus once, after the next result is shown, and is then cleared.
	 */
	protected Control resetFocusControl = null;
	
	public LiveCollectionView(Composite parent, CollectionViewerApp controller, AppProperties.CollectionView initView) {
		super(parent, SWT.NONE, controller.createDBValueConverter());
		this.controller = controller;
		this.backgroundOperationController = controller.getBackgroundOperationController();
		this.docsViewController = controller.getDocsViewController();
		
		// One column with every margin and spacing set to zero, so the bars and the docs view sit
		// flush against each other and against the container edges.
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
		
		// A grid layout places children in the order they are created, so these bars end up above
		// the docs view created next.
		createNavigationBar(this);
		createToolBar();

		docsView = new DocsView(this, this, valueConverter, controller.getCellEditorProvider(), controller.createColComparator());
		// Fills and grabs space in both directions, so the docs view takes all the room the bars
		// leave.
		docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		docsView.init(true, initView, AppProperties.INSTANCE.isKeysSortOrderAlpha(), AppProperties.INSTANCE.getJsonViewFormat());
		docsView.registerFocusListener(focusAdapter);
		
		setViewSelection(initView);
		addPopupHandler();
		createBottomStatusBar();
	}
	
	protected void createToolBar() {
		// Five columns, one each for the separator and the four icon buttons created below.
		toolBarSpace.setLayout(Components.zeroMarginGridLayout(5));
		
		Label lblSep = new Label(toolBarSpace, SWT.SEPARATOR | SWT.VERTICAL);
		lblSep.setLayoutData(GridDataFactory.fillDefaults().hint(8,  16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
		
		Label lblBtnAddDoc = Components.createIconButton(toolBarSpace);
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = 24;  gd.widthHint = 24;
		lblBtnAddDoc.setLayoutData(gd);
		lblBtnAddDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_add.png"));
		lblBtnAddDoc.setAlignment(SWT.CENTER);
		lblBtnAddDoc.setToolTipText("Add Document (" + (OperatingSystem.isMac() ? "\u2318D" : "Ctrl+D") + ")");
		
    	lblBtnAddDoc.addMouseListener(new MouseAdapter() {
    		public void mouseUp(MouseEvent e) {
    			// The action is skipped when the label's data holds the "exited" marker, which
    			// this class never sets itself.
    			if("exited".equals(lblBtnAddDoc.getData()))
    				return;
    			
    			gotOverallFocus();
    			addDocument();
    		}
    	});

		Label lblBtnEditDoc = Components.createIconButton(toolBarSpace);
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = 24;  gd.widthHint = 24;
		lblBtnEditDoc.setLayoutData(gd);
		lblBtnEditDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
		lblBtnEditDoc.setAlignment(SWT.CENTER);
		lblBtnEditDoc.setToolTipText("Edit Document (" + (OperatingSystem.isMac() ? "\u2318J" : "Ctrl+J") + ")");
		
    	lblBtnEditDoc.addMouseListener(new MouseAdapter() {
    		public void mouseUp(MouseEvent e) {
    			if("exited".equals(lblBtnEditDoc.getData()))
    				return;

    			gotOverallFocus();
    			// The edit needs one specific document. If the menu states computed for the
    			// current selection would not enable JSON editing, the user gets a message
    			// instead.
    			DocsView.MenuItemStates states = determineMenuOptions();
    			if(!states.mnCollectionEditJSON) {
    				MessageDialog.openInformation(getShell(), "Remove", "Please select the specific document to edit.");
    				return;
    			}
    			editDocumentJson();
    		}
    	});
    	
		Label lblBtnUpdate = Components.createIconButton(toolBarSpace);
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = 24;  gd.widthHint = 24;
		lblBtnUpdate.setLayoutData(gd);
		lblBtnUpdate.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/update_tz.png"));
		lblBtnUpdate.setAlignment(SWT.CENTER);
		lblBtnUpdate.setToolTipText("Show update dialog (" + (OperatingSystem.isMac() ? "\u2318U" : "Ctrl+U") + ")");
		
    	lblBtnUpdate.addMouseListener(new MouseAdapter() {
    		public void mouseUp(MouseEvent e) {
    			if("exited".equals(lblBtnUpdate.getData()))
    				return;

    			gotOverallFocus();
    			// false means the dialog opens without the query preselected.
    			showUpdateDialog(false);
    		}
    	});
    	
		Label lblBtnDelete = Components.createIconButton(toolBarSpace);
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = 24;  gd.widthHint = 24;
		lblBtnDelete.setLayoutData(gd);
		lblBtnDelete.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/remove_tz.png"));
		lblBtnDelete.setAlignment(SWT.CENTER);
		lblBtnDelete.setToolTipText("Show remove dialog");
		
    	lblBtnDelete.addMouseListener(new MouseAdapter() {
    		public void mouseUp(MouseEvent e) {
    			if("exited".equals(lblBtnDelete.getData()))
    				return;

    			gotOverallFocus();
    			showRemoveDialog(false);
    		}
    	});
	}

	public void showQueryResult(Connection connection, String databaseName, String collectionName, List<ShellMethodCall> methodCallChain) {
		this.methodCallChain = methodCallChain;
		this.connection = connection;
		this.database = databaseName;
		this.collection = collectionName;
		
		// The offset -2 and limit 0 are passed on to retrieveDocuments as they are; that method
		// decides what they mean.
		queryNext(-2, 0);
	}
	
	@Override
	public void queryNext(int from, int limit) {
		// Only one operation can run at a time. While a previous one is busy, the request is
		// refused with a message.
		if(isBusy) {
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
			return;
		}
		
		try {
			docsViewController.retrieveDocuments(connection, database, collection, this, methodCallChain, from, limit);
		}
		catch (Exception ex) {
			// On failure this returns before the status and isQueryOp are set, so the view is not
			// marked as reading.
			MessageDialog.openError(getShell(), "Retrieve Documents", "Couldn't retrieve documents:\n\n" + ex.getMessage());
			return;
		}
		
		// These are set only after the retrieval request was accepted.
		showOperationStatus("Reading documents", false, false);
		isQueryOp = true;
	}
	
	@Override
	protected void cancelTask() {
		// Cancels the tracked background operation if there is one; otherwise this view itself is
		// passed to the controller's cancelTask.
		if(currBackgroundOp != null)
			controller.cancelTask(currBackgroundOp);
		else 
			controller.cancelTask(this);
	}
	
	public void setResetFocusControl(Control resetFocusControl) {
		this.resetFocusControl = resetFocusControl;
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		super.showResult(result, displayDocsCount);
		// A null result leaves the previous query text in place.
		if(result != null)
			queryJson = JsonFormattingStrategy.quickFormat(result.getQuery().toString());

		// Focus moves only once: the field is cleared after use, and a disposed control is
		// skipped.
		if(resetFocusControl != null && !resetFocusControl.isDisposed()) {
			resetFocusControl.setFocus();
			resetFocusControl = null;
		}
	}
	
	/**
	 * Returns "{}" until a non-null result has been shown.
	 */
	@Override
	protected String getCurrentQuery() { return queryJson; }
}
