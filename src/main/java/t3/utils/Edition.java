/*
 * Holds one process-wide edition flag; it is false until setIsEnterprise is called.
 */
package t3.utils;

public class Edition
{
    private static boolean isEnterprise = false;

    public static boolean isEnterprise()
    {
        return(isEnterprise);
    }

    public static void setIsEnterprise(boolean isEnterprise)
    {
        Edition.isEnterprise = isEnterprise;
    }
}
