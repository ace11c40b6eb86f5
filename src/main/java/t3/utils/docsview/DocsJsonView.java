/*
 * Shows a container's documents as read-only JSON text and maps the text selection back to those
 * documents. showDocuments serializes each document in the current export format and records its
 * start offset in docStartPos and its start and length in docRegions. The selection methods look
 * up caret offsets in docStartPos with floor and higher entry searches. Key presses, selection
 * changes and clicks are forwarded to the DocsView.ActionHandler controller. Both maps are rebuilt
 * on each showDocuments call, so offsets hold only for the text that was set last.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.Tuple;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportFormat;

public class DocsJsonView extends Composite
{
	private JsonEditor jsonEditor;
	/**
	 * Holds the last text so that assignContent can apply it whenever the editor document exists.
	 */
	private String contentCache;
	
	private IDocument document;
	
	private ExportFormat jsonFormat = ExportFormat.JSON_MONGO_SHELL;
	protected final DocsView.ActionHandler controller;
	protected DBValueConverter valueConverter;
	
	/**
	 * Maps start offset to document. It is a TreeMap so that floorEntry can find the document
	 * containing any offset.
	 */
	protected TreeMap<Integer, Document> docStartPos = new TreeMap<>();
	/**
	 * Maps each document to its start offset and text length, without the trailing newline.
	 * Lookups rely on Document's equals and hashCode.
	 */
	protected HashMap<Document, Tuple<Integer, Integer>> docRegions = new HashMap<>();
	
	public DocsJsonView(Composite parent, int style, final DocsView.ActionHandler controller, DBValueConverter valueConverter)
	{
		super(parent, style);
		
		this.controller = controller;		
		this.valueConverter = valueConverter;
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
				
		jsonEditor = new JsonEditor(this, SWT.NONE, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH | JsonEditor.EDITOR_FLAG_DISABLE_EDIT);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		jsonEditor.setLayoutData(gridData);
		
		document = jsonEditor.getDocument();
		// contentCache is still null at this point, so no text is set until setContent runs.
		assignContent();
		
		jsonEditor.getViewer().getTextWidget().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {

				// MOD1 is Ctrl, or Command on Mac. With Alt, the keys 1, 2 and 3 switch views.
				// Setting doit to false stops the text widget from also handling the key.
				if (e.keyCode == '1' && (e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.ALT) > 0) {
					e.doit = false;
					controller.activateTreeView();
					
				} else if (e.keyCode == '2' && (e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.ALT) > 0)	{
					e.doit = false;
					controller.activateTableView();
					
				} else if (e.keyCode == '3' && (e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.ALT) > 0)	{
					e.doit = false;
					controller.activateJsonView();
					
				} else if (e.keyCode == 'j' && (e.stateMask & SWT.MOD1) > 0 )	{
					e.doit = false;
					if (!isMultiSelection()) {
						editJson();					
					}
					
				} else if (e.keyCode == 'u' && (e.stateMask & SWT.MOD1) > 0 )	{
					e.doit = false;
					controller.showUpdateDialog(false);

				} else if (e.keyCode == 'v' && (e.stateMask & SWT.MOD1) > 0)	{
					// Paste goes to the controller, because the editor itself is read-only.
					e.doit = false;
					controller.pasteDocuments();
					
				} else if (e.keyCode == SWT.F8) {				
					e.doit = false;
					controller.showRemoveDialog(false);
					
				} else if (e.keyCode == SWT.DEL) {
					e.doit = false;
					// Delete picks removal of several documents or deletion of one, following the
					// same selection rule as isMultiSelection.
					if (isMultiSelection()) {
						controller.removeMultipleItems();
					} else {
						controller.deleteDocument();
					}
					
				}
				
			}
		});
		
		jsonEditor.getViewer().getTextWidget().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.selectionChanged();				
			}
		});
		
		jsonEditor.getViewer().getTextWidget().addMouseListener(new MouseAdapter()
		{
			public void mouseDown(MouseEvent e) {
				controller.selectionChanged();
			}			
		});

	}
	
	public Menu getContextMenu()
	{
		return jsonEditor.getEditorContextMenu();
	}
	
	private void setContent(String content)
	{
		contentCache = content;
		assignContent();
	}
	
	private void assignContent()
	{
		if (document != null && contentCache != null) {
			document.set(contentCache);
		}
	}
	
	public void registerFocusListener(FocusListener listener)
	{
		StyledText textWidget = jsonEditor.getViewer().getTextWidget();

		if (textWidget != null && !textWidget.isDisposed()) {
			textWidget.addFocusListener(listener);
		}		
	}
	
	public JsonEditor getJsonEditor()
	{
		return jsonEditor;
	}
	
	public void showDocuments(DocsContainer docs, boolean retainTopLine)
	{
		StringBuilder json = new StringBuilder();
		int index = 0;
		
		docStartPos.clear();
		docRegions.clear();
		// With two documents of 10 and 20 characters, the first starts at 0 with region (0,10), a
		// newline follows at offset 10, and the second starts at 11 with region (11,20); index
		// then ends at 32.
		for (Document doc: docs.getDocuments()) {
			DBValueSerializer.Result jsonResult = valueConverter.getSerializer(jsonFormat).serialize(doc);				
			json.append(jsonResult.text);
			docStartPos.put(index, doc);
			docRegions.put(doc, new Tuple<>(index, jsonResult.text.length()));
			json.append('\n');
			index += jsonResult.text.length() + 1;
		}
		// The top line is read before setContent replaces the text, so the previous scroll
		// position can be restored afterwards.
		int topIndex = jsonEditor.getViewer().getTopIndex();
		
		setContent(json.toString());
		if (retainTopLine) {			
			jsonEditor.getViewer().setTopIndex(topIndex);
		}
	}
	
	public void setJsonFormat(ExportFormat jsonFormat)
	{
		// Takes effect only on the next showDocuments call; the current text is not re-rendered.
		this.jsonFormat = jsonFormat;
	}
	
	public Document getSelectedDocument()
	{
		Point sel = jsonEditor.getViewer().getTextWidget().getSelection();
		
		// Picks the document with the greatest start that is not past the selection start. With
		// starts 0 and 11, offset 10 (the newline) gives the first document and offset 11 gives
		// the second. The result is null only when no documents are shown, because the first key
		// is 0.
		Map.Entry<Integer, Document> entry = docStartPos.floorEntry(sel.x);
		if (entry == null) {
			return null;
		}
		
		return entry.getValue();
	}
	
	public List<Document> getSelectedDocuments()
	{
		List<Document> selDocs = new ArrayList<>();
		
		Point sel = jsonEditor.getViewer().getTextWidget().getSelection();
		
		// With starts 0 and 11, a selection from 5 to 11 yields only the first document, while a
		// selection from 5 to 12 yields both.
		Map.Entry<Integer, Document> entry = docStartPos.floorEntry(sel.x);
		// getSelection gives start and end, so this collects every document starting before the
		// end; a caret counts as the one character after it, like getSelectedDocument.
		while (entry != null && entry.getKey() < Math.max(sel.y, sel.x + 1)) {
			selDocs.add(entry.getValue());
			entry = docStartPos.higherEntry(entry.getKey());
		}
				
		return selDocs;
	}
	
	public List<Field> getSelectedFields()
	{
		List<Field> selFields = new ArrayList<>();

		for (Document doc : getSelectedDocuments()) {
			// Each selected document is returned as a top-level field.
			selFields.add(doc);
		}

		return selFields;
	}
	
	public int getSelectionCount()
	{
		// A caret with no selected text still counts as one document whenever any documents are
		// shown.
		return getSelectedDocuments().size();
	}

	public boolean isMultiSelection()
	{
		// The same rule as getSelectedDocuments: a selection ending exactly at the next document's
		// start covers one document.
		return getSelectedDocuments().size() > 1;
	}

	
	DocsView.MenuItemStates determineMenuItemStates() {
		DocsView.MenuItemStates states = new DocsView.MenuItemStates();
	
		boolean isMultiSel = isMultiSelection();

		// Refreshing one document and copying a value are always off in this view. Export needs at
		// least one document shown.
		states.mnCollectionExportDocs = !docStartPos.isEmpty();
		states.mnCollectionRefresh = true;
		states.mnCollectionAddDoc = true;

		states.mnCollectionRefreshDoc = false;
		states.mnCollectionCopyValue = false;
		
		if (isMultiSel) {
			states.mnCollectionRemoveMultiple = true;
		} else {			
			Document selectedDoc = getSelectedDocument();
			// Delete and Edit JSON are enabled only when one document lies under the selection.
			if (selectedDoc != null) { 				
				states.mnCollectionDeleteDoc = true;
				states.mnCollectionEditJSON = true;
			}
		}

		return states;
	}
	
	void documentRefreshed(DocsContainer docsContainer, Document refreshedDoc) {
		// The refreshed document is not used; the whole container is re-rendered and the top line
		// is kept.
		showDocuments(docsContainer, true);
	}
	
	private void editJson()
	{
		Document doc = getSelectedDocument();
		if (doc == null) {
			return;
		}
		
		Tuple<Integer, Integer> region = docRegions.get(doc);
		if (region == null) {
			return;
		}
		
		int docStart = region.first;
		
		// getSelectedRange returns an offset and a length, unlike the widget's start and end. The
		// next lines turn it into offsets relative to the document start and clamp them at 0. For
		// example, a document starting at 11 with the selection at 15 and length 4 gives 4 to 8.
		Point sel =jsonEditor.getViewer().getSelectedRange(); 
		int selStart = Math.max(sel.x - docStart, 0); 
		int selEnd = Math.max(sel.x + sel.y - docStart, 0);
		
		controller.editDocumentJson(selStart, selEnd);
	}
	
	public void revealDocument(Document doc)
	{
		Tuple<Integer, Integer> region = docRegions.get(doc);
		if (region == null) {
			return;
		}
		// Scrolls the viewer so that the document's text, without its trailing newline, is
		// visible.
		jsonEditor.getViewer().revealRange(region.first, region.second);
	}
	

}
