/*
 * Lets a documents view receive the controller's results: field changes and failures, operation
 * outcomes, refreshed documents, query results, progress and messages, plus access to the view's
 * containers. As an AsyncUiExecutor it also runs work on the UI thread, which the progress monitor
 * uses to call updateProgress.
 */
package t3.utils.docsview;

import t3.utils.QueryResult;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

public interface DocsViewControllerCallbacks extends AsyncUiExecutor {

	public enum FieldChangeType {
		FIELD_REMOVED,
		VALUE_EDITED,
		FIELD_RENAMED,
		KEY_ADDED,
		NEW_VALUE_ADDED,
		ELEMENT_REMOVED,
		ELEMENT_ADDED
	}
	
	boolean isDisposed();

	void removeField(Field field);

	void fieldChanged(Field field, FieldChangeType changeType);
	
	void fieldValueUpdated(Field field);

	void fieldValueUpdateFailed(Field field, Object value, String message);
	
	void fieldNameUpdateFailed(Field field, String oldName, String message);

	void operationDone();

	void operationDone(String title, String message);

	void operationFailed(String title, String message);
	
	void refreshDocument(Document doc);
	
	void refresh();
	
	void updateProgress(long completed, long target);
	
	void documentRefreshed(Document oldDoc, Document newDoc);

	void showResult(QueryResult result, boolean append);
	
	void docsContainerChanged(Document doc);

	DocsContainer getContainer();

	SyncViewContainer getSyncViewContainer();
	
	int incLastDocIndex();
	
	void showErrorMessage(String title, String message);
	
	void showInfoMessage(String title, String message);

	/**
	 * The default does nothing, so only views that show status messages override it.
	 */
	public default void updateStatus(String statusMsg, int statusMsgIndex) {};
	
}
