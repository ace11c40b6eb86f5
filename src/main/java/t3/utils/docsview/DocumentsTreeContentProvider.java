/*
 * Feeds a JFace tree viewer from the document model: containers give documents, documents and
 * object fields give their fields, and arrays give their elements. When isSortKeys is set, fields
 * come from the sorted getters. An unpopulated document shows a single "loading..." child until
 * its fields arrive.
 */
package t3.utils.docsview;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

public class DocumentsTreeContentProvider implements ITreeContentProvider {
	
	/**
	 * Switched by setSortKeys and read on each getChildren call, so it applies the next time the
	 * viewer asks for children.
	 */
	private boolean isSortKeys = false; 

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Document) {
			Document doc = (Document)parentElement;
			if (doc.isPopulated()) {
				if (isSortKeys) {
					return doc.getFieldsSorted();
				} else {
					return doc.getFields().toArray();
				}
			} else {
				// The placeholder string lets an unloaded document still expand and show that it
				// is loading.
				return new String [] { "loading..."};
			}
		} else if (parentElement instanceof ObjectField) {
			ObjectField objField = (ObjectField)parentElement;
			if (isSortKeys) {
				return objField.getFieldsSorted();
			} else {
				return objField.getFields().toArray();
			}
		} else if (parentElement instanceof ArrayField) {
			return ((ArrayField)parentElement).getElements().toArray();
		} else if (parentElement instanceof DocsContainer) {
			return ((DocsContainer)parentElement).getDocuments().toArray();
		}

		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Field) {
			Field parent = ((Field)element).getParent();
			// A field whose parent is an ArrayDocument reports no parent, matching getElements,
			// which shows that document's array as a root.
			return (parent instanceof ArrayDocument) ? null : parent;
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof Document) {
			// Documents always report children, even unpopulated ones, so they can be expanded and
			// show the placeholder.
			return true;
		} else if (element instanceof Field) {
			return ((Field)element).hasChildren();
		} else if (element instanceof DocsContainer) {
			return ((DocsContainer)element).getDocuments().size() > 0;
		}

		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof DocsContainer) {
			DocsContainer docsContainer = (DocsContainer)inputElement;
			// A container whose first document is an ArrayDocument is shown as that document's
			// array alone, not as a list of documents.
			if (docsContainer.getDocument(0) instanceof ArrayDocument) {
				return new Object[] {((ArrayDocument)docsContainer.getDocument(0)).getArray()};
			}
			else {
				return docsContainer.getDocuments().toArray();
			}
		} else if (inputElement instanceof ArrayList) {
			return ((ArrayList<?>)inputElement).toArray();
		} else if (inputElement instanceof Document[]) {
			return (Document[])inputElement;
		} else if (inputElement instanceof Field[]) {
			return (Field[])inputElement;
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public boolean isSortKeys() {
		return isSortKeys;
	}

	public void setSortKeys(boolean isSortFields) {
		this.isSortKeys = isSortFields;
	}
}
