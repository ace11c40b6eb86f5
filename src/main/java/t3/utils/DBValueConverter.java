package t3.utils;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.ExportFormat;

/**
 * While this interface contains mainly "conversion", it also includes other DBMS specific generic functionality. It's not just for values.
 *
 */
public interface DBValueConverter
{
    /**
     * The value given to a new field of this type.
     */
    public Object defaultFieldValue(FieldType fieldType);

    /**
     * Maps a database value to the FieldType that describes it.
     */
    public FieldType getDatabaseObjectType(Object value);

    /**
     * Whether a field with this name and type may be edited.
     */
    public boolean isEditable(String fieldName, FieldType type);

    public FieldType[] getEditableTypes();

    /**
     * The name of the identifier field in the provider's documents.
     */
    public String idFieldName();

    public DBValueSerializer getJsonSerializer();
    
    /**
     * The serializer used when exporting in the given format.
     */
    public DBValueSerializer getSerializer(ExportFormat format);
    
    /**
     * Converts a value held as type from into a value of type to.
     */
    public Object convertToOtherType(FieldType from, Object object, FieldType to);

    /**
     * Converts a {@link Field}'s value to it's corresponding database value (i.e. fromString)
     *
     * @param field The field containing the displayable representation of the database value to convert. This
     *              representation is in a format specific to the database provider
     * @return The database value corresponding to the string representation.
     */
    Object convertFieldValueToDBValue(final Field field);

    /**
     * Convert the {@link Field} to a displayable string. This is the way that the field's data is represented
     * in the UI.
     *
     * @param field The field to convert. This will need some casting because the {@link FieldType} will determine type.
     * @return The string representation of the field.
     */
    public String convertToDisplayString(final Field field);

    /**
     * Converts the field {@link FieldType} to a friendly string.
     *
     * @param field The field to convert.
     * @return The string type
     */
    String convertFieldTypeToDisplayString(Field field);

    /**
     * Copy the field data as a string that is specific to the provider (use the DBValueSerializer)
     *
     * @param fieldValue        The field to convert. The values type will determine the conversion.
     * @param quoteStringValues True is string values should be quoted.
     * @return The field converted to a provider specific string.
     */
    public String convertValueToString(final Object fieldValue, final boolean quoteStringValues);

    /**
     * Quotes string values by default.
     */
    public default String convertValueToString(final Object fieldValue) {
      return convertValueToString(fieldValue, true);
    }

    /**
     * Copying uses the unquoted form of the value.
     */
    public default String copyValue(final Field field){
      return convertValueToString(field.getValue(),false);
    }   
}
