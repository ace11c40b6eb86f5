package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Completes text typed at the end of a control to the first of the given words that starts with
 * it (ignoring case). The completed part is selected, so typing on replaces it and Backspace
 * removes it; deleting never completes. The control is accessed through its ControlAdapter, and
 * the listener stays attached for the control's lifetime.
 */
public class AutoCompleteExtension {

	private final Control control;
	private final ControlAdapter adapter;
	private final String[] words;

	public AutoCompleteExtension(Control control, ControlAdapter adapter, String... words) {
		this.control = control;
		this.adapter = adapter;
		this.words = words;
		control.addListener(SWT.Verify, this::textVerified);
	}

	private void textVerified(Event e) {
		String before = adapter.getControlContents(control);
		if (e.text.isEmpty() || e.end != before.length())
			return;
		final String typed = before.substring(0, e.start) + e.text;
		for (final String word : words) {
			if (word.length() > typed.length() && word.regionMatches(true, 0, typed, 0, typed.length())) {
				// The control applies the typed text and moves its caret only after this event.
				control.getDisplay().asyncExec(() -> complete(typed, word));
				return;
			}
		}
	}

	private void complete(String typed, String word) {
		if (control.isDisposed() || !typed.equals(adapter.getControlContents(control)))
			return;
		adapter.setControlContents(control, typed + word.substring(typed.length()));
		adapter.setControlSelection(control, typed.length(), word.length());
	}
}
