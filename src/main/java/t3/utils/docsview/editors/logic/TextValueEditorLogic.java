package t3.utils.docsview.editors.logic;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

import t3.utils.json.JsonParseException;

/**
 * Converts between a typed value and the text of an SWT Text field: setValue gives the text to
 * show, getValue reads edited text back.
 */
public abstract class TextValueEditorLogic<T> {

	public abstract T getValue(String string) throws JsonParseException;
	public abstract String setValue(T value);
	
	/**
	 * Overrides must call super so that edits and focus changes keep reaching editOccured,
	 * activate and deactivate.
	 */
	public void wireUp(Text textfield){
		textfield.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				editOccured();
			}
		});
		
		textfield.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e) {
				activate();
			}
			
			public void focusLost(FocusEvent e) {
				deactivate();
			}
		});

	}
	
	/** noop as a default.  Can be overridden,.e.g. date edit logic */
	public void editOccured(){}
	
	/** noop as a default.  Can be overridden,.e.g. date edit logic */
	public void deactivate(){}
	
	/** noop as a default.  Can be overridden,.e.g. date edit logic */
	public void activate(){}

}
