/*
 * Models a role identified by its name and database, with direct and inherited privileges, the
 * roles it holds, and the User it is assigned to. grantRoles, revokeRoles and hasRole all compare
 * through matches, so two distinct Role objects with the same name and database count as the same
 * role. clone gives a deep copy of every list while sharing the assigned User.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

public class Role implements Cloneable {
    public static final String ICON_UNKNOWN_16x16 = "/t3/utils/fc/roles/16x16/script_key.png";
    public static final String ICON_USERDEF_16x16 = "/t3/utils/fc/roles/16x16/script_key_green_3t.png";
    public static final String ICON_BUILTIN_16x16 = "/t3/utils/fc/roles/16x16/script_key_yellow_3t.png";

    /**
     * Chooses the icon returned by getIcon16x16.
     */
    public enum RoleTypes {   BUILTIN,  USER,  UNKNOWN  }

    /**
     * Set through assignTo; copyTo passes the same User object to the copy instead of copying it.
     */
    protected User assignedTo = null;
    protected String name;
    protected String database;
    protected RoleTypes roleType = RoleTypes.UNKNOWN;
    protected List<Privilege> privileges = new ArrayList<>();
    protected List<Privilege> inheritedPrivileges = new ArrayList<>();
    protected List<Role> roles = new ArrayList<>(0);
    protected List<Role> indirectRoles = new ArrayList<>(0);

    public Role(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public Role() { this("",""); }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDatabase() { return database; }
    public void setDatabase(String database) { this.database = database; }

    public RoleTypes getRoleType() { return roleType; }
    public void setRoleType(RoleTypes roleType) { this.roleType = roleType; }

    public void assignTo(User user) { assignedTo = user; }
    public User getAssignedTo() { return assignedTo; }

    @Override
    public Role clone()  {
        Role clone = new Role();
        this.copyTo(clone);
        return clone;
    }

    /**
     * Each list is rebuilt with cloned elements, so nested roles are copied recursively, while
     * name, database and roleType are plain assignments.
     */
    public void copyTo(Role clone) {
        try {
            clone.name = this.name;
            clone.database = this.database;
            clone.assignedTo = this.assignedTo;
            clone. roleType = this. roleType;
            clone.privileges = new ArrayList<Privilege>(this.privileges.size());
            for (Privilege p: this.privileges) { clone.privileges.add((Privilege)p.clone());}
            clone.inheritedPrivileges = new ArrayList<Privilege>(this.inheritedPrivileges.size());
            for (Privilege p: this.inheritedPrivileges) { clone.inheritedPrivileges.add((Privilege)p.clone());}
            clone.indirectRoles = new ArrayList<>(this.indirectRoles.size());
            for (Role r: this.indirectRoles) { clone.indirectRoles.add(r.clone()); }
            clone.roles = new ArrayList<>(this.roles.size());
            for (Role r: this.roles) { clone.roles.add(r.clone()); }
        } catch(CloneNotSupportedException ex) {}

    }

    public List<Privilege> getPrivileges() { return privileges; }
    public List<Role> getRoles() { return roles; }

    /**
     * The given Role objects are stored, not copied. A role is skipped when one with the same name
     * and database is already held, which also drops repeats inside newRoles, since hasRole sees
     * the earlier additions.
     */
    public void grantRoles(List<Role> newRoles) {
        for(Role newRole: newRoles) {
            boolean isAlreadyInList = hasRole(newRole);
            if (!isAlreadyInList)
                roles.add(newRole);
        }
    }

    /**
     * For each revoked role only the first matching entry is removed, and the break stops the
     * index loop once the list has shrunk. Example: roles [read@test, write@test] with [read@test]
     * revoked leaves [write@test].
     */
    public void revokeRoles(List<Role> revokedRoles) {
        for (Role revokedRole: revokedRoles) {
            for (int i=0; i < roles.size(); i++) {
                if (roles.get(i).matches(revokedRole)) {
                    roles.remove(i);
                    break;
                }
            }
        }
    }

    public boolean hasRole(Role role) {
        for (Role myRole: roles) {
            if (myRole.matches(role))  return true;
        }
        return false;
    }

    public List<Role> getIndirectRoles() {
        return indirectRoles;
    }
    public List<Privilege> getInheritedPrivileges() {
        return inheritedPrivileges;
    }

    /**
     * Null gives false; this role's name and database must be non-null, since equals is called on
     * them.
     */
    public boolean matches(Role role) {
        if (role == null) return false;
        return name.equals(role.name) && database.equals(role.database);
    }

    /**
     * Each type maps to its own icon; the return after the switch gives the unknown icon if no
     * case returns.
     */
    public String getIcon16x16() {
        switch(roleType) {
            case BUILTIN:
                return Role.ICON_BUILTIN_16x16;
            case USER:
                return Role.ICON_USERDEF_16x16;
            case UNKNOWN:
                return Role.ICON_UNKNOWN_16x16;
        }
        return Role.ICON_UNKNOWN_16x16;
    }

}
