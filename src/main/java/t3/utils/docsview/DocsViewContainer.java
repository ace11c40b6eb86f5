/*
 * Hosts a documents view that shows database query results as a tree, a table or JSON, along with
 * a paging toolbar (skip and limit) and a bottom status bar with a progress bar and a cancel
 * button. A user action first checks the busy flag and asks for details or confirmation in a
 * dialog. It then hands the database work to docsViewController, and calls showOperationStatus
 * only when the controller reports that the work started. The controller reports back through the
 * callback methods: showResult, the field and document change notifications, and operationDone or
 * operationFailed, which clear the busy state and hide the progress display. Subclasses supply
 * queryNext to load a page and cancelTask to stop a running query. The static helpers
 * (deleteDocument, editValue, renameField, addKey, addElement, removeField) take an explicit
 * callbacks client so that other views can reuse the same dialog-then-controller steps.
 */
package t3.utils.docsview;

import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.SerializationOption;
import t3.utils.StringHelpers;
import t3.utils.Triple;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connman.Connection;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.updatedialogs.AddDocDialog;
import t3.utils.docsview.updatedialogs.AddElementDialog;
import t3.utils.docsview.updatedialogs.AddKeyValueDialog;
import t3.utils.docsview.updatedialogs.AddNewValueDialog;
import t3.utils.docsview.updatedialogs.EditValueDialog;
import t3.utils.docsview.updatedialogs.RemoveDialog;
import t3.utils.docsview.updatedialogs.RenameKeyDialog;
import t3.utils.docsview.updatedialogs.UpdateDialog;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonDocEditor;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;
import t3.utils.properties.AppProperties;
import t3.utils.swt.SwtUtils;
import t3.utils.syncview.SyncViewContainer;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * The class plays three roles at once: the callback target that the controller reports to, the
 * handler for actions raised inside the docs view, and the validator that the JSON editor dialogs
 * call. Several methods are empty or neutral hooks that a subclass can override:
 * followReference(Field), getCurrentQuery, showQueryBuilder, gotOverallFocus, and the expand and
 * collapse notifications.
 */
abstract public class DocsViewContainer extends Composite implements DocsViewControllerCallbacks, DocsView.ActionHandler, JsonValidationCallback {

   // constants:
   public enum Views {
      /**
       * Declared in the same order as the view combo's items, so TREE, TABLE and JSON correspond
       * to combo indexes 0, 1 and 2 in getComboSelectedView and setComboSelectedView.
       */
      TREE,
      TABLE,
      JSON;
   }

   // members:

   protected Connection connection;
   protected String database;
   protected String collection;
   /**
    * Holds the last result passed to showResult. refreshDocument reads its projection so that a
    * refreshed document shows the same fields as the page it came from.
    */
   protected QueryResult result = null;
   /**
    * Replaced on every showResult call; a null result produces an empty container named "empty"
    * instead of leaving this field null.
    */
   protected DocsContainer container; // null or list of documents

   /**
    * remembers last database when selecting a new reference ( _id: ?? )
    */
   protected String referenceDatabase = "";

   /**
    * remembers last collection when selecting a new reference ( _id: ?? )
    */
   protected String referenceCollection = "";

   protected Label lblStatus;
   protected Composite progressContainer;
   /**
    * Created and disposed repeatedly. displayStatus and updateProgress build a new bar whenever
    * the indeterminate style has to change, and operationDone disposes the bar and sets this field
    * to null.
    */
   protected ProgressBar progressBar = null;
   protected Label lblCancel;
   protected Composite bottomStatusBar;
   protected DocsView docsView;

   protected DocsViewController docsViewController;

   // active background task:
   protected BackgroundOperation currBackgroundOp = null;
   /**
    * Stays null unless assigned elsewhere. While it is null, createBackgroundOperation hands back
    * this container, so the controller reports progress and completion directly here.
    */
   protected BackgroundOperationController backgroundOperationController = null;

   // images:
   protected Image iconBlank16x16 = null;
   protected Image iconCopy16x16 = null;
   protected Image iconCopyMultiple16x16 = null;
   protected Image iconPaste16x16 = null;
   protected Image iconFind16x16 = null;
   protected Image iconCancel16x16 = null;

   // tool bar
   protected Text txtFrom = null;
   protected Text txtLimit = null;

   protected Label lblSkip;
   protected Label lblLimit;

   protected Label btnStart = null;
   protected Label btnEnd = null;
   protected Label btnNext = null;
   protected Label btnPrev = null;
   protected Label lblBtnRefresh = null;

   /**
    * Fallback paging values. getFrom and getLimit return them when no toolbar was created, and
    * they are passed to Validator.checkIntegerInput as the value to use when a field's text is not
    * a valid integer.
    */
   protected int lastFrom = 0;
   protected int lastLimit = 50;
   protected Composite toolBar = null;
   protected Composite toolBarSpace = null;
   /**
    * Stays null when createViewOptions never ran; getComboSelectedView then reports TREE and
    * setComboSelectedView does nothing.
    */
   protected Combo comboViewType = null;

   // status information:
   protected boolean isQueryOp = false; // for query & refresh ops
   /**
    * Set by showOperationStatus and cleared only by operationDone. While it is true, user actions
    * show a "Busy" notice, view switches are refused, selection status is not updated, progress
    * updates are accepted, and menus are filled from default item states.
    */
   protected boolean isBusy = false;
   /**
    * Set to true once showResult has written a document count, so that operationDone leaves that
    * text in place instead of blanking the label. showOperationStatus resets it to false.
    */
   protected boolean isStatusCleared = false;
   /**
    * Absolute index just past the last shown document, i.e. skip plus page size. incLastDocIndex
    * advances it one step at a time.
    */
   protected int lastDocIndex = 0;

   // direct status presentation:
   protected Thread currDelayedStatusPresenter = null;
   /**
    * Generation counter for the delayed status display. Each showOperationStatus and each
    * operationDone increments it, and displayStatus acts only when the id it was scheduled with is
    * still current. This stops a stale delayed thread from showing a progress bar for an operation
    * that has already ended.
    */
   protected int currDelayedStatusId = 0;

   /**
    * Tracks changes for refresh optimization
    */
   protected boolean isDataModified = false;

   /**
    * Remember current status text set for animated updates
    */
   protected String currStatusText = "";

   /**
    * Shared listener that routes focus-gained events into gotOverallFocus, which is empty in this
    * class.
    */
   protected FocusAdapter focusAdapter = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
         gotOverallFocus();
      }
   };

   // special sync menu items:
   private MenuItem miSortOrderAlphabetical;
   private MenuItem miSortOrderNatural;
   private MenuItem miShellFormat;
   private MenuItem miSimpleJsonFormat;
   private MenuItem miMongoExportFormat;

   /**
    * Converts between database values and display text. It is passed to every edit dialog and used
    * to read raw _id values before any update.
    */
   protected DBValueConverter valueConverter;


   /**
    * Create the composite.
    * @param parent
    * @param style
    */
   public DocsViewContainer(Composite parent, int style, DBValueConverter valueConverter) {
      super(parent, style);

      // The cancel icon is loaded in the constructor, so createBottomStatusBar has it whether or
      // not createNavigationBar runs. The remaining icons are loaded only by createNavigationBar.
      iconCancel16x16 = ImageSource.getImage("/t3/utils/fc/16x16/cancel.png");
      this.valueConverter = valueConverter;

      // unregister when this container is destroyed:
      addDisposeListener(new DisposeListener() {
         @Override
         public void widgetDisposed(DisposeEvent e) {
            // On disposal the container detaches itself from the background operation controller,
            // so it no longer receives forwarded callbacks. This step is skipped when no
            // controller was set.
            if (backgroundOperationController != null) {
               backgroundOperationController.releaseCallbackForward(DocsViewContainer.this);
            }
         }
      });
   }

   /**
    * Creates toolbar, always visible
    * @param owner
    */
   protected void createNavigationBar(Composite owner) {
      createNavigationBar(owner, true);
   }

   protected void createNavigationBar(Composite owner, boolean isVisible) {
      toolBar = new Composite(owner, SWT.NONE);
      // Nine columns, one for each child added in order: the back-button pair, the Skip label, the
      // skip field, the forward-button pair, the Limit label, the limit field, the filler space,
      // and then, from createViewOptions, the view combo and the settings button.
      GridLayout gl_toolBar = new GridLayout(9, false);
      gl_toolBar.verticalSpacing = 0;
      gl_toolBar.marginTop = 5;
      gl_toolBar.marginBottom = 5;
      gl_toolBar.marginHeight = 0;
      gl_toolBar.marginLeft = 0;
      gl_toolBar.marginWidth = 0;
      gl_toolBar.marginRight = 5;
      toolBar.setLayout(gl_toolBar);
      GridData gd_toolBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
      toolBar.setLayoutData(gd_toolBar);

      // container for 2 buttons with zero margin between them:
      GridLayout glNoSpace = Components.zeroMarginGridLayout(2);
      // The same GridLayout instance is set on both two-button containers below, so the two
      // buttons in each pair sit directly next to each other.
      glNoSpace.verticalSpacing = 0;
      glNoSpace.horizontalSpacing = 0;

      // container for 2 back buttons:
      Composite backBtnsContainer = new Composite(toolBar, SWT.NONE);
      backBtnsContainer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      backBtnsContainer.setLayout(glNoSpace);

      btnStart = Components.createIconButton(backBtnsContainer);
      GridData gd_btnStart = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
      gd_btnStart.heightHint = 24;
      gd_btnStart.widthHint = 24;
      // The isVisible flag only hides the paging controls; they are still created. As a result
      // txtFrom, txtLimit and the buttons are non-null after this method runs.
      btnStart.setVisible(isVisible);
      btnStart.setLayoutData(gd_btnStart);
      btnStart.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png"));
      btnStart.setAlignment(SWT.RIGHT);
      btnStart.setToolTipText("Show first page of documents");
      btnStart.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseUp(MouseEvent e) {
            gotOverallFocus();
            // The action is skipped while the button's data holds the "exited" marker; the focus
            // hook above still runs first.
            if ("exited".equals(btnStart.getData())) {
               return;
            }
            // Resets the skip to 0 and then queries from the text fields, so whatever limit is
            // currently typed is kept.
            txtFrom.setText("0");
            startQueryDocs();
         }
      });

      btnPrev = Components.createIconButton(backBtnsContainer);
      GridData gd_btnPrev = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
      gd_btnPrev.heightHint = 24;
      gd_btnPrev.widthHint = 24;
      btnPrev.setLayoutData(gd_btnPrev);
      btnPrev.setVisible(isVisible);
      btnPrev.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
      btnPrev.setAlignment(SWT.RIGHT);
      btnPrev.setToolTipText("Show previous page of documents");
      btnPrev.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseUp(MouseEvent e) {
            gotOverallFocus();
            if ("exited".equals(btnPrev.getData())) {
               return;
            }
            // Both values go through the validator with the last applied values as fallback, and
            // the new skip is clamped at 0. For example, skip 30 with limit 50 gives -20, which is
            // shown and queried as 0.
            int from = Validator.checkIntegerInput(txtFrom, lastFrom);
            int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
            from -= limit;
            if (from < 0) {
               from = 0;
            }
            txtFrom.setText(String.valueOf(from));
            startQueryDocs();
         }
      });

      // start and limit fields:
      lblSkip = new Label(toolBar, SWT.NONE);
      lblSkip.setText("Skip");
      lblSkip.setVisible(isVisible);
      lblSkip.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      lblSkip.setToolTipText("Skip this number of documents");
      txtFrom = new Text(toolBar, SWT.BORDER);
      txtFrom.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(50, SWT.DEFAULT).create());
      txtFrom.setToolTipText("Skip this number of documents");
      txtFrom.setVisible(isVisible);
      txtFrom.addFocusListener(new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent e) {
            // Leaving the field runs it through the validator with lastFrom as fallback; no query
            // is started.
            gotOverallFocus();
            Validator.checkIntegerInput(txtFrom, lastFrom);
         }
      });
      txtFrom.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            // Enter, on either the main or the keypad key, validates the field and starts a query.
            // startQueryDocs parses both fields again and does nothing if either is not an
            // integer.
            if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
               Validator.checkIntegerInput(txtFrom, lastFrom);
               startQueryDocs();
            }
         }
      });
      txtFrom.addVerifyListener(new NumberVerifier());

      Composite forwBtnsContainer = new Composite(toolBar, SWT.NONE);
      forwBtnsContainer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
      forwBtnsContainer.setLayout(glNoSpace);

      btnNext = Components.createIconButton(forwBtnsContainer);
      GridData gd_btnNext = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
      gd_btnNext.heightHint = 24;
      gd_btnNext.widthHint = 24;
      btnNext.setLayoutData(gd_btnNext);
      btnNext.setVisible(isVisible);
      btnNext.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
      btnNext.setAlignment(SWT.LEFT);
      btnNext.setToolTipText("Show next page of documents");
      btnNext.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseUp(MouseEvent e) {
            gotOverallFocus();
            if ("exited".equals(btnNext.getData())) {
               return;
            }
            int from = Validator.checkIntegerInput(txtFrom, lastFrom);
            int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
            // When the int sum overflows it turns negative, and the skip is then set to
            // Integer.MAX_VALUE - limit. For example, skip 2147483640 plus limit 50 wraps around,
            // and the field then shows 2147483597.
            from += limit;
            if (from < 0) {
               from = Integer.MAX_VALUE - limit;
            }
            txtFrom.setText(String.valueOf(from));
            startQueryDocs();
         }
      });

      btnEnd = Components.createIconButton(forwBtnsContainer);
      GridData gd_btnEnd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
      gd_btnEnd.heightHint = 24;
      gd_btnEnd.widthHint = 24;
      btnEnd.setLayoutData(gd_btnEnd);
      btnEnd.setVisible(isVisible);
      btnEnd.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
      btnEnd.setAlignment(SWT.LEFT);
      btnEnd.setToolTipText("Show last page of documents");
      btnEnd.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseUp(MouseEvent e) {
            gotOverallFocus();
            if ("exited".equals(btnEnd.getData())) {
               return;
            }
            // Requests the last page by passing -1 as the skip together with the limit from the
            // field; the queryNext implementation decides how -1 is interpreted. A non-numeric
            // limit makes the click do nothing.
            try {
               int limit = Integer.parseInt(txtLimit.getText());
               queryNext(-1, limit);
            } catch (NumberFormatException ex) {
               // ignore
            }
         }
      });

      lblLimit = new Label(toolBar, SWT.NONE);
      lblLimit.setText("Limit");
      lblLimit.setVisible(isVisible);
      lblLimit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      lblLimit.setToolTipText("Number of documents to display");
      txtLimit = new Text(toolBar, SWT.BORDER);
      txtLimit.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(40, SWT.DEFAULT).create());
      txtLimit.setToolTipText("Number of documents to display");
      txtLimit.setVisible(isVisible);
      txtLimit.addFocusListener(new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent e) {
            gotOverallFocus();
            // The limit field is validated with an extra argument of 1000, which the skip field's
            // validation does not get.
            Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
         }
      });
      txtLimit.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
               Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
               startQueryDocs();
            }
         }
      });
      txtLimit.addVerifyListener(new NumberVerifier());

      // free space:
      toolBarSpace = new Composite(toolBar, SWT.NONE);
      // This filler grabs the remaining horizontal space, which pushes the view combo and the
      // settings button that createViewOptions adds next to the right end of the toolbar.
      toolBarSpace.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
      toolBarSpace.setLayout(Components.zeroMarginGridLayout(1));

      // view options
      createViewOptions();

      // images:
      iconBlank16x16 = ImageSource.getImage("/t3/utils/blank-16x16.png");
      // Menu icons used by fillPopupMenu when it builds the context menus.
      iconCopy16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
      iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png");
      iconPaste16x16 = ImageSource.getImage("/t3/utils/fc/16x16/paste.png");
      iconFind16x16 = ImageSource.getImage("/t3/utils/fc/16x16/find.png");
   }

   protected void createViewOptions() {

      // docs view options
      comboViewType = new Combo(toolBar, SWT.DROP_DOWN | SWT.READ_ONLY);
      // The item order defines the index mapping in getComboSelectedView. Index 0, the tree, stays
      // selected until setViewSelection or an activate method moves it.
      comboViewType.setItems(new String[] { "Tree View", "Table View", "JSON View" });
      comboViewType.select(0);
      comboViewType.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            gotOverallFocus();

            // combo selection changed:
            switch (getComboSelectedView()) {

               // Dispatches to the activate method for the chosen view. That method refuses while
               // busy, and otherwise switches the view and saves it as the default collection
               // view.
               case TREE: {
                  // first view
                  activateTreeView();
                  break;
               }
               case TABLE: {
                  // second view
                  activateTableView();
                  break;
               }
               case JSON: {
                  // third view
                  activateJsonView();
                  break;
               }
            }
         }
      });

      // The settings popup is built once and reused; its items are only enabled or disabled each
      // time it is shown.
      final Menu menuSettings = new Menu(getShell(), SWT.POP_UP);

      addFieldSortMenu(menuSettings);
      addJsonViewFormatMenu(menuSettings);

      // disable items based on active view:
      menuSettings.addMenuListener(new MenuAdapter() {
         @Override
         public void menuShown(MenuEvent e) {
            // The key order items apply to the tree and table views, and the JSON format items
            // only to the JSON view. Each group is therefore enabled exactly when the other group
            // is disabled.
            boolean isJsonActive = isJsonViewActive();
            miSortOrderAlphabetical.setEnabled(!isJsonActive);
            miSortOrderNatural.setEnabled(!isJsonActive);
            miShellFormat.setEnabled(isJsonActive);
            miSimpleJsonFormat.setEnabled(isJsonActive);
            miMongoExportFormat.setEnabled(isJsonActive);
         }
      });

      // settings button
      final Label lblBtnOptions = Components.createIconButton(toolBar);
      GridData gd_lblBtnOptions = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
      gd_lblBtnOptions.heightHint = 24;
      gd_lblBtnOptions.widthHint = 24;
      lblBtnOptions.setLayoutData(gd_lblBtnOptions);
      lblBtnOptions.setImage(ImageSource.getImage("/t3/utils/fc/16x16/cog_with_bullet_arrow_down_edited.png"));
      lblBtnOptions.setAlignment(SWT.CENTER);
      lblBtnOptions.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseUp(MouseEvent e) {
            if ("exited".equals(e.widget.getData())) {
               return;
            }
            SwtUtils.forcePopUpMenuToCloseCorrectly(lblBtnOptions);

            // Opens the menu directly below the settings button. The button's bottom-left corner,
            // in toolbar coordinates, is converted to display coordinates.
            Rectangle rect = lblBtnOptions.getBounds();
            Point pt = new Point(rect.x, rect.y + rect.height);
            pt = toolBar.toDisplay(pt);
            menuSettings.setLocation(pt.x, pt.y);
            menuSettings.setVisible(true);
         }
      });
   }

   protected void addFieldSortMenu(Menu menu) {
      // add items:
      miSortOrderAlphabetical = new AccMenuItem(menu, SWT.RADIO);
      miSortOrderAlphabetical.setText("Show keys in alphabetical order");
      miSortOrderNatural = new AccMenuItem(menu, SWT.RADIO);
      miSortOrderNatural.setText("Show keys in natural order");

      // The initial radio selection comes from the saved preference, so exactly one of the two
      // key-order items starts selected.
      if (AppProperties.INSTANCE.isKeysSortOrderAlpha()) {
         miSortOrderAlphabetical.setSelection(true);
      }
      else {
         miSortOrderNatural.setSelection(true);
      }

      miSortOrderAlphabetical.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Both radio states are set explicitly, the tree's key sorting and the table's column
            // order are switched to alphabetical, and the preference is saved immediately; the
            // natural-order handler below mirrors this.
            miSortOrderAlphabetical.setSelection(true);
            miSortOrderNatural.setSelection(false);
            docsView.getDocsTreeView().setSortKeys(true);
            docsView.getDocsTableView().setColsAlphabeticallyOrdered(true);
            AppProperties.INSTANCE.setKeysSortOrderAlpha(true);
            AppProperties.INSTANCE.save();
         }
      });

      miSortOrderNatural.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            miSortOrderAlphabetical.setSelection(false);
            miSortOrderNatural.setSelection(true);
            docsView.getDocsTreeView().setSortKeys(false);
            docsView.getDocsTableView().setColsAlphabeticallyOrdered(false);
            AppProperties.INSTANCE.setKeysSortOrderAlpha(false);
            AppProperties.INSTANCE.save();
         }
      });
   }

   protected void addJsonViewFormatMenu(Menu menu) {

      new MenuItem(menu, SWT.SEPARATOR);
      miShellFormat = new AccMenuItem(menu, SWT.RADIO);
      miShellFormat.setText("JSON: Mongo Shell Format");
      miSimpleJsonFormat = new AccMenuItem(menu, SWT.RADIO);
      miSimpleJsonFormat.setText("JSON: Simple Format");
      miMongoExportFormat = new AccMenuItem(menu, SWT.RADIO);
      miMongoExportFormat.setText("JSON: Mongoexport Format");
      // The saved format picks the radio item to select. Any format other than the Mongo shell
      // format or the simple multi-line format selects the Mongoexport item.
      ExportFormat jsonViewFormat = AppProperties.INSTANCE.getJsonViewFormat();

      if (jsonViewFormat == ExportFormat.JSON_MONGO_SHELL) {
         miShellFormat.setSelection(true);
      }
      else if (jsonViewFormat == ExportFormat.JSON_SIMPLE_MULTILINE) {
         miSimpleJsonFormat.setSelection(true);
      }
      else {
         miMongoExportFormat.setSelection(true);
      }

      miShellFormat.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            miShellFormat.setSelection(true);
            miSimpleJsonFormat.setSelection(false);
            miMongoExportFormat.setSelection(false);
            // After the format changes, the JSON view is re-rendered from the current docs
            // container (second argument true) and the choice is persisted. The two handlers that
            // follow differ only in the format they set.
            docsView.getDocsJsonView().setJsonFormat(ExportFormat.JSON_MONGO_SHELL);
            docsView.getDocsJsonView().showDocuments(docsView.getDocsContainer(), true);
            AppProperties.INSTANCE.setJsonViewFormat(ExportFormat.JSON_MONGO_SHELL);
            AppProperties.INSTANCE.save();
         }
      });
      miSimpleJsonFormat.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            miShellFormat.setSelection(false);
            miSimpleJsonFormat.setSelection(true);
            miMongoExportFormat.setSelection(false);
            docsView.getDocsJsonView().setJsonFormat(ExportFormat.JSON_SIMPLE_MULTILINE);
            docsView.getDocsJsonView().showDocuments(docsView.getDocsContainer(), true);
            AppProperties.INSTANCE.setJsonViewFormat(ExportFormat.JSON_SIMPLE_MULTILINE);
            AppProperties.INSTANCE.save();
         }
      });
      miMongoExportFormat.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            miShellFormat.setSelection(false);
            miSimpleJsonFormat.setSelection(false);
            miMongoExportFormat.setSelection(true);
            docsView.getDocsJsonView().setJsonFormat(ExportFormat.JSON_MONGOEXPORT);
            docsView.getDocsJsonView().showDocuments(docsView.getDocsContainer(), true);
            AppProperties.INSTANCE.setJsonViewFormat(ExportFormat.JSON_MONGOEXPORT);
            AppProperties.INSTANCE.save();
         }
      });
   }

   /**
    * Only moves the combo to the index for the given saved view and does not switch the shown
    * view. A programmatic Combo.select does not fire the selection listener.
    */
   protected void setViewSelection(AppProperties.CollectionView view) {
      switch (view) {
         case TREE_VIEW:
            comboViewType.select(0);
            break;
         case TABLE_VIEW:
            comboViewType.select(1);
            break;
         case JSON_VIEW:
            comboViewType.select(2);
            break;
      }
   }

   /**
    * Returns false and changes nothing while an operation runs. The default-view preference is
    * written only when the tree was not already active, so repeated activations do not save the
    * properties again.
    */
   @Override
   public boolean activateTreeView() {

      // ignore view activation while operation is in progress
      if (isBusy) {
         return false;
      }

      // store view if changed:
      boolean store = !docsView.isTreeViewActive();

      docsView.activateTreeView();
      setComboSelectedView(Views.TREE);

      if (store) {
         AppProperties.INSTANCE.setDefaultCollectionView(AppProperties.CollectionView.TREE_VIEW);
         AppProperties.INSTANCE.save();
      }

      return true;
   }

   /**
    * Follows the same pattern as activateTreeView, for the table view: it is refused while busy
    * and saves the preference only on an actual change.
    */
   @Override
   public boolean activateTableView() {

      // ignore view activation while operation is in progress
      if (isBusy) {
         return false;
      }

      // store view if changed:
      boolean store = !docsView.isTableViewActive();

      docsView.activateTableView();
      setComboSelectedView(Views.TABLE);

      if (store) {
         AppProperties.INSTANCE.setDefaultCollectionView(AppProperties.CollectionView.TABLE_VIEW);
         AppProperties.INSTANCE.save();
      }

      return true;
   }

   /**
    * Follows the same pattern as activateTreeView, for the JSON view: it is refused while busy and
    * saves the preference only on an actual change.
    */
   @Override
   public boolean activateJsonView() {

      // ignore view activation while operation is in progress
      if (isBusy) {
         return false;
      }

      // store view if changed:
      boolean store = !docsView.isJsonViewActive();

      docsView.activateJsonView();
      setComboSelectedView(Views.JSON);

      if (store) {
         AppProperties.INSTANCE.setDefaultCollectionView(AppProperties.CollectionView.JSON_VIEW);
         AppProperties.INSTANCE.save();
      }

      return true;
   }

   public boolean isTreeViewActive() {
      return docsView.isTreeViewActive();
   }

   public boolean isTableViewActive() {
      return docsView.isTableViewActive();
   }

   public boolean isJsonViewActive() {
      return docsView.isJsonViewActive();
   }

   /**
    * Each control is null-checked because the toolbar may never have been created. The first-page
    * and last-page buttons are not touched here.
    */
   public void enableNavigation(boolean enabled) {
      if (txtFrom != null) {
         txtFrom.setEnabled(enabled);
      }
      if (txtLimit != null) {
         txtLimit.setEnabled(enabled);
      }
      if (btnNext != null) {
         btnNext.setEnabled(enabled);
      }
      if (btnPrev != null) {
         btnPrev.setEnabled(enabled);
      }
      if (lblBtnRefresh != null) {
         lblBtnRefresh.setEnabled(enabled);
      }
   }

   /**
    * Handler for toolbar action from query
    */
   protected void startQueryDocs() {
      // Reads both fields with plain Integer.parseInt rather than the validator; if either fails
      // to parse, no query is started.
      try {
         int from = Integer.parseInt(txtFrom.getText());
         int limit = Integer.parseInt(txtLimit.getText());
         queryNext(from, limit);
      } catch (NumberFormatException ignore) {}
   }

   /**
    * Handler for toolbar action from buttons
    *
    * @param from
    * @param limit
    */
   public abstract void queryNext(int from, int limit);

   /**
    * @param from
    */
   public void setFrom(int from) {
      // The value is remembered even without a toolbar, so getFrom can still return it.
      lastFrom = from;
      if (txtFrom == null) {
         return;
      }
      txtFrom.setText(String.valueOf(from));
   }

   public int getFrom() {
      // Without a toolbar the last value set is used. Invalid text gives a skip of 0.
      if (txtFrom == null) {
         return lastFrom;
      }
      try {
         return Integer.parseInt(txtFrom.getText());
      } catch (NumberFormatException ignored) {
         return 0;
      }
   }

   /**
    * @param limit
    */
   public void setLimit(int limit) {
      lastLimit = limit;
      if (txtLimit == null) {
         return;
      }
      txtLimit.setText(String.valueOf(limit));
   }

   /**
    * Without a toolbar this returns the last limit that was set. Invalid text falls back to the
    * configured initial page size, not to lastLimit.
    */
   public int getLimit() {
      if (txtLimit == null) {
         return lastLimit;
      }
      try {
         return Integer.parseInt(txtLimit.getText());
      } catch (NumberFormatException ignored) {
         return AppProperties.INSTANCE.getInitNumDocsInDocsView();
      }
   }

   /**
    * Open the popup associate with table or tree on right-click
    */
   protected void addPopupHandler() {

      // prepare tree popup menus:
      docsView.getDocsTreeView().registerPopupMenuListener(new MenuAdapter() {
         @Override
         public void menuShown(MenuEvent e) {
            // The popup is rebuilt every time it is shown. Old items are disposed and new ones are
            // created from the current selection state, so the items offered always match what is
            // selected.
            Menu popup = docsView.getDocsTreeView().getPopupMenu();
            MenuItem[] items = popup.getItems();
            for (MenuItem item : items) {
               item.dispose();
            }
            determineMenuOptions(popup);
         }

         @Override
         public void menuHidden(MenuEvent e) {
            // On hide every item's accelerator is reset to none; the items themselves remain until
            // the next show disposes them.
            Menu popup = docsView.getDocsTreeView().getPopupMenu();
            MenuItem[] items = popup.getItems();
            for (MenuItem item : items) {
               item.setAccelerator(SWT.NONE);
            }
         }
      });

      // prepare table popup menu:
      docsView.getDocsTableView().registerPopupMenuListener(new MenuAdapter() {
         @Override
         public void menuShown(MenuEvent e) {
            Menu popup = docsView.getDocsTableView().getPopupMenu();
            MenuItem[] items = popup.getItems();
            for (MenuItem item : items) {
               item.dispose();
            }
            determineMenuOptions(popup);
         }

         @Override
         public void menuHidden(MenuEvent e) {
            Menu popup = docsView.getDocsTableView().getPopupMenu();
            MenuItem[] items = popup.getItems();
            for (MenuItem item : items) {
               item.setAccelerator(SWT.NONE);
            }
         }
      });

      // prepare JSON view popup handler:
      docsView.getDocsJsonView().getContextMenu().addMenuListener(new MenuAdapter() {
         @Override
         public void menuShown(MenuEvent e) {
            // The JSON view's context menu is filled through the same state lookup,
            // determineMenuOptions.
            Menu menu = docsView.getDocsJsonView().getContextMenu();
            determineMenuOptions(menu);
         }
      });
   }

   protected Composite createBottomStatusBar() {

      // Three columns: the cancel button, the progress container, and the status label that takes
      // the remaining width.
      bottomStatusBar = new Composite(this, SWT.BORDER);
      GridData barData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
      bottomStatusBar.setLayoutData(barData);
      GridLayout gridLayout = new GridLayout(3, false);
      gridLayout.marginTop = 2;
      gridLayout.marginBottom = 2;
      gridLayout.marginHeight = 0;
      gridLayout.marginLeft = 3;
      gridLayout.marginRight = 3;
      gridLayout.marginWidth = 0;
      gridLayout.verticalSpacing = 0;
      bottomStatusBar.setLayout(gridLayout);

      // cancel label:
      lblCancel = Components.createIconButton(bottomStatusBar);
      lblCancel.setImage(iconCancel16x16);
      // Hidden until displayStatus shows a running operation; operationDone hides it again.
      lblCancel.setVisible(false);
      lblCancel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      lblCancel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseDown(MouseEvent e) {
            // Only operations flagged with isQueryOp can be cancelled through cancelTask; for
            // other operations an information dialog is shown instead. Callers set isQueryOp after
            // calling showOperationStatus, because showOperationStatus resets it.
            if (isQueryOp) {
               cancelTask();
            }
            else {
               MessageDialog.openInformation(getShell(), "Cancel operation", "The current server-side operation cannot be cancelled.");
            }
         }
      });

      // container for progress bar:
      progressContainer = new Composite(bottomStatusBar, SWT.NONE);
      // Starts without a width hint. displayStatus widens it to 250 pixels and operationDone
      // shrinks it back to 0.
      GridData gdProgressContainer = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
      progressContainer.setLayoutData(gdProgressContainer);
      GridLayout glProgressContainer = new GridLayout(1, false);
      glProgressContainer.marginLeft = 0;
      glProgressContainer.marginRight = 0;
      glProgressContainer.marginWidth = 0;
      glProgressContainer.marginBottom = 0;
      glProgressContainer.marginTop = 0;
      glProgressContainer.marginHeight = 0;
      glProgressContainer.verticalSpacing = 0;
      glProgressContainer.horizontalSpacing = 0;
      progressContainer.setLayout(glProgressContainer);

      // status bar:
      lblStatus = new Label(bottomStatusBar, SWT.NONE);
      lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      return bottomStatusBar;
   }


   protected abstract void cancelTask();

   protected DocsViewControllerCallbacks createBackgroundOperation(
       DocsViewControllerCallbacks callbackForward,
       Function<String, Void> completionCallback,
       Function<String, Void> failureCallback,
       boolean isIndeterminate, // Displaying window .. is it indeterminate progress bar or with numbers?
       String title, // title to display in window
       String... description // description to display in window
   ) {
      // With a controller present, the new operation is stored as currBackgroundOp and returned as
      // the callbacks object for the database work. Without one, this container itself serves as
      // the callbacks, and the completion and failure functions are not used.
      if (backgroundOperationController != null) {
         currBackgroundOp = backgroundOperationController.createBackgroundOperation(callbackForward, completionCallback, failureCallback, isIndeterminate, title, description);
         return currBackgroundOp;
      }
      else {
         return this;
      }
   }

   @Override
   public void updateProgress(long count, long target) {
      // Progress reports that arrive after disposal, or after operationDone has cleared isBusy,
      // are dropped.
      if (isDisposed()) {
         return;
      }
      // just in case when the operation was stopped ...
      if (!isBusy) {
         return;
      }
      // Percentage of target. It is 0 when the target is not positive and is capped at 100; for
      // example, 30 of 120 gives 25.
      int percentage = 0;
      if (target > 0) {
         percentage = (int) (100.0 * ((double) count / (double) target));
      }
      percentage = Math.min(100, percentage);

      if (progressBar != null && !progressBar.isDisposed()) {
         progressBar.setSelection(percentage);
         // A count of 0 means nothing has arrived yet, so the label shows a waiting text and the
         // bar is swapped for an indeterminate one. SWT fixes a progress bar's style when the bar
         // is created, so changing the style means disposing the bar, creating a new one inside
         // progressContainer and laying it out again.
         if (count == 0) {
            lblStatus.setText("Waiting for database...");

            // use indeterminate progressbar while waiting for search start:
            if ((progressBar.getStyle() & SWT.INDETERMINATE) == 0) {
               progressBar.dispose();
               progressBar = new ProgressBar(progressContainer, SWT.SMOOTH | SWT.INDETERMINATE);
               progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
               progressContainer.layout(true);
            }
         }
         else {
            // set proper progressbar style:
            if ((progressBar.getStyle() & SWT.INDETERMINATE) != 0) {
               progressBar.dispose();
               progressBar = new ProgressBar(progressContainer, SWT.SMOOTH);
               progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
               progressContainer.layout(true);
            }
            // Once counts arrive, the bar goes back to a determinate style and the label shows the
            // remembered status text with the counts, for example "Importing documents from
            // clipboard (30/120)".
            lblStatus.setText(String.format("%s (%d/%d)", currStatusText, count, target));
         }
      }
   }

   protected void showOperationStatus(String status) {
      // Default form: an indeterminate bar, shown after the 500 ms delay.
      showOperationStatus(status, true);
   }

   protected void showOperationStatus(String status, boolean isIndeterminate) {
      showOperationStatus(status, isIndeterminate, true); // delayed by default
   }

   /**
    * @param status text to display on status bar
    * @param isIndeterminate determines the progressbar's style (see SWT)
    * @param isDelayed true = start a new thread which will display the given status
    *                  after 500 ms delay, false = display status immediately
    */
   protected void showOperationStatus(String status, boolean isIndeterminate, boolean isDelayed) {

      // A previous delayed presenter is interrupted. The id increment below also makes it stale in
      // case it has already queued its display call.
      if (currDelayedStatusPresenter != null) {
         // interrupt any running delayed status:
         currDelayedStatusPresenter.interrupt();
      }

      final Display display = getDisplay();
      // This id is captured by the delayed thread and passed to displayStatus, which compares it
      // with the current counter.
      final int myId = ++currDelayedStatusId;

      currStatusText = status; // memorize status text for animated updates

      // Marks the container busy and not cancellable. Callers that allow cancelling set isQueryOp
      // after this call, because assigning it earlier would be overwritten here.
      isQueryOp = false;
      isBusy = true;
      isStatusCleared = false;

      // In delayed mode nothing is shown for 500 ms. If operationDone runs within that time, the
      // id no longer matches and no progress bar appears, so quick operations leave the status bar
      // unchanged.
      if (isDelayed) {
         // launch parallel thread which waits 500 ms then
         // displays status text:
         Runnable statusPresenter = new Runnable() {
            @Override
            public void run() {
               try {
                  Thread.sleep(500);
               } catch (InterruptedException ex) {
                  return; // duty cancelled
               }
               if (Thread.currentThread().isInterrupted()) {
                  return;
               }
               // The background thread must not touch widgets, so the display step is scheduled on
               // the UI thread through asyncExec.
               display.asyncExec(new Runnable() {
                  @Override
                  public void run() {
                     displayStatus(myId, isIndeterminate);
                  }
               });
            }
         };
         currDelayedStatusPresenter = new Thread(statusPresenter, "DelayedStatusPresenter " + myId);
         currDelayedStatusPresenter.start();
      }
      else {
         // In immediate mode no thread is kept, so a later call has nothing to interrupt.
         currDelayedStatusPresenter = null;
         displayStatus(myId, isIndeterminate);
      }
   }

   /**
    * called by status presenter thread to set operation status text and show progress
    */
   protected void displayStatus(int myId, boolean isIndeterminate) {
      if (isDisposed()) {
         return;
      }
      // Does nothing when another status call or operationDone has advanced the id since this call
      // was scheduled. Any existing bar is disposed before a new one with the requested style is
      // created.
      if (currDelayedStatusId == myId) {
         if (progressBar != null && !progressBar.isDisposed()) {
            progressBar.dispose();
         }
         lblStatus.setText(currStatusText);
         // make progress visible:
         GridData gridData = (GridData)progressContainer.getLayoutData();
         // The layout data is changed in place and set again, so the forced layout below picks up
         // the new width.
         gridData.widthHint = 250;
         progressContainer.setLayoutData(gridData);
         progressContainer.setVisible(true);
         // progressbar need to be recreated, can not switch art
         int style = SWT.SMOOTH;
         if (isIndeterminate) {
            style |= SWT.INDETERMINATE;
         }

         progressBar = new ProgressBar(progressContainer, style);
         GridData pBarGrData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
         progressBar.setLayoutData(pBarGrData);

         // enable cancel button:
         gridData = (GridData)lblCancel.getLayoutData();
         gridData.widthHint = SWT.DEFAULT;
         lblCancel.setLayoutData(gridData);
         lblCancel.setVisible(true);

         // force layout update:
         bottomStatusBar.layout(true);
      }
   }

   // getters & setters:


   public Connection getConnection() {
      return connection;
   }

   public void setConnection(Connection connection) {
      this.connection = connection;
   }

   public String getDatabase() {
      return database;
   }

   public void setDatabase(String database) {
      this.database = database;
   }

   public String getCollection() {
      return collection;
   }

   public void setCollection(String collection) {
      this.collection = collection;
   }

   /**
    * Fills the given menu and discards the Advanced submenu that fillPopupMenu returns.
    */
   public void determineMenuOptions(Menu menu) {
      DocsView.MenuItemStates states = new DocsView.MenuItemStates();
      if (!isBusy) {
         // ignore menu population while task or query is running
         // some items would be enabled if callbacks are ignored
         states = docsView.determineMenuItemStates();
      }
      fillPopupMenu(menu, states);
   }

   /**
    * Makes the same busy-dependent state choice without building a menu. The copy actions use it
    * to decide what the current selection allows.
    */
   public DocsView.MenuItemStates determineMenuOptions() {
      DocsView.MenuItemStates states = new DocsView.MenuItemStates();
      if (!isBusy) {
         // ignore menu population while task or query is running
         // some items would be enabled if callbacks are ignored
         states = docsView.determineMenuItemStates();
      }
      return states;
   }

   @Override
   public void copySelectionToClipboard(boolean valueOnly) {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      DocsView.MenuItemStates states = determineMenuOptions();
      String text = null;
      // In the JSON view the copy goes to the text editor, which handles the clipboard itself and
      // leaves text null. Otherwise a single copyable field (its value only, or the whole field)
      // takes priority over a multiple selection, and the controller serializes the selection into
      // the text.
      if (isJsonViewActive()) {
         docsView.getDocsJsonView().getJsonEditor().copy();
      }
      else if (states.mnCollectionCopyValue) {
         Field selField = docsView.getSelectedField();
         text = docsViewController.copySelectedFieldToClipboard(this, selField, valueOnly);
      }
      else if (states.mnCollectionCopyMultiple) {
         List<Field> selFields = docsView.getSelectedFields();
         if (selFields == null || selFields.size() < 1) {
            return;
         }
         text = docsViewController.copyMultipleItemsToClipboard(this, selFields);
      }
      if (text != null) {
         try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            // The clipboard is a native resource, so it is disposed in finally even if setting the
            // contents throws; any failure is only logged.
            Clipboard cb = new Clipboard(getDisplay());
            try {
               cb.setContents(new Object[] { text }, new Transfer[] { textTransfer });
            } finally {
               cb.dispose();
            }
         } catch (Exception e) {
            Logger.error("Failed to serialize to clipboard from tree: " + e.getMessage());
         }
      }
   }

   @Override
   public void copyDocumentsToClipboard() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      DocsView.MenuItemStates states = determineMenuOptions();
      // Runs for both single and multiple selections. The controller exports the documents behind
      // the selected fields to the clipboard as Mongo shell JSON.
      if (states.mnCollectionCopyValue || states.mnCollectionCopyMultiple) {
         List<Field> selFields = docsView.getSelectedFields();
         if (selFields == null || selFields.size() < 1) {
            return;
         }
         docsViewController.exportSelectedDocumentsToClipboard(this, selFields, ExportFormat.JSON_MONGO_SHELL, null, false, getShell());
      }
   }

   /**
    * In the JSON view the paste goes into the editor text; in the other views it imports documents
    * from the clipboard.
    */
   public void paste() {
      // is json view active?
      if (isJsonViewActive()) {
         docsView.getDocsJsonView().getJsonEditor().paste();
      }
      else {
         pasteDocuments();
      }
   }

   @Override
   public void pasteDocuments() {
      // Default import: Mongo shell JSON, with each pasted document inserted under a new id.
      pasteDocuments(ExportFormat.JSON_MONGO_SHELL, DocumentInsertionMode.INSERT_WITH_NEW_ID);
   }

   public void pasteDocuments(ExportFormat format, DocumentInsertionMode documentInsertionMode) {

      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      // The user confirms before the clipboard is read. A clipboard without text ends with an
      // error message and starts nothing.
      if (!MessageDialog.openConfirm(getShell(), "Paste Documents", "Import documents from clipboard?")) {
         return;
      }
      String cbText = getClipboardText(getDisplay());
      if (cbText == null) {
         showErrorMessage("Import Documents", "Clipboard doesn't contain JSON text");
         return;
      }
      // The background operation's description names the target as database.collection together
      // with the connection's short info, and the clipboard as the source.
      DocsViewControllerCallbacks callbacks = createBackgroundOperation(this, null, null, false, "Import Documents",
          String.format("Target: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
          "Source: clipboard");
      // The status and busy state appear only if the controller started the import. The false
      // argument requests a determinate progress bar, still shown after the usual delay.
      if (docsViewController.importDocumentsFromClipboard(connection, database, collection, cbText, callbacks, format, documentInsertionMode)) {
         showOperationStatus("Importing documents from clipboard", false);
      }
   }

   /**
    * Returns the clipboard's text content, or null when it holds no string; the clipboard is
    * disposed before the check.
    */
   public static String getClipboardText(Display display) {
      TextTransfer textTransfer = TextTransfer.getInstance();
      Clipboard cb = new Clipboard(display);
      Object rawContents = cb.getContents(textTransfer);
      cb.dispose();
      if (rawContents != null && rawContents instanceof String) {
         return (String)rawContents;
      }
      return null;
   }

   public boolean isAllowUpdates() {
      // allow updates if document's _id is displayed or if no doc is displayed at all:
      boolean allowUpdates = true;
      // A selected document without an _id field disables every modifying item in fillPopupMenu.
      Document doc = docsView.getSelectedDocument();
      if (doc != null) {
         allowUpdates = doc.getIdField() != null;
      }
      return allowUpdates;
   }

   /**
    * In the table view this adds to the array currently shown; in the other views addKey decides
    * from the selection whether to add a field or an element.
    */
   public void addElement() {
      if (docsView.isTableViewActive()) {
         addElementInTableView();
      }
      else {
         addKey();
      }
   }

   /**
    * Fills the given context menu according to the menu item states.
    * @param menu menu to fill
    * @param states enabled menu options
    * @return the "Advanced" sub menu
    */
   protected Menu fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {

      // Computed once per menu build; it controls the enabled state of every modifying item.
      final boolean allowUpdates = isAllowUpdates();

      // items:

      // edit/add/remove/rename:

      if (!states.mnCollectionRemoveMultiple) {
         // Edit Value is active when a field is selected:
         if (states.mnCollectionEditValue) {
            // Field editing items are added only when the selection is not a multi-item removal.
            // Edit Value and Add New Value share the Ctrl/Cmd+E accelerator and are mutually
            // exclusive, so that key maps to whichever one applies.
            MenuItem miEditValue = new AccMenuItem(menu, SWT.PUSH);
            miEditValue.setText("Edit Value / Type...");
            miEditValue.setEnabled(allowUpdates);
            miEditValue.setAccelerator(SWT.MOD1 + 'E');
            miEditValue.setImage(iconBlank16x16);
            miEditValue.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  editValue();
               }
            });
         }
         // Add New Value is active when empty space is selected in table row:
         else if (states.mnCollectionAddNewValue) {
            MenuItem miAddNewValue = new AccMenuItem(menu, SWT.PUSH);
            miAddNewValue.setText("Add New Value...");
            miAddNewValue.setEnabled(allowUpdates);
            miAddNewValue.setAccelerator(SWT.MOD1 + 'E');
            miAddNewValue.setImage(iconBlank16x16);
            miAddNewValue.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  addNewValue();
               }
            });
         }

         if (states.mnCollectionRemoveField) {
            // Remove Field and Remove Element both call removeField(), which tells fields and
            // array elements apart itself.
            MenuItem miRemoveKey = new AccMenuItem(menu, SWT.PUSH);
            miRemoveKey.setText("Remove Field...");
            miRemoveKey.setAccelerator(SWT.DEL);
            miRemoveKey.setEnabled(allowUpdates);
            miRemoveKey.setImage(iconBlank16x16);
            miRemoveKey.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  removeField();
               }
            });
         }

         else if (states.mnCollectionRemoveElement) {
            MenuItem miRemoveKey = new AccMenuItem(menu, SWT.PUSH);
            miRemoveKey.setText("Remove Element...");
            miRemoveKey.setAccelerator(SWT.DEL);
            miRemoveKey.setEnabled(allowUpdates);
            miRemoveKey.setImage(iconBlank16x16);
            miRemoveKey.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  removeField();
               }
            });
         }
         if (states.mnCollectionRenameKey) {
            MenuItem miRenameKey = new AccMenuItem(menu, SWT.PUSH);
            miRenameKey.setText("Rename Field...");
            miRenameKey.setEnabled(allowUpdates);
            miRenameKey.setAccelerator(SWT.SHIFT + SWT.F2);
            miRenameKey.setImage(iconBlank16x16);
            miRenameKey.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  renameKey();
               }
            });
         }
         // Add Element, Add Field/Value and Add Field (Column) share Ctrl/Cmd+K; only the first
         // state that is set produces an item.
         if (states.mnCollectionAddElement) {
            MenuItem miAddElement = new AccMenuItem(menu, SWT.PUSH);
            miAddElement.setText("Add Element...");
            miAddElement.setEnabled(allowUpdates);
            miAddElement.setAccelerator(SWT.MOD1 + 'K');
            miAddElement.setImage(iconBlank16x16);
            miAddElement.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  addElement();
               }
            });
         }
         else if (states.mnCollectionAddKey) {
            MenuItem miAddKey = new AccMenuItem(menu, SWT.PUSH);
            miAddKey.setText("Add Field/Value...");
            miAddKey.setEnabled(allowUpdates);
            miAddKey.setAccelerator(SWT.MOD1 + 'K');
            miAddKey.setImage(iconBlank16x16);
            miAddKey.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  addKey();
               }
            });
         }
         else if (states.mnCollectionAddColumn) {
            MenuItem miAddKey = new AccMenuItem(menu, SWT.PUSH);
            miAddKey.setText("Add Field (Column)...");
            miAddKey.setEnabled(allowUpdates);
            miAddKey.setAccelerator(SWT.MOD1 + 'K');
            miAddKey.setImage(iconBlank16x16);
            miAddKey.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  addTableColumn();
               }
            });
         }

         new MenuItem(menu, SWT.SEPARATOR);
      }

      // document add/remove/edit:

      MenuItem miAddDoc = new AccMenuItem(menu, SWT.PUSH);
      // Add Document is always present and is enabled only when updates are allowed.
      miAddDoc.setText("Add Document...");

      miAddDoc.setAccelerator(SWT.MOD1 + 'D');
      miAddDoc.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_add.png"));
      miAddDoc.setEnabled(allowUpdates);
      miAddDoc.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            addDocument();
         }
      });

      // Removing a single document takes precedence. A multiple selection instead offers removal
      // of all selected items, worded as documents in the JSON view.
      if (states.mnCollectionDeleteDoc) {
         MenuItem miDelDoc = new AccMenuItem(menu, SWT.PUSH);
         miDelDoc.setText("Remove Document...");
         miDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
         miDelDoc.setEnabled(allowUpdates);
         miDelDoc.setImage(iconBlank16x16);
         miDelDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               deleteDocument();
            }
         });
      }

      else if (states.mnCollectionRemoveMultiple) {
         MenuItem miDelDoc = new AccMenuItem(menu, SWT.PUSH);
         if (isJsonViewActive()) {
            miDelDoc.setText("Remove Selected Documents...");
         }
         else {
            miDelDoc.setText("Remove Selected Items...");
         }
         miDelDoc.setAccelerator(SWT.DEL);
         miDelDoc.setEnabled(allowUpdates);
         miDelDoc.setImage(iconBlank16x16);
         miDelDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               removeMultipleItems();
            }
         });
      }
      if (states.mnCollectionEditJSON) {
         MenuItem miEditJSON = new AccMenuItem(menu, SWT.PUSH);
         miEditJSON.setText("Edit JSON...");
         miEditJSON.setAccelerator(SWT.MOD1 + 'J');
         miEditJSON.setEnabled(allowUpdates);
         miEditJSON.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
         miEditJSON.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               editDocumentJson();
            }
         });
      }
      new MenuItem(menu, SWT.SEPARATOR);

      // copy/paste:

      if (states.mnCollectionCopyValue) {
         // A single copyable selection offers three copies: the value only, the whole field, and
         // the containing document.
         MenuItem miCopyValue = new AccMenuItem(menu, SWT.PUSH);
         miCopyValue.setText("Copy Value to Clipboard");
         miCopyValue.setAccelerator(SWT.MOD1 + 'C');
         miCopyValue.setImage(iconCopy16x16);
         miCopyValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               copySelectionToClipboard(true);
            }
         });

         MenuItem miCopyField = new AccMenuItem(menu, SWT.PUSH);
         miCopyField.setText("Copy Field to Clipboard");
         miCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
         miCopyField.setImage(iconBlank16x16);
         miCopyField.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               copySelectionToClipboard(false);
            }
         });

         MenuItem miCopyDoc = new AccMenuItem(menu, SWT.PUSH);
         miCopyDoc.setText("Copy Document to Clipboard");
         miCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
         miCopyDoc.setImage(iconBlank16x16);
         miCopyDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               copyDocumentsToClipboard();
            }
         });
      }

      else if (states.mnCollectionCopyMultiple) {
         // A multiple selection offers copying the selected items or their documents; both copy
         // actions pick the matching path themselves.
         MenuItem miCopyValue = new AccMenuItem(menu, SWT.PUSH);
         miCopyValue.setText("Copy Selected Items to Clipboard");
         miCopyValue.setAccelerator(SWT.MOD1 + 'C');
         miCopyValue.setImage(iconCopy16x16);
         miCopyValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               copySelectionToClipboard(false);
            }
         });

         MenuItem miCopyDoc = new AccMenuItem(menu, SWT.PUSH);
         miCopyDoc.setText("Copy Selected Documents to Clipboard");
         miCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
         miCopyDoc.setImage(iconCopyMultiple16x16);
         miCopyDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               copyDocumentsToClipboard();
            }
         });
      }

      MenuItem miPaste = new AccMenuItem(menu, SWT.PUSH);
      miPaste.setText("Paste Document(s)...");
      miPaste.setAccelerator(SWT.MOD1 + 'V');
      miPaste.setImage(iconPaste16x16);
      miPaste.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            pasteDocuments();
         }
      });

      // expand/collapse:

      if (states.mnExpand || states.mnCollapse || states.mnExpandRecursive) {
         // A separator is added only when at least one expand or collapse item follows.
         new MenuItem(menu, SWT.SEPARATOR);
      }

      if (states.mnExpand) {
         MenuItem miExpand = new AccMenuItem(menu, SWT.PUSH);
         miExpand.setText("Expand");
         miExpand.setAccelerator(SWT.ARROW_RIGHT);
         miExpand.setImage(iconBlank16x16);
         miExpand.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               // The two flags differ per item: (true, false) for Expand, (true, true) for Expand
               // Recursively, and (false, false) for Collapse. All three act on the tree view.
               docsView.getDocsTreeView().expandItems(true, false);
            }
         });
      }
      if (states.mnExpandRecursive) {
         MenuItem miExpand = new AccMenuItem(menu, SWT.PUSH);
         miExpand.setText("Expand Recursively");
         miExpand.setAccelerator(SWT.ALT + SWT.ARROW_RIGHT);
         miExpand.setImage(iconBlank16x16);
         miExpand.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               docsView.getDocsTreeView().expandItems(true, true);
            }
         });
      }

      if (states.mnCollapse) {
         MenuItem miCollapse = new AccMenuItem(menu, SWT.PUSH);
         miCollapse.setText("Collapse");
         miCollapse.setAccelerator(SWT.ARROW_LEFT);
         miCollapse.setImage(iconBlank16x16);
         miCollapse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               docsView.getDocsTreeView().expandItems(false, false);
            }
         });
      }

      if (states.mnCollectionFollowId) {
         new MenuItem(menu, SWT.SEPARATOR);
         MenuItem miFollowId = new AccMenuItem(menu, SWT.PUSH);
         miFollowId.setText("Follow Reference");
         miFollowId.setImage(iconBlank16x16);
         miFollowId.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               followReference();
            }
         });
      }

      if (states.mnCollectionStepInto || states.mnCollectionStepIntoIndividually || states.mnCollectionStepOut) {
         new MenuItem(menu, SWT.SEPARATOR);
      }

      if (states.mnCollectionStepInto) {
         MenuItem miStepInto = new AccMenuItem(menu, SWT.PUSH);
         miStepInto.setText("Step Into");
         miStepInto.setAccelerator(SWT.CR);
         miStepInto.setImage(iconBlank16x16);
         miStepInto.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               stepInto();
            }
         });
         // Step Into also becomes the menu's default item.
         menu.setDefaultItem(miStepInto);
      }
      if (states.mnCollectionStepIntoIndividually) {
         MenuItem miStepIntoIndividually = new AccMenuItem(menu, SWT.PUSH);
         miStepIntoIndividually.setText("Step Into Individually");
         miStepIntoIndividually.setAccelerator(SWT.SHIFT + SWT.CR);
         miStepIntoIndividually.setImage(iconBlank16x16);
         miStepIntoIndividually.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               stepIntoIndividually();
            }
         });
      }
      if (states.mnCollectionStepOut) {
         MenuItem miStepOut = new AccMenuItem(menu, SWT.PUSH);
         miStepOut.setText("Step Out");
         miStepOut.setAccelerator(SWT.BS);
         miStepOut.setImage(iconBlank16x16);
         miStepOut.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               stepOut();
            }
         });
      }

      // search:

      if (states.mnCollectionFind) {
         new MenuItem(menu, SWT.SEPARATOR);
         final MenuItem miQueryBuilder = new AccMenuItem(menu, SWT.PUSH);
         miQueryBuilder.setText("Query Builder...");
         // In the JSON view the Query Builder item gets no Ctrl/Cmd+F accelerator.
         if (!isJsonViewActive()) {
            miQueryBuilder.setAccelerator(SWT.MOD1 + 'F');
         }
         miQueryBuilder.setImage(iconFind16x16);
         miQueryBuilder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               showQueryBuilder();
            }
         });
      }

      // refresh:

      new MenuItem(menu, SWT.SEPARATOR);
      MenuItem miRefreshView = new AccMenuItem(menu, SWT.PUSH);
      miRefreshView.setText("Refresh View");
      miRefreshView.setAccelerator(SWT.MOD1 + 'R');
      miRefreshView.setImage(iconBlank16x16);
      // Refresh View is always present; its enabled state comes from the item states, not from
      // allowUpdates.
      miRefreshView.setEnabled(states.mnCollectionRefresh);
      miRefreshView.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent event) {
            refresh();
         }
      });

      if (states.mnCollectionRefreshDoc) {
         MenuItem miRefreshDoc = new AccMenuItem(menu, SWT.PUSH);
         miRefreshDoc.setText("Refresh Document");
         miRefreshDoc.setEnabled(allowUpdates);
         miRefreshDoc.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'R');
         miRefreshDoc.setImage(iconBlank16x16);
         miRefreshDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
               refreshDocument();
            }
         });
      }

      // advanced:

      new MenuItem(menu, SWT.SEPARATOR);
      // The Advanced cascade is the menu this method returns, so callers can append further items
      // to it.
      MenuItem miAdvanced = new MenuItem(menu, SWT.CASCADE);
      miAdvanced.setText("&Advanced");
      Menu menuAdvanced = new Menu(menu);
      miAdvanced.setMenu(menuAdvanced);
      miAdvanced.setImage(iconBlank16x16);

      MenuItem miUpdate = new AccMenuItem(menuAdvanced, SWT.PUSH);
      miUpdate.setText("Update Dialog...");
      miUpdate.setEnabled(allowUpdates);
      miUpdate.setAccelerator(SWT.MOD1 + 'U');
      miUpdate.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/update_tz.png"));
      miUpdate.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Both advanced dialogs are opened without preselecting the search query.
            showUpdateDialog(false);
         }
      });

      MenuItem miRemove = new AccMenuItem(menuAdvanced, SWT.PUSH);
      miRemove.setText("Remove Dialog...");
      miRemove.setEnabled(allowUpdates);
      miRemove.setAccelerator(SWT.F8);
      miRemove.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/remove_tz.png"));
      miRemove.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            showRemoveDialog(false);
         }
      });

      return menuAdvanced;
   }

   /**
    * Empty hook, called from the toolbar handlers and from focusAdapter.
    */
   public void gotOverallFocus() {}

   /**
    * The step actions always act on the table view, whichever view is active, and are skipped when
    * there is no table view.
    */
   public void stepInto() {
      DocsTableView docsTableView = docsView.getDocsTableView();
      if (docsTableView != null) {
         docsTableView.stepInto(false);
      }
   }

   public void stepIntoIndividually() {
      DocsTableView docsTableView = docsView.getDocsTableView();
      if (docsTableView != null) {
         docsTableView.stepInto(true);
      }
   }

   public void stepOut() {
      DocsTableView docsTableView = docsView.getDocsTableView();
      if (docsTableView != null) {
         docsTableView.stepOut();
      }
   }

   /**
    * Expand and collapse notifications from the tree are ignored in this class.
    */
   @Override
   public void expandDocument(Document doc, TreeViewer source) {}

   @Override
   public void expandObject(ObjectField objectField, TreeViewer source) {}

   @Override
   public void expandArray(ArrayField arrayField, TreeViewer source) {}

   @Override
   public void collapseDocument(Document document, TreeViewer source) {}

   @Override
   public void collapseObject(ObjectField objectField, TreeViewer source) {}

   @Override
   public void collapseArray(ArrayField arrayField, TreeViewer source) {}


   /**
    * User edited a field value in detail view:
    */
   @Override
   public void updateFieldValue(Field field, FieldType newType, Object newValue) {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }

      // The status and busy state appear only when the controller reports that it started the
      // update; a false result leaves the container idle. Most of the actions below follow this
      // pattern.
      if (docsViewController.updateFieldValue(connection, database, collection, this, field, newType, newValue)) {
         showOperationStatus("Setting value of '" + field.getPathName() + "'");
      }
   }


   @Override
   public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiOption multiOption) {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      // The new value is wrapped in a new Field. The controller receives it together with the
      // current query and a confirmation callback for overwriting a parent key on the path.
      Field field = new Field(fieldName, type, value);

      if (docsViewController.addNewValue(connection, database, collection, this, root, fieldPath, pathOffset, field, multiOption, getCurrentQuery(), createOverwriteConfirmCallback(getShell()))) {
         showOperationStatus("Adding new key and value");
      }
   }

   /**
    * Returns a callback that the controller calls with the field that would be overwritten. The
    * callback yields true only when the user picks Overwrite, the first button (index 0).
    */
   public static Function<Field, Boolean> createOverwriteConfirmCallback(final Shell shell) {
      return curr -> {
         int res = MessageDialogs.openDialog(shell, "Set Value", "Do you want to overwrite parent key\n'" + curr.getPathName() + "' of type "
                 + curr.getType().toString() + ":\n" + curr.toString() + "\n?", MessageDialog.QUESTION, "&Overwrite", "&Cancel", true);
         return res == 0;
      };
   }

   @Override
   public void updateFieldName(Field field, String newName) {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }

      if (docsViewController.updateFieldName(connection, database, collection, this, field, newName)) {
         showOperationStatus("Renaming field '" + field.getPathName() + "'");
      }
   }

   @Override
   public void selectionChanged() {
      if (isBusy) {
         // ignore selection changes while busy
         return;
      }
      // With nothing selected the label is blanked, which also removes any document count.
      // Otherwise the label shows the selection count, counted as documents in the JSON view and
      // as items elsewhere.
      int nSelCount = docsView.getSelectionCount();
      if (nSelCount == 0) {
         // clear any status such as doc count
         lblStatus.setText("");
         return;
      }

      if (isJsonViewActive()) {
         lblStatus.setText(nSelCount + StringHelpers.pluralise(" document", nSelCount) + " selected");
      }
      else {
         lblStatus.setText(nSelCount + StringHelpers.pluralise(" item", nSelCount) + " selected");
      }
   }

   @Override
   public int incLastDocIndex() {
      // Pre-increments, so after a page with skip 100 and 50 documents the first call returns 151.
      return ++lastDocIndex;
   }


   @Override
   public void showResult(QueryResult result, boolean displayDocsCount) {
      if (isDisposed()) {
         return;
      }
      Logger.debug("Showing results in docs view ...");
      this.result = result;
      // A null result still shows an empty, completed container and re-enables navigation, and it
      // resets the index to 0.
      if (result == null) {
         container = new DocsContainer("empty");
         container.setVisible(false); // completed
         docsView.showDocuments(container);
         enableNavigation(true);
         if (displayDocsCount) {
            // isStatusCleared is set so that operationDone keeps this message.
            lblStatus.setText("0 documents in result");
            isStatusCleared = true;
         }
         lastDocIndex = 0;
      }
      else {
         // create new container based on the result's root name:
         container = result.getDocsContainer();
         container.setName(result.getCollection());
         container.setVisible(false); // completed

         // use new container:
         docsView.showDocuments(container);
         // When the count is shown, the data counts as unmodified again and the toolbar fields are
         // synced with the result's skip and limit.
         if (displayDocsCount) {
            isDataModified = false;
            setFrom(result.getFrom());
            setLimit(result.getLimit());
         }
         enableNavigation(true);
         // For example, skip 100 with 50 documents gives 150.
         lastDocIndex = result.getFrom() + container.size();

         if (displayDocsCount) {
            // use fancy number format:
            NumberFormat nf = NumberFormat.getIntegerInstance();
            // Integer format with grouping, so 12345 documents appear as "12,345" in an English
            // locale.
            nf.setGroupingUsed(true);
            StringBuilder s = new StringBuilder();
            s.append("Displaying ");
            s.append(nf.format(container.size()));
            s.append(StringHelpers.pluralise(" document", container.size()));
            lblStatus.setText(s.toString());
            isStatusCleared = true;
         }
      }
   }

   @Override
   public void fieldValueUpdated(Field field) {
      if (isDisposed()) {
         return;
      }
      // Any controller-reported change marks the data as modified before the view redraws the
      // field.
      isDataModified = true;
      // display updated field in view:
      docsView.updateField(field);
   }

   /**
    * Removes the field from its object parent and selects the next sibling.
    * @param field
    */
   @Override
   public void removeField(Field field) {
      if (isDisposed()) {
         return;
      }
      // Only fields with an ObjectField parent are removed locally; any other field is left
      // untouched.
      Field p = field.getParent();
      if (p != null && p instanceof ObjectField) {
         ObjectField parent = (ObjectField) p;
         // get next sibling for later positioning after removal:
         Field next;
         // The next sibling is taken before removal, in sorted order when the tree view sorts
         // keys, so the selection lands on the field that visually follows.
         if (docsView.isTreeViewActive()) {
            if (docsView.getDocsTreeView().isSortKeys()) {
               // sorted order:
               next = parent.getNextSiblingSorted(field);
            }
            else {
               next = parent.getNextSibling(field);
            }
         }
         else {
            next = parent.getNextSibling(field);
         }
         // The steps run in order: first the removal, then the view is told that the parent
         // changed, then the selection moves.
         parent.removeField(field);
         fieldChanged(parent, FieldChangeType.FIELD_REMOVED);
         // reposition selection:
         docsView.setSelection(next);
      }
   }

   @Override
   public void fieldChanged(Field field, FieldChangeType type) {
      if (isDisposed()) {
         return;
      }
      isDataModified = true;
      docsView.fieldChanged(field, type);
   }

   @Override
   public void refreshDocument(Document document) {
      if (isDisposed()) {
         return;
      }

      // Passes the last result's projection, or null when there is none, so the refresh fetches
      // the same fields.
      Object projection = result != null ? result.getProjection() : null;
      if (docsViewController.refreshDocument(connection, database, collection, this, document, projection)) {
         showOperationStatus("Refreshing document");
         // isQueryOp is set after showOperationStatus, which resets it, so a document refresh can
         // be cancelled.
         isQueryOp = true;
      }
   }

   @Override
   public void asyncExecOnUiThread(Runnable runnable) {
      if (isDisposed()) {
         return;
      }
      // Calls that arrive after disposal are dropped instead of being scheduled on the display.
      getDisplay().asyncExec(runnable);
   }

   /**
    * Additional status message, optional
    */
   @Override
   public void operationDone(String title, String msg) {
      if (isDisposed()) {
         return;
      }
      // Status cleanup runs before the dialog opens. An empty or null message shows no dialog;
      // operationFailed below works the same way with an error dialog.
      operationDone();
      if (!Strings.isNullOrEmpty(msg)) {
         MessageDialog.openInformation(getShell(), title, msg);
      }
   }

   @Override
   public void operationFailed(String title, String errMsg) {
      if (isDisposed()) {
         return;
      }
      operationDone();
      if (!Strings.isNullOrEmpty(errMsg)) {
         MessageDialog.openError(getShell(), title, errMsg);
      }
   }

   @Override
   public void operationDone() {
      if (isDisposed()) {
         return;
      }
      // reset any delayed status presentation:
      if (currDelayedStatusPresenter != null) {
         // interrupt any running delayed status:
         currDelayedStatusPresenter.interrupt();
      }
      // Incrementing the id invalidates a delayed presenter that has already queued its display
      // call, which an interrupt alone cannot stop.
      currDelayedStatusId++; // cancel delayed status

      // A document count written by showResult survives; any other status text is cleared.
      if (!isStatusCleared) {
         lblStatus.setText("");
      }
      if (progressBar != null) {
         progressBar.dispose();
         progressBar = null;
      }
      // hide progress container (0 width):
      GridData gridData = (GridData)progressContainer.getLayoutData();
      // A zero width hint together with invisibility collapses the progress area.
      gridData.widthHint = 0;
      progressContainer.setLayoutData(gridData);
      progressContainer.setVisible(false);

      // disable cancel button:
      lblCancel.setVisible(false);

      // force layout update:
      bottomStatusBar.layout(true);

      // Resetting both flags and the operation reference last re-enables user actions, view
      // switches and the full menus.
      isQueryOp = false;
      isBusy = false;
      currBackgroundOp = null;
   }

   @Override
   public void showErrorMessage(String title, String errMsg) {
      if (isDisposed()) {
         return;
      }
      MessageDialog.openError(getShell(), title, errMsg);
   }

   @Override
   public void showInfoMessage(String title, String infoMsg) {
      if (isDisposed()) {
         return;
      }
      MessageDialog.openInformation(getShell(), title, infoMsg);
   }

   @Override
   public void fieldValueUpdateFailed(Field field, Object oldValue, String errMsg) {
      if (isDisposed()) {
         return;
      }
      // The local field is set back to the value it had before the edit and redrawn, then the busy
      // state ends.
      errMsg = "Couldn't store value in field '" + field.getPathName() + "'!\n" + errMsg;
      MessageDialog.openError(getShell(), "Update error", errMsg);
      // revert to old value:
      field.setValue(oldValue);
      docsView.updateField(field);
      operationDone();
   }

   @Override
   public void fieldNameUpdateFailed(Field field, String oldName, String errMsg) {
      if (isDisposed()) {
         return;
      }
      // The message is built before the name is reverted, so the path it shows contains the
      // rejected new name.
      errMsg = "Couldn't rename field to '" + field.getPathName() + "'!\n" + errMsg;
      MessageDialog.openError(getShell(), "Rename error", errMsg);
      // revert to old name:
      field.setName(oldName);
      docsView.updateField(field);
      operationDone();
   }

   @Override
   public void documentRefreshed(Document doc, Document refreshedDoc) {
      if (isDisposed()) {
         return;
      }
      // The refreshed document takes the old one's name, so its label in the view stays the same.
      refreshedDoc.setName(doc.getName());
      docsView.refreshDocument(doc, refreshedDoc);
   }


   /**
    * Notifies the documents view that the container has changed
    * @param focus
    */
   @Override
   public void docsContainerChanged(Document focus) {
      if (isDisposed()) {
         return;
      }
      // Marks the data as modified before the view updates, with focus as the document to bring
      // into view.
      isDataModified = true;
      docsView.docsContainerChanged(focus);
   }

   @Override
   public DocsContainer getContainer() {
      return container;
   }

   @Override
   public SyncViewContainer getSyncViewContainer() {
      // There is no sync view in this class.
      return null;
   }

   @Override
   public void refresh() {
      if (isDisposed()) {
         return;
      }
      // Repeats the query for the current skip and limit, using the fallbacks from getFrom and
      // getLimit when the fields are invalid.
      queryNext(getFrom(), getLimit());
   }

   /**
    * User clicked on button
    */
   @Override
   public void addDocument() {

      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      AddDocDialog dlg = new AddDocDialog(getShell(), valueConverter, docsViewController.getCellEditorProvider(), this);

      // The dialog is preset with an _id key of type ObjectId and starts in JSON mode when the
      // JSON view is active. Any result other than 0 counts as cancel.
      int res = dlg.open(database, collection, "_id", FieldType.OBJECT_ID, isJsonViewActive());
      if (res != 0) {
         return;
      }

      String json = dlg.getJson();
      try {
         if (docsViewController.addDocument(connection, database, collection, this, json)) {
            showOperationStatus("Adding document");
         }
      } catch (JsonParseException ex) {
         // A parse failure is reported with its row and column, and no operation starts.
         MessageDialog.openInformation(getShell(), "JSON Parse Error", ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
      }
   }

   @Override
   public void refreshDocument() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }

      // Whatever field or object is selected, its whole root document is refreshed.
      Field field = docsView.getSelectedObject();
      if (field == null) {
         return;
      }
      refreshDocument(field.getDocRoot());
   }

   @Override
   public void deleteDocument() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }

      Field field = docsView.getSelectedObject();
      if (field == null) {
         return;
      }
      // The static helper asks for confirmation; the status is shown only if the controller
      // started the deletion.
      if (deleteDocument(connection, database, collection, this, field.getDocRoot(), docsViewController, valueConverter, getShell())) {
         showOperationStatus("Deleting document");
      }
   }

   /**
    * A null raw _id means the document was loaded without its _id, so it cannot be deleted. The
    * confirmation shows the id formatted by the value converter, and only the first button (index
    * 0) proceeds to the controller.
    */
   public static boolean deleteDocument(Connection connection, String database, String collection, DocsViewControllerCallbacks client, Document document, DocsViewController docsViewController, DBValueConverter valueConverter, Shell shell) {
      Object id = document.getRawIdValue(valueConverter);
      if (id == null) {
         client.showErrorMessage("Failed to delete document", "_id field is currently excluded.");
         return false;
      }

      int res = MessageDialogs.openDialog(shell, "Delete document",
          "Delete document with _id '" + valueConverter.convertValueToString(id) + "' ?",
          MessageDialog.QUESTION, "&Delete Document", "&Cancel", true);

      if (res != 0) {
         return false;
      }

      return docsViewController.deleteDocument(connection, database, collection, client, document);
   }

   @Override
   public void editValue() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      Field field = docsView.getSelectedField();
      if (field == null) {
         return;
      }
      if (editValue(connection, database, collection, this, field,
              getCurrentQuery(),
              getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider())) {
         showOperationStatus("Editing value of '" + field.getPathName() + "'");
      }
   }

   public static boolean editValue(
       Connection connection,
       String dbName,
       String collName,
       DocsViewControllerCallbacks client,
       Field field,
       String currQuery,
       Shell shell,
       DocsViewController docsViewController,
       DBValueConverter valueConverter,
       CellEditorProvider cellEditorProvider) {
      if (field == null) {
         MessageDialog.openError(shell, "Edit Value", "No field found to edit");
         Logger.error("No field found to edit");
         return false;
      }
      Field parent = field.getParent();
      if (parent == null) {
         MessageDialog.openError(shell, "Edit Value", "Field has no parent");
         Logger.error("edit value: field has no parent");
         return false;
      }
      // Only the top-level _id is protected; nested fields named _id stay editable.
      if (field.isTopLevelField() && field.getName().equals("_id")) {
         MessageDialog.openError(shell, "Edit Value", "_id field cannot be changed");
         return false;
      }

      EditValueDialog dlg = new EditValueDialog(shell, valueConverter, cellEditorProvider);
      // Inside arrays both multi-document options are off. The option to use the current query
      // also needs a non-empty query.
      boolean canOverwriteMulti = field.getParentArray() == null;

      int res = dlg.open(parent, field.getName(),
          field.getValue(), field.getType(),
          canOverwriteMulti && !Strings.isNullOrEmpty(currQuery),
          canOverwriteMulti);
      if (res != 0) {
         return false;
      }
      // get document's _id to find it again in database:
      Object id = parent.getRawDocIdValue(valueConverter);
      // The _id is read after the dialog closes. A null value means it was excluded, and the edit
      // is abandoned with an error even though the user already confirmed.
      if (id == null) {
         client.showErrorMessage("Edit Value", "_id field is currently excluded.");
         Logger.error("edit value: document has no ID");
         return false;
      }

      Object dbValue = dlg.getValue();

      MultiOption multiOption = dlg.getMultiOption();
      return docsViewController.editValue(connection, dbName, collName, client, field, currQuery, dbValue, multiOption);
   }

   @Override
   public boolean validateJson(String json) throws JsonParseException {
      // The JSON editor dialogs built with this container as their validation callback end up
      // here. The controller does the check, and a JsonParseException propagates to the editor.
      return docsViewController.validateJson(json);
   }

   /**
    * Follows the reference of the selected field; for an ObjectId the user selects database and collection first
    */
   public void followReference() {
      Field refField = docsView.getSelectedField();
      if (refField == null) {
         return;
      }

      // ObjectId values go through the reference dialog first; other types skip it and go straight
      // to the hook, which is empty here.
      if (refField.getType() == FieldType.OBJECT_ID) {

         // create and show database/collection selector for reference:
         if (referenceDatabase.isEmpty()) {
            // On first use the reference database and collection default to the current ones;
            // after that the last choice made in the dialog is reused.
            referenceDatabase = database;
         }
         if (referenceCollection.isEmpty()) {
            referenceCollection = collection;
         }
         // The dialog receives the ObjectId serialized as JSON text through the converter's
         // serializer.
         ReferenceDialog dlg = new ReferenceDialog(getShell(), connection,
             valueConverter.getJsonSerializer().serialize(refField.getValue()).text, referenceDatabase, referenceCollection);

         int res = dlg.open();
         if (res != 0) {
            return; // cancel
         }
         // remember last values:
         referenceDatabase = dlg.getDatabase();
         referenceCollection = dlg.getCollection();
      }
      // Runs for ObjectId fields only after the dialog was confirmed, and for all other types
      // directly.
      followReference(refField);
   }

   /**
    * Called from followReference after the user has potentially entered database and collection
    * @param refField
    */
   protected void followReference(Field refField) {}

   /**
    * May be overridden to supply the current query.
    * @return query; !!! should be either "" or valid JSON !!!
    */
   protected String getCurrentQuery() {
      return "";
   }

   /**
    * Query used to preset the update and remove dialogs
    */
   protected String getQueryJson() {
      // Returns the same value as getCurrentQuery by default; the update and remove dialogs show
      // it as the search query option.
      return getCurrentQuery();
   }

   /**
    * May be overridden by DocsView client
    */
   protected void handleJsonParseException(JsonParseException ex) {}

   @Override
   public void showUpdateDialog(boolean preselectQuery) {
      // compute initial selection query to pick a sensible default option if user hits _id preselect field:
      String query;
      List<Document> selDocs = docsView.getSelectedDocuments();
      // With several selected documents the selection query matches their _ids; for example, ids 1
      // and 2 give "{ _id: { $in: [1,2] } }". One document gives "{ _id: 1 }", and no selection
      // leaves the query empty.
      if (selDocs.size() > 1) {
         StringBuilder queryBuilder = new StringBuilder();
         queryBuilder.append("{ _id: { $in: [");
         for (int i = 0; i < selDocs.size(); i++) {
            queryBuilder.append(docsViewController.serializeFieldToJson(selDocs.get(i).getIdField(), SerializationOption.FIELD_VALUE_ONLY));
            if (i < selDocs.size() - 1) {
               queryBuilder.append(',');
            }
         }
         queryBuilder.append("] } }");
         query = queryBuilder.toString();
      }
      else if (selDocs.size() == 1) {
         query = "{ _id: " + docsViewController.serializeFieldToJson(selDocs.get(0).getIdField(), SerializationOption.FIELD_VALUE_ONLY) + " }";
      }
      else {
         query = "";
      }

      UpdateDialog dlg = new UpdateDialog(getShell(), this);
      dlg.setCurrQuery(getQueryJson());
      dlg.setCurrSelectionQuery(query);
      // An explicit request preselects the search query; otherwise a non-empty selection query is
      // preselected. With neither, the dialog keeps its own default.
      if (preselectQuery) {
         dlg.setPreselect(UpdateDialog.QueryPreselect.SEARCH_QUERY);
      }
      else if (!query.isEmpty()) {
         dlg.setPreselect(UpdateDialog.QueryPreselect.SELECTION);
      }

      // create sensible default field set for update:
      StringBuilder updateBuilder = new StringBuilder();
      // The update preset sets each selected field under its full path name, skipping documents
      // and _id fields. The fields are comma-separated inside a single $set.
      List<Field> selFields = docsView.getSelectedFields();
      int nFieldPresets = 0;
      if (selFields.size() == 0) {
         // no field selected:
         updateBuilder.append("{ $set: {} }");
      }
      else {
         updateBuilder.append("{ $set: {");
         boolean isFirst = true;
         for (Field selField : selFields) {
            // exclude _ID and documents
            if (selField instanceof Document || selField.isDocId()) {
               continue;
            }
            if (!isFirst) {
               updateBuilder.append(",");
            }
            updateBuilder.append(docsViewController.serializeFieldToJson(selField, SerializationOption.FIELD_WITH_FULL_PATHNAME)); // field + ':' + ' ' + value
            isFirst = false;
            nFieldPresets++;
         }
         updateBuilder.append(" } }");
      }
      // When no selected field qualified, for example because every selected item was a document
      // or an _id field, the single selected field is used if it qualifies. Otherwise the preset
      // stays as built, possibly an empty $set.
      if (nFieldPresets == 0) {
         Field selField = docsView.getSelectedField();
         if (selField != null && !(selField instanceof Document) && !selField.isDocId()) {
            // basic preset: single selected field
            updateBuilder = new StringBuilder();
            updateBuilder.append("{ $set: { ");
            updateBuilder.append(docsViewController.serializeFieldToJson(selField, SerializationOption.FIELD_WITH_FULL_PATHNAME));
            updateBuilder.append(" } }");
         }
      }
      dlg.setUpdateJson(updateBuilder.toString());
      int res = dlg.open();
      if (res != 0) {
         return;
      }
      // The same callback serves success and failure: it ends the busy state, reloads the current
      // page and shows the controller's message.
      Function<String, Void> callback = new Function<String, Void>() {
         @Override
         public Void apply(String msg) {
            if (isDisposed()) {
               return null;
            }
            operationDone();
            refresh();
            MessageDialog.openInformation(getShell(), "Update Documents", msg);
            return null;
         }
      };

      try {
         docsViewController.updateAll(connection, database, collection, dlg.getQueryJson(), dlg.getUpdateJson(), dlg.isUpsert(), dlg.isMulti(), this, callback, callback);
      } catch (JsonParseException ex) {
         MessageDialog.openInformation(getShell(), "Parse Error", "Invalid update JSON: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
         return;
      }
      // Shown immediately with an indeterminate bar instead of after the usual delay. isQueryOp
      // stays false, so the cancel button only explains that the operation cannot be cancelled.
      showOperationStatus("Updating documents", true, false);
      isQueryOp = false;
   }

   @Override
   public void showRemoveDialog(boolean preselectQuery) {
      // compute initial selection query to pick a sensible default option if user hits _id preselect field:
      String query;
      List<Document> selDocs = docsView.getSelectedDocuments();
      // Several selected documents give the same $in query on their _ids as in showUpdateDialog.
      if (selDocs.size() > 1) {
         // preset ID field of all selected documents:
         StringBuilder queryBuilder = new StringBuilder();
         queryBuilder.append("{ _id: { $in: [");
         for (int i = 0; i < selDocs.size(); i++) {
            queryBuilder.append(docsViewController.serializeFieldToJson(selDocs.get(i).getIdField(), SerializationOption.FIELD_VALUE_ONLY));
            if (i < selDocs.size() - 1) {
               queryBuilder.append(',');
            }
         }
         queryBuilder.append("] } }");
         query = queryBuilder.toString();
      }
      else if (selDocs.size() == 1) {
         // select fields:
         List<Field> selFields = docsView.getSelectedFields();
         // With one document the query is built from the selected fields instead. A selected
         // document contributes its _id field, and an _id condition is written at most once.
         if (selFields.size() == 0) {
            query = "";
         }
         // field preset:
         else {
            int nFieldPresets = 0;
            StringBuilder removeBuilder = new StringBuilder();
            removeBuilder.append("{ ");
            boolean isFirst = true;
            boolean isIdIncluded = false;
            // Each qualifying field adds a condition on its full path name, comma-separated inside
            // one query object.
            for (Field selField : selFields) {
               if (selField instanceof Document) {
                  selField = ((Document)selField).getIdField();
               }
               if (selField == null) {
                  continue;
               }
               if (selField.isDocId()) {
                  if (isIdIncluded) {
                     continue;
                  }
                  isIdIncluded = true;
               }
               if (!isFirst) {
                  removeBuilder.append(",");
               }
               removeBuilder.append(docsViewController.serializeFieldToJson(selField, SerializationOption.FIELD_WITH_FULL_PATHNAME)); // field + ':' + ' ' + value
               isFirst = false;
               nFieldPresets++;
            }
            removeBuilder.append(" }");
            // When nothing qualified, the single selected field becomes the query if it is not a
            // document.
            if (nFieldPresets == 0) {
               Field selField = docsView.getSelectedField();
               if (selField != null && !(selField instanceof Document)) {
                  // basic preset: single selected field
                  removeBuilder = new StringBuilder();
                  removeBuilder.append("{ ");
                  removeBuilder.append(docsViewController.serializeFieldToJson(selField, SerializationOption.FIELD_WITH_FULL_PATHNAME));
                  removeBuilder.append(" }");
               }
            }
            query = removeBuilder.toString();
         }
      }
      else {
         query = "";
      }

      RemoveDialog dlg = new RemoveDialog(getShell(), this);
      dlg.setCurrQuery(getQueryJson());
      dlg.setCurrSelectionQuery(query);
      if (preselectQuery) {
         dlg.setPreselect(RemoveDialog.QueryPreselect.SEARCH_QUERY);
      }
      else if (!query.isEmpty()) {
         dlg.setPreselect(RemoveDialog.QueryPreselect.SELECTION);
      }

      int res = dlg.open();
      if (res != 0) {
         return;
      }

      // As in the update dialog, the same callback ends the busy state, reloads the page and shows
      // the message for both success and failure.
      Function<String, Void> callback = new Function<String, Void>() {
         @Override
         public Void apply(String msg) {
            if (isDisposed()) {
               return null;
            }
            operationDone();
            refresh();
            MessageDialog.openInformation(getShell(), "Remove Documents", msg);
            return null;
         }
      };

      try {
         docsViewController.removeAll(connection, database, collection, dlg.getQueryJson(), this, callback, callback);
      } catch (JsonParseException ex) {
         MessageDialog.openInformation(getShell(), "Parse Error", "Invalid remove JSON: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
         return;
      }
      // Shown immediately and not cancellable, the same as the update dialog.
      showOperationStatus("Removing documents", true, false);
      isQueryOp = false;
   }

   @Override
   public void renameKey() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      Field field = docsView.getSelectedField();
      if (field == null) {
         return;
      }

      // The static helper checks the parent and the _id and opens the rename dialog; the status
      // appears only once the controller has started.
      if (renameField(connection, database, collection, this, field, getCurrentQuery(), getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider())) {
         showOperationStatus("Renaming field '" + field.getPathName() + "'");
      }
   }

   public static boolean renameField(
       Connection connection,
       String database,
       String collection,
       DocsViewControllerCallbacks client,
       Field field,
       String currQuery,
       Shell shell,
       DocsViewController docsViewController,
       DBValueConverter valueConverter,
       CellEditorProvider cellEditorProvider) {
      Field parent = field.getParent();

      // Renaming requires an ObjectField parent; the error is shown before any dialog opens.
      if (parent == null || !(parent instanceof ObjectField)) {
         MessageDialog.openError(shell, "Rename Field", "Field has no Object parent");
         return false;
      }

      Object id = parent.getRawDocIdValue(valueConverter);
      if (id == null) {
         MessageDialog.openError(shell, "Rename Field", "_id field is currently excluded.");
         return false;
      }

      // An array element disables both multi-document options; the query option also needs a
      // non-empty query.
      boolean isArrayElement = (field.getParentArray() != null);
      RenameKeyDialog dlg = new RenameKeyDialog(shell, valueConverter, cellEditorProvider);
      int res = dlg.open((ObjectField) parent, field.getName(), field.getValue(), field.getType(), !isArrayElement && !Strings.isNullOrEmpty(currQuery), !isArrayElement);
      if (res != 0) {
         return false;
      }
      String newKey = dlg.getFieldName();
      MultiOption multiOption = dlg.getMultiOption();
      return docsViewController.renameField(connection, database, collection, client, field, currQuery, newKey, multiOption);
   }

   /**
    * Show dialog for new field name and type, then instruct controller to add field.
    * @return path name of the new field or null if cancelled
    */
   public static String addKey(Connection connection, String database, String collection, DocsViewControllerCallbacks client,
                               ObjectField parent, String currQuery, Shell shell, DocsViewController docsViewController,
                               DBValueConverter valueConverter, CellEditorProvider cellEditorProvider
   ) {
      AddKeyValueDialog dlg = new AddKeyValueDialog(shell, valueConverter, cellEditorProvider);
      // Adding to several documents is offered only when the parent object is not inside an array.
      boolean canAddMulti = parent.getParentArray() == null;
      int res = dlg.open(parent, canAddMulti && !Strings.isNullOrEmpty(currQuery), canAddMulti);
      if (res != 0) {
         return null;
      }
      FieldType fieldType = dlg.getFieldType();
      String fieldName = dlg.getFieldName();
      Object fieldValue = dlg.getValue();
      MultiOption multiOption = dlg.getMultiOption();

      return docsViewController.addKey(connection, database, collection, client, parent, currQuery, fieldType, fieldName, fieldValue, multiOption);
   }

   @Override
   public void addKey() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      Field field = docsView.getSelectedField();
      if (field == null) {
         return;
      }

      // add to object, or add element if an array is selected:
      if (!(field instanceof ObjectField) && !(field instanceof ArrayField)) {
         // simple value selected, use its parent to append a new field:
         field = field.getParent();
      }

      // After the adjustment above, an object gets a new key and an array gets a new element. A
      // parent of any other type, or a missing parent, leads to nothing.
      if (field instanceof ObjectField) {
         String newPathName = addKey(connection, database, collection, this, (ObjectField) field, getCurrentQuery(), getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider());
         if (newPathName != null) {
            showOperationStatus("Adding field '" + newPathName + "'");
         }
      }
      else if (field instanceof ArrayField) {
         if (addElement(connection, database, collection, this, (ArrayField) field, getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider())) {
            showOperationStatus("Adding element to '" + field.getPathName() + "'");
         }
      }
   }

   @Override
   public void addElementInTableView() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      ArrayField array = docsView.getDocsTableView().getCurrentArray();
      if (array == null) {
         return;
      }
      if (addElement(connection, database, collection, this, array, getShell(), docsViewController, valueConverter, docsViewController.getCellEditorProvider())) {
         showOperationStatus("Adding element to '" + array.getPathName() + "'");
      }
   }

   public static boolean addElement(Connection connection, String database, String collection, DocsViewControllerCallbacks client, ArrayField array, Shell shell, DocsViewController docsViewController, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
      // Checks the _id through the array's document id value and reports an error when it is
      // missing.
      Object id = array.getDocIdValue();
      if (id == null) {
         client.showErrorMessage("Failed to add element", "_id field is currently excluded.");
         return false;
      }

      List<Field> elements = array.getElements();

      // pre-select type of last element (if any):
      FieldType defaultType = FieldType.STRING;
      // The dialog preselects the type of the array's last element, or the string type for an
      // empty array.
      if (elements.size() > 0) {
         defaultType = elements.get(elements.size() - 1).getType();
      }
      AddElementDialog dlg = new AddElementDialog(shell, valueConverter, cellEditorProvider, defaultType);
      int res = dlg.open(array);
      if (res != 0) {
         return false;
      }
      FieldType elementType = dlg.getFieldType();
      Object elementValue = dlg.getValue();

      return docsViewController.addElement(connection, database, collection, client, array, elementType, elementValue);
   }


   @Override
   public void removeField() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      Field field = docsView.getSelectedField();
      if (field == null) {
         return;
      }
      // Selecting a whole document turns Remove Field into document deletion, with that action's
      // own busy check and confirmation.
      if (field instanceof Document) {
         deleteDocument(); // asks user
         return;
      }

      if (field.isArrayElement()) {
         // user asked to remove single element:
         Field parent = field.getParent();
         if (parent == null) {
            return; // should not happen
         }
         if (!(parent instanceof ArrayField)) {
            return; // should not happen
         }
         ArrayField array = (ArrayField) parent;

         boolean started;
         // first or last element?
         if (array.getFirstElement() == field || array.getLastElement() == field) {
            // The first and last elements are removed by position, with a flag for last; in a
            // one-element array the element is both and is removed as the last. Elements in
            // between are removed by their name, e.g. "2" in a five-element array.
            if (!confirmRemoveElement(getShell(), array.getLastElement() == field)) {
               return;
            }
            started = docsViewController.removeElement(connection, database, collection, this, array, array.getLastElement() == field);
         }
         else {
            // use element index:
            if (!confirmRemoveElement(getShell(), field.getName())) {
               return;
            }
            started = docsViewController.removeElement(connection, database, collection, this, array, field.getName());
         }
         if (started) {
            showOperationStatus("Removing element " + field.getName() + " from '" + array.getPathName() + "'");
         }
      }
      else {
         if (removeField(connection, database, collection, this, field, getShell(), docsViewController)) {
            showOperationStatus("Removing field '" + field.getPathName() + "'");
         }
      }
   }

   public static boolean removeField(Connection connection, String database, String collection, DocsViewControllerCallbacks client, Field field, Shell shell, DocsViewController docsViewController) {
      Field p = field.getParent();
      // Only fields inside an object can be removed. The _id is checked before the dialog, so a
      // document without _id never shows the choice.
      if (p != null && p instanceof ObjectField) {

         // early detect if field or parent have no ID:
         Object id = field.getDocIdValue();
         if (id == null) {
            String errMsg = "_id field is currently excluded.";
            client.showErrorMessage("Remove Field", errMsg);
            return false;
         }

         int res = MessageDialogs.openDialog(shell, "Remove Field", "Remove '" + field.getPathName() + "' ?", MessageDialog.QUESTION, "&Remove", "Remove from &all documents", "&Cancel", true);

         // ask where to apply removal:
         boolean removeFromAllDocs;
         // Buttons map to 1 for all documents and 0 for this document only; any other result,
         // including closing the dialog, cancels.
         if (res == 1) {
            removeFromAllDocs = true;
         }
         else if (res == 0) {
            removeFromAllDocs = false;
         }
         else {
            return false;
         }
         return docsViewController.removeField(connection, database, collection, client, field, removeFromAllDocs);
      }
      else {
         client.showErrorMessage("Remove Field", "Removed field has no object parent");
         return false;
      }
   }

   /**
    * Returns true only for the first button, because MessageDialog.OK is 0.
    */
   public static boolean confirmRemoveElement(Shell shell, String index) {
      int res = MessageDialogs.openDialog(shell, "Remove element", "Remove element " + index + "?", MessageDialog.WARNING, "&Remove Element", "&Cancel", true);
      return res == MessageDialog.OK;
   }

   /**
    * @param removeLast
    * @return
    */
   public static boolean confirmRemoveElement(Shell shell, boolean removeLast) {
      String pos = removeLast ? "last" : "first";
      int res = MessageDialogs.openDialog(shell, "Remove element", "Remove " + pos + " element?", MessageDialog.QUESTION,
          "&Remove Element", "&Cancel", true);
      return res == MessageDialog.OK;
   }

   @Override
   public void removeMultipleItems() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      List<Field> selFields = docsView.getSelectedFields();
      if (selFields == null || selFields.size() < 1) {
         return;
      }
      // The counters are read as full documents, then fields or elements, then the documents those
      // belong to. For example, (1, 3, 2) asks to remove 1 full document and 3 fields or elements
      // from 2 documents; a zero count drops its line.
      Function<Triple<Integer, Integer, Integer>, Boolean> confirmCallback = counters -> {
         int res = MessageDialogs.openDialog(getShell(),
             "Remove Selected Items",
             "You are about to remove\n" +
                 (counters.first > 0 ? counters.first + " full document(s)\n" : "") +
                 (counters.second > 0 ? counters.second + " field(s) or element(s) from " + counters.third + " document(s)!" : ""),
             MessageDialog.QUESTION,
             "&Remove Items",
             "&Cancel",
             true);
         return res == MessageDialog.OK;
      };
      if (docsViewController.removeMultipleItems(connection, database, collection, this, confirmCallback, selFields)) {
         showOperationStatus("Removing selected items");
      }
   }

   @Override
   public void addNewValue() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      DocsTableView tableView = docsView.getDocsTableView();
      Field field = tableView.getSelectedField();
      Field root = tableView.getSelectedObject();
      String colName = tableView.getSelectedColumnName();
      // Applies only to an empty table cell: no field there, a row object present and a column
      // name selected.
      if (field != null || root == null || colName.isEmpty()) {
         return;
      }
      // selected cell "after" usable columns:
      FieldType colType;
      colType = tableView.getColumnType(colName);

      List<Field> viewLevels = tableView.getViewLevels();

      int offset = tableView.getCurrentFieldPathOffset();

      // compute path name:
      StringBuilder pathName = new StringBuilder();
      // The path joins the view level names from the offset onward and then the column name; for
      // example, levels a and b with offset 0 and column c give "a.b.c".
      int sz = viewLevels.size();
      for (int i = offset; i < sz; i++) {
         pathName.append(viewLevels.get(i).getName());
         pathName.append('.');
      }
      pathName.append(colName);

      AddNewValueDialog dlg = new AddNewValueDialog(getShell(), valueConverter, docsViewController.getCellEditorProvider());
      // Adding to several documents is offered only when the row object is not inside an array.
      boolean canAddMulti = root.getParentArray() == null;
      int res = dlg.open(
          root,
          pathName.toString(),
          colType,
          canAddMulti && !Strings.isNullOrEmpty(getCurrentQuery()),
          canAddMulti);
      if (res != 0) {
         return;
      }
      // The collected values go through addNewValue, which repeats the busy check and starts the
      // controller.
      addNewValue(root, viewLevels, offset, colName, dlg.getFieldType(), dlg.getValue(), dlg.getMultiOption());
   }

   @Override
   public void addTableColumn() {
      if (isBusy) {
         MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
         return;
      }
      // The name field defaults to "new_key"; any result other than 0 ends the action.
      InputDialog dlg = new InputDialog(getShell(), "Add Table Column", "Column Name", "new_key", null);
      int res = dlg.open();
      if (res != 0) {
         return;
      }
      String colName = dlg.getValue();
      // Dotted names are rejected because a dot would be read as a path separator.
      if (colName.indexOf('.') >= 0) {
         MessageDialog.openError(getShell(), "Add Table Column", "Field names cannot contain a '.'");
         return;
      }
      if (colName == null || colName.isEmpty()) {
         return;
      }
      DocsTableView tableView = docsView.getDocsTableView();
      // Only the table view gains a column here; no controller call is made.
      tableView.addColumn(colName);
   }

   @Override
   public void showQueryBuilder() {
      // not implemented here
   }

   @Override
   public void editDocumentJson() {
      // Opens the editor with both cursor offsets at 0.
      editDocumentJson(0, 0);
   }

   @Override
   public void editDocumentJson(final int selStart, final int selEnd) {
      // now get full document:
      Field selObj = docsView.getSelectedObject();
      // Any selected field leads to its root document; a selection without a root does nothing.
      if (selObj == null || selObj.getDocRoot() == null) {
         return;
      }
      final Document doc = selObj.getDocRoot();
      if (doc == null) {
         return;
      }
      Object _id = doc.getRawIdValue(valueConverter);
      if (_id == null) {
         MessageDialog.openError(getShell(), "Edit Document JSON", "No document _id available.");
         return;
      }
      // The full document is fetched from the database by its _id. isQueryOp is set after the
      // status call, so the fetch can be cancelled.
      showOperationStatus("Retrieving document...");
      isQueryOp = true;
      // The callback receives the document, or null plus an error text. It ends the busy state
      // before the editor opens, so the editor runs with the container idle.
      docsViewController.getDocument(connection, database, collection, this, _id, res -> {
         operationDone();
         if (res.first == null) {
            MessageDialog.openError(getShell(), "Edit Document JSON", "Couldn't retrieve document to edit:\n\n" + res.second);
            return null;
         }
         _editDocumentJson(res.first, doc, selStart, selEnd);
         return null;
      });
   }

   private void _editDocumentJson(final Document fullDoc, final Document refreshDoc, final int selStart, final int selEnd) {

      // Serialized without options, so the editor starts from the fetched document's full JSON.
      String json = docsViewController.serializeFieldToJson(fullDoc, SerializationOption.NONE);

      int cursorStart = selStart;
      int cursorEnd = selEnd;
      boolean resUpdate;
      // The editor reopens after every parse error, with the cursor placed at the error position,
      // until the JSON parses or the user cancels. Cancelling returns without any status.
      do {
         JsonDocEditor editor = new JsonDocEditor(getShell(), this, cursorStart, cursorEnd);
         editor.setTitle("Document JSON Editor");
         editor.setOkTitle("Update");
         editor.setContent(json);
         int res = editor.open();
         if (res != 0) {
            return;
         }
         json = editor.getContent();
         try {
            resUpdate = docsViewController.updateFromJson(connection, database, collection, this, refreshDoc, json);
            break;
         } catch (JsonParseException ex) {
            // in case of error, show JSON edit window again:
            MessageDialog.openInformation(getShell(), "JSON Parse Error", ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
            // compute error offset:
            cursorStart = cursorEnd = ex.getErrPos();
         }
      } while (true);

      // The status appears only when the controller started the update from the edited JSON.
      if (resUpdate) {
         showOperationStatus("Update document...");
      }
   }

   /**
    * Maps the combo index to a view. An index outside 0 to 2, such as -1 when nothing is selected,
    * and a missing combo both give TREE.
    */
   protected Views getComboSelectedView() {
      if (comboViewType == null) {
         return Views.TREE;
      }
      switch (comboViewType.getSelectionIndex()) {
         case 0:
            return Views.TREE;
         case 1:
            return Views.TABLE;
         case 2:
            return Views.JSON;
         default:
            return Views.TREE;
      }
   }

   /**
    * Only moves the combo and does not switch the view; it does nothing without a combo.
    */
   protected void setComboSelectedView(Views view) {
      if (null == comboViewType) {
         return;
      }
      switch (view) {
         case TREE:
            comboViewType.select(0);
            break;
         case TABLE:
            comboViewType.select(1);
            break;
         case JSON:
            comboViewType.select(2);
            break;
      }
   }

   public void expandAll() {
      // Expands every node of the tree viewer, regardless of which view is currently active.
      docsView.getDocsTreeView().getTreeViewer().expandAll();
   }
}
