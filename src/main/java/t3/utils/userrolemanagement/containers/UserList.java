/*
 * Holds users and offers lookups over them by name and by role, plus a sorted map from each role
 * name to the databases it is granted on.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * contenitore di una lista utenti.
 */
public class UserList {
    protected List<User> users = new ArrayList<>();

    public UserList() {}

    /**
     * Shares the other list object, so later additions through either UserList show up in both.
     */
    public void copyFrom(UserList that) {
        this.users = that.users;
    }

    public void addUser(User user) {
        users.add(user);
    }
    public List<User> getUsers() {
        return users;
    }
    /**
     * A null role or an empty role name returns the backing list itself. Otherwise a new list
     * holds the users with a role of that name, in that database unless the filter's database is
     * empty.
     */
    public List<User> getUsers(Role filterByRole) {
        if (filterByRole == null || filterByRole.getName().isEmpty())  return users;
        ArrayList<User> filteredList = new ArrayList<>();
        for (User user: users) {
            if (user.getRole(filterByRole.getName(), filterByRole.getDatabase()) != null) filteredList.add(user);
        }
        return filteredList;
    }
    public User getUser(String userName) {
        for (User user: users) {
            if (Objects.equals(user.getName(), userName)) return user;
        }
        return null;
    }
    /**
     * The empty database given to the Role makes the filter match the role name in any database.
     */
    public List<User> getUsers(String filterByRoleName){
        return getUsers(new Role(filterByRoleName, ""));
    }
    /**
     * User does not override equals, so only that same User object is removed.
     */
    public boolean removeUser(User user) { return users.remove(user); }

    /**
     * alice with read@test and bob with read@admin give {read=[admin, test]}; a role name repeated
     * across users or databases shares one set.
     */
    public SortedMap<String, SortedSet<String>> generateUserRolesList() {
        SortedMap<String, SortedSet<String>> sortedUserRoles = new TreeMap<>();

        for(User user: users) {
            for(Role role: user.getRoles()) {
                SortedSet<String>dbs = sortedUserRoles.get(role.getName());
                if (dbs == null) { dbs = new TreeSet<>();  sortedUserRoles.put(role.getName(), dbs); }
                dbs.add(role.getDatabase());
            }
        }
        return sortedUserRoles;
    }


}
