/*
 * Represents a database user by name and database, with a password, directly granted roles,
 * inherited roles and a customData document. Granting checks for an existing role with the same
 * name and database, then points the role back at this user through assignTo. clone copies the
 * role lists deeply through copyFrom.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Document;

public class User {

    public static final String ICON_16x16 = "/t3/utils/fc/users/16x16/user_green.png";

    protected String name;
    protected String pwd;
    protected String database;
    protected List<Role> roles = new ArrayList<>();
    protected List<Role> inheritedRoles = new ArrayList<>();
    protected Document customData = new Document();

    public User() {
        this("");
    }
    public User(String name) {  this(name, "");  }
    /**
     * The shorter constructors pass "" for the name and database, so matches can compare them
     * without null checks.
     */
    public User(String name, String database) {
        this.name = name;
        this.database = database;
    }
    /**
     * A null name reads as "" here, though matches uses the raw field.
     */
    public String getName() { return (name == null) ? "" : name; }

    public void setName(String name) { this.name = name; }
    public List<Role> getRoles() { return roles; }

    /**
     * Stores the given Role object itself, so assignTo moves its assignedTo link to this user.
     */
    public void grantRole(Role role) {
        if (!hasRole(role)) {
            roles.add(role);
            role.assignTo(this);
        }
    }
    /**
     * Unlike grantRole, each added role is cloned first, so the caller's Role keeps its own
     * assignedTo and only the copy points at this user.
     */
    public void addRoles(List<Role> newRoles) {
        for (Role role: newRoles) {
            if (!hasRole(role)) {
                Role myRole = role.clone();
                roles.add(myRole);
                myRole.assignTo(this);
            }
        }
    }
    public boolean hasRole(Role role) {
        for(Role myRole: roles) {
            if (myRole.matches(role)) return true;
        }
        return false;
    }
    /**
     * Removes only the first role with the same name and database; returning right after the
     * removal keeps the cached size sz from being used on the shorter list.
     */
    public void revokeRole(Role revokedRole) {
        int sz = roles.size();
        for (int i=0; i < sz; i++) {
            Role role = roles.get(i);
            if (role.matches(revokedRole)) {
                roles.remove(i);
                return;
            }
        }
    }
    public void revokeRoles(List<Role> revokedRoles) {
        for (Role role : revokedRoles) { revokeRole(role); }
    }

    /**
     * Joins roles as name@database with commas, so read@test and dbAdmin@admin give
     * "read@test,dbAdmin@admin"; with no roles the result is "".
     */
    public String getRolesAsStringList() {
        StringBuilder strRoles = new StringBuilder();
        boolean isFirst = true;
        for(Role role: roles) {
            if (isFirst) isFirst = false;
            else strRoles.append(',');
            strRoles.append(role.getName());
            strRoles.append('@');
            strRoles.append(role.getDatabase());
        }
        return strRoles.toString();
    }

    /**
     * An empty database matches the name in any database, so getRole("read", "") returns the first
     * role named read.
     */
    public Role getRole(String roleName, String database) {
        for(Role role: roles) {
            boolean match = role.getName().equals(roleName);
            if (!database.isEmpty()) match &= role.getDatabase().equals(database);
            if (match) return role;
        }
        return null;
    }

    public List<Role> getInheritedRoles() {
        return inheritedRoles;
    }

    /**
     * No duplicate check is made here, unlike grantRole.
     */
    public void addInheritedRole(Role inheritedRole) {
        inheritedRole.assignTo(this);
        inheritedRoles.add(inheritedRole);
    }

    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }

    public Document getCustomData() { return customData; }
    public void setCustomData(Document customData) { this.customData = customData; }

    /**
     * Roles are deep-copied but keep their assignedTo, which still points at the other user.
     * customData is shared, not copied.
     */
    public void copyFrom(User other) {
        this.name = other.name;
        this.pwd = other.pwd;
        // Clearing keeps this user's own list objects, so lists obtained earlier from getRoles or
        // getInheritedRoles see the new content.
        roles.clear();
        for(Role role: other.getRoles()) {
            roles.add(role.clone());
        }
        this.inheritedRoles.clear();
        for(Role role: other.getInheritedRoles()) {
            inheritedRoles.add(role.clone());
        }
        this.customData = other.customData;
        this.database = other.database;
    }

    public User clone() {
        User clone = new User();
        clone.copyFrom(this);
        return clone;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * Same identity rule as Role.matches: equal name and equal database.
     */
    public boolean matches(User other) {
        return (this.name.equals(other.name) && this.database.equals(other.database));
    }
}
