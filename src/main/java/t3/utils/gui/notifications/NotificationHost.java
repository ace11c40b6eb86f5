package t3.utils.gui.notifications;

import org.eclipse.swt.widgets.Shell;

/**
 * Allows user interface elements to display notifications in a
 * {@link NotificationBar}.
 */
public interface NotificationHost {
	/**
	 * @return The component that displays all queued notifications
	 */
	NotificationBar getNotificationBar();

	/**
	 * @return The shell of the host
	 */
	Shell getShell();
}
