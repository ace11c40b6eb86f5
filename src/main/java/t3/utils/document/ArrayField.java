package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * An array. Its elements are named by their index: "0", "1", ...
 */
public class ArrayField extends Field {

    protected final List<Field> elements = new ArrayList<Field>();

    public ArrayField(String name) {
        super(name, FieldType.ARRAY);
    }

    /**
     * The elements in index order (the live list).
     */
    public List<Field> getElements() {
        return elements;
    }

    /**
     * Appends the element, naming it by its index.
     */
    public void addElement(Field element) {
        elements.add(element);
        element.parent = this;
        element.setName(String.valueOf(elements.size() - 1));
    }

    public Field getFirstElement() {
        return elements.isEmpty() ? null : elements.get(0);
    }

    public Field getLastElement() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1);
    }

    /**
     * Puts repl in old's place, under old's index name.
     */
    public void replaceElement(Field old, Field repl) {
        int i = elements.indexOf(old);
        if (i >= 0) {
            elements.set(i, repl);
            repl.parent = this;
            repl.setName(String.valueOf(i));
            old.parent = null;
        }
    }

    /**
     * Whether the array has elements and all of them are objects.
     */
    public boolean hasAllObjectElements() {
        for (Field element : elements) {
            if (!(element instanceof ObjectField)) {
                return false;
            }
        }
        return !elements.isEmpty();
    }

    @Override
    public boolean hasChildren() {
        return !elements.isEmpty();
    }

    @Override
    protected Field copy() {
        ArrayField copy = copyFlagsTo(new ArrayField(name));
        for (Field element : elements) {
            copy.addElement(element.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return name + ": [ " + elements.size() + " elements ]";
    }
}
