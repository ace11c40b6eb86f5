/*
 * Tests DocsViewController's helpers without any UI, on the small document built by doc().
 * addFieldPath adds nested fields under a target. extractDocsAndFieldsFromItems and
 * extractSelectedDocuments sort a selection into whole documents, fields and array indexes.
 * weedOutFields prunes a field list. Results are read back through EditingTestBase.at dot paths.
 */
package t3.utils.docsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static t3.utils.docsview.EditingTestBase.at;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class DocsViewControllerHelpersTest {

    private final FakeDocsViewController controller = new FakeDocsViewController();

    /** { x: 1, y: { z: 2 }, arr: [ 10, 11, 12 ] } */
    private static Document doc() {
        Document doc = new Document();
        doc.addField(new Field("x", FieldType.NUMBER_INT, 1));
        ObjectField y = new ObjectField("y");
        y.addField(new Field("z", FieldType.NUMBER_INT, 2));
        doc.addField(y);
        ArrayField arr = new ArrayField("arr");
        for (int i = 10; i < 13; i++) {
            // Array elements carry empty names; their position in the array is what at() uses as
            // the key.
            arr.addElement(new Field("", FieldType.NUMBER_INT, i));
        }
        doc.addField(arr);
        return doc;
    }

    @Test
    public void addFieldPathBuildsTheMissingObjectsAndReplacesScalarsInTheWay() {
        Document doc = doc();
        Field value = new Field("c", FieldType.STRING, "v");
        // The path fields only give names: x is a number in doc, and b does not exist yet.
        List<Field> path = Arrays.asList(new Field("x", FieldType.UNKNOWN), new Field("b", FieldType.UNKNOWN));

        // Returns true: x is replaced by an object that holds a new object b, which holds c.
        assertTrue(DocsViewController.addFieldPath(doc, path, 0, value));
        assertEquals("x.b.c", at(doc, "x.b.c").getPathName());
        assertEquals("v", at(doc, "x.b.c").getValue());
        // The added field is a new instance carrying the value, not the one that was passed in.
        assertNotSame(value, at(doc, "x.b.c"));

        // An empty path adds straight to the target, the scalar element arr.1; an ARRAY-typed
        // value gives an empty ArrayField and its "ignored" value is dropped.
        assertTrue(DocsViewController.addFieldPath(at(doc, "arr.1"), Collections.emptyList(), 0,
                new Field("list", FieldType.ARRAY, "ignored")));
        assertTrue(at(doc, "arr.1.list") instanceof ArrayField);
        assertFalse(at(doc, "arr.1.list").hasChildren());
        // The element is turned into a container in place, so the array still has 3 elements.
        assertEquals(3, ((ArrayField) doc.getField("arr")).getElements().size());

        // A field that belongs to no document gets nothing added and returns false.
        assertFalse(DocsViewController.addFieldPath(new Field("detached", FieldType.STRING), path, 0, value));
    }

    @Test
    public void selectionSplitsIntoWholeDocumentsFieldsAndArrayIndexes() {
        Document docA = doc(), docB = doc();
        // The selection mixes a whole docA, a field of docA, a field of docB with its own child,
        // two elements of docB's array, a detached field and null; the null is left out of the
        // first call.
        List<Field> items = Arrays.asList(docA, at(docA, "x"), at(docB, "y"), at(docB, "y.z"),
                at(docB, "arr.2"), at(docB, "arr.0"), new Field("detached", FieldType.STRING), null);
        LinkedHashSet<Document> docs = new LinkedHashSet<>();
        LinkedHashMap<Document,Tuple<List<Field>,Map<ArrayField,List<Integer>>>> fields = new LinkedHashMap<>();
        Triple<Integer,Integer,Integer> counters = new Triple<>();

        controller.extractDocsAndFieldsFromItems(items.subList(0, 7), docs, fields, counters);

        // docA is selected whole, so its x does not appear among the fields.
        assertEquals(Arrays.asList(docA), Arrays.asList(docs.toArray()));
        assertEquals(Arrays.asList(docB), Arrays.asList(fields.keySet().toArray()));
        // y.z is dropped because its parent y is also selected.
        assertEquals(Arrays.asList(at(docB, "y")), fields.get(docB).first);
        // Array indexes keep the order of the selection: 2 before 0.
        assertEquals(Arrays.asList(2, 0), fields.get(docB).second.get(docB.getField("arr")));
        assertEquals(Arrays.asList(1, 3, 1), Arrays.asList(counters.first, counters.second, counters.third));
        // Documents are found from whole-document items and from their fields alike, here in
        // first-seen order.
        assertEquals(Arrays.asList(docA, docB), Arrays.asList(controller.extractSelectedDocuments(items).toArray()));
    }

    @Test
    public void weedOutKeepsAFieldWhoseOwnListEntryIsItselfAndDropsNonIndexElements() {
        Document doc = doc();
        // Renaming the element makes its name no longer its index.
        Field element = at(doc, "arr.1");
        element.setName("one");

        Tuple<List<Field>,Map<ArrayField,List<Integer>>> pruned =
                controller.weedOutFields(Arrays.asList(at(doc, "x"), element));

        // x is kept, while the renamed element is dropped from the field list.
        assertEquals(Arrays.asList(at(doc, "x")), pruned.first);
        // The array still gets an entry, but the entry lists no index.
        assertEquals(Collections.emptyList(), pruned.second.get(doc.getField("arr")));
    }
}
