/*
 * Builds the application's display name, adding an edition suffix when the enterprise flag is set.
 */
package t3.utils;

public class MongoChef
{
    public static String getAppName()
    {
        return("MongoChef" + (Edition.isEnterprise() ? " Enterprise" : ""));
    }
}
