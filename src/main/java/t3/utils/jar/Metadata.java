package t3.utils.jar;

/**
 * Version information read from a jar's manifest.
 */
public class Metadata
{
    private final String version;

    public Metadata(String version)
    {
        this.version = version;
    }

    /**
     * The version padded with ".0" to four parts, e.g. "2.5" gives "2.5.0.0".
     */
    public String getLongVersionNumber()
    {
        StringBuilder result = new StringBuilder(version);

        for (int parts = version.split("\\.").length; parts < 4; parts++)
        {
            result.append(".0");
        }

        return result.toString();
    }
}
