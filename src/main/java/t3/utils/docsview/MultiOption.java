/*
 * Three scopes an operation can cover: the current document, the result set, or all documents.
 */
package t3.utils.docsview;

public enum MultiOption {
	CURRENT_DOCUMENT,
	RESULT_SET,
	ALL_DOCUMENTS;
}
