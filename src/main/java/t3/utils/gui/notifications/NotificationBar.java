package t3.utils.gui.notifications;

import java.util.Stack;
import java.util.function.Predicate;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.ColorSource;
import t3.utils.gui.ImageSource;

/**
 * A composite element that gets placed at the top (or anywhere, really) of a
 * host UI to display notifications in a persistent way for the user.
 */
public class NotificationBar extends Composite {
	/**
	 * The top entry is the one shown. It holds at most 6 entries, and the oldest is dropped first.
	 */
	private final Stack<NotificationEntry> notificationEntries;

	final Label lblTopSpace;
	final Label lblBottomSpace;
	final Link linkMessage;
	final ToolBar toolbar;
	final ToolItem btnClose;

	public NotificationBar(Composite parent, int style) {
		super(parent, style);
		notificationEntries = new Stack<>();

		// The left column holds the strips and the message; the right column holds the close
		// button.
		setLayout(GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(4, 0, 0, 0).spacing(8, 0).create());

		// Top border line color
		lblTopSpace = new Label(this, SWT.NONE);
		lblTopSpace.setLayoutData(GridDataFactory.fillDefaults().hint(0, 2).create());

		toolbar = new ToolBar(this, SWT.FLAT);
		// Spans the top strip, message and bottom strip rows.
		toolbar.setLayoutData(
				GridDataFactory.fillDefaults().span(1, 3).grab(false, false).align(SWT.END, SWT.TOP).create());

		btnClose = new ToolItem(toolbar, SWT.PUSH);
		btnClose.setImage(ImageSource.getImage("/t3/utils/fi/16x16/cross-circle-frame.png"));
		btnClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				closeActiveNotification();
			}
		});

		linkMessage = new Link(this, SWT.WRAP);
		linkMessage.setLayoutData(
				GridDataFactory.fillDefaults().grab(true, true).align(SWT.BEGINNING, SWT.CENTER).create());

		linkMessage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the clicked link's href, then dismisses the entry like the close button.
				Program.launch(e.text);
				closeActiveNotification();
			}
		});

		// Bottom border line color
		lblBottomSpace = new Label(this, SWT.NONE);
		lblBottomSpace.setLayoutData(GridDataFactory.fillDefaults().hint(0, 2).create());

		// A height hint of 0 collapses the bar while nothing is shown.
		setLayoutData(GridDataFactory.fillDefaults().hint(0, 0).create());
	}

	private void closeActiveNotification() {
		synchronized (notificationEntries) {
			// Closing with an empty stack changes nothing and just hides the bar.
			if (notificationEntries.size() > 0) {
				notificationEntries.pop();
			}
		}

		displayNext();
	}

	private void displayNext() {
		NotificationEntry nextEntry = null;

		synchronized (notificationEntries) {
			if (notificationEntries.size() > 0) {
				nextEntry = notificationEntries.peek();
			}
		}

		if (null != nextEntry) {
			displayEntry(nextEntry);
		} else {
			hide();
		}
	}

	public void notify(NotificationEntry entry) {
		synchronized (notificationEntries) {
			// remove a message with the same content if it is already in the queue
			// to avoid multiple yet identical notifications
			notificationEntries.removeIf(new Predicate<NotificationEntry>() {
				@Override
				public boolean test(NotificationEntry notificationEntry) {
					return notificationEntry.color.equals(entry.color)
							&& notificationEntry.message.equals(entry.message);
				}
			});

			// add the requested notification
			notificationEntries.add(entry);

			// limit the size of the notification stack
			if (notificationEntries.size() > 6) {
				// Adding a 7th entry removes the bottom, oldest one.
				notificationEntries.remove(notificationEntries.firstElement());
			}
		}

		displayNext();
	}

	private void displayEntry(NotificationEntry entry) {
		// Only BLUE and RED are mapped; any other value keeps the current background.
		switch (entry.color) {
			case BLUE:
				setBackground(ColorSource.getColor(new RGB(193, 228, 255)));
				break;
			case RED:
				setBackground(ColorSource.getColor(new RGB(255, 191, 191)));
				break;
		}

		linkMessage.setText(entry.message);

		lblBottomSpace.setBackground(getBackground());
		linkMessage.setBackground(getBackground());
		lblTopSpace.setBackground(getBackground());
		toolbar.setBackground(getBackground());

		// A height hint of SWT.DEFAULT restores the preferred height.
		setLayoutData(GridDataFactory.fillDefaults().hint(0, SWT.DEFAULT).create());
		layout();

		// just a small helper to ensure the parent shell also gets a resize
		getParent().layout();
	}

	private void hide() {
		linkMessage.setText("");

		setLayoutData(GridDataFactory.fillDefaults().hint(0, 0).create());
		getParent().layout();
	}

}
