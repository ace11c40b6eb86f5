/*
 * Stands in for the database layer with plain Java values: doc, obj and arr build document trees
 * from name/value pairs, field() picks each leaf's type through getDatabaseObjectType, and toJson
 * walks the tree recursively. Both serializers are one shared instance built on toJson, so the
 * JSON and every export format give the same one-line text. Editability follows from
 * defaultFieldValue: a type is editable exactly when it has a default.
 */
package t3.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;

/**
 * The calling application's value converter, played with plain Java values: String, Integer,
 * Long, Double, Boolean, Date and null. Serializes fields and documents as one-line JSON.
 */
public class FakeDBValueConverter implements DBValueConverter {

    /**
     * Returned for JSON and for every export format; its results never list non-portable values.
     */
    private final DBValueSerializer serializer = new DBValueSerializer() {
        @Override
        public Result serialize(Object value) {
            return serialize(value, SerializationOption.NONE);
        }

        @Override
        public Result serialize(Object value, SerializationOption option) {
            Result result = new Result();
            // With the full-pathname option a Field is written as its quoted path name, a colon
            // and its JSON; any other option or value gives the bare JSON.
            result.text = value instanceof Field && option == SerializationOption.FIELD_WITH_FULL_PATHNAME
                    ? quote(((Field) value).getPathName()) + ": " + toJson(value) : toJson(value);
            result.nonPortable = new ArrayList<>();
            return result;
        }
    };

    /** A document from name/value pairs; a value may be a built object or array field. */
    public static Document doc(Object... namesAndValues) {
        return fill(new Document(), namesAndValues);
    }

    /** An embedded object from name/value pairs. */
    public static ObjectField obj(String name, Object... namesAndValues) {
        return fill(new ObjectField(name), namesAndValues);
    }

    /** An array whose elements are named by their index. */
    public static ArrayField arr(String name, Object... values) {
        ArrayField array = new ArrayField(name);
        for (int i = 0; i < values.length; i++) {
            // Elements are named by position, so arr("t", "x", 7) holds "0" = "x" and "1" = 7.
            array.addElement(field(String.valueOf(i), values[i]));
        }
        return array;
    }

    private static <T extends ObjectField> T fill(T object, Object... namesAndValues) {
        // Walks the pairs two at a time; an odd count fails at the last name's missing value, and
        // a name that isn't a String fails its cast.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addField(field((String) namesAndValues[i], namesAndValues[i + 1]));
        }
        return object;
    }

    private static Field field(String name, Object value) {
        // A prebuilt field is renamed and reused, so in doc("a", obj("b", "c", 1)) the object is
        // stored as "a".
        if (value instanceof Field) {
            ((Field) value).setName(name);
            return (Field) value;
        }
        return new Field(name, new FakeDBValueConverter().getDatabaseObjectType(value), value);
    }

    /**
     * ObjectField and ArrayField are checked before Field, and any other Field gives way to its
     * value, so doc("a", 1, "t", arr("t", "x")) prints { "a": 1, "t": [ "x" ] }.
     */
    public static String toJson(Object value) {
        if (value instanceof ObjectField) {
            List<String> parts = new ArrayList<>();
            for (Field f : ((ObjectField) value).getFields()) {
                parts.add(quote(f.getName()) + ": " + toJson(f));
            }
            return "{ " + String.join(", ", parts) + " }";
        } else if (value instanceof ArrayField) {
            List<String> parts = new ArrayList<>();
            for (Field f : ((ArrayField) value).getElements()) {
                parts.add(toJson(f));
            }
            return "[ " + String.join(", ", parts) + " ]";
        } else if (value instanceof Field) {
            return toJson(((Field) value).getValue());
        }
        // Only Strings are quoted; null prints as null and a Date as its toString text, both
        // unquoted.
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes so the backslashes added for quotes aren't
        // doubled: a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public Object defaultFieldValue(FieldType fieldType) {
        switch (fieldType) {
        case NUMBER_INT:
            return 0;
        case NUMBER_LONG:
            return 0L;
        case NUMBER:
            return 0.0;
        case BOOLEAN:
            return false;
        case DATE:
            return new Date(0);
        case OBJECT_ID:
            return "000000000000000000000001";
        case STRING:
            return "";
        default:
            // Any type not listed has no default, and isEditable treats it as not editable.
            return null;
        }
    }

    @Override
    public FieldType getDatabaseObjectType(Object value) {
        if (value instanceof String) {
            return FieldType.STRING;
        } else if (value instanceof Integer) {
            return FieldType.NUMBER_INT;
        } else if (value instanceof Long) {
            return FieldType.NUMBER_LONG;
        } else if (value instanceof Number) {
            return FieldType.NUMBER;
        } else if (value instanceof Boolean) {
            return FieldType.BOOLEAN;
        } else if (value instanceof Date) {
            return FieldType.DATE;
        }
        // Null maps to NULL and any other class, such as a List, to UNKNOWN.
        return value == null ? FieldType.NULL : FieldType.UNKNOWN;
    }

    @Override
    public boolean isEditable(String fieldName, FieldType type) {
        // The field name plays no part; the answer depends only on whether the type has a default.
        return defaultFieldValue(type) != null;
    }

    @Override
    public FieldType[] getEditableTypes() {
        return new FieldType[] { FieldType.STRING, FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.NUMBER, FieldType.BOOLEAN, FieldType.DATE };
    }

    @Override
    public String idFieldName() {
        return "_id";
    }

    @Override
    public DBValueSerializer getJsonSerializer() {
        return serializer;
    }

    @Override
    public DBValueSerializer getSerializer(ExportFormat format) {
        return serializer;
    }

    @Override
    public Object convertToOtherType(FieldType from, Object object, FieldType to) {
        // Only a conversion to the same type succeeds, returning the object as it is; any other
        // pair gives null.
        return from == to ? object : null;
    }

    @Override
    public Object convertFieldValueToDBValue(Field field) {
        return field.getValue();
    }

    @Override
    public String convertToDisplayString(Field field) {
        if (field instanceof ObjectField) {
            // Containers show a count instead of their content, e.g. { 2 fields } or [ 3 elements
            // ].
            return "{ " + ((ObjectField) field).getFields().size() + " fields }";
        } else if (field instanceof ArrayField) {
            return "[ " + ((ArrayField) field).getElements().size() + " elements ]";
        }
        return String.valueOf(field.getValue());
    }

    @Override
    public String convertFieldTypeToDisplayString(Field field) {
        return field.getType().toString();
    }

    @Override
    public String convertValueToString(Object fieldValue, boolean quoteStringValues) {
        return fieldValue instanceof String && quoteStringValues ? quote((String) fieldValue) : String.valueOf(fieldValue);
    }
}
