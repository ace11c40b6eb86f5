/*
 * Ways an existing target collection is treated when copying into it.
 */
package t3.utils.export;

public enum CopyMode
{
	APPEND, TRUNCATE, CREATE_NEW_TARGET;
}
