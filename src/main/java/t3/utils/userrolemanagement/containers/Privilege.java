/*
 * Pairs one Resource with the list of Actions allowed on it; clone builds a fresh Privilege and
 * fills it through copyTo, so edits to a copy stay off the source.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

public class Privilege implements Cloneable {
    public static final String ICON_16x16 = "/t3/utils/fc/roles/16x16/set_security_question.png";

    protected Resource resource;
    protected List<Action> actionList = new ArrayList<>();

    public Privilege() {
        resource = Resource.CreateResource("", "");
    }
    public Privilege(Resource resource) {
        this.resource = resource;

    }
    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public List<Action> getActionList() { return actionList; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Privilege clone = new Privilege();
        this.copyTo(clone);
        return clone;
    }

    /**
     * The resource becomes a separate Resource object, while the new action list is a new
     * ArrayList holding the same Action objects.
     */
    public void copyTo(Privilege clone)  {
        try {
            clone.resource = (Resource)resource.clone();
        } catch (CloneNotSupportedException ex) {}
        clone.actionList = new ArrayList<>(actionList);
    }
}
