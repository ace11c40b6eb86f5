package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class NotificationToaster {
	// Controls the snappiness of the fading
	private static final int FADE_TIMER = 40;
	/**
	 * Fade-in goes 0, 30, ... 180, then 210 is clamped to 200: 7 ticks of 40 ms, about 280 ms.
	 */
	private static final int FADE_IN_STEP = 30;
	/**
	 * Fade-out from 200 reaches 200-14*15 = -10 on the 14th tick, about 560 ms.
	 */
	private static final int FADE_OUT_STEP = 15;
	private static final int FINAL_ALPHA = 200;

	/**
	 * Only one toaster exists at a time; each notify disposes the previous one.
	 */
	private static Shell toasterShell = null;

	/**
	 * Display a user notification
	 * 
	 * @param title    Header of the toaster notification
	 * @param message  Text display of notification
	 * @param parent   Owning shell
	 * @param duration The number of milliseconds to display the toaster
	 *                 notification. A value of 0 or less never fades out.
	 */
	public static void notify(String title, String message, Shell parent, int duration) {
		// With a null parent nothing is shown.
		if (null == parent)
			return;

		/*
		 * Clean up any previous toast window instances
		 */
		if (null != toasterShell) {
			if (!toasterShell.isDisposed()) {
				toasterShell.dispose();
			}

			toasterShell = null;
		}

		// These colors are created for each toast and released by the dispose listener together
		// with the shell.
		final Color clGreen = new Color(Display.getDefault(), 80, 229, 79);
		final Color clDarkGreen = new Color(Display.getDefault(), 50, 117, 30);

		// NO_FOCUS keeps the toaster from taking focus away from the parent.
		toasterShell = new Shell(parent, SWT.NO_FOCUS | SWT.NO_TRIM);
		toasterShell.setBackground(clDarkGreen);
		toasterShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		toasterShell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				clDarkGreen.dispose();
				clGreen.dispose();
			}
		});

		GridLayout layout = new GridLayout(1, false);
		// The 1 pixel margin lets the dark green shell background show as a border around the
		// green content.
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		toasterShell.setLayout(layout);

		Composite content = new Composite(toasterShell, SWT.NONE);
		content.setBackground(clGreen);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.marginHeight = 4;
		gl_content.marginWidth = 2;
		gl_content.horizontalSpacing = 2;
		gl_content.verticalSpacing = 2;
		content.setLayout(gl_content);
		GridData gd_content = new GridData(SWT.FILL, SWT.FILL, true, true);
		// This width also appears in updateRelativeToasterLocation; change both together.
		gd_content.widthHint = 320;
		content.setLayoutData(gd_content);

		Label lblTitle = new Label(content, SWT.NONE);
		GridData gd_title = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd_title.horizontalIndent = 5;
		lblTitle.setLayoutData(gd_title);
		lblTitle.setText(title);

		FontData[] fontData = lblTitle.getFont().getFontData();
		Font fontHeader;

		// Use a bold variant of the label font for the heading
		if (fontData.length > 0) {
			String fontName = fontData[0].getName();
			int fontHeight = fontData[0].getHeight() * 10 / 10;
			fontHeader = new Font(Display.getDefault(), fontName, fontHeight, SWT.BOLD);

			// Only a font created here is disposed; the label's own font in the else branch is not
			// owned by this code.
			toasterShell.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (fontHeader != null && !fontHeader.isDisposed()) {
						fontHeader.dispose();
					}
				}
			});
		} else {
			fontHeader = lblTitle.getFont();
		}

		lblTitle.setFont(fontHeader);

		Link linkMessage = new Link(content, SWT.WRAP);
		GridData gd_message = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd_message.horizontalIndent = 5;
		linkMessage.setLayoutData(gd_message);
		linkMessage.setText(message);
		linkMessage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Program.launch(e.text);
			}
		});

		// Attach click listener so that when clicked, the popup will fade out
		MouseAdapter mouseListener = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				fadeOut(toasterShell);
			}
		};

		content.addMouseListener(mouseListener);
		lblTitle.addMouseListener(mouseListener);
		linkMessage.addMouseListener(mouseListener);

		/*
		 * Place the toaster on screen and watch for updates to the parent shell
		 * position.
		 */
		toasterShell.pack(true);
		updateRelativeToasterLocation(parent, toasterShell);

		Listener moveListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateRelativeToasterLocation(parent, toasterShell);
			}
		};
		parent.addListener(SWT.Move, moveListener);

		Listener resizeListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateRelativeToasterLocation(parent, toasterShell);
			}
		};
		parent.addListener(SWT.Resize, resizeListener);

		// The parent outlives its toasters, so each toaster takes its listeners away when it closes.
		toasterShell.addDisposeListener(e -> {
			if (!parent.isDisposed()) {
				parent.removeListener(SWT.Move, moveListener);
				parent.removeListener(SWT.Resize, resizeListener);
			}
		});

		// Fade in the new popup
		toasterShell.setAlpha(0);
		toasterShell.setVisible(true);
		fadeIn(toasterShell);

		// Queue it to be faded out (unless it was clicked first)
		if (duration > 0) {
			startFadeOutTimer(toasterShell, duration);
		}
	}
	
	private static void updateRelativeToasterLocation(Shell parent, Shell toaster) {
		if (null == parent || parent.isDisposed())
			return;

		if (null == toaster || toaster.isDisposed())
			return;

		Point parentLocation = parent.getLocation();
		// Example: parent at x=100, 1000 wide, gives x=100+1000-320-20=760, so the right edge is
		// 20 pixels inside the parent. y is 40 below the parent's top.
		Point toasterLocation = new Point(parentLocation.x + parent.getSize().x - 320 - 20, parentLocation.y + 40);
		toaster.setLocation(toasterLocation);
	}

	/**
	 * Implements a fade-in of a shell
	 * 
	 * @param _shell
	 */
	private static void fadeIn(final Shell _shell) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// The shell may have been disposed between ticks by a click or a newer notify.
					if (_shell == null || _shell.isDisposed())
						return;

					int cur = _shell.getAlpha();
					cur += FADE_IN_STEP;

					// check if we are near or at the end
					if (cur > FINAL_ALPHA) {
						_shell.setAlpha(FINAL_ALPHA);
						return;
					}

					_shell.setAlpha(cur);
					Display.getDefault().timerExec(FADE_TIMER, this);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		};

		Display.getDefault().timerExec(FADE_TIMER, run);
	}

	/**
	 * Times and starts the fading out of a shell
	 */
	private static void startFadeOutTimer(final Shell _shell, int delay) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					if (_shell == null || _shell.isDisposed())
						return;

					fadeOut(_shell);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		};

		Display.getDefault().timerExec(delay, run);
	}

	/**
	 * Implements a fade-out of a shell
	 * 
	 * @param _shell
	 */
	private static void fadeOut(final Shell _shell) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					if (_shell == null || _shell.isDisposed())
						return;

					int cur = _shell.getAlpha();
					cur -= FADE_OUT_STEP;

					// check if we are near or at the end
					if (cur <= 0) {
						_shell.setAlpha(0);
						// Disposing here also runs the listeners that free the colors and the
						// header font.
						_shell.dispose();
						return;
					}

					_shell.setAlpha(cur);
					Display.getDefault().timerExec(FADE_TIMER, this);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		};

		Display.getDefault().timerExec(FADE_TIMER, run);
	}
}
