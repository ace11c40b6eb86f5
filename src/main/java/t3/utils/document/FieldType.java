package t3.utils.document;

/**
 * The type of a document field. Documents, embedded objects and arrays have their own types;
 * the others describe a scalar value held as the database's own object.
 */
public enum FieldType {
    COLLECTION, DOCUMENT, OBJECT, ARRAY,
    BOOLEAN, BINARY, CODE, CODE_WITH_SCOPE, DATE, OBJECT_ID,
    NUMBER_INT, NUMBER_LONG, NUMBER, DBREF, STRING, SYMBOL, TIMESTAMP, REGEX,
    MIN_KEY, MAX_KEY, UNSPECIFIED_ARRAY_ELEMENT, NULL,
    /** a field whose type is not known, e.g. a name typed in by the user */
    UNKNOWN
}
