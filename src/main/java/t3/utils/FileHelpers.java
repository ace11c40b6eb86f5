package t3.utils;

public class FileHelpers
{
    /**
     * Expands a leading "~" (alone or followed by a separator) to the user's home folder; any other
     * path is returned unchanged.
     */
    public static String resolveTilde(String path)
    {
        if (path != null && (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")))
        {
            return System.getProperty("user.home") + path.substring(1);
        }

        return path;
    }
}
