package t3.utils.document;

import java.util.LinkedList;
import java.util.List;

import t3.utils.DBValueConverter;

/**
 * A field of a document: a name, a type and a value. Fields are compared by identity, so fields
 * that look the same in different documents stay distinct.
 */
public class Field {

    protected String name;
    protected FieldType type;
    protected Object value;
    /** null for a document root or a detached field */
    protected Field parent;

    protected boolean highlight;
    protected boolean emphasizeName;
    protected boolean padding;

    public Field(String name, FieldType type) {
        this(name, type, null);
    }

    public Field(String name, FieldType type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Field getParent() {
        return parent;
    }

    /**
     * The enclosing document; a document is its own root. Null for a detached field.
     */
    public Document getDocRoot() {
        Field f = this;
        while (f != null && !(f instanceof Document)) {
            f = f.parent;
        }
        return (Document) f;
    }

    /**
     * The nearest enclosing array, or null.
     */
    public ArrayField getParentArray() {
        for (Field p = parent; p != null; p = p.parent) {
            if (p instanceof ArrayField) {
                return (ArrayField) p;
            }
        }
        return null;
    }

    /**
     * The dot path below the document, e.g. "a.b" or "arr.2". A document's path is "", a detached
     * field's path is its name.
     */
    public String getPathName() {
        return String.join(".", getPathNameAsList());
    }

    /**
     * The path names from below the document down to this field, own name included.
     */
    public List<String> getPathNameAsList() {
        LinkedList<String> names = new LinkedList<String>();
        for (Field f = this; f != null && !(f instanceof Document); f = f.parent) {
            names.addFirst(f.name);
        }
        return names;
    }

    public boolean hasChildren() {
        return false;
    }

    /**
     * Whether f is a strict ancestor of this field; a field is not its own ancestor.
     */
    public boolean hasAncestor(Field f) {
        for (Field p = parent; p != null; p = p.parent) {
            if (p == f) {
                return true;
            }
        }
        return false;
    }

    public boolean isArrayElement() {
        return parent instanceof ArrayField;
    }

    public boolean isTopLevelField() {
        return parent instanceof Document;
    }

    public boolean isDocId() {
        return isTopLevelField() && ((Document) parent).getIdFieldName().equals(name);
    }

    /**
     * The value of the document's id field, or null when there is none.
     */
    public Object getDocIdValue() {
        Document root = getDocRoot();
        Field idField = root == null ? null : root.getIdField();
        return idField == null ? null : idField.getValue();
    }

    public Object getRawDocIdValue(DBValueConverter converter) {
        Document root = getDocRoot();
        return root == null ? null : root.getRawIdValue(converter);
    }

    /**
     * A placeholder row without data; it is never edited or renamed.
     */
    public boolean isPadding() {
        return padding;
    }

    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isEmphasizeName() {
        return emphasizeName;
    }

    public void setEmphasizeName(boolean emphasizeName) {
        this.emphasizeName = emphasizeName;
    }

    /**
     * A detached copy of this field and everything below it.
     */
    protected Field copy() {
        return copyFlagsTo(new Field(name, type, value));
    }

    protected <T extends Field> T copyFlagsTo(T copy) {
        copy.highlight = highlight;
        copy.emphasizeName = emphasizeName;
        copy.padding = padding;
        return copy;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
