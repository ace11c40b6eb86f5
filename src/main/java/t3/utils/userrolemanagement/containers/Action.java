package t3.utils.userrolemanagement.containers;

/**
 * One privilege action, such as "find" or "insert". Immutable, so privilege copies share it.
 */
public class Action
{
    private final String name;

    public Action(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
