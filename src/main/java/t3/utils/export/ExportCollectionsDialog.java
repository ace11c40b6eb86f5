/*
 * A modal dialog that gathers the settings for exporting database collections: an editable list of
 * collection names, a target folder and one of two JSON formats. The constructor stores the source
 * connection, database and starting collection names. createDialogArea builds a source column and
 * a target column, and updateContents copies the stored names into the list widget and fills in
 * the source label. okPressed takes a snapshot of the list, checks the folder or creates it, and
 * asks before overwriting same-named .json files. The dialog closes only when all of those checks
 * pass, and its getters then give the chosen format, folder and collections.
 */
package t3.utils.export;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class ExportCollectionsDialog extends SmartSizeDialogBase {

   /**
    * Null until createDialogArea sets the default; after that the format combo's selection
    * listener keeps it in step with the selected entry.
    */
   private ExportFormat currExportFormat;
   /**
    * Stays null until okPressed builds it from the text field, so getTargetFolder returns null
    * before Export has been pressed.
    */
   private File         targetDirectory;

   protected Composite  containerLeftCol;
   protected Composite  containerRightCol;
   protected Composite  containerFileSelection = null;
   protected Combo      formatList;
   protected Document   schemaDoc              = new Document();

   private Connection   sourceConnection;
   private String       sourceDatabase;
   /**
    * Holds the caller's list until okPressed replaces it with a new list copied from the list
    * widget.
    */
   private List<String> selectedCollections;


   private Label              lblSrcInfo;
   private Text               txtTargetFile;
   private org.eclipse.swt.widgets.List   listCollections;
   private Label              lblFormatDescr;


   public ExportCollectionsDialog(Shell parentShell, Connection sourceConnection, String sourceDatabase, List<String> collections) {
      super(parentShell);
      // With blocking on, JFace's open() does not return until the dialog is closed, so the
      // getters can be read right after it.
      setBlockOnOpen(true);
      setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);

      setShellText("Export Collections");

      this.sourceConnection    = sourceConnection;
      this.sourceDatabase      = sourceDatabase;
      selectedCollections = collections;
   }


   @Override
   // create the buttons for the button bar
   protected void createButtonsForButtonBar(Composite parent) {
      createButton(parent, IDialogConstants.OK_ID,     "Export", true);
      // Export starts disabled; the folder text's modify listener or the folder chooser enables it
      // once a folder path is entered.
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
   }


   // create the top level control for this dialog area
   @Override
   protected Control createDialogArea(Composite parent) {

      Composite container = (Composite) super.createDialogArea(parent);

      GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Together with the minimum height below, this keeps the dialog area at least 800 by 350
      // pixels even after the user resizes the shell.
      gd_container.minimumWidth = 800;
      gd_container.minimumHeight = 350;
      container.setLayoutData(gd_container);

      GridLayout layout = new GridLayout(2, false);
      layout.marginHeight = 10;
      layout.marginWidth = 10;
      layout.horizontalSpacing = 10;
      layout.verticalSpacing = 10;
      // Equal column widths give the source half and the target half the same share of the dialog.
      layout.makeColumnsEqualWidth = true;
      container.setLayout(layout);

      // ///////////////////////////////////////////////////////////
      // Left column

      containerLeftCol = new Composite(container, SWT.NONE);
      {
         GridLayout leftLayout = new GridLayout(2, false);
         leftLayout.marginHeight = 0;
         leftLayout.marginWidth = 0;
         leftLayout.horizontalSpacing = 10;
         leftLayout.verticalSpacing = 10;
         containerLeftCol.setLayout(leftLayout);
         containerLeftCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      }

      Label lblInfoSource = new Label(containerLeftCol, SWT.NONE);
      lblInfoSource.setText("Export Source Collections");
      lblInfoSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

      Label lblSeparatorLeft = new Label(containerLeftCol, SWT.SEPARATOR | SWT.HORIZONTAL);
      lblSeparatorLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

      Label lblSource = new Label(containerLeftCol, SWT.NONE);
      lblSource.setText("Database: ");
      lblSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      lblSrcInfo = new Label(containerLeftCol, SWT.NONE);
      lblSrcInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      Composite listContainer = new Composite(containerLeftCol, SWT.NONE);
      listContainer.setLayout(Components.zeroMarginGridLayout(1));
      listContainer.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
      {
         ToolBar toolBar = new ToolBar(listContainer, SWT.FLAT);
         toolBar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
         {
            ToolItem tbitAdd = new ToolItem(toolBar, SWT.PUSH);
            tbitAdd.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
            tbitAdd.setToolTipText("Add collection manually");
            tbitAdd.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  // No initial text and no validator, so any non-empty name is accepted.
                  InputDialog dlg = new InputDialog(getShell(), "Add Collection", "Enter Collection Name:", null, null);
                  if( dlg.open() != Window.OK )
                     return;

                  String collectionName = dlg.getValue();
                  if( Strings.isNullOrEmpty(collectionName))
                     return;
                  // Names are appended as typed, with no duplicate check against the list.
                  listCollections.add(collectionName);
               }
            });
         }
         ToolItem tbitRemove = new ToolItem(toolBar, SWT.PUSH);
         {
            tbitRemove.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
            tbitRemove.setToolTipText("Remove selected collections");
            tbitRemove.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  // Removes every selected item at once; with no selection the index array is
                  // empty and nothing is removed.
                  listCollections.remove(listCollections.getSelectionIndices());
               }
            });
         }
         listCollections = new org.eclipse.swt.widgets.List(listContainer, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
         listCollections.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
         listCollections.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
               if( e.keyCode == SWT.DEL ) {
                  // Setting doit to false stops the Delete key from being processed further by
                  // SWT.
                  e.doit = false;
                  listCollections.remove(listCollections.getSelectionIndices());
               }
            }
         });
      }


      // ///////////////////////////////////////////////////////////
      // Right column

      containerRightCol = new Composite(container, SWT.NONE);
      {
         GridLayout rightLayout = new GridLayout(2, false);
         rightLayout.marginHeight = 0;
         rightLayout.marginWidth = 0;
         rightLayout.horizontalSpacing = 10;
         rightLayout.verticalSpacing = 10;
         containerRightCol.setLayout(rightLayout);
         containerRightCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      }


      Label lblInfoTarget = new Label(containerRightCol, SWT.NONE);
      {
         lblInfoTarget.setText("Export Target");
         lblInfoTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
      }
      Label lblSeparatorRight = new Label(containerRightCol, SWT.SEPARATOR | SWT.HORIZONTAL);
      {
         lblSeparatorRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
      }

      // File selection
      Label lblFile = new Label(containerRightCol, SWT.NONE);
      lblFile.setText("Target Folder: ");
      lblFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
      {
         containerFileSelection = new Composite(containerRightCol, SWT.NONE);
         containerFileSelection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
         containerFileSelection.setLayout(Components.zeroMarginGridLayout(2));
         {
            txtTargetFile = new Text(containerFileSelection, SWT.BORDER);
            txtTargetFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            txtTargetFile.addModifyListener(new ModifyListener() {
               @Override
               public void modifyText(ModifyEvent e) {
                  // Trimming keeps Export disabled when the field holds only spaces.
                  getButton(IDialogConstants.OK_ID).setEnabled( !txtTargetFile.getText().trim().isEmpty() );
               }
            });
            txtTargetFile.setFocus();

            Label btnChooseFile = Components.createIconButton(containerFileSelection);
            btnChooseFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
            btnChooseFile.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
            btnChooseFile.addMouseListener(new MouseAdapter() {
               public void mouseUp(MouseEvent e) {
                  try {
                     DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
                     directoryDialog.setText("Select Target Folder");

                     // Returns null when the user cancels, in which case the field is left as it
                     // was.
                     String selected = directoryDialog.open();
                     if( null != selected ) {
                        txtTargetFile.setText(selected);
                        txtTargetFile.setFocus();
                        // Puts the caret after the last character of the chosen path.
                        txtTargetFile.setSelection(selected.length());
                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                     }
                  } catch( Throwable t ) {
                     // Any failure is shown to the user as a generic error and also logged with
                     // its stack trace.
                     MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
                     Logger.error(t, "Could not execute the operation. Please try again.");
                  }
               }
            });
         }
      }

      // Format spec
      Label lblFormat = new Label(containerRightCol, SWT.NONE);
      lblFormat.setText("Format: ");
      lblFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      {
         formatList = new Combo(containerRightCol, SWT.DROP_DOWN | SWT.READ_ONLY);
         formatList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
         formatList.add("JSON - mongo shell / 3T MongoChef");
         formatList.add("JSON - mongoexport");
         // Index 0 matches the JSON_MONGO_SHELL default set below; a programmatic select does not
         // fire the selection listener, so the default must be assigned separately.
         formatList.select(0);
         formatList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               int selIndex = formatList.getSelectionIndex();
               // The cases must follow the order of the add calls above. Any other index leaves
               // the format unchanged.
               switch (selIndex) {
                  case 0 : currExportFormat = ExportFormat.JSON_MONGO_SHELL; break;
                  case 1 : currExportFormat = ExportFormat.JSON_MONGOEXPORT; break;
               }
               showFormatDescription();
            }
         });
      }
      // Default format, kept in line with the combo's initial selection of entry 0.
      currExportFormat = ExportFormat.JSON_MONGO_SHELL;

      // Wrapping, together with a two-column span and vertical grab, lets long descriptions flow
      // over the full width of the right column.
      lblFormatDescr = new Label(containerRightCol, SWT.WRAP);
      {
         lblFormatDescr.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
      }

      return container;
   }


   @Override
   protected void updateContents() {
      // Fills the list widget from the constructor's collection names; an empty list leaves the
      // widget empty.
      for( String collection : selectedCollections ) {
         listCollections.add(collection);
      }
      // With no starting collections the source label is left blank.
      if( selectedCollections.size() > 0 ) {
         String srcConnectionInfo;
         // Without connection info the server part is empty, so the label reads like "mydb @ ".
         if( sourceConnection.getConnectionInfo() != null ) {
            srcConnectionInfo = sourceConnection.getCurrentServerShortString();
         } else {
            srcConnectionInfo = "";
         }
         lblSrcInfo.setText(sourceDatabase + " @ " + srcConnectionInfo);
      }

      // Shows the description for the default format when the dialog opens.
      showFormatDescription();
   }


   private void showFormatDescription() {
      // Every format starts with this sentence. Only the two JSON formats add a paragraph, so any
      // other format value shows just this line.
      String text = "Each collection will be exported to a .json file of the same name in the target folder.";
      if( currExportFormat == ExportFormat.JSON_MONGO_SHELL ) {
         text += "\n\nThis produces the rich, type-conserving JSON format that the MongoDB shell uses." +
                 "\nYou can paste this format directly into the shell (Note: the shell currently cannot insert code-with-scope values. Until this changes, we mark such values with a place-holder CodeWScope() function)." +
                 "\nThis format is lossless for imports into 3T MongoChef.";

      } else if( currExportFormat == ExportFormat.JSON_MONGOEXPORT ) {
         text += "\n\nThis produces the JSON format that the mongoexport tool generates." +
                 "\nNote that this format is not completely type-preserving. E.g. complex types like code or symbols will be converted to simple string values.";
      }
      lblFormatDescr.setText(text);
   }


   public ExportFormat getExportFormat() {
      return currExportFormat;
   }

   /**
    * Null unless okPressed has run; it is set even when a later check keeps the dialog open.
    */
   public File getTargetFolder() {
      return targetDirectory;
   }


   @Override
   protected void okPressed() {

      // The snapshot is taken before any check so that the clash count uses the edited list. It
      // stays replaced even if a check fails and the user then cancels.
      selectedCollections = new ArrayList<>();
      for( String collection : listCollections.getItems() ) {
         selectedCollections.add(collection);
      }

      try {
         // The raw text is used as the path; a relative path resolves against the process's
         // working directory.
         targetDirectory = new File(txtTargetFile.getText());
         // An existing plain file at that path is rejected with a warning, and the dialog stays
         // open.
         if( targetDirectory.exists() ) {
            if( !targetDirectory.isDirectory() ) {
               MessageDialog.openWarning(getShell(), "Target Folder", targetDirectory.getAbsolutePath() + "\nis not a folder.");
               return;
            }

         } else {
            // A missing folder is created only after the user confirms; mkdirs also creates any
            // missing parent folders.
            boolean create = MessageDialog.openQuestion(getShell(), "Target Folder", targetDirectory.getAbsolutePath() + "\ndoes not exist.\n\nDo you want to create this folder?");
            if( !create )
               return;

            boolean success = targetDirectory.mkdirs();
            // mkdirs returns false if the folder could not be created, and the dialog then stays
            // open.
            if( !success ) {
               MessageDialog.openError(getShell(), "Create Target Folder", "Could not create target folder\n" + targetDirectory.getAbsolutePath());
               return;
            }
         }

         // Warn on name clashes, if any
         int nNameClashes = checkNameClashes(targetDirectory);
         // For example, 3 existing files give a message about 3 files and an "Overwrite All"
         // button, while 1 file gives an "Overwrite" button.
         if( nNameClashes > 0 ) {
            MessageDialog dlg = new MessageDialog(getShell(), "Target Files", null,
               "The target folder " + targetDirectory.getAbsolutePath() + "\nalready contains " + nNameClashes + StringHelpers.pluralise(" file", nNameClashes) + " with the same name as your selected collections.",
               MessageDialog.CONFIRM,
               new String[] { nNameClashes > 1 ? "Overwrite All" : "Overwrite", "Cancel" }, 0
            );
            int res = dlg.open();
            // Only result 0, the Overwrite button and also the default button, continues. Cancel
            // or closing the message keeps the dialog open.
            if( 0 != res )
               return;
         }

      } catch( Throwable t ) {
         // Any exception thrown while checking or creating the folder is reported with its
         // message, and the export is not confirmed.
         MessageDialog.openError(getShell(), "Target Folder", "Could not access target folder:\n\n" + t.getMessage());
         return;
      }

      // Reached only after every check has passed; the base class then closes the dialog with the
      // OK result.
      super.okPressed();
   }


   /**
    * Counts the selected collections whose name plus ".json" already exists in the folder. For
    * example, ["a","b"] with only a.json present gives 1, and a name that appears twice in the
    * list is counted twice.
    */
   private int checkNameClashes(File targetDir) {
      int nClashes = 0;
      for( String collection : selectedCollections ) {
         if( new File(targetDir, collection + ".json").exists() ) {
            nClashes++;
         }
      }
      return nClashes;
   }


   /**
    * Before OK this is the list passed to the constructor; after OK it is the snapshot of the list
    * widget.
    */
   public List<String> getSelectedCollections() {
      return selectedCollections;
   }
}
