package t3.utils.document;

import t3.utils.DBValueConverter;

/**
 * A root document. It is its own root and has the empty path.
 */
public class Document extends ObjectField {

    /**
     * Greater than 0 when the document matched by mistake; it is then shown greyed out.
     */
    public int falsePositive = 0;

    protected boolean populated = true;

    public Document() {
        super("", FieldType.DOCUMENT);
    }

    /**
     * False while the document's fields are not loaded yet.
     */
    public boolean isPopulated() {
        return populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    public String getIdFieldName() {
        return "_id";
    }

    /**
     * The top-level id field, or null (e.g. projected away).
     */
    public Field getIdField() {
        return getField(getIdFieldName());
    }

    /**
     * The id as the database's own value, to find the document again; null without an id.
     */
    public Object getRawIdValue(DBValueConverter converter) {
        Field idField = getIdField();
        return idField == null ? null : converter.convertFieldValueToDBValue(idField);
    }
}
