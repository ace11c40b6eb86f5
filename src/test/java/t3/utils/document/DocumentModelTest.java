/*
 * Checks the document tree model: path names, ancestry, array element naming, type statistics
 * across a container, depth-first field listing, sibling lookup and the array document wrapper.
 * Every test builds its own copy of the same small document through sampleDoc, so changes made in
 * one test never reach another.
 */
package t3.utils.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DocumentModelTest {

    /** { _id: 1, a: { b: "x" }, arr: [ 10, { c: true } ] } */
    static Document sampleDoc() {
        // Elements are added under the name ignored, which the array replaces with their index.
        Document doc = new Document();
        doc.addField(new Field("_id", FieldType.NUMBER_INT, 1));
        ObjectField a = new ObjectField("a");
        a.addField(new Field("b", FieldType.STRING, "x"));
        doc.addField(a);
        ArrayField arr = new ArrayField("arr");
        arr.addElement(new Field("ignored", FieldType.NUMBER_INT, 10));
        ObjectField elem = new ObjectField("ignored");
        elem.addField(new Field("c", FieldType.BOOLEAN, true));
        arr.addElement(elem);
        doc.addField(arr);
        return doc;
    }

    /**
     * Turns fields into their path names so that whole lists can be compared in one assertion.
     */
    static List<String> paths(List<Field> fields) {
        List<String> paths = new ArrayList<>();
        for (Field f : fields) {
            paths.add(f.getPathName());
        }
        return paths;
    }

    @Test
    public void pathNamesRunBelowTheDocumentWithArrayIndexes() {
        Document doc = sampleDoc();
        ArrayField arr = (ArrayField) doc.getField("arr");
        Field c = ((ObjectField) arr.getElements().get(1)).getField("c");

        // The document root has an empty path, so its children's paths start with their own names.
        assertEquals("", doc.getPathName());
        assertEquals("a.b", ((ObjectField) doc.getField("a")).getField("b").getPathName());
        assertEquals("arr.1.c", c.getPathName());
        assertEquals(Arrays.asList("arr", "1", "c"), c.getPathNameAsList());
        // A field without a parent has just its name as its path, even when that name holds a dot.
        assertEquals("x.y", new Field("x.y", FieldType.UNKNOWN).getPathName());
        assertSame(doc, c.getDocRoot());
        assertSame(doc, doc.getDocRoot());
        assertSame(arr, c.getParentArray());
        assertNull(new Field("x", FieldType.STRING).getDocRoot());
    }

    @Test
    public void hasAncestorIsStrict() {
        Document doc = sampleDoc();
        ObjectField a = (ObjectField) doc.getField("a");
        Field b = a.getField("b");

        assertTrue(b.hasAncestor(a));
        assertTrue(b.hasAncestor(doc));
        // A field is not its own ancestor, and a child is not an ancestor of its parent.
        assertFalse(b.hasAncestor(b));
        assertFalse(a.hasAncestor(b));
    }

    @Test
    public void arrayElementsAreNamedByIndexAndKeepItWhenReplaced() {
        ArrayField arr = (ArrayField) sampleDoc().getField("arr");
        Field second = arr.getElements().get(1);
        Field repl = new Field("whatever", FieldType.STRING, "s");
        // The replacement comes in named whatever but takes the index of the element it replaces.
        arr.replaceElement(second, repl);

        assertEquals("0", arr.getFirstElement().getName());
        assertSame(repl, arr.getLastElement());
        assertEquals("1", repl.getName());
        assertTrue(repl.isArrayElement());
        // The replaced element is detached from the array.
        assertNull(second.getParent());
    }

    @Test
    public void mostUsedTypeSkipsNullAndFollowsArrayIndexes() {
        DocsContainer docs = new DocsContainer("c");
        // The four documents give a.b the types null, string, int and int; with null skipped, int
        // wins 2 to 1.
        for (Object v : new Object[] {null, "s", 1, 2}) {
            Document doc = sampleDoc();
            ((ObjectField) doc.getField("a")).replaceField(((ObjectField) doc.getField("a")).getField("b"),
                    new Field("b", v == null ? FieldType.NULL : v instanceof String ? FieldType.STRING : FieldType.NUMBER_INT, v));
            docs.addDocument(doc);
        }

        assertEquals(FieldType.NUMBER_INT, docs.getMostUsedType("a.b"));
        assertEquals(FieldType.BOOLEAN, docs.getMostUsedType("arr.1.c"));
        assertNull(docs.getMostUsedType("a.missing"));
        // Only four documents were added, so index 4 gives null instead of failing.
        assertNull(docs.getDocument(4));
    }

    @Test
    public void embeddedFieldsAreDepthFirstAndLeavesOnlyOnRequest() {
        Document doc = sampleDoc();

        // The full list is depth-first in insertion order, each container before its children. The
        // leaves-only list drops a and arr but keeps arr.0, because that element is a plain value.
        assertEquals(Arrays.asList("_id", "a", "a.b", "arr", "arr.0", "arr.1", "arr.1.c"), paths(doc.getEmbeddedFields(false)));
        assertEquals(Arrays.asList("_id", "a.b", "arr.0", "arr.1.c"), paths(doc.getEmbeddedFields(true)));
    }

    @Test
    public void nextSiblingIsNullAfterTheLastField() {
        Document doc = sampleDoc();
        Field id = doc.getField("_id"), a = doc.getField("a"), arr = doc.getField("arr");
        Field aa = new Field("Aa", FieldType.STRING, "y");
        doc.addField(aa);

        // getNextSibling follows insertion order, in which Aa was added last.
        assertSame(a, doc.getNextSibling(id));
        assertNull(doc.getNextSibling(aa));
        // In sorted order Aa falls between a and arr, so the sort is not by raw character codes,
        // where upper-case A would come before _id and a.
        assertSame(aa, doc.getNextSiblingSorted(a));
        assertNull(doc.getNextSiblingSorted(arr));
    }

    @Test
    public void arrayDocumentShowsACopyAndLeavesTheArrayInItsDocument() {
        Document doc = sampleDoc();
        ArrayField arr = (ArrayField) doc.getField("arr");
        ArrayDocument arrayDoc = new ArrayDocument(arr);

        // The wrapper holds its own array, whose parent is the wrapper, while the original array
        // keeps its place in doc. The wrapper lists arr, arr.0, arr.1 and arr.1.c, so index 3 is
        // arr.1.c.
        assertSame(arrayDoc, arrayDoc.getArray().getParent());
        assertEquals("arr.1.c", arrayDoc.getEmbeddedFields(false).get(3).getPathName());
        assertSame(doc, arr.getParent());
    }
}
