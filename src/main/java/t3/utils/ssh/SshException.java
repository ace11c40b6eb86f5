/*
 * Checked exception carrying a user-facing SSH failure message; callers attach the cause with
 * initCause.
 */
package t3.utils.ssh;

public class SshException extends Exception {
	public SshException(String message) {
		super(message);
	}
}
