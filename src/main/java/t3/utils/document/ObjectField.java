package t3.utils.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An embedded object: an ordered list of named fields.
 */
public class ObjectField extends Field {

    protected final List<Field> fields = new ArrayList<Field>();

    public ObjectField(String name) {
        this(name, FieldType.OBJECT);
    }

    /**
     * Sets the parent without adding this field to it; addField does that.
     */
    public ObjectField(ObjectField parent, String name) {
        this(name);
        this.parent = parent;
    }

    protected ObjectField(String name, FieldType type) {
        super(name, type);
    }

    /**
     * The fields in insertion order (the live list).
     */
    public List<Field> getFields() {
        return fields;
    }

    /**
     * The fields sorted by name, ignoring case.
     */
    public Field[] getFieldsSorted() {
        Field[] sorted = fields.toArray(new Field[fields.size()]);
        Arrays.sort(sorted, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
        return sorted;
    }

    public Field getField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    public void addField(Field field) {
        fields.add(field);
        field.parent = this;
    }

    public void removeField(Field field) {
        if (fields.remove(field)) {
            field.parent = null;
        }
    }

    /**
     * Puts repl in old's place.
     */
    public void replaceField(Field old, Field repl) {
        int i = fields.indexOf(old);
        if (i >= 0) {
            fields.set(i, repl);
            repl.parent = this;
            old.parent = null;
        }
    }

    /**
     * The field after the given one, or null when it is the last (or not a field of this object).
     */
    public Field getNextSibling(Field field) {
        return next(fields.toArray(new Field[fields.size()]), field);
    }

    /**
     * As getNextSibling, in the order of getFieldsSorted.
     */
    public Field getNextSiblingSorted(Field field) {
        return next(getFieldsSorted(), field);
    }

    private static Field next(Field[] siblings, Field field) {
        for (int i = 0; i < siblings.length - 1; i++) {
            if (siblings[i] == field) {
                return siblings[i + 1];
            }
        }
        return null;
    }

    /**
     * All fields below this one, depth-first (array elements included).
     *
     * @param leafFieldsOnly only the fields without children
     */
    public List<Field> getEmbeddedFields(boolean leafFieldsOnly) {
        List<Field> result = new ArrayList<Field>();
        addEmbeddedFields(fields, leafFieldsOnly, result);
        return result;
    }

    private static void addEmbeddedFields(List<Field> children, boolean leafFieldsOnly, List<Field> result) {
        for (Field child : children) {
            if (!leafFieldsOnly || !child.hasChildren()) {
                result.add(child);
            }
            if (child instanceof ObjectField) {
                addEmbeddedFields(((ObjectField) child).fields, leafFieldsOnly, result);
            } else if (child instanceof ArrayField) {
                addEmbeddedFields(((ArrayField) child).getElements(), leafFieldsOnly, result);
            }
        }
    }

    @Override
    public boolean hasChildren() {
        return !fields.isEmpty();
    }

    @Override
    protected Field copy() {
        ObjectField copy = copyFlagsTo(new ObjectField(name));
        for (Field field : fields) {
            copy.addField(field.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<String>();
        for (Field field : fields) {
            names.add(field.getName());
        }
        return name + ": { " + String.join(", ", names) + " }";
    }
}
