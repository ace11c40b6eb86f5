package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

/**
 *
 * A very simple validation class.
 */
public class Validator {

    /**
     * Tries to parse an integer value, if the parse fails
     * it replaces the contents of the text field with the
     * default value.
     */
    public static int checkIntegerInput(Text txt, int defVal) {
        String s = txt.getText();
        int val = defVal;
        try {
            // Empty text, surrounding spaces or numbers beyond the int range throw here, so they
            // fall back to defVal.
            val = Integer.parseInt(s);
        } catch(NumberFormatException ex) {
            txt.setText(String.valueOf(defVal));
        }
        return val;
    }

    /**
     * Tries to parse an int value from the Text field.
     * If the parse fails then we replace the Text field
     * value with the defaultVal, if the value exceeds the
     * maximumVal then the text field value is replaced with
     * the maximumVal.
     */
    public static int checkIntegerInput(Text txt, int defVal, int maxVal) {
        String s = txt.getText();
        // Starting at defVal makes the failed-parse path return the default.
        int val = defVal;
        try {
            val = Integer.parseInt(s);
            // Only the upper bound is enforced, so negative or small values are returned
            // unchanged.
            if (val > maxVal) {
                txt.setText(String.valueOf(maxVal));
                val = maxVal;
            }
        } catch(NumberFormatException ex) {
            txt.setText(String.valueOf(defVal));
        }
        return val;
    }
}
