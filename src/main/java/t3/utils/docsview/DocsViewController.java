/*
 * Carries out document-view operations against a connection: subclasses implement the abstract
 * operations, and this class tracks background tasks per client and supplies shared tree-editing
 * and selection helpers. A client's task is recorded with registerAssociatedTask. It is either
 * dropped with removeAssociatedTask, or stopped with cancelTask, which cancels both the future and
 * the worker. monitorTask starts a thread that polls the worker and pushes its progress to the
 * client on the UI thread. addFieldPath and createField build local field trees, while
 * extractDocsAndFieldsFromItems and weedOutFields split a mixed selection into whole documents,
 * top-most fields and array indexes grouped by array.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.SerializationOption;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.syncview.SyncLocation;
import t3.utils.syncview.SyncPair;
import t3.utils.workbench.shellobjects.ShellMethodCall;

abstract public class DocsViewController {

	/**
	 * One entry per client, holding the task's future and its worker; registering again for the
	 * same client replaces the earlier pair without cancelling it.
	 */
	protected Map<DocsViewControllerCallbacks,Tuple<Future<?>,DocsViewControllerWorker>> currQueryTasks = new HashMap<DocsViewControllerCallbacks,
			Tuple<Future<?>,DocsViewControllerWorker>>();
	/**
	 * The cached pool creates threads on demand so a task starts at once, while the fixed pool
	 * runs at most five tasks together and queues the rest.
	 */
	protected ExecutorService immediateBackgroundExecutor = Executors.newCachedThreadPool(),
			pooledBackgroundExecutor = Executors.newFixedThreadPool(5); 
	
	/**
	 * Polls one worker on its own thread and forwards its counts to the client through
	 * asyncExecOnUiThread, stopping once the worker reports finished, the future is done or
	 * cancelled, or the thread is interrupted.
	 */
	private class WorkerProgressMonitor implements Runnable {
		
		private final DocsViewControllerWorker worker;
		private final Future<?> task;
		private final DocsViewControllerCallbacks client;

		WorkerProgressMonitor(DocsViewControllerCallbacks client, DocsViewControllerWorker worker, Future<?> task) {
			this.worker = worker;
			this.task = task;
			this.client = client;
		}
		
		@Override
		public void run() {
			Logger.debug("Worker progress monitor thread started: client=" + client + " worker=" + worker);
			try {
				// The first poll comes after 250 ms and later ones every 500 ms, so a task that
				// ends within 250 ms never posts a progress update.
				Thread.sleep(250);
				while (!Thread.currentThread().isInterrupted() && !worker.hasFinished() &&
						!task.isCancelled() && !task.isDone()) {
					// Until the worker has started, nothing is posted, but polling goes on.
					if (worker.hasStarted()) {
						// The counts are read here on the monitor thread and captured as finals,
						// so the UI-thread Runnable shows the values of this poll even if it runs
						// later.
						final long completed = worker.getProgressCount();
						final long target = worker.getProgressTarget();
						client.asyncExecOnUiThread(new Runnable() {
							@Override
							public void run() {
								client.updateProgress(completed, target);
							}
						});
					}
					Thread.sleep(500);
				}
			} catch (InterruptedException ie) {
				// sleep clears the interrupt flag when it throws, so it is set again; the monitor
				// then logs and ends.
				Thread.currentThread().interrupt();
			} catch (Exception ex) {
			}
			Logger.debug("Worker progress monitor thread terminated: client=" + client + " worker=" + worker);
		}
	}
	
	/**
	 * Does not cancel or monitor the task; pair it with monitorTask for progress and with
	 * removeAssociatedTask or cancelTask to clear the entry.
	 */
	public void registerAssociatedTask(DocsViewControllerCallbacks client, Future<?> task, DocsViewControllerWorker worker) {
		currQueryTasks.put(client, new Tuple<Future<?>,DocsViewControllerWorker>(task, worker));
	}

	/**
	 * Only forgets the entry; the future and the worker are left running, unlike cancelTask.
	 */
	public void removeAssociatedTask(DocsViewControllerCallbacks client) {
		Tuple<Future<?>,DocsViewControllerWorker> asocTask = currQueryTasks.remove(client);
		if (asocTask == null) {
			Logger.debug("No associated task for " + client);
			return;
		}

		Logger.debug("Task removed for " + client);
	}

	public void cancelTask(DocsViewControllerCallbacks client) {
		// The entry is removed before cancelling, so a second call for the same client finds
		// nothing and returns.
		Tuple<Future<?>,DocsViewControllerWorker> task = currQueryTasks.remove(client);
		if (task == null) {
			return;
		}
		
		try {
			// cancel(true) interrupts the thread running the task; any exception is ignored so the
			// worker below is still told to cancel.
			task.first.cancel(true);
		} catch (Exception ex) {}
		// The worker is cancelled separately from the future, so work that checks its own cancel
		// state stops as well as work that reacts to interrupts.
		task.second.cancel();
		Logger.debug("task cancelled: " + client);
	}

	/**
	 * Each call starts a new unpooled thread that shutDown does not reach; it ends by itself when
	 * the worker finishes or the future is done or cancelled.
	 */
	public void monitorTask(DocsViewControllerCallbacks client, DocsViewControllerWorker worker, Future<?> task) {
		WorkerProgressMonitor monitor = new WorkerProgressMonitor(client, worker, task);
		Thread t = new Thread(monitor);
		t.setName("Worker Progress Monitor");
		t.start();
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones, whose futures are cancelled so
	 * their monitors end. The executors cannot take new tasks after this.
	 */
	public void shutDown() {
		// A cached pool hands each task straight to a thread and keeps no queue, so there are no
		// dropped tasks here to cancel.
		immediateBackgroundExecutor.shutdownNow();
		for (Runnable dropped : pooledBackgroundExecutor.shutdownNow()) {
			if (dropped instanceof Future) {
				((Future<?>) dropped).cancel(false);
			}
		}
	}
	
	abstract public boolean updateFieldValue(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
			Field field, FieldType type, Object value);

	abstract public boolean updateFieldName(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
			Field field, String newName);

	abstract public boolean renameField(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
			Field field, String query, String newName, MultiOption options);

	public abstract boolean refreshDocument(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, Document doc, Object projection);

	public abstract boolean refreshCollectionStats(Connection connection,
		String dbName, String collName, DocsViewControllerCallbacks client);
	
	public abstract boolean refreshDatabaseStats(Connection connection, String dbName, DocsViewControllerCallbacks client);

	public abstract boolean refreshAllCollectionStats(Connection connection, String dbName, DocsViewControllerCallbacks client);

	public abstract boolean refreshCurrentOps(Connection connection, String dbName, DocsViewControllerCallbacks client,
			int minRunningSecs, int maxOps, boolean includeSystemOps);
	
	public abstract boolean killOperation(Connection connection, String dbName, DocsViewControllerCallbacks client, Document op);

	public abstract boolean refreshServerBuildInfo(Connection connection, DocsViewControllerCallbacks client);

	public abstract boolean refreshServerStatus(Connection connection, DocsViewControllerCallbacks client);

	public abstract boolean refreshIndexProperties(Connection connection,
			String dbName, String collName, String indexName, DocsViewControllerCallbacks client);

	abstract public boolean addDocument(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String json) throws JsonParseException;

	public abstract boolean deleteDocument(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, Document doc);

	abstract public boolean editValue(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
			Field field, String query, Object value, MultiOption options);

	abstract public String addKey(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
			ObjectField parent, String query, FieldType type, String keyName, Object value, MultiOption options);

	abstract public boolean addNewValue(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
			Field root, List<Field> fieldPath, int pathOffset, Field field, MultiOption options, String query,
			Function<Field, Boolean> confirmOverwrite);
	
	/**
	 * Walks from root through the names of fieldPath from pathOffset onward, creating missing
	 * objects, then adds a copy of field to the last object. For example, root {a: 5} with path
	 * [a, b] and offset 0 finds a, replaces it with an empty object a, creates b inside it and
	 * adds the copy there, giving {a: {b: {field}}}, so the old value 5 is lost.
	 */
	protected static boolean addFieldPath(Field root, List<Field> fieldPath, int pathOffset, Field field) {
		Field curr = root;
		int sz = fieldPath.size();
		int offset = pathOffset;
		while (true) {
			// A non-object met on the path is swapped in its parent for an empty object of the
			// same name; with no parent, or a parent that is neither object nor array, the walk
			// stops with false and objects already created stay in the tree.
			if (!(curr instanceof ObjectField)) {
				ObjectField replField = new ObjectField(curr.getName());
				Field parent = curr.getParent();
				if (parent == null) {
					return false;
				}
				if (parent instanceof ObjectField) {
					((ObjectField)parent).replaceField(curr, replField);
				} else if (parent instanceof ArrayField) {
					((ArrayField)parent).replaceElement(curr, replField);
				} else {
					return false;
				}
				curr = replField;
			}
			
			// The end test comes after the object check, so when the loop exits curr is an
			// ObjectField and the cast below holds.
			if (offset >= sz) {
				break;
			}
			
			ObjectField currObjectField = (ObjectField)curr;
			Field pathField = fieldPath.get(offset);
			// Only the name of each path field is used; its type and value are not consulted.
			Field next = currObjectField.getField(pathField.getName());
			if (next == null) {
				next = new ObjectField(pathField.getName());
				currObjectField.addField(next);
			}
			curr = next;			
			++offset;
		}
		
		// The field itself is not inserted but rebuilt from its name, type and value, so an array
		// or object field arrives empty, without its children.
		Field newField = createField(field.getName(), field.getType(), field.getValue());
		((ObjectField)curr).addField(newField);
		return true;
	}
	
	/**
	 * ARRAY and OBJECT give empty containers and ignore fieldValue; every other type gets a plain
	 * Field holding the value.
	 */
	protected static Field createField(String fieldName, FieldType type, Object fieldValue) {
		switch (type) {
		case ARRAY:
			return new ArrayField(fieldName);
		case OBJECT:
			return new ObjectField(fieldName);
		default: {
				Field field = new Field(fieldName, type);
				field.setValue(fieldValue);
				return field;
			}
		}
	}

	public abstract boolean removeField(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, Field field, boolean fromAllDocuments);

	public abstract boolean removeMultipleItems(Connection connection, String dbName,
			String collName, DocsViewControllerCallbacks client, Function<Triple<Integer,Integer,Integer>,Boolean> confirm, List<Field> items);
	
	public abstract void removeAll(Connection connection, String dbName, String collName,
			String query, AsyncUiExecutor executor, Function<String,?> onSuccess, Function<String,?> onFailure) throws JsonParseException;

	public abstract void updateAll(Connection connection, String dbName, String collName,
			String query, String update, boolean upsert, boolean multi,
			AsyncUiExecutor executor, Function<String, ?> onSuccess, Function<String, ?> onFailure) throws JsonParseException;

	abstract public String copySelectedFieldToClipboard(DocsViewControllerCallbacks client, Field field, boolean valueOnly);

	abstract public String copyMultipleItemsToClipboard(DocsViewControllerCallbacks client, List<Field> items);

	abstract public void exportSelectedDocumentsToClipboard(DocsViewControllerCallbacks client, List<Field> items,
			ExportFormat format, Object options, boolean prettyPrint, Shell shell);

	abstract public boolean addElement(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
		ArrayField array, FieldType type, Object value);

	public abstract boolean removeElement(Connection connection, String dbName, String collName,
			 DocsViewControllerCallbacks client, ArrayField array, boolean isLast);

	abstract public boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
		ArrayField array, String key);
	
	abstract public boolean updateFromJson(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
		Document doc, String json) throws JsonParseException;

	abstract public void retrieveDocuments(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String query, String projection, String sort, int skip, int limit) throws JsonParseException;

	abstract public void retrieveDocuments(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, List<ShellMethodCall> calls, int skip, int limit) throws Exception;
	
	abstract public void retrieveOne(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String query, String projection) throws JsonParseException;

	abstract public void getDocument(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, Object id, Function<Tuple<Document,String>, Void> onResult);
	
	abstract public void getDocumentCount(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String query, String projection, String sort) throws JsonParseException;

	abstract public void explain(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String query, String projection, String sort, int skip, int limit) throws JsonParseException;

	abstract public void exportDocumentsToFile(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String fileName, ExportFormat format, Object options,
			String query, String projection, String sort, int skip, int limit) throws JsonParseException;

	abstract public void exportSelectedDocumentsToFile(List<Field> items,
			DocsViewControllerCallbacks client, String fileName, ExportFormat format, Object options);

	abstract public void exportDocumentsToCollection(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String query, String projection, String sort, int skip, int limit,
			Connection targetConnection, String targetDbName, String targetCollName,
			boolean overwrite, DocumentInsertionMode mode, ConnectionManager connManager, boolean stopOnError) throws JsonParseException;

	abstract public void exportSelectedDocumentsToCollection(List<Field> items, DocsViewControllerCallbacks client,
			Connection targetConnection, String targetDbName, String targetCollName,
			DocumentInsertionMode mode, ConnectionManager connManager);
	
	abstract public void exportDocumentsToClipboard(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, ExportFormat format, Object options,
			String query, String projection, String sort, int skip, int limit, Shell shell) throws JsonParseException;

	abstract public void importDocumentsFromJsonFile(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, String fileName, DocumentInsertionMode mode);

	abstract public void validateJsonFile(String fileName, DocsViewControllerCallbacks client);

	abstract public boolean importDocumentsFromClipboard(Connection connection, String dbName, String collName,
			String jsonDocs, DocsViewControllerCallbacks client, ExportFormat format, DocumentInsertionMode mode);

	abstract public void importDocumentsFromCollection(Connection connection, String dbName, String collName,
			DocsViewControllerCallbacks client, Connection sourceConnection, String sourceDbName, String sourceCollName,
			DocumentInsertionMode mode, ConnectionManager connManager);

	abstract public CellEditorProvider getCellEditorProvider();

	abstract public boolean validateJson(String json) throws JsonParseException;

	abstract public String serializeFieldToJson(Field field, SerializationOption option);

	/**
	 * Fills the caller's selectedDocs with the items that are whole documents and
	 * selectedFieldsAndElements with, for each other document, its pruned fields and array
	 * indexes; counters receive document count, field-plus-element count and count of documents
	 * needing field removal.
	 */
	protected void extractDocsAndFieldsFromItems(List<Field> items, LinkedHashSet<Document> selectedDocs,
			LinkedHashMap<Document,Tuple<List<Field>,Map<ArrayField,List<Integer>>>> selectedFieldsAndElements,
			Triple<Integer,Integer,Integer> counters) {

		// Find selected documents and all selected fields. Selected fields will not be part of selected
		// documents set
		LinkedHashMap<Document,List<Field>> selectedFields = new LinkedHashMap<Document,List<Field>>();
		for (Field item: items) {
			if (item instanceof Document) {
				selectedDocs.add((Document)item);
			} else {
				// A field with no document root is left out of every result.
				Document doc = item.getDocRoot();
				if (doc != null) {
					List<Field> docFields = selectedFields.get(doc);
					if (docFields == null) {
						docFields = new ArrayList<Field>();
						selectedFields.put(doc, docFields);
					}
					docFields.add(item);
				}
			}
		}
		
		// Fields inside a document that is itself selected are dropped, since removing the whole
		// document covers them.
		for (Document doc: selectedDocs) {
			selectedFields.remove(doc);
		}
		int nDelFields = 0;
		// Go through selected fields and weed out any fields that is part of the others
		for (Document doc: selectedFields.keySet()) {
			Tuple<List<Field>,Map<ArrayField,List<Integer>>> prunedFields = weedOutFields(selectedFields.get(doc));
			if (prunedFields != null) {
				selectedFieldsAndElements.put(doc, prunedFields);
				// Each top-level field and each array index counts once; for example, fields x and
				// y plus elements 0 and 2 of one array add 4.
				nDelFields += prunedFields.first.size();
				for (ArrayField array: prunedFields.second.keySet()) {
					nDelFields += prunedFields.second.get(array).size();
				}
			}
		}
		int nDelDocs = selectedDocs.size();
		int nFieldRemovalDocs = selectedFieldsAndElements.size();
		
		// counters may be null when the caller only needs the filled collections.
		if (counters != null) {
			counters.first = nDelDocs;
			counters.second = nDelFields;
			counters.third = nFieldRemovalDocs;
		}		
	}

	/**
	 * Collects the document root of each non-null item in first-seen order without duplicates;
	 * items with no root are skipped.
	 */
	protected LinkedHashSet<Document> extractSelectedDocuments(List<Field> items) {
		LinkedHashSet<Document> selectedDocs = new LinkedHashSet<Document>();
		for (Field field: items) {
			if (field == null) {
				continue;
			}
			Document doc = field.getDocRoot();
			if (doc != null && !selectedDocs.contains(doc)) {
				selectedDocs.add(doc);
			}
		}
		return selectedDocs;
	}
	
	/**
	 * First drops any field that has an ancestor in the same list, then moves array elements out
	 * into a map from array to element indexes. For example, [a, a.b, arr[1], arr[3]] gives fields
	 * [a] and {arr: [1, 3]}.
	 */
	protected Tuple<List<Field>,Map<ArrayField,List<Integer>>> weedOutFields(List<Field> fields) {
		List<Field> prunedFieldList = new ArrayList<Field>();
		for (Field field: fields) {
			boolean weedOut = false;
			for (Field potentialAncestor: fields) {
				if (field.hasAncestor(potentialAncestor)) {
					weedOut = true;
					break;
				}
			}
			if (!weedOut) {
				prunedFieldList.add(field);
			}
		}

		// Separate out array elements and group by arrays
		Map<ArrayField,List<Integer>> toBeRemovedElements = new HashMap<ArrayField,List<Integer>>();
		int i = 0;
		// i only advances when the item stays, because remove shifts the later items down into
		// slot i.
		while (i < prunedFieldList.size()) {
			Field field = prunedFieldList.get(i);
			
			if (field.isArrayElement()) {
				prunedFieldList.remove(i);
				// An element whose parent is not an ArrayField is removed from the list and
				// recorded nowhere.
				if (!(field.getParent() instanceof ArrayField)) {
					continue;
				}
				
				ArrayField array = (ArrayField)field.getParent();
				List<Integer> removalList = toBeRemovedElements.get(array);
				if (removalList == null) {
					removalList = new ArrayList<Integer>();
					toBeRemovedElements.put(array, removalList);
				}
				// Element names are parsed as indexes; a non-numeric name is skipped, which can
				// leave an array mapped to an empty list.
				try {
					int index = Integer.parseInt(field.getName());
					removalList.add(index);
				} catch (NumberFormatException ex) {}
			} else {
				++i;				
			}
		}

		return new Tuple<List<Field>,Map<ArrayField,List<Integer>>>(prunedFieldList, toBeRemovedElements);
	}
	
	abstract public void syncDocumentsTo(List<SyncPair> docPairs, List<Object> ids, SyncLocation location, boolean statsOnly,
			Connection sourceConnection, String sourceDbName, String sourceCollName,
			Connection targetConnection, String targetDbName, String targetCollName,
			DocsViewControllerCallbacks client, boolean dryRun, boolean stopOnError);

	abstract public void syncFieldTo(Field field,  SyncLocation location, Object id,
			Connection sourceConnection, String sourceDbName, String sourceCollName,
		Connection targetConnection, String targetDbName, String targetCollName,
		DocsViewControllerCallbacks client, boolean dryRun);

	abstract public void syncArrayElementsTo(List<Field> elements, SyncLocation location, Object id,
			Connection sourceConnection, String sourceDbName, String sourceCollName,
			Connection targetConnection, String targetDbName, String targetCollName,
			DocsViewControllerCallbacks client, boolean dryRun);
	
}
