/*
 * Detects the host platform from the os.name property and caches the result in a static field.
 * Each is* check compares against that cached value. A missing property reads as "generic" and so
 * maps to OTHER.
 */
package t3.utils;

public enum OperatingSystem
{
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    private static OperatingSystem operatingSystem;

    public static OperatingSystem get()
    {
        if (operatingSystem == null)
        {
            String os = System.getProperty("os.name", "generic").toLowerCase();

            // Mac is tested first because "darwin" contains "win" and would otherwise be taken for
            // Windows.
            if (os.contains("mac") || os.contains("darwin"))
            {
                operatingSystem = MAC;
            }
            else if (os.contains("win"))
            {
                operatingSystem = WINDOWS;
            }
            else if (os.contains("nux"))
            {
                operatingSystem = LINUX;
            }
            else
            {
                operatingSystem = OTHER;
            }
        }

        return operatingSystem;
    }

    public static boolean isWindows()
    {
        return WINDOWS.equals(get());
    }

    public static boolean isMac()
    {
        return MAC.equals(get());
    }

    public static boolean isLinux()
    {
        return LINUX.equals(get());
    }

    public static boolean isOther()
    {
        return OTHER.equals(get());
    }
}
