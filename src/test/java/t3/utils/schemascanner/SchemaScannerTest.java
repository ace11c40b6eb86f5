/*
 * Checks SchemaScanner.scan, which merges the fields of several documents into one schema
 * document, and scanAsync, which runs the same scan on a worker thread and hands the schema and an
 * interrupted flag to a callback. The documents are built in memory from helpers for int scalars,
 * objects and arrays, so the scanner's server-reading methods are left empty. Each test reads the
 * result back as a list of dotted path names and compares it with the expected order. The async
 * tests wait on the worker thread and then read what the callback stored.
 */
package t3.utils.schemascanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class SchemaScannerTest {

    /** The scanner a database provider would write; sampling from a server is not used here. */
    private final SchemaScanner scanner = new SchemaScanner() {
        // Neither overridden method is reached by these tests, which only call scan and scanAsync
        // on documents they pass in.
        @Override
        public void readAndScanDocuments(Connection cxn, String db, String collection, int sampleSize,
                boolean ignoreArrayElements, Callback callback) {
        }

        @Override
        public void cancel() {
        }
    };

    /**
     * Every scalar is an int field holding 1, because only field names and nesting shape the
     * schema.
     */
    private static Field scalar(String name) {
        return new Field(name, FieldType.NUMBER_INT, 1);
    }

    private static ObjectField object(String name, Field... fields) {
        ObjectField object = new ObjectField(name);
        for (Field field : fields) {
            object.addField(field);
        }
        return object;
    }

    /**
     * Elements get empty names, and the expected paths below show them named by position instead,
     * as arr.0 and arr.1.
     */
    private static ArrayField array(String name, Field... elements) {
        ArrayField array = new ArrayField(name);
        for (Field element : elements) {
            array.addElement(element);
        }
        return array;
    }

    private static Document doc(Field... fields) {
        Document doc = new Document();
        for (Field field : fields) {
            doc.addField(field);
        }
        return doc;
    }

    /** { a, o: { x }, arr: [ { y }, 2 ] } and { b, o: { z }, arr: [ { w } ] } */
    private static List<Document> samples() {
        // The first arr holds an object and a scalar, the second only an object, so element 0 of
        // both arrays merges and element 1 comes from the first document alone.
        return Arrays.asList(
                doc(scalar("a"), object("o", scalar("x")), array("arr", object("", scalar("y")), scalar(""))),
                doc(scalar("b"), object("o", scalar("z")), array("arr", object("", scalar("w")))));
    }

    /**
     * getEmbeddedFields(false) yields nested fields right after their parent, as the expected
     * lists show.
     */
    private static List<String> paths(Document schema) {
        List<String> paths = new ArrayList<>();
        for (Field field : schema.getEmbeddedFields(false)) {
            paths.add(field.getPathName());
        }
        return paths;
    }

    @Test
    public void scanMergesTheFieldPathsOfAllDocuments() {
        // Worked order: a, o and arr come from the first document; o.z from the second is merged
        // under the one o after o.x; arr.0 holds y then w; b, found only in the second document,
        // follows every field of the first.
        assertEquals(Arrays.asList("a", "o", "o.x", "o.z", "arr", "arr.0", "arr.0.y", "arr.0.w", "arr.1", "b"),
                paths(SchemaScanner.scan(samples(), false)));
        // With ignoreArrayElements true, arr itself stays in the schema but none of its elements
        // do.
        assertEquals(Arrays.asList("a", "o", "o.x", "o.z", "arr", "b"), paths(SchemaScanner.scan(samples(), true)));
    }

    @Test
    public void scanAsyncReportsTheSchemaThroughTheCallback() throws Exception {
        // The callback runs on the worker thread. After join, get(0, SECONDS) throws at once if
        // the callback never ran, so the test does not hang.
        CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
        List<String> schemaPaths = new ArrayList<>();
        Thread worker = scanner.scanAsync(samples(), true, (schema, wasInterrupted) -> {
            schemaPaths.addAll(paths(schema));
            interrupted.complete(wasInterrupted);
        });
        // join waits at most 10 seconds for the worker to end.
        worker.join(10000);

        // false means the scan ran through every document.
        assertFalse(interrupted.get(0, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "o", "o.x", "o.z", "arr", "b"), schemaPaths);
        assertTrue(scanner.isDone());
    }

    @Test
    public void scanAsyncReportsAFailedScanWithWhatItHadScanned() throws Exception {
        CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
        List<String> schemaPaths = new ArrayList<>();
        // The null in the middle stops the scan. The callback gets interrupted true and a schema
        // holding only the first document's a, while b after the null is never scanned.
        Thread worker = scanner.scanAsync(Arrays.asList(doc(scalar("a")), null, doc(scalar("b"))), (schema, wasInterrupted) -> {
            schemaPaths.addAll(paths(schema));
            interrupted.complete(wasInterrupted);
        });
        worker.join(10000);

        assertTrue(interrupted.get(0, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a"), schemaPaths);
    }
}
