/*
 * Lists the two date display choices and maps each to and from its label. fromString returns ISO
 * for any label it does not match.
 */
package t3.utils.properties;

public enum DateDisplayFormat {
    CURRENT_LOCALE,
    ISO;

    public String toString() {
        if (this.equals(CURRENT_LOCALE)) {
            return "current locale";
        }
        else if (this.equals(ISO)) {
            return "ISO";
        }
        return "";
    }

    /**
     * A null argument throws NullPointerException, because equals is called on f.
     */
    public static DateDisplayFormat fromString(String f) {
        if (f.equals(CURRENT_LOCALE.toString())) {
            return CURRENT_LOCALE;
        }
        else if (f.equals(ISO.toString())) {
            return ISO;
        }
        return ISO;
    }
}
