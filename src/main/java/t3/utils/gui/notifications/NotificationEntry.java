package t3.utils.gui.notifications;

/**
 * Base class for notification entries
 */
public class NotificationEntry {
	public enum NotificationEntryColors {
		BLUE, RED
	};
	
	// The displayed message
	public String message = "";
	/**
	 * NotificationBar calls equals on color and message of stored entries, so keep both non-null.
	 */
	public NotificationEntryColors color = NotificationEntryColors.BLUE;

}
