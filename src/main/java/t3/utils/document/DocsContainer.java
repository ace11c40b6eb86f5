package t3.utils.document;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A named, ordered list of documents, e.g. one page of query results.
 */
public class DocsContainer {

    protected String name;
    protected boolean visible = true;
    protected final List<Document> documents = new ArrayList<Document>();

    public DocsContainer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int size() {
        return documents.size();
    }

    /**
     * The documents in display order (the live list).
     */
    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * The document at index, or null when index is out of range.
     */
    public Document getDocument(int index) {
        return index >= 0 && index < documents.size() ? documents.get(index) : null;
    }

    public Document getFirst() {
        return getDocument(0);
    }

    /**
     * The index of this very document, or -1.
     */
    public int getDocumentIndex(Document doc) {
        return documents.indexOf(doc);
    }

    public void replaceDocument(int index, Document doc) {
        documents.set(index, doc);
    }

    public void addDocument(Document doc) {
        documents.add(doc);
    }

    /**
     * The type found most often, NULL left out, at a dot path in the documents; null when no
     * document has a typed field there.
     */
    public FieldType getMostUsedType(String pathName) {
        Map<FieldType,Integer> counts = new EnumMap<FieldType,Integer>(FieldType.class);
        FieldType mostUsed = null;
        for (Document doc : documents) {
            Field field = doc;
            for (String name : pathName.split("\\.")) {
                if (field instanceof ObjectField) {
                    field = ((ObjectField) field).getField(name);
                } else if (field instanceof ArrayField) {
                    field = element((ArrayField) field, name);
                } else {
                    field = null;
                }
            }
            if (field != null && field.getType() != FieldType.NULL) {
                int count = counts.merge(field.getType(), 1, Integer::sum);
                if (mostUsed == null || count > counts.get(mostUsed)) {
                    mostUsed = field.getType();
                }
            }
        }
        return mostUsed;
    }

    private static Field element(ArrayField array, String name) {
        for (Field element : array.getElements()) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }
}
