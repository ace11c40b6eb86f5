package t3.utils.docsview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.widgets.Shell;

import t3.utils.FakeDBValueConverter;
import t3.utils.QueryResult;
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

/**
 * The calling application's controller, played in memory: records every call (method name and
 * arguments), returns "started" for the boolean methods, and answers queries, document fetches,
 * value and name updates and copies through the callbacks on the UI thread, from the documents
 * in {@link #documents} (the "collection"). The other operations that start end through the
 * callbacks too (field changes, removals, refreshes, update/remove by query, counts, exports; an
 * explain shows an explain result), so the view is not left busy. The methods taking JSON, once recorded, throw the next of {@link #parseErrors}, if any.
 */
public class FakeDocsViewController extends DocsViewController {

    /**
     * One recorded invocation. args is a fixed-size list view over the varargs array, so its
     * positions follow the overridden method's parameter order, and tests compare index ranges of
     * it with subList.
     */
    public static class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            // List.toString brackets the arguments, so a call prints as the method name followed
            // by something like "[a, b]", which is readable in assertion failure messages.
            return method + args;
        }
    }

    /**
     * Calls in invocation order, including those made while started is false; nothing here ever
     * clears it.
     */
    public final List<Call> calls = new ArrayList<>();
    /** The collection that queries and document fetches read. */
    public final List<Document> documents = new ArrayList<>();
    /** What the boolean ("started") methods return. */
    public boolean started = true;
    /** False leaves every operation running (no answer through the callbacks). */
    public boolean answer = true;
    /**
     * Null until a test assigns it; getCellEditorProvider returns the field exactly as it stands.
     */
    public CellEditorProvider cellEditorProvider = null;
    /** Thrown, one per call, by the methods that take JSON. */
    public final Deque<JsonParseException> parseErrors = new ArrayDeque<>();
    /** When set, value and name updates fail with this message. */
    public String failure = null;

    /**
     * The call is stored before the flag is read, so an operation that reports "not started" is
     * still visible in calls.
     */
    private boolean record(String method, Object... args) {
        calls.add(new Call(method, args));
        return started;
    }

    /** The last call of the method, or null. */
    public Call last(String method) {
        // Scanning from the end returns the newest of repeated calls; with two recorded
        // removeElement calls, the second one is returned.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals(method)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /**
     * When answer is false the runnable is dropped rather than deferred, so no later change of the
     * flag delivers it; when true it runs only after the test lets the UI thread process its
     * queue.
     */
    private void later(DocsViewControllerCallbacks client, Runnable answerRunnable) {
        if (answer) {
            client.asyncExecOnUiThread(answerRunnable);
        }
    }

    /** Records the call and, if started, reports the change and the end of the operation. */
    private boolean change(DocsViewControllerCallbacks client, Field field, DocsViewControllerCallbacks.FieldChangeType type,
            String method, Object... args) {
        // Nothing is scheduled when started is false, so a refused operation produces neither
        // fieldChanged nor operationDone.
        if (record(method, args)) {
            later(client, () -> {
                client.fieldChanged(field, type);
                client.operationDone();
            });
        }
        return started;
    }

    /** Records the call and, if started, ends the operation. */
    private boolean done(DocsViewControllerCallbacks client, String method, Object... args) {
        if (record(method, args)) {
            later(client, client::operationDone);
        }
        return started;
    }

    /**
     * poll removes the head, so each queued error is consumed by exactly one JSON-taking call and
     * later calls proceed normally; an empty deque throws nothing.
     */
    private void throwParseError() throws JsonParseException {
        if (!parseErrors.isEmpty()) {
            throw parseErrors.poll();
        }
    }

    /** Answers a query with the page [skip, skip+limit) of the collection; skip -1 is the last page. */
    private void answerQuery(DocsViewControllerCallbacks client, int skip, int limit) {
        // A non-positive limit falls back to a page of 50. With 120 documents, skip -1 and limit 0
        // give lim 50 and from 70, so documents 70 to 119 are shown; any other negative skip is
        // clamped to 0.
        final int lim = limit <= 0 ? 50 : limit;
        final int from = skip == -1 ? Math.max(documents.size() - lim, 0) : Math.max(skip, 0);
        // from and lim are fixed at call time, but documents is read only when the runnable runs,
        // so edits made to the collection in between change both the page contents and the total
        // count.
        later(client, () -> {
            // The result carries the query text "{}" with null projection and sort, and its
            // hasProjection override always answers false.
            QueryResult result = new QueryResult("{}", null, null) {
                @Override
                public boolean hasProjection() {
                    return false;
                }
            };
            result.setFrom(from);
            result.setLimit(lim);
            result.setTotalCount(documents.size());
            // Bounded by both the collection size and the page end; when from is at or past the
            // size the page is empty, yet the total count is still reported.
            for (int i = from; i < documents.size() && i < from + lim; i++) {
                result.addDocument(documents.get(i));
            }
            client.showResult(result, true);
            client.operationDone();
        });
    }

    @Override
    public boolean updateFieldValue(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Field field, FieldType type, Object value) {
        // The old value is captured before anything runs so that a failure can hand it back; the
        // new value is applied only inside the runnable, so with answer false the field keeps its
        // old value.
        Object oldValue = field.getValue();
        // Unlike change and done, this answer is scheduled before record and whatever started is,
        // so a "not started" update is still answered.
        later(client, () -> {
            // failure is read when the runnable runs, not at call time, so setting it after the
            // call but before the UI queue drains still makes the update fail.
            if (failure != null) {
                client.fieldValueUpdateFailed(field, oldValue, failure);
                return;
            }
            field.setValue(value);
            client.fieldValueUpdated(field);
            client.operationDone();
        });
        return record("updateFieldValue", connection, dbName, collName, client, field, type, value);
    }

    @Override
    public boolean updateFieldName(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Field field, String newName) {
        String oldName = field.getName();
        // The rename is applied at once and synchronously, before any answer; on failure the
        // callback only receives oldName, and the fake itself never puts the old name back.
        field.setName(newName);
        later(client, () -> {
            if (failure != null) {
                client.fieldNameUpdateFailed(field, oldName, failure);
                return;
            }
            client.fieldChanged(field, DocsViewControllerCallbacks.FieldChangeType.FIELD_RENAMED);
            client.operationDone();
        });
        return record("updateFieldName", connection, dbName, collName, client, field, newName);
    }

    @Override
    public boolean renameField(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Field field, String query, String newName, MultiOption options) {
        // Reports FIELD_RENAMED on the renamed field itself; query, newName and options are only
        // recorded.
        return change(client, field, DocsViewControllerCallbacks.FieldChangeType.FIELD_RENAMED,
                "renameField", connection, dbName, collName, client, field, query, newName, options);
    }

    @Override
    public boolean refreshDocument(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Document doc, Object projection) {
        return done(client, "refreshDocument", connection, dbName, collName, client, doc, projection);
    }

    @Override
    public boolean refreshCollectionStats(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client) {
        // Only records, with no callback scheduled even when answer is true; the same holds for
        // the other stats, current-ops, kill, build-info, server-status and index-property methods
        // below.
        return record("refreshCollectionStats", connection, dbName, collName, client);
    }

    @Override
    public boolean refreshDatabaseStats(Connection connection, String dbName, DocsViewControllerCallbacks client) {
        return record("refreshDatabaseStats", connection, dbName, client);
    }

    @Override
    public boolean refreshAllCollectionStats(Connection connection, String dbName, DocsViewControllerCallbacks client) {
        return record("refreshAllCollectionStats", connection, dbName, client);
    }

    @Override
    public boolean refreshCurrentOps(Connection connection, String dbName, DocsViewControllerCallbacks client,
            int minRunningSecs, int maxOps, boolean includeSystemOps) {
        return record("refreshCurrentOps", connection, dbName, client, minRunningSecs, maxOps, includeSystemOps);
    }

    @Override
    public boolean killOperation(Connection connection, String dbName, DocsViewControllerCallbacks client, Document op) {
        return record("killOperation", connection, dbName, client, op);
    }

    @Override
    public boolean refreshServerBuildInfo(Connection connection, DocsViewControllerCallbacks client) {
        return record("refreshServerBuildInfo", connection, client);
    }

    @Override
    public boolean refreshServerStatus(Connection connection, DocsViewControllerCallbacks client) {
        return record("refreshServerStatus", connection, client);
    }

    @Override
    public boolean refreshIndexProperties(Connection connection, String dbName, String collName, String indexName,
            DocsViewControllerCallbacks client) {
        return record("refreshIndexProperties", connection, dbName, collName, indexName, client);
    }

    @Override
    public boolean addDocument(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client, String json)
            throws JsonParseException {
        // Recorded before the parse error is thrown, so a throwing call still appears in calls but
        // never reaches operationDone; without an error the end is scheduled whatever started is.
        record("addDocument", connection, dbName, collName, client, json);
        throwParseError();
        later(client, client::operationDone);
        return started;
    }

    @Override
    public boolean deleteDocument(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client, Document doc) {
        // Ends the operation without touching documents, so the deleted document stays in the
        // collection that queries read.
        return done(client, "deleteDocument", connection, dbName, collName, client, doc);
    }

    @Override
    public boolean editValue(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Field field, String query, Object value, MultiOption options) {
        return change(client, field, DocsViewControllerCallbacks.FieldChangeType.VALUE_EDITED,
                "editValue", connection, dbName, collName, client, field, query, value, options);
    }

    @Override
    public String addKey(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            ObjectField parent, String query, FieldType type, String keyName, Object value, MultiOption options) {
        // The boolean from change is ignored; the result is the dotted path of the new key, built
        // from the parent's path name.
        change(client, parent, DocsViewControllerCallbacks.FieldChangeType.KEY_ADDED,
                "addKey", connection, dbName, collName, client, parent, query, type, keyName, value, options);
        // For a parent whose path name is "address" and key "city" this yields "address.city"; a
        // parent with an empty path name yields just "city"; null when started is false.
        return started ? (parent.getPathName().isEmpty() ? "" : parent.getPathName() + ".") + keyName : null;
    }

    @Override
    public boolean addNewValue(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Field root, List<Field> fieldPath, int pathOffset, Field field, MultiOption options, String query,
            Function<Field, Boolean> confirmOverwrite) {
        // The change is reported on root, not on the new field, and confirmOverwrite is only
        // recorded, never applied.
        return change(client, root, DocsViewControllerCallbacks.FieldChangeType.NEW_VALUE_ADDED,
                "addNewValue", connection, dbName, collName, client, root, fieldPath, pathOffset, field, options, query, confirmOverwrite);
    }

    @Override
    public boolean removeField(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Field field, boolean fromAllDocuments) {
        if (record("removeField", connection, dbName, collName, client, field, fromAllDocuments)) {
            later(client, () -> {
                // The field is passed to the client's removeField before operationDone, so the
                // view updates before the operation ends.
                client.removeField(field);
                client.operationDone();
            });
        }
        return started;
    }

    @Override
    public boolean removeMultipleItems(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Function<Triple<Integer, Integer, Integer>, Boolean> confirm, List<Field> items) {
        // Recorded before anything else, so a refused or cancelled removal is still visible in
        // calls.
        record("removeMultipleItems", connection, dbName, collName, client, confirm, items);
        Triple<Integer, Integer, Integer> counters = new Triple<>();
        // The inherited extraction fills the counters that confirm sees; the set and map passed
        // here are discarded afterwards.
        extractDocsAndFieldsFromItems(items, new LinkedHashSet<>(), new LinkedHashMap<>(), counters);
        // When started is false, confirm is never consulted; when confirm answers false nothing is
        // scheduled and the result is false even though started is true.
        if (!started || !confirm.apply(counters)) {
            return false;
        }
        later(client, () -> {
            // The whole container is reported as changed with a null argument rather than item by
            // item.
            client.docsContainerChanged(null);
            client.operationDone();
        });
        return true;
    }

    @Override
    public void removeAll(Connection connection, String dbName, String collName, String query, AsyncUiExecutor executor,
            Function<String, ?> onSuccess, Function<String, ?> onFailure) throws JsonParseException {
        // The executor is used directly instead of later, so the answer flag does not suppress
        // this success report; onFailure is never called by this fake.
        record("removeAll", connection, dbName, collName, query, executor, onSuccess, onFailure);
        throwParseError();
        executor.asyncExecOnUiThread(() -> onSuccess.apply("Documents removed"));
    }

    @Override
    public void updateAll(Connection connection, String dbName, String collName, String query, String update, boolean upsert,
            boolean multi, AsyncUiExecutor executor, Function<String, ?> onSuccess, Function<String, ?> onFailure)
            throws JsonParseException {
        record("updateAll", connection, dbName, collName, query, update, upsert, multi, executor, onSuccess, onFailure);
        throwParseError();
        // As with removeAll, only the success function is called, through the executor, with a
        // fixed message.
        executor.asyncExecOnUiThread(() -> onSuccess.apply("Documents updated"));
    }

    /** Answers the value alone, or "name: value". */
    @Override
    public String copySelectedFieldToClipboard(DocsViewControllerCallbacks client, Field field, boolean valueOnly) {
        record("copySelectedFieldToClipboard", client, field, valueOnly);
        // String.valueOf turns a null value into the text "null"; a field named age holding 31
        // gives "31", or "age: 31" when valueOnly is false.
        return valueOnly ? String.valueOf(field.getValue()) : field.getName() + ": " + field.getValue();
    }

    @Override
    public String copyMultipleItemsToClipboard(DocsViewControllerCallbacks client, List<Field> items) {
        // Each item becomes one JSON text from the test converter, joined by newlines; an empty
        // list yields an empty string.
        record("copyMultipleItemsToClipboard", client, items);
        List<String> parts = new ArrayList<>();
        for (Field item : items) {
            parts.add(FakeDBValueConverter.toJson(item));
        }
        return String.join("\n", parts);
    }

    @Override
    public void exportSelectedDocumentsToClipboard(DocsViewControllerCallbacks client, List<Field> items, ExportFormat format,
            Object options, boolean prettyPrint, Shell shell) {
        // The boolean from done is dropped because this method returns nothing.
        done(client, "exportSelectedDocumentsToClipboard", client, items, format, options, prettyPrint, shell);
    }

    @Override
    public boolean addElement(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            ArrayField array, FieldType type, Object value) {
        return change(client, array, DocsViewControllerCallbacks.FieldChangeType.ELEMENT_ADDED,
                "addElement", connection, dbName, collName, client, array, type, value);
    }

    @Override
    public boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            ArrayField array, boolean isLast) {
        // Both removeElement overloads are recorded under the same name; the final argument tells
        // them apart, a Boolean isLast here and a String key in the next one.
        return change(client, array, DocsViewControllerCallbacks.FieldChangeType.ELEMENT_REMOVED,
                "removeElement", connection, dbName, collName, client, array, isLast);
    }

    @Override
    public boolean removeElement(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            ArrayField array, String key) {
        return change(client, array, DocsViewControllerCallbacks.FieldChangeType.ELEMENT_REMOVED,
                "removeElement", connection, dbName, collName, client, array, key);
    }

    @Override
    public boolean updateFromJson(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Document doc, String json) throws JsonParseException {
        // Behaves like addDocument: record, possible parse error, then an end scheduled regardless
        // of started; doc is left unchanged.
        record("updateFromJson", connection, dbName, collName, client, doc, json);
        throwParseError();
        later(client, client::operationDone);
        return started;
    }

    @Override
    public void retrieveDocuments(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            String query, String projection, String sort, int skip, int limit) throws JsonParseException {
        record("retrieveDocuments", connection, dbName, collName, client, query, projection, sort, skip, limit);
        throwParseError();
        // query, projection and sort are ignored; only skip and limit choose the page.
        answerQuery(client, skip, limit);
    }

    @Override
    public void retrieveDocuments(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            List<ShellMethodCall> calls, int skip, int limit) {
        // This overload takes no JSON text, so it never consumes a queued parse error.
        record("retrieveDocuments", connection, dbName, collName, client, calls, skip, limit);
        answerQuery(client, skip, limit);
    }

    @Override
    public void retrieveOne(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            String query, String projection) throws JsonParseException {
        record("retrieveOne", connection, dbName, collName, client, query, projection);
        throwParseError();
        // Always answers with the first document of the collection, or an empty page when it is
        // empty, whatever the query.
        answerQuery(client, 0, 1);
    }

    /** Answers the collection's document whose id value equals id, or an error text. */
    @Override
    public void getDocument(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client, Object id,
            Function<Tuple<Document, String>, Void> onResult) {
        record("getDocument", connection, dbName, collName, client, id, onResult);
        // No started check here: the lookup is scheduled for every call when answer is true.
        later(client, () -> {
            Document found = null;
            for (Document doc : documents) {
                // The loop does not stop at a match, so with duplicate id values the last matching
                // document wins; documents without an id field are skipped.
                if (doc.getIdField() != null && id.equals(doc.getIdField().getValue())) {
                    found = doc;
                }
            }
            // Exactly one side of the tuple is set: the document with a null message, or null with
            // an error text that includes the id.
            onResult.apply(new Tuple<>(found, found == null ? "No document with _id " + id : null));
        });
    }

    @Override
    public void getDocumentCount(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            String query, String projection, String sort) throws JsonParseException {
        record("getDocumentCount", connection, dbName, collName, client, query, projection, sort);
        throwParseError();
        // Ends the operation without reporting any count.
        later(client, client::operationDone);
    }

    @Override
    public void explain(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client, String query,
            String projection, String sort, int skip, int limit) throws JsonParseException {
        record("explain", connection, dbName, collName, client, query, projection, sort, skip, limit);
        throwParseError();
        later(client, () -> {
            // An explain result built from the given query, projection and sort with no documents
            // added; skip and limit are only recorded.
            client.showResult(new QueryResult(query, projection, sort, QueryResult.Type.EXPLAIN_RESULT) {
                @Override
                public boolean hasProjection() {
                    return false;
                }
            }, true);
            client.operationDone();
        });
    }

    @Override
    public void exportDocumentsToFile(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            String fileName, ExportFormat format, Object options, String query, String projection, String sort, int skip, int limit)
            throws JsonParseException {
        record("exportDocumentsToFile", connection, dbName, collName, client, fileName, format, options, query, projection, sort,
                skip, limit);
        throwParseError();
        // Writes nothing to any file; only the end of the operation is reported.
        later(client, client::operationDone);
    }

    @Override
    public void exportSelectedDocumentsToFile(List<Field> items, DocsViewControllerCallbacks client, String fileName,
            ExportFormat format, Object options) {
        done(client, "exportSelectedDocumentsToFile", items, client, fileName, format, options);
    }

    @Override
    public void exportDocumentsToCollection(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            String query, String projection, String sort, int skip, int limit, Connection targetConnection, String targetDbName,
            String targetCollName, boolean overwrite, DocumentInsertionMode mode, ConnectionManager connManager, boolean stopOnError)
            throws JsonParseException {
        record("exportDocumentsToCollection", connection, dbName, collName, client, query, projection, sort, skip, limit,
                targetConnection, targetDbName, targetCollName, overwrite, mode, connManager, stopOnError);
        throwParseError();
        later(client, client::operationDone);
    }

    @Override
    public void exportSelectedDocumentsToCollection(List<Field> items, DocsViewControllerCallbacks client, Connection targetConnection,
            String targetDbName, String targetCollName, DocumentInsertionMode mode, ConnectionManager connManager) {
        done(client, "exportSelectedDocumentsToCollection", items, client, targetConnection, targetDbName, targetCollName, mode,
                connManager);
    }

    @Override
    public void exportDocumentsToClipboard(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            ExportFormat format, Object options, String query, String projection, String sort, int skip, int limit, Shell shell)
            throws JsonParseException {
        record("exportDocumentsToClipboard", connection, dbName, collName, client, format, options, query, projection, sort, skip,
                limit, shell);
        throwParseError();
        later(client, client::operationDone);
    }

    @Override
    public void importDocumentsFromJsonFile(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            String fileName, DocumentInsertionMode mode) {
        // Only records: no document is read and no callback is scheduled, like validateJsonFile,
        // importDocumentsFromCollection and the sync methods below.
        record("importDocumentsFromJsonFile", connection, dbName, collName, client, fileName, mode);
    }

    @Override
    public void validateJsonFile(String fileName, DocsViewControllerCallbacks client) {
        record("validateJsonFile", fileName, client);
    }

    @Override
    public boolean importDocumentsFromClipboard(Connection connection, String dbName, String collName, String jsonDocs,
            DocsViewControllerCallbacks client, ExportFormat format, DocumentInsertionMode mode) {
        // Ends the operation without adding anything to documents.
        return done(client, "importDocumentsFromClipboard", connection, dbName, collName, jsonDocs, client, format, mode);
    }

    @Override
    public void importDocumentsFromCollection(Connection connection, String dbName, String collName, DocsViewControllerCallbacks client,
            Connection sourceConnection, String sourceDbName, String sourceCollName, DocumentInsertionMode mode,
            ConnectionManager connManager) {
        record("importDocumentsFromCollection", connection, dbName, collName, client, sourceConnection, sourceDbName, sourceCollName,
                mode, connManager);
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        return cellEditorProvider;
    }

    @Override
    public boolean validateJson(String json) throws JsonParseException {
        record("validateJson", json);
        throwParseError();
        // The JSON is never parsed: the answer is true unless a queued error is thrown first.
        return true;
    }

    @Override
    public String serializeFieldToJson(Field field, SerializationOption option) {
        record("serializeFieldToJson", field, option);
        // A new test converter is made per call, and only the text of its serialization result is
        // returned.
        return new FakeDBValueConverter().getJsonSerializer().serialize(field, option).text;
    }

    @Override
    public void syncDocumentsTo(List<SyncPair> docPairs, List<Object> ids, SyncLocation location, boolean statsOnly,
            Connection sourceConnection, String sourceDbName, String sourceCollName, Connection targetConnection, String targetDbName,
            String targetCollName, DocsViewControllerCallbacks client, boolean dryRun, boolean stopOnError) {
        record("syncDocumentsTo", docPairs, ids, location, statsOnly, sourceConnection, sourceDbName, sourceCollName, targetConnection,
                targetDbName, targetCollName, client, dryRun, stopOnError);
    }

    @Override
    public void syncFieldTo(Field field, SyncLocation location, Object id, Connection sourceConnection, String sourceDbName,
            String sourceCollName, Connection targetConnection, String targetDbName, String targetCollName,
            DocsViewControllerCallbacks client, boolean dryRun) {
        record("syncFieldTo", field, location, id, sourceConnection, sourceDbName, sourceCollName, targetConnection, targetDbName,
                targetCollName, client, dryRun);
    }

    @Override
    public void syncArrayElementsTo(List<Field> elements, SyncLocation location, Object id, Connection sourceConnection,
            String sourceDbName, String sourceCollName, Connection targetConnection, String targetDbName, String targetCollName,
            DocsViewControllerCallbacks client, boolean dryRun) {
        record("syncArrayElementsTo", elements, location, id, sourceConnection, sourceDbName, sourceCollName, targetConnection,
                targetDbName, targetCollName, client, dryRun);
    }
}
