package t3.utils.schemascanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

public abstract class SchemaScanner {
    public interface Callback {
        /**
         * Called when schema scan is done.
         *
         * @param document       Document representing document schema.
         * @param wasInterrupted if the scanning was interrupted or failed before finishing
         */
        void schemaScanDone(Document document, boolean wasInterrupted);
    }

    protected volatile boolean isDone = true;

    /**
     * Read sample documents from the provided collection and scan the data into a schema
     * document. When done, call the callback.
     */
    public abstract void readAndScanDocuments(
            final Connection cxn, final String db, final String collection,
            final int sampleSize, final boolean ignoreArrayElements,
            final Callback callback);

    public void readAndScanDocuments(
            final Connection cxn, final String db, final String collection,
            final int sampleSize, final Callback callback) {
        readAndScanDocuments(cxn, db, collection, sampleSize, false, callback);
    }

    /**
     * Cancel a scanner that was started with readAndScanDocuments.
     */
    public abstract void cancel();

    /**
     * Check if the scan is done.
     *
     * @return True if the scan is done, False otherwise.
     */
    public boolean isDone() {
        return isDone;
    }

    /**
     * Scan the provided documents into a schema document.
     *
     * @param sampleDocuments    collection of documents
     * @param ignoreArrayElments if array elements should be ignored
     * @return Document with schema
     */
    public static Document scan(Collection<Document> sampleDocuments, boolean ignoreArrayElments) {
        Document schemaDoc = new Document();
        for (Document doc : sampleDocuments) {
            addDocumentFields(schemaDoc, doc, ignoreArrayElments);
        }
        return schemaDoc;
    }

    /**
     * Scan sampleDocuments into a schema document in a background thread. Note that the callback is
     * called on that background thread.
     */
    public Thread scanAsync(final Collection<Document> sampleDocuments, final Callback callback) {
        return scanAsync(sampleDocuments, false, callback);
    }

    /**
     * Scan sampleDocuments into a schema document in a background thread. Note that the callback is
     * called on that background thread.
     */
    public Thread scanAsync(final Collection<Document> sampleDocuments, final boolean isIgnoreArrayElements, final Callback callback) {
        final ArrayList<Document> localDocs = new ArrayList<>();
        isDone = false;
        for (Document doc : sampleDocuments) {
            localDocs.add(doc);
        }
        Runnable worker = new Runnable() {
            public void run() {
                boolean error = false;
                Document schemaDoc = new Document();
                try {
                    for (Document doc : localDocs) {
                        if (Thread.currentThread().isInterrupted()) {
                            error = true;
                            break;
                        }
                        addDocumentFields(schemaDoc, doc, isIgnoreArrayElements);
                    }
                } catch (Exception ex) {
                    error = true;
                }
                isDone = true;
                callback.schemaScanDone(schemaDoc, error);
            }
        };
        Thread t = new Thread(worker);
        t.start();
        return t;
    }

    /**
     * Scan the provided document fields into a schema document.
     */
    public static void addDocumentFields(Document schemaDoc, Document document, boolean isIgnoreArrayElements) {
        LinkedList<Field> q = new LinkedList<Field>();

        Collection<Field> topLevelFields = document.getFields();
        for (Field field : topLevelFields) {
            q.addLast(field);
        }

        while (!q.isEmpty()) {
            Field field = q.pop();

            // add field to the fixed schema
            List<String> pathName = field.getPathNameAsList();
            ObjectField schemaPathField = schemaDoc;
            for (String pathFieldName : pathName) {
                if (schemaPathField.hasField(pathFieldName)) {
                    schemaPathField = (ObjectField) schemaPathField.getField(pathFieldName);
                } else {
                    ObjectField embeddedField = new ObjectField(schemaPathField, pathFieldName);
                    schemaPathField.addField(embeddedField);
                    schemaPathField = embeddedField;
                }
            }

            if (field instanceof ObjectField) {
                Collection<Field> embeddedFields = ((ObjectField) field).getFields();
                for (Field embeddedField : embeddedFields) {
                    q.addLast(embeddedField);
                }
            } else if (!isIgnoreArrayElements && field instanceof ArrayField) {
                List<Field> elements = ((ArrayField) field).getElements();
                for (Field element : elements) {
                    q.addLast(element);
                }
            }
        }
    }
}
