/*
 * Wraps a JFace SourceViewer in a composite whose behaviour is chosen by the bit flags passed to
 * the constructor: JSON or shell-output highlighting, a find/replace bar, an undo manager and
 * read-only mode. The constructor builds the optional search bar first, then the viewer below it,
 * then wires the key listener, the undo manager and a context menu whose items are rebuilt every
 * time it opens. Key presses in the text widget, the search fields and the menu items all end up
 * in the same search, replaceNext, clipboard and undo methods. The isNewSearch field is shared by
 * these paths: resetSearchState sets it, and search reads it to decide whether to start from the
 * top of the text or from the current selection. The bar is hidden and shown by switching GridData
 * height hints between 0 and SWT.DEFAULT together with visibility, followed by a relayout.
 */
package t3.utils.editors.json;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.OperatingSystem;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

public class JsonEditor extends Composite
{
    private final static String ZERO_WIDTH_SPACE = "";
    /**
     * Each flag is a single distinct bit, so callers combine them with |. For example,
     * EDITOR_FLAG_JSON | EDITOR_FLAG_ENABLE_SEARCH is 5 and gives a JSON editor with a search bar.
     * The is... methods each test one bit.
     */
    public final static int EDITOR_FLAG_JSON = 0b00000000000000000000000000000001;
    public final static int EDITOR_FLAG_SHELL_OUTPUT = 0b00000000000000000000000000000010;
    public final static int EDITOR_FLAG_ENABLE_SEARCH = 0b00000000000000000000000000000100;
    public final static int EDITOR_FLAG_ENABLE_UNDO = 0b00000000000000000000000000001000;
    /**
     * This bit has the inverse sense: an editor is editable unless this bit is set (see
     * isEditable).
     */
    public final static int EDITOR_FLAG_DISABLE_EDIT = 0b00000000000000000000000000010000;
    
    // given values
    final SourceViewer viewer;
    /**
     * The one document created in the constructor. getDocument returns it and "Replace all" writes
     * into it.
     */
    private IDocument currentDocument = null;
    
    // search fields
    protected Composite searchContainer = null;
    protected Composite searchOptionsContainer = null;
    protected Text txtSearch = null;
    protected Label lblNoMatch;
    /**
     * This height hint is toggled between 0 and SWT.DEFAULT to collapse or expand the whole bar.
     * GridLayout still reserves space for an invisible control, so setting visibility alone would
     * leave a gap.
     */
    protected GridData gdSearchContainer;
    protected Button btnMatchCase = null;
    protected Composite replaceTextContainer;
    protected Text txtReplace = null;
    protected Composite replaceButtonsContainer;
    protected Button btnReplace = null;
    protected Button btnReplaceAll = null;
    /**
     * Same collapsing technique as gdSearchContainer, applied to the Replace / Replace all row.
     */
    protected GridData gdReplaceButtons;
    
    /**
     * Attached to the text widget. Its items are disposed and rebuilt on every menuShown so that
     * enabled states match the moment it opens.
     */
    private Menu editorContextMenu;

    private final int editorFlags;
    /**
     * Read once in the constructor. The shortcut handlers and the accelerator labels use it to
     * choose between Cmd+G / Shift+Cmd+F and F3 / Ctrl+H.
     */
    private final boolean isMac;

    /**
     * ez a flag jelzi, hogy uj keresest kell indinani, tehat nem
     * lehet csak a selectiont tolni...
     */
    private boolean isNewSearch = true;

    /**
     * Optional callback, may be null. It runs after the text is selected, both from the Ctrl/Cmd+A
     * shortcut and from the "Select All" menu item.
     */
    private Runnable onSelectAll;
    
    /**
     * Creates an editor without content assist and without a select-all callback; both are passed
     * on as null.
     */
    public JsonEditor(Composite parent, int style, int editorFlags)
    {
        this(parent, style, editorFlags, null, null);
    }
    
    /**
     * Creates an editor with a content assist processor but no select-all callback. The processor
     * is only handed to the JSON viewer configuration.
     */
    public JsonEditor(Composite parent, int style, int editorFlags, IContentAssistProcessor megaShellContentAssistProcessor)
    {
        this(parent, style, editorFlags, megaShellContentAssistProcessor, null);
    }

    /**
     * Builds the widget tree in a fixed order. The search bar (if enabled) is created first so
     * that the one-column layout places it above the viewer. The viewer is then configured before
     * its partitioned document is set. Listeners, the undo manager and the context menu are
     * attached last, once the text widget exists.
     */
    public JsonEditor(Composite parent, int style, int editorFlags, IContentAssistProcessor megaShellContentAssistProcessor, Runnable onSelectAll)
    {
        super(parent, style);
        this.editorFlags = editorFlags;
        this.onSelectAll = onSelectAll;
        this.isMac = OperatingSystem.isMac();
        
        // These stay null unless the JSON or shell-output bit is set, yet the partitioner is
        // connected unconditionally below, so at least one of the two bits must be given. When
        // both are set, the JSON branch wins.
        SourceViewerConfiguration viewerConfiguration = null; 
        FastPartitioner partitioner = null;
        
        if (isJsonEditor())
        {
            viewerConfiguration = new JsonSourceViewerConfiguration(megaShellContentAssistProcessor);
            partitioner = new FastPartitioner(new JsonPartitionScanner(), JsonPartitionScanner.PARTITION_TYPES);
        }
        else if (isShellOutput())
        {
            viewerConfiguration = new MegaShellSourceViewerConfiguration();
            partitioner = new FastPartitioner(new MegaShellPartitionScanner(), MegaShellPartitionScanner.PARTITION_TYPES);
        }
        
        GridLayout gridLayout;
        // One column with no margins or spacing, so the search bar sits flush above the viewer and
        // the viewer reaches the composite's edges.
        gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        setLayout(gridLayout);
        
        if (isSearchEnabled())
        {
            searchContainer = new Composite(this, SWT.NONE);
            gdSearchContainer = new GridData(SWT.FILL, SWT.CENTER, true, false);
            // A height of 0 keeps the bar collapsed until showSearchBox expands it.
            gdSearchContainer.heightHint = 0;
            searchContainer.setLayoutData(gdSearchContainer);
            // Three columns. The search text container spans two and the options container takes
            // the third. The replace text container then spans two in the next row, with the
            // replace buttons in the third, so the two rows line up.
            GridLayout glSearchContainer = new GridLayout(3, false);
            glSearchContainer.marginRight = 0;
            glSearchContainer.marginWidth = 0;
            glSearchContainer.marginHeight = 0;
            glSearchContainer.marginTop = 0;
            glSearchContainer.marginTop = 2;
            // The left margin differs per platform: 0 on Windows, 5 pixels elsewhere.
            if (OperatingSystem.isWindows())
            {
                glSearchContainer.marginLeft = 0;
            }
            else
            {
                glSearchContainer.marginLeft = 5;
            }
            glSearchContainer.verticalSpacing = 0;
            glSearchContainer.marginBottom = 0;
            searchContainer.setLayout(glSearchContainer);
            searchContainer.setVisible(false);

            // The order matters, because GridLayout fills cells in creation order. Search widgets
            // must come first to occupy the first row and the replace widgets the second.
            createSearchWidgets();
            createReplaceWidgets();
        }
        
        // Created after the search bar, so it is the second child of the one-column layout.
        // FILL_BOTH lets it take all remaining space.
        viewer = new SourceViewer(this, null, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        // configure must happen before setDocument so that the configuration's presentation and
        // assist are installed when the document arrives.
        viewer.configure(viewerConfiguration);
        // This is false only when EDITOR_FLAG_DISABLE_EDIT is among the flags.
        viewer.setEditable(isEditable());
        
        // Connect partitioner to document
        currentDocument = new Document();
        // The partitioner is connected to the document and registered on it before
        // viewer.setDocument, so partitions exist when the viewer first renders the text.
        partitioner.connect(currentDocument);
        currentDocument.setDocumentPartitioner(partitioner);
        
        viewer.setDocument(currentDocument);
        
        Font font;
        
        // On macOS the shared JFace text font is borrowed and must not be disposed here. On other
        // platforms a new Font is created, which this editor owns.
        if (OperatingSystem.isMac())
        {
            font = JFaceResources.getFont("org.eclipse.jface.textfont");
        }
        else
        {
            // Monospace at 9 points on Linux, Consolas at 10 points on every other non-Mac
            // platform.
            font = new Font(getDisplay(),
                OperatingSystem.isLinux() ? "Monospace" : "Consolas", OperatingSystem.isLinux() ? 9 : 10, SWT.NONE);

            // The font is an operating system resource that garbage collection does not free, so
            // it is released together with the text widget that uses it.
            viewer.getTextWidget().addDisposeListener(e ->
            {

                if (null != font && !font.isDisposed())
                {
                    font.dispose();
                }
            });
        }

        StyledText textWidget = viewer.getTextWidget();
        textWidget.setFont(font);

        // Every key press in the text widget goes through processKeyShortcuts, which may set
        // e.doit to false to stop the default handling.
        textWidget.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                processKeyShortcuts(textWidget, e);
            };
            public void keyReleased(KeyEvent e)
            {
                if(e.keyCode == 'f'){
                    e.doit = false;
                }
            }
        });

        if (isSearchEnabled())
        {
            // Escape closes the search bar only while it is visible. Setting doit to false stops
            // the Escape traversal from going on to the enclosing shell.
            viewer.getTextWidget().addTraverseListener(e ->
            {
                if (e.detail == SWT.TRAVERSE_ESCAPE && searchContainer.isVisible())
                {
                    hideSearchBox();
                    e.doit = false;
                }
            });
        }
        
        if (isUndoEnabled())
        {
            // A viewer configuration may already supply an undo manager. A new one is installed
            // only when none exists.
            IUndoManager undoManager = getViewer().getUndoManager();
            // ha nincs undo manager, akkor felhuzzuk
            if (undoManager == null)
            {
                // 256 is the number of undo levels kept. connect attaches the manager to the
                // viewer so that edits start being recorded.
                undoManager = new TextViewerUndoManager(256);
                getViewer().setUndoManager(undoManager);
                undoManager.connect(getViewer());
            }
        }
        
        editorContextMenu = new Menu(this);
        editorContextMenu.addMenuListener(new MenuAdapter()
        {
            public void menuShown(MenuEvent e)
            {
                // Old items are disposed before rebuilding. Without this, every opening of the
                // menu would add another full set.
                for (MenuItem menuItem : editorContextMenu.getItems())
                {
                    menuItem.dispose();
                }

                createDynamicContextMenu(editorContextMenu);
            }
        });

        viewer.getTextWidget().setMenu(editorContextMenu);
    }

    /**
     * This changes only the viewer's editable state. isEditable() still reads the flags, so
     * paste(), the replace shortcuts and the Replace menu item keep following
     * EDITOR_FLAG_DISABLE_EDIT, while cut and the Paste menu item follow the widget.
     */
    public void setEditable(boolean editable)
    {
        viewer.setEditable(editable);
    }

    /**
     * Checks the pressed key against each shortcut in turn. Content assist, search and undo set
     * e.doit to false, and most of them return early. Select all, cut and copy leave e.doit
     * untouched. Most checks compare stateMask with ==, so extra modifiers prevent a match; the
     * undo/redo checks use a bit test instead.
     */
    protected void processKeyShortcuts(StyledText textWidget, KeyEvent e)
    {
        // This uses SWT.CTRL rather than MOD1, so it is Ctrl+Space on macOS too. The key only
        // counts if the viewer has a content assistant able to show proposals.
        if (e.stateMask == SWT.CTRL && e.keyCode == ' ')
        {
            SourceViewer sourceViewer = getViewer();
            if (sourceViewer.canDoOperation(SourceViewer.CONTENTASSIST_PROPOSALS))
            {
                sourceViewer.doOperation(SourceViewer.CONTENTASSIST_PROPOSALS);
                e.doit = false;
                return;
            }
        }

        // MOD1 is Ctrl on Windows and Linux and Cmd on macOS.
        if (e.stateMask == SWT.MOD1 && e.keyCode == 'a')
        {
            textWidget.selectAll();
            if (onSelectAll != null)
            {
                onSelectAll.run();
            }
        }

        // The selection is read once here. With an empty selection, cut and copy are skipped, so
        // the clipboard keeps its old contents.
        String selText = textWidget.getSelectionText();

        if (!selText.isEmpty() && textWidget.getEditable() && e.stateMask == SWT.MOD1 && e.keyCode == 'x')
        {
            cut(textWidget);
        }

        if (!selText.isEmpty() && e.stateMask == SWT.MOD1 && e.keyCode == 'c')
        {
            copy(textWidget);
        }

        if (isShellOutput())
        {
            if (e.keyCode == SWT.ARROW_LEFT)
            {
                int caretOffset = textWidget.getCaretOffset();
                if (caretOffset < textWidget.getCharCount() && "".equals(textWidget.getTextRange(caretOffset, 1)))
                {
                    textWidget.setCaretOffset(Math.max(caretOffset - 1, 0));
                }
            }

            if (e.keyCode == SWT.ARROW_RIGHT)
            {
                int caretOffset = textWidget.getCaretOffset();
                if (caretOffset < textWidget.getCharCount() && "".equals(textWidget.getTextRange(caretOffset, 1)))
                {
                    textWidget.setCaretOffset(Math.min(caretOffset + 1,
                        (textWidget.getCharCount() == 0 ? 0 : textWidget.getCharCount() - 1)));
                }
            }
        }

        // Ctrl+F or Ctrl+H
        if (isSearchEnabled())
        {
            // Opens the bar without the replace row. The early return keeps the later checks from
            // also handling the same key.
            if (e.stateMask == SWT.MOD1 && e.keyCode == 'f')
            {
                e.doit = false;
                showSearchBox(true, false);
                return;
            }

            // Only a stateMask of exactly SHIFT searches backwards. For example, Ctrl+Shift+F3
            // does not equal SHIFT and therefore searches downward.
            if (e.keyCode == SWT.F3)
            {
                search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
                e.doit = false;
                return;
            }

            if (isMac)
            {
                // cmd+G, shift+cmd+G
                if (e.keyCode == 'g')
                {
                    if (e.stateMask == SWT.MOD1)
                    {
                        search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
                        e.doit = false;
                        return;
                    }
                    else if (e.stateMask == SWT.SHIFT + SWT.MOD1)
                    {
                        search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
                        e.doit = false;
                        return;
                    }
                }

            }

            // Replace is offered only in editors whose flags allow editing. On macOS the shortcut
            // is Shift+Cmd+F; elsewhere it is Ctrl+H.
            if (isEditable())
            {
                boolean showReplace = false;

                if (isMac)
                {
                    if (e.stateMask == SWT.SHIFT + SWT.MOD1 && e.keyCode == 'f')
                    {
                        showReplace = true;
                    }
                }
                else
                {
                    if (e.stateMask == SWT.MOD1 && e.keyCode == 'h')
                    {
                        showReplace = true;
                    }
                }

                if (showReplace)
                {
                    e.doit = false;
                    showSearchBox(true, true);
                }
            }
        }

        if (isUndoEnabled())
        {
            // Ctrl+Z
            if ((e.stateMask & SWT.MOD1) > 0 && e.keyCode == 'z')
            {
                e.doit = false;

                if ((e.stateMask & SWT.SHIFT) > 0)
                {
                    redo();
                }
                else
                {
                    undo();
                }
            }
            // Ctrl+Y
            else if ((e.stateMask & SWT.MOD1) > 0 && e.keyCode == 'y')
            {
                e.doit = false;
                redo();
            }
        }
    }

    /**
     * Fills the menu in a fixed order: Select All, Cut, Copy and Paste; then, each after its own
     * separator, the undo group when undo is enabled, the search group when search is enabled, and
     * an auto-completion item when the viewer can show proposals. It returns the same menu it was
     * given.
     */
    private Menu createDynamicContextMenu(Menu contextMenu)
    {
        // Select all
        AccMenuItem selectAllItem = new AccMenuItem(contextMenu, SWT.PUSH);
        selectAllItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                viewer.getTextWidget().selectAll();
                if (onSelectAll != null)
                {
                    onSelectAll.run();
                }
            }
        });
        selectAllItem.setImageBlank();
        selectAllItem.setText("Select &All");
        selectAllItem.setAccelerator(SWT.MOD1 + 'A');
        
        // The selection captured when the menu opens decides whether Cut and Copy are enabled.
        String selText = viewer.getTextWidget().getSelectionText();

        MenuItem cutItem = new AccMenuItem(contextMenu, SWT.PUSH);
        cutItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                cut(viewer.getTextWidget());
            }
        });
        cutItem.setImage(ImageSource.getImage(""));
        cutItem.setText("");
        cutItem.setAccelerator(SWT.MOD1 + 'X');
        // Cut needs both a non-empty selection and an editable text widget. Copy needs only the
        // selection.
        cutItem.setEnabled(!selText.isEmpty() && viewer.getTextWidget().getEditable());

        MenuItem copyItem = new AccMenuItem(contextMenu, SWT.PUSH);
        copyItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                copy(viewer.getTextWidget());
            }
        });
        copyItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy_multiple.png"));
        copyItem.setText("&Copy");
        copyItem.setAccelerator(SWT.MOD1 + 'C');
        copyItem.setEnabled(!selText.isEmpty());

        MenuItem pasteItem = new AccMenuItem(contextMenu, SWT.PUSH);
        pasteItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                paste(viewer.getTextWidget());
            }
        });
        pasteItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/paste.png"));
        pasteItem.setText("&Paste");
        pasteItem.setAccelerator(SWT.MOD1 + 'V');
        // Paste is enabled by the widget's editability alone; the clipboard contents are not
        // checked.
        pasteItem.setEnabled(viewer.getTextWidget().getEditable());
        
        if (isUndoEnabled())
        {
            // separator
            new MenuItem(contextMenu, SWT.SEPARATOR);

            // Undo
            MenuItem undoItem = new AccMenuItem(contextMenu, SWT.PUSH);
            undoItem.setText("");
            undoItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/undo.png"));
            undoItem.setAccelerator(SWT.MOD1 + 'Z');
            // With no undo manager both items are disabled. Otherwise they reflect whether the
            // manager currently has something to undo or redo.
            if (getViewer().getUndoManager() == null)
            {
                undoItem.setEnabled(false);
            }
            else
            {
                undoItem.setEnabled(getViewer().getUndoManager().undoable());
            }
            undoItem.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    undo();
                }
            });

            // Redo
            MenuItem redoItem = new AccMenuItem(contextMenu, SWT.PUSH);
            redoItem.setText("&Redo");
            redoItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/redo.png"));
            redoItem.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'Z');
            if (getViewer().getUndoManager() == null)
            {
                redoItem.setEnabled(false);
            }
            else
            {
                redoItem.setEnabled(getViewer().getUndoManager().redoable());
            }
            redoItem.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    redo();
                }
            });
        }
        
        // The search group offers Find, Replace, Find Next and Find Previous. The accelerators
        // shown mirror the platform-specific keys handled in processKeyShortcuts.
        if(isSearchEnabled())
        {
            // separator
            new MenuItem(contextMenu, SWT.SEPARATOR);

            MenuItem item = new AccMenuItem(contextMenu, SWT.PUSH);
            item.setText("&Find");
            item.setAccelerator(SWT.MOD1 + 'F');
            item.setImage(ImageSource.getImage("/t3/utils/fc/16x16/page_white_find.png"));

            item.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    showSearchBox(true, false);
                }
            });

            MenuItem itemReplace = new AccMenuItem(contextMenu, SWT.PUSH);
            itemReplace.setText("&Replace");

            if (isMac)
            {
                itemReplace.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'F');
            }
            else
            {
                itemReplace.setAccelerator(SWT.MOD1 + 'H');
            }

            itemReplace.setImage(ImageSource.getImage("/t3/utils/fc/16x16/replace.png"));
            // Replace is greyed out when the flags disable editing, matching the keyboard shortcut
            // rule.
            itemReplace.setEnabled(isEditable());
            itemReplace.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    showSearchBox(true, true);
                }
            });

            // Find next
            AccMenuItem popupNext = new AccMenuItem(contextMenu, SWT.PUSH);
            popupNext.setText("Find &Next");
            
            if (isMac)
            {
                popupNext.setAccelerator(SWT.MOD1 + 'G');
            }
            else
            {
                popupNext.setAccelerator(SWT.F3);
            }

            popupNext.setImageBlank();
            popupNext.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
                }
            });
            // Find Next and Find Previous stay disabled until the search field holds text.
            popupNext.setEnabled(!txtSearch.getText().isEmpty());
            
            // Find previous
            AccMenuItem popupPrev = new AccMenuItem(contextMenu, SWT.PUSH);
            popupPrev.setText("Find &Previous");

            if (isMac)
            {
                popupPrev.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'G');
            }
            else
            {
                popupPrev.setAccelerator(SWT.SHIFT + SWT.F3);
            }

            popupPrev.setImageBlank();
            popupPrev.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
                }
            });
            popupPrev.setEnabled(!txtSearch.getText().isEmpty());
        }
        
        // The item is shown only when the viewer's configuration provides a content assistant able
        // to propose completions.
        if (getViewer().canDoOperation(SourceViewer.CONTENTASSIST_PROPOSALS))
        {
            // separator
            new MenuItem(contextMenu, SWT.SEPARATOR);
            
            AccMenuItem openAutoCompletion = new AccMenuItem(contextMenu, SWT.PUSH);
            openAutoCompletion.setImageBlank();
            openAutoCompletion.setText("Open Au&to-Completion");
            openAutoCompletion.setAccelerator(SWT.CTRL | SWT.SPACE);
            openAutoCompletion.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e) {
                    SourceViewer sourceViewer = getViewer();
                    if (sourceViewer.canDoOperation(SourceViewer.CONTENTASSIST_PROPOSALS))
                    {
                        sourceViewer.doOperation(SourceViewer.CONTENTASSIST_PROPOSALS);
                    }
                }
            });
        }

        return contextMenu;
    }

    /**
     * Returns true when focus is in the text widget, the search field or the Match Case checkbox.
     * The replace field and the replace buttons do not count.
     */
    public boolean isInsideJsonViewer()
    {
        boolean res = getViewer().getTextWidget().isFocusControl();

        if (!res && txtSearch != null && txtSearch.isFocusControl())
        {
            return true;
        }

        if (!res && btnMatchCase != null && btnMatchCase.isFocusControl())
        {
            return true;
        }

        return res;
    }
    
    public boolean isSearchEnabled()
    {
        // A bit test against the flags; the value is greater than 0 exactly when that bit is set.
        // The three methods below work the same way.
        return (editorFlags & EDITOR_FLAG_ENABLE_SEARCH) > 0;
    }
    
    public boolean isUndoEnabled()
    {
        return (editorFlags & EDITOR_FLAG_ENABLE_UNDO) > 0;
    }
    
    public boolean isShellOutput()
    {
        return (editorFlags & EDITOR_FLAG_SHELL_OUTPUT) > 0;
    }
    
    public boolean isJsonEditor()
    {
        return (editorFlags & EDITOR_FLAG_JSON) > 0;
    }

    /**
     * Does nothing when there is no undo manager, when the undo flag is off, or when there is
     * nothing to undo. redo below follows the same three checks.
     */
    public void undo()
    {
        if (getViewer().getUndoManager() == null)
        {
            return;
        }
        if (!isUndoEnabled())
        {
            return;
        }
        
        if (getViewer().getUndoManager().undoable())
        {
            getViewer().getUndoManager().undo();
        }
    }

    public void redo()
    {
        if (getViewer().getUndoManager() == null)
        {
            return;
        }
        if (!isUndoEnabled())
        {
            return;
        }
        
        if (getViewer().getUndoManager().redoable())
        {
            getViewer().getUndoManager().redo();
        }
    }
    
    /**
     * Clears the undo and redo history, so later undo cannot go back past this point. Unlike undo
     * and redo, this method does not check whether an undo manager exists.
     */
    public void resetUndo()
    {
        getViewer().getUndoManager().reset();
    }
    
    /**
     * Builds the first row of the bar. On the left, spanning two columns, are the search field and
     * the "No matches" label. In the third column is a five-column options strip: up, down, Match
     * Case, a filler and close.
     */
    private void createSearchWidgets()
    {
        Composite searchTextContainer = new Composite(searchContainer, SWT.NONE);
        searchTextContainer.setLayout(Components.zeroMarginGridLayout(2));
        searchTextContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        // TODO: add placeholder if possible
        // search textbox
        txtSearch = new Text(searchTextContainer, SWT.BORDER);
        txtSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtSearch.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Ctrl/Cmd+F inside the search field selects the field's own text instead of
                // reopening the bar.
                if (e.stateMask == SWT.MOD1 && e.keyCode == 'f')
                {
                    e.doit = false;
                    txtSearch.selectAll();
                }
                else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                {
                    e.doit = false;
                    search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
                }
                else if (e.keyCode == SWT.F3)
                {
                    search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
                    e.doit = false;
                }
                else if (isMac && e.keyCode == 'g')
                {
                    // cmd+G
                    if (e.stateMask == SWT.MOD1)
                    {
                        search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
                        e.doit = false;
                    }
                    // shift+cmd+G
                    else if (e.stateMask == SWT.SHIFT + SWT.MOD1)
                    {
                        search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
                        e.doit = false;
                    }
                }
                else
                {
                    // the replace shortcut only applies to editable editors
                    if (!isEditable())
                    {
                        return;
                    }

                    boolean showReplace = false;

                    if (isMac)
                    {
                        if (e.stateMask == SWT.SHIFT + SWT.MOD1 && e.keyCode == 'f')
                        {
                            showReplace = true;
                        }
                    }
                    else
                    {
                        if (e.stateMask == SWT.MOD1 && e.keyCode == 'h')
                        {
                            showReplace = true;
                        }
                    }

                    if(showReplace)
                    {
                        e.doit = false;
                        showSearchBox(true, true);
                    }
                }
            }
        });

        // The search is incremental. Every edit of the field resets the search state, so search()
        // starts again from offset 0. For example, after typing "ab" the first "ab" in the text is
        // selected, wherever the caret was before.
        txtSearch.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // ha uj search stringet irunk be, akkor uj search...
                resetSearchState();

                int offset = search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());

                if (offset < 0)
                {
                    // visszaallitjuk a korbikeletet, hogyha nem matchelt
                    viewer.getTextWidget().setSelection(viewer.getTextWidget().getSelection().x);
                }
            }
        });
        
        
        
        txtSearch.addTraverseListener(new TraverseListener()
        {
            @Override
            public void keyTraversed(TraverseEvent e)
            {
                // Escape also resets the search state, so the next search starts again from the
                // top of the text.
                if (e.detail == SWT.TRAVERSE_ESCAPE)
                {
                    hideSearchBox();
                    resetSearchState();
                    e.doit = false;
                }
                else if (e.detail == SWT.TRAVERSE_RETURN)
                {
                    e.doit = false;
                }
            }
        });
        
        // no match label
        lblNoMatch = new Label(searchTextContainer, SWT.NONE);
        // Starts hidden. search() shows it only when a non-empty search string finds no match.
        lblNoMatch.setVisible(false);
        
        searchOptionsContainer = new Composite(searchContainer, SWT.NONE);
        GridLayout glOptions = Components.zeroMarginGridLayout(5);
        
        searchOptionsContainer.setLayout(glOptions);
        searchOptionsContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        GridData gdSearchButtons = new GridData();
        // The up, down and close icon buttons get a 20x20 pixel size hint.
        gdSearchButtons.heightHint = 20;
        gdSearchButtons.widthHint = 20;
        
        // search up
        Label btnSearchUp = Components.createIconButton(searchOptionsContainer);
        btnSearchUp.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up_shorter_3t.png"));
        if (isMac)
        {
            btnSearchUp.setToolTipText("Find previous (\u21E7\u2318G)");
        }
        else
        {
            btnSearchUp.setToolTipText("Find previous (Shift+F3)");
        }
        btnSearchUp.setLayoutData(gdSearchButtons);
        btnSearchUp.setAlignment(SWT.CENTER);
        btnSearchUp.addMouseListener(new MouseAdapter()
        {
            public void mouseUp(MouseEvent e)
            {
                // The release is ignored when the label's data holds "exited"; that value is set
                // outside this class. The close button below uses the same check.
                if ("exited".equals(e.widget.getData()))
                {
                    return;
                }

                // Searches backward from just before the current selection's start.
                search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
            }
        });

        // search down
        Label btnSearchDown = Components.createIconButton(searchOptionsContainer);
        btnSearchDown.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down_shorter_3t.png"));
        if(isMac)
        {
            btnSearchDown.setToolTipText("Find (\u2318G)");
        }
        else
        {
            btnSearchDown.setToolTipText("Find (F3)");
        }
        btnSearchDown.setLayoutData(gdSearchButtons);
        btnSearchDown.setAlignment(SWT.CENTER);
        btnSearchDown.addMouseListener(new MouseAdapter()
        {
            public void mouseUp(MouseEvent e)
            {
                if ("exited".equals(e.widget.getData()))
                {
                    return;
                }

                // Searches forward from just after the current selection's start, so the match
                // that is already selected is skipped.
                search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
            }
        });
        
        // mug case check button
        btnMatchCase = new Button(searchOptionsContainer, SWT.CHECK);
        btnMatchCase.setText("Match &Case");
        btnMatchCase.setSelection(false);
        
        // empty lable, to take up all remaining space
        Label lblBuffer = new Label(searchOptionsContainer, SWT.NONE);
        // Grabs the spare horizontal space, which pushes the close button to the right edge.
        lblBuffer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // close button
        Label btnHideSearch = Components.createIconButton(searchOptionsContainer);
        btnHideSearch.setImage(ImageSource.getImage("/t3/utils/other/close-3t-2.png"));
        btnHideSearch.setAlignment(SWT.CENTER);
        btnHideSearch.setLayoutData(gdSearchButtons);
        btnHideSearch.setToolTipText("Hide search options");
        btnHideSearch.addMouseListener(new MouseAdapter()
        {
            public void mouseUp(MouseEvent e)
            {
                if ("exited".equals(e.widget.getData()))
                {
                    return;
                }
                hideSearchBox();
            }
        });
    }
    
    /**
     * Builds the second row of the bar: the replace field spanning two columns, then the Replace /
     * Replace all buttons in the third column. Both start hidden with a height of 0 until
     * showReplaceBar expands them.
     */
    private void createReplaceWidgets()
    {
        // replace text container
        replaceTextContainer = new Composite(searchContainer, SWT.NONE);
        replaceTextContainer.setLayout(Components.zeroMarginGridLayout(2));
        GridData gdReplaceTextContainer = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        replaceTextContainer.setLayoutData(gdReplaceTextContainer);
        replaceTextContainer.setVisible(false);
        
        // replace textboc
        txtReplace = new Text(replaceTextContainer, SWT.BORDER);
        GridData gdTxtReplace = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // TODO: use widthhint?
        txtReplace.setLayoutData(gdTxtReplace);
        txtReplace.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Ctrl/Cmd+F selects the text in the search field but does not move focus out of
                // the replace field.
                if (e.stateMask == SWT.MOD1 && e.keyCode == 'f')
                {
                    e.doit = false;
                    txtSearch.selectAll();
                }
                else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                {
                    e.doit = false;
                    replaceNext();
                }
                else if (e.keyCode == SWT.F3)
                {
                    search(txtSearch.getText(), e.stateMask != SWT.SHIFT ? SWT.DOWN : SWT.UP, btnMatchCase.getSelection());
                    e.doit = false;
                }
                else if (isMac && e.keyCode == 'g')
                {
                    // cmd+G
                    if (e.stateMask == SWT.MOD1)
                    {
                        search(txtSearch.getText(), SWT.DOWN, btnMatchCase.getSelection());
                        e.doit = false;
                    }
                    // shift+cmd+G
                    else if (e.stateMask == SWT.SHIFT + SWT.MOD1)
                    {
                        search(txtSearch.getText(), SWT.UP, btnMatchCase.getSelection());
                        e.doit = false;
                    }
                }
            }
        });
        
        txtReplace.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
            }
        });
        
        txtReplace.addTraverseListener(new TraverseListener()
        {
            @Override
            public void keyTraversed(TraverseEvent e)
            {
                if (e.detail == SWT.TRAVERSE_ESCAPE)
                {
                    hideSearchBox();
                    resetSearchState();
                    e.doit = false;
                }
                else if (e.detail == SWT.TRAVERSE_RETURN)
                {
                    e.doit = false;
                }
            }
        });
        
        txtReplace.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
            }
        });

        // An empty label takes the second cell of the two-column container, matching the "No
        // matches" label in the search row so the fields line up.
        new Label(replaceTextContainer, SWT.NONE);

        // replace buttons container
        replaceButtonsContainer = new Composite(searchContainer, SWT.NONE);
        // set 2 px spacing, so the buttons won't be pressed together
        GridLayout glBtns = Components.zeroMarginGridLayout(2);
        glBtns.horizontalSpacing = 2;
        replaceButtonsContainer.setLayout(glBtns);
        gdReplaceButtons = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // hide it first by default
        gdReplaceButtons.heightHint = 0;
        replaceButtonsContainer.setVisible(false);
        replaceButtonsContainer.setLayoutData(gdReplaceButtons);
        
        // Replace
        btnReplace = new Button(replaceButtonsContainer, SWT.PUSH);
        
        // TODO: x out of 5 tooltip, if we have already multiple matches?
        btnReplace.setText("Replace");
        btnReplace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Each click goes through replaceNext. The first click on an unselected match only selects
        // it, and the next click replaces it.
        btnReplace.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                replaceNext();
            }
        });
        
        // Replace all
        btnReplaceAll = new Button(replaceButtonsContainer, SWT.PUSH);
        btnReplaceAll.setText("Replace all");
        btnReplaceAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btnReplaceAll.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // With an empty search string nothing is replaced.
                if (txtSearch.getText().isEmpty())
                {
                    return;
                }
                
                String text = viewer.getTextWidget().getText();
                // Pattern.quote turns the search string into a literal, and
                // Matcher.quoteReplacement keeps "$" and "\" in the replacement literal. For
                // example, replacing "a.b" with "$1" in "a.b axb" gives "$1 axb". Without Match
                // Case, matching ignores case, including non-ASCII letters.
                text = Pattern.compile(Pattern.quote(txtSearch.getText()), btnMatchCase.getSelection() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(text).replaceAll(Matcher.quoteReplacement(txtReplace.getText()));
                // The document is only rewritten when at least one replacement changed the text.
                if (!text.equals(viewer.getTextWidget().getText()))
                {
                    getDocument().set(text);
                }
            }
        });
    }

    /**
     * Replaces only when the current selection is already a match. A search with SWT.NONE starts
     * at the selection's start, so a selected match is found again at the same offset. If the
     * match found starts elsewhere, the selection has just moved to it and nothing is replaced
     * yet. For example, in "foo bar foo" with the caret at 2, the first call selects offset 8 and
     * the second call replaces it.
     */
    protected void replaceNext()
    {
        int currPos = viewer.getTextWidget().getSelection().x;

        // search wraps around the text, so this can return a match before the caret; that also
        // counts as "not the current selection".
        int offset = search(txtSearch.getText(), SWT.NONE, btnMatchCase.getSelection());
        String replText = txtReplace.getText();
        if (offset < 0)
        {
            return;
        }
        // The selection start is compared with the offset of the match found: for example, a caret
        // at 2 with a match found at 8 returns here without replacing.
        if (currPos != offset)
        {
            return;
        }

        // replace selection with the replacement text
        viewer.getFindReplaceTarget().replaceSelection(replText);
        // set carret after replace
        viewer.getTextWidget().setSelection(offset + replText.length());

        // select next
        if (search(txtSearch.getText(), SWT.NONE, btnMatchCase.getSelection()) < 0)
        {
            // When no further match exists, the caret is left right after the inserted text.
            // Putting the caret there first also means the follow-up search cannot re-match inside
            // the replacement, for example when "a" is replaced by "aa".
            viewer.getTextWidget().setSelection(offset + replText.length());
        }
    }

    /**
     * Cuts through the widget. For shell output, the clipboard text is then rewritten by
     * stripZeroWidthSpacesFromClipboardContent.
     */
    public void cut(StyledText textWidget)
    {
        textWidget.cut();
        
        if (isShellOutput())
        {
            stripZeroWidthSpacesFromClipboardContent();
        }
    }
    
    /**
     * Sends the copy to the search field when it has focus, otherwise to the editor text. The
     * replace field is not considered.
     */
    public void copy()
    {
        if (txtSearch != null && txtSearch.isFocusControl())
        {
            txtSearch.copy();
        }
        else
        {
            copy(viewer.getTextWidget());
        }
    }
    
    /**
     * Copies through the widget. For shell output, the copied text is then post-processed on the
     * clipboard the same way cut does.
     */
    public void copy(StyledText textWidget)
    {
        textWidget.copy();
        
        if (isShellOutput())
        {
            stripZeroWidthSpacesFromClipboardContent();
        }
    }
    
    /**
     * Same focus routing as copy(): the search field if focused, otherwise the editor.
     */
    public void paste()
    {
        if (txtSearch != null && txtSearch.isFocusControl())
        {
            txtSearch.paste();
        }
        else
        {
            paste(viewer.getTextWidget());
        }
    }
    
    /**
     * The check uses the flags through isEditable(), not the widget's current editable state set
     * by setEditable.
     */
    public void paste(StyledText textWidget)
    {
        if (isEditable())
        {
            textWidget.paste();
        }
    }
    
    /**
     * Opens a fresh Clipboard for the display, reads its plain-text content and writes the
     * processed string back as plain text only. If the clipboard holds no string, nothing is
     * written.
     */
    public void stripZeroWidthSpacesFromClipboardContent()
    {
        Clipboard clipboard = new Clipboard(getDisplay());

        TextTransfer plainTextTransfer = TextTransfer.getInstance();
        Object contents = clipboard.getContents(plainTextTransfer);

        if (contents instanceof String)
        {
            String text = (String) contents;
            text = text.replaceAll("", "");
            // setContents with only TextTransfer replaces whatever other formats the clipboard
            // held, leaving just plain text.
            clipboard.setContents(new Object[]
            { text }, new Transfer[]
            { plainTextTransfer });
        }
        clipboard.dispose(); // the system clipboard keeps its contents
    }
    
    /**
     * Makes the next search() call start from offset 0 instead of from the current selection.
     */
    protected void resetSearchState()
    {
        isNewSearch = true;
    }

    /**
     * Finds findString and selects it, returning its offset or a negative value. A fresh search
     * starts at 0. Otherwise UP starts one before the selection start, DOWN one after it, and NONE
     * exactly at it. If nothing is found, it retries once from the end (UP) or from 0 (other
     * directions). For example, in "abcabc" with the second "abc" selected, DOWN starts at 4,
     * finds nothing, wraps, and returns 0. It also shows or hides the no-match label.
     */
    protected int search(String findString, int searchDirection, boolean caseSensitive)
    {
        // SWT.DOWN and SWT.NONE both search forward; only SWT.UP searches backward.
        boolean searchForward = searchDirection != SWT.UP;

        int cursor = 0;

        if (isNewSearch)
        {
            cursor = 0;
        }
        else if (SWT.UP == searchDirection)
        {
            cursor = viewer.getTextWidget().getSelection().x - 1;
        }
        else if (SWT.DOWN == searchDirection)
        {
            cursor = viewer.getTextWidget().getSelection().x + 1;
        }
        else if (SWT.NONE == searchDirection)
        {
            cursor = viewer.getTextWidget().getSelection().x;
        }

        // After the first call, later calls continue from the selection until resetSearchState
        // sets the flag again.
        isNewSearch = false;

        // Plain text search: the last argument turns off whole-word matching, and regular
        // expressions are never used.
        int offset = viewer.getFindReplaceTarget().findAndSelect(cursor, findString, searchForward, caseSensitive, false);

        if (offset < 0)
        {
            if (searchDirection == SWT.UP)
            {
                cursor = viewer.getTextWidget().getText().length();
            }
            else
            {
                cursor = 0;
            }
            
            offset = viewer.getFindReplaceTarget().findAndSelect(cursor, findString, searchForward, caseSensitive, false);
        }
        
        // An empty search string never shows "No matches". The container is relaid out only when
        // the label's visibility actually changes.
        if (offset < 0 && findString.length() > 0)
        {
            if (!lblNoMatch.isVisible())
            {
                lblNoMatch.setText("No matches");
                lblNoMatch.setVisible(true);
                searchContainer.layout(true, true);
            }
        }
        else
        {
            if(lblNoMatch.isVisible())
            {
                lblNoMatch.setText("");
                lblNoMatch.setVisible(false);
                searchContainer.layout(true, true);
            }
        }
        
        return offset;
    }

    /**
     * Editable by default; only the EDITOR_FLAG_DISABLE_EDIT bit turns this off.
     */
    public boolean isEditable()
    {
        return (editorFlags & EDITOR_FLAG_DISABLE_EDIT) == 0;
    }

    protected void hideSearchBox()
    {
        showSearchBox(false, false);
    }
    
    /**
     * Requires search to be enabled, because the bar's fields are null otherwise. Showing sets the
     * height hint, the visibility and the replace row, then relays out. A non-empty selection is
     * copied into the search field, which fires the modify listener and so runs a fresh search
     * from the top. Focus and select-all then let typing overwrite the old search text. Hiding
     * does not reset the search state; only the Escape handlers do.
     */
    public void showSearchBox(boolean visible, boolean showReplaceBar)
    {
        if (visible)
        {
            gdSearchContainer.heightHint = SWT.DEFAULT;
            searchContainer.setVisible(true);
            showReplaceBar(showReplaceBar);
            layout(true, true);
            
            String sel = viewer.getTextWidget().getSelectionText();
            if(!sel.isEmpty())
            {
                txtSearch.setText(sel);
            }

            txtSearch.setFocus();
            txtSearch.selectAll();
        }
        else
        {
            gdSearchContainer.heightHint = 0;
            searchContainer.setVisible(false);
            layout(true, true);
        }
    }
    
    protected void showReplaceBar(boolean visible)
    {
        if (visible)
        {
            ((GridLayout) replaceTextContainer.getParent().getLayout()).verticalSpacing = 2;
            ((GridLayout) replaceTextContainer.getParent().getLayout()).marginBottom = isMac ? 0 : 2;
            replaceTextContainer.setVisible(true);
            ((GridData) replaceTextContainer.getLayoutData()).heightHint = SWT.DEFAULT;
            replaceButtonsContainer.setVisible(true);
            gdReplaceButtons.heightHint = SWT.DEFAULT;
        }
        else
        {
            ((GridLayout) replaceTextContainer.getParent().getLayout()).verticalSpacing = 0;
            ((GridLayout) replaceTextContainer.getParent().getLayout()).marginBottom = 2;
            replaceTextContainer.setVisible(false);
            ((GridData) replaceTextContainer.getLayoutData()).heightHint = 0;
            replaceButtonsContainer.setVisible(false);
            gdReplaceButtons.heightHint = 0;
        }
    }
    
    /**
     * Returns false when search is disabled, because the container was never created in that case.
     */
    protected boolean isSearchBoxVisible()
    {
        if(isSearchEnabled())
        {
            return searchContainer.isVisible();
        }
        
        return false;
    }

    public IDocument getDocument()
    {
        return currentDocument;
    }

    private Map<Integer, Boolean> cache = new HashMap<>();
    /**
     * Scrolls the viewer so that the given line is the topmost visible one.
     */
    public void setTopIndex(int index)
    {
        viewer.setTopIndex(index);
    }

    public void format()
    {
        // Asks the viewer to run its format operation on the document.
        viewer.doOperation(SourceViewer.FORMAT);
    }

    public SourceViewer getViewer()
    {
        return viewer;
    }

    /**
     * Standalone demo: opens a shell holding a JSON editor with search, preset text and a button
     * that appends two lines to the text widget. It then runs the SWT event loop until the shell
     * is closed.
     */
    public static void main(String[] args)
    {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);

        shell.setLayout(new GridLayout(1, false));
        JsonEditor editor = new JsonEditor(shell, 0, EDITOR_FLAG_JSON | EDITOR_FLAG_ENABLE_SEARCH);
        editor.setLayoutData(new GridData(GridData.FILL_BOTH));

        IDocument doc = editor.getDocument();
        doc.set("function() () ()");

        Button btn = new Button(shell, SWT.NONE);
        btn.setText("");
        btn.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                editor.getViewer().getTextWidget().append("" + (new String(new char[] {}) + "first line\n" + new String(new char[] {}) + "second line\n"));
            }
        });

        shell.open();
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
        display.dispose();
    }

    public int getLineHeight()
    {
        // The text widget's line height in pixels, derived from its font.
        return viewer.getTextWidget().getLineHeight();
    }

    public Menu getEditorContextMenu()
    {
        return editorContextMenu;
    }

    /**
     * Start and end are character offsets in the text widget. showSelection scrolls so that the
     * new selection is visible.
     */
    public void setSelection(int start, int end)
    {
        viewer.getTextWidget().setSelection(start, end);
        viewer.getTextWidget().showSelection();
    }
}
