/*
 * How copying handles documents whose _id already exists in the target.
 */
package t3.utils.export;

public enum DocumentInsertionMode
{
	INSERT_WITH_NEW_ID, OVERWRITE_EXISTING, SKIP, ALWAYS_INSERT_WITH_NEW_ID, DROP_EXISTING_COLLECTION, ABORT;
}
