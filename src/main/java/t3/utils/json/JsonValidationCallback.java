package t3.utils.json;

/**
 * Checks a JSON text (a document, query or update in shell syntax). Invalid input is reported by
 * throwing a JsonParseException with its position in the given text.
 */
public interface JsonValidationCallback {

	boolean validateJson(String json) throws JsonParseException;
}
