package t3.utils.document;

/**
 * A document that wraps one array, to show the array on its own.
 */
public class ArrayDocument extends Document {

    protected final ArrayField array;

    /**
     * Holds a copy of the array, so the array's own document is left as it is.
     */
    public ArrayDocument(ArrayField array) {
        this.array = (ArrayField) array.copy();
        addField(this.array);
    }

    public ArrayField getArray() {
        return array;
    }
}
