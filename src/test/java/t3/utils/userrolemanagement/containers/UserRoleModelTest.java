package t3.utils.userrolemanagement.containers;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class UserRoleModelTest {

    private static Role role(String name, String db) {
        Role r = new Role(name, db);
        Privilege p = new Privilege(Resource.CreateResource(db, "orders"));
        p.getActionList().add(new Action("find"));
        r.getPrivileges().add(p);
        return r;
    }

    @Test
    public void clonedUserIsIndependentButMatchesTheOriginal() {
        User alice = new User("alice", "admin");
        alice.grantRole(role("read", "sales"));

        User copy = alice.clone();
        assertTrue(copy.matches(alice));
        assertEquals("admin", copy.getDatabase());

        Role copiedRole = copy.getRoles().get(0);
        assertNotSame(alice.getRoles().get(0), copiedRole);
        Privilege copied = copiedRole.getPrivileges().get(0);
        Privilege original = alice.getRoles().get(0).getPrivileges().get(0);
        assertNotSame(original.getResource(), copied.getResource());
        assertSame(original.getActionList().get(0), copied.getActionList().get(0));

        copy.revokeRole(new Role("read", "sales"));
        assertTrue(copy.getRoles().isEmpty());
        assertEquals(1, alice.getRoles().size());
        assertFalse(copy.matches(new User("alice", "other")));
    }

    @Test
    public void grantAndRevokeSkipDuplicatesAndRemoveOneMatchEach() {
        User bob = new User("bob");
        bob.grantRole(role("read", "sales"));
        bob.addRoles(Arrays.asList(role("read", "sales"), role("dbOwner", "test")));
        assertEquals("read@sales,dbOwner@test", bob.getRolesAsStringList());
        assertSame(bob, bob.getRoles().get(1).getAssignedTo());

        Role parent = new Role("custom", "test");
        parent.grantRoles(Arrays.asList(role("read", "sales"), role("read", "sales"), role("read", "hr")));
        assertEquals(2, parent.getRoles().size());
        parent.revokeRoles(Arrays.asList(new Role("read", "sales"), new Role("missing", "x")));
        assertEquals(1, parent.getRoles().size());
        assertTrue(parent.hasRole(new Role("read", "hr")));
        assertFalse(parent.matches(null));
    }

    @Test
    public void userListFiltersByRoleInAnyOrOneDatabase() {
        User alice = new User("alice");
        alice.grantRole(role("read", "sales"));
        User bob = new User("bob");
        bob.grantRole(role("read", "hr"));
        bob.grantRole(role("dbOwner", "hr"));
        UserList list = new UserList();
        list.addUser(alice);
        list.addUser(bob);

        assertEquals(Arrays.asList(alice, bob), list.getUsers("read"));
        assertEquals(Arrays.asList(bob), list.getUsers(new Role("read", "hr")));
        assertSame(list.getUsers(), list.getUsers(new Role("", "")));
        assertSame(bob, list.getUser("bob"));
        assertEquals("{dbOwner=[hr], read=[hr, sales]}", list.generateUserRolesList().toString());
        assertTrue(list.removeUser(bob));
        assertNull(list.getUser("bob"));
    }

    @Test
    public void resourceKindsExcludeEachOther() {
        Resource r = Resource.CreateResource("sales", "orders");
        r.setCluster(true);
        assertEquals("Cluster", r.toShortString());
        r.setAnyResource(true);
        assertFalse(r.isCluster());
        r.setDatabase("hr");
        assertFalse(r.isAnyResource());
        assertEquals("DB: \"hr\" Coll: \"\"", r.toShortString());
    }
}
