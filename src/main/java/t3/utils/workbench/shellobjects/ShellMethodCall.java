package t3.utils.workbench.shellobjects;

/**
 * One call of a parsed shell method chain, such as find({..}) in db.coll.find({..}).limit(5). The
 * calling application's controller runs the chain.
 */
public class ShellMethodCall
{
    private final String methodName;
    private final String arguments;

    public ShellMethodCall(String methodName, String arguments)
    {
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getArguments()
    {
        return arguments;
    }
}
