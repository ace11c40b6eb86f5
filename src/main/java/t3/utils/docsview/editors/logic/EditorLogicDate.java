/*
 * Edits a Date as text: setValue prints the date in the configured display zone and format and
 * remembers it, while getValue tries a series of parse formats and falls back to that remembered
 * date. wireUp from the base class sends focus gain to activate, which opens a tooltip showing how
 * the current text evaluates, sends modify events to editOccured, which refreshes that tooltip,
 * and sends focus loss to deactivate, which disposes it. The toolTip field is the shared state,
 * and null means no tooltip is open.
 */
package t3.utils.docsview.editors.logic;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

import t3.utils.OperatingSystem;
import t3.utils.datetime.Formatters;
import t3.utils.gui.ToolTipFactory;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;

/**
 * Smart date editor logic.<br/><br/>
 * 
 * From the user perspective, it's pretty smart.  If the user enters something 
 * that DateTime can be parsed from, then it treats it as a DateTime.<br/><br/>
 * 
 * If DateTime cannot be parsed, then it keeps the original value.
 *
 */
public class EditorLogicDate extends TextValueEditorLogic<Date>{

	private Text text;
	/**
	 * getValue returns this when parsing fails; each non-null setValue replaces it, so before the
	 * first one it holds the construction time.
	 */
	protected Date originalValue = new Date();
	protected ToolTip toolTip;
	protected String toolTipMessageFormat;
	protected DateTimeFormatter formatterDefault;
	protected DateTimeFormatter formatterSimple;
	protected DateTimeFormatter formatterIsoUTC;
	protected DateTimeFormatter formatterIsoOffset;
	protected DateTimeFormatter formatterIsoUTCNoMillis;
	protected DateTimeFormatter formatterIsoOffsetNoMillis;
	protected DateTimeFormatter formatterDateOnly;
	protected DateTimeFormatter formatterIsoDateOnly;
	
	public EditorLogicDate(){
		// The display formatters take the configured display time zone, and the ISO formatters
		// below are built without it.
		formatterDefault = Formatters.getDefaultFormatterWithMilliseconds(AppProperties.INSTANCE.getDateDisplayTimeZone());
		formatterSimple = Formatters.getDefaultFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
		formatterDateOnly = Formatters.getDefaultDateFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());

		formatterIsoUTC = Formatters.getIsoUTCFormatter();
		formatterIsoOffset = Formatters.getIsoWithOffsetFormatter();
		formatterIsoUTCNoMillis = Formatters.getIsoUTCFormatterNoMillis();
		formatterIsoOffsetNoMillis = Formatters.getIsoWithOffsetFormatterNoMillis();
		formatterIsoDateOnly = Formatters.getIsoDateOnlyFormatter();


		// Labels are separated by tabs on Windows and padded with spaces elsewhere; the three
		// slots take the local, ISO and raw-millisecond forms.
		if (OperatingSystem.isWindows()){
			toolTipMessageFormat = "Local:\t %s %nISO:\t %s %nRAW:\t %s ";
		} else {
			toolTipMessageFormat = "Local: %s %nISO:   %s %nRAW:   %s ";
		}
	}
	
	@Override
	public void wireUp(Text textfield){
		super.wireUp(textfield);
		this.text = textfield;
		this.text.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				//esc key -- 
				if (SWT.TRAVERSE_ESCAPE == e.detail){
					//override esc key for tooltip, so you don't lose focus
					if (null != toolTip && toolTip.getVisible()){
						e.doit = false;
						deactivate();
					}
				}
			}
		});
	}
	
	@Override
	public void editOccured(){
		updateToolTipMessage();
	}

	@Override
	public Date getValue(String valueAsText) {
		DateTime valueAsDateTime = parseInput(valueAsText);
		// Unparseable text gives back the last date set, so a bad edit leaves the value unchanged.
		if (null == valueAsDateTime) return originalValue;
		return valueAsDateTime.toDate();
	}

	@Override
	public String setValue(Date value) {
		// Null gives an empty field and leaves originalValue untouched.
		if (value == null) return "";
		originalValue = value;
		DateTime dateTime = Formatters.convertToTimeZone(originalValue, AppProperties.INSTANCE.getDateDisplayTimeZone());
		if (AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.ISO){
			// In ISO mode, only a zone named exactly "UTC" gets the UTC form; any other zone
			// prints with its offset.
			if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals("UTC")){
				return formatterIsoUTC.print(dateTime);
			} else {
				return formatterIsoOffset.print(dateTime);
			}
		} else {
			return formatterDefault.print(dateTime);
		}
	}
	
	@Override
	public void activate(){
		// The first focus creates the tooltip; a later activation while one still exists only
		// moves it to the field.
		if (null == toolTip){
			toolTip = ToolTipFactory.createManualToolTip(text, "Your input evaluates to:", "");
		} else {
			ToolTipFactory.updateToolTipPosition(toolTip, text);
		}
		updateToolTipMessage();
		toolTip.setVisible(true);
	}
 	
	@Override 
	public void deactivate(){
		if (null != toolTip && !toolTip.isDisposed()){
			toolTip.setVisible(false);
			toolTip.dispose();
			// Setting the field to null lets activate and updateToolTipMessage see that no tooltip
			// is open, so the next activate builds a fresh one.
			toolTip = null;
		}
	}
	
	private void updateToolTipMessage(){
		// Edits made while no tooltip is open change nothing.
		if (null == toolTip) return;
		DateTime inputAsDateTime = parseInput(text.getText());
		// Each line reads <unknown> until the text parses.
		String simple = "<unknown>", iso = simple, millis = simple;
		if (null != inputAsDateTime){
			DateTime dateTimeLocal = new DateTime(inputAsDateTime.getMillis());
			DateTime dateTimeUTC = new DateTime(inputAsDateTime.getMillis(), DateTimeZone.UTC);
			simple = formatterSimple.print(dateTimeLocal);
			iso = formatterIsoUTC.print(dateTimeUTC);
			// For example, input 1500 shows RAW as "1500 ms".
			millis = Long.toString(inputAsDateTime.getMillis()) + " ms";
		}
		toolTip.setMessage(String.format(toolTipMessageFormat, simple, iso, millis));
		toolTip.setVisible(false);
		toolTip.setVisible(true);
	}
	
	private DateTime parseInput(String input){
		DateTime inputAsDateTime = null;
		// Surrounding whitespace is ignored. Each parser below runs only if all earlier ones
		// failed, so the first match in this order wins, starting with the display format with
		// milliseconds.
		input = input.trim();
		
		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterDefault.parseDateTime(input);
		} catch (IllegalArgumentException e){}
		
		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterSimple.parseDateTime(input);
		} catch (IllegalArgumentException e){}
		
		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterIsoUTC.parseDateTime(input);
		} catch (IllegalArgumentException e){}
		
		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterIsoUTCNoMillis.parseDateTime(input);
		} catch (IllegalArgumentException e){}

		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterIsoOffset.parseDateTime(input);
		} catch (IllegalArgumentException e){}
		
		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterIsoOffsetNoMillis.parseDateTime(input);
		} catch (IllegalArgumentException e){}
		
		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterIsoDateOnly.parseDateTime(input);
		} catch (IllegalArgumentException e){}

		if (null == inputAsDateTime) try{
			inputAsDateTime = formatterDateOnly.parseDateTime(input);
		} catch (IllegalArgumentException e){}
		
		// As a last resort, digits alone count as epoch milliseconds, so "1500" is 1500 ms after
		// the epoch; Long.valueOf throws NumberFormatException, which is an
		// IllegalArgumentException, so any other text ends here with null.
		if (null == inputAsDateTime) try{
			Long milliseconds = Long.valueOf(input);
			inputAsDateTime  = new DateTime(milliseconds);
		} catch (IllegalArgumentException e){}

		return inputAsDateTime;
	}

}
