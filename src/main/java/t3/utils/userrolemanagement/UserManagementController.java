package t3.utils.userrolemanagement;

import com.google.common.base.Function;

import java.util.List;
import java.util.Map;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Operations take success and error callbacks instead of returning results. Every write operation
 * also takes an executor; getRoles takes none.
 */
public interface UserManagementController {

    /**
     * Questa funzione indica al controller di leggere la lista ruoli collegati al database indicato.
     * @param target Connessione al database da interrogare
     * @param sourceDB database di cui reperire i ruoli.
     * @param reloadPrivileges indica se sia richiesto un ricaricamento anche dei privilegi dei ruoli.
     * @param reloadSubRoles indica se sia richiesto un ricaricamento anche delle informazioni sui sottoruoli.
     * @param onSuccess funzione che viene attivata in caso di esecuzione corretta.
     * @param onError  funzione che viene attivata in caso di errore.
     */
    void getRoles(Connection target, String sourceDB,
                  boolean reloadPrivileges,
                  boolean reloadSubRoles,
                  Function<List<Role>, ?> onSuccess, Function<String, ?> onError);

    void getUsers(Connection target, String sourceDB, Function<UserList, ?> onSuccess, Function<String, ?> onError,
                  AsyncUiExecutor uiExecutor);

    void addUser(Connection connection, String targetDB, User userToAdd, Function<User, ?> onInsertOk, Function<String, ?> onInsertError, AsyncUiExecutor uiExecutor);

    void updateUser(Connection target, String db, User user,  String pwd, Function<User, ?> onUpdateSuccess, Function<String, ?> onError, AsyncUiExecutor uiExecutor);

    /**
     * Batch operations report failure with a Triple of a user list, one user and a message. The
     * success callback gets only the list.
     */
    void dropUsers(Connection target, String targetDB, List<User> usersToDrop,
                   Function<List<User>, ?> onDropOk,
                   Function<Triple<List<User>, User, String>, ?> onDropError, AsyncUiExecutor uiExecutor);

    void grantRoles(Connection target, List<User> users, List<Role> roles,
                    Function<List<User>, ?> onGrantOk,
                   Function<Triple<List<User>, User, String>, ?> onError, AsyncUiExecutor uiExecutor);

    /**
     * Unlike grantRoles, which takes one role list for all users, the roles to revoke are given
     * per user through the map.
     */
    void revokeRoles(Connection target, Map<User, List<Role>> userRolesMap,
                     Function<List<User>, ?> onRevokeOk,
                    Function<Triple<List<User>, User, String>, ?> onError, AsyncUiExecutor uiExecutor);

    String getCustomDataJson(User user);

    /**
     * Returns the parsed Document, or throws JsonParseException when the text is not valid JSON.
     */
    Document validateCustomData(String json) throws JsonParseException;

    /**
     * The error callback here gets a Tuple of the user list and a message, not a Triple.
     */
    void getGrantees(Connection target, Role role, boolean isShowInherited,
                            Function<List<User>, ?> onSuccess, Function<Tuple<List<User>, String>, ?> onError, AsyncUiExecutor uiExecutor);

    List<Action> getAvailableActions(Connection target);

    String getActionDescription(String action, String versionMongodb);

    void createRole(Connection target, Role role,
                    Function<Role, ?> onSuccess,
                    Function<Tuple<Role, String>, ?> onError, AsyncUiExecutor uiExecutor);

    void updateRole(Connection target, Role updatedRole,
                    Function<Role, ?> onSuccess,
                    Function<Tuple<Role, String>, ?> onError, AsyncUiExecutor uiExecutor);
                    
    void deleteRoles(Connection target, List<Role> deleteRole,
                     Function<List<Role>, ?> onSuccess,
                     Function<Triple<List<Role>, Role, String>, ?> onError, AsyncUiExecutor uiExecutor);
}
