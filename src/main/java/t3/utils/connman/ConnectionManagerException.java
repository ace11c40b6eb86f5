/*
 * Checked exception for connection-manager failures. It carries an error category next to the
 * message and can prefix the message with the host and port of the server involved.
 */
package t3.utils.connman;

public class ConnectionManagerException extends Exception {

    public enum ErrType{
        CONNECTION_SSH_ERROR,
        CONNECTION_ERROR,
        AUTHENTICATION_ERROR,
        READ_ERROR,
        REPLICA_DETECTION_ERROR
    }

    private final ErrType errorType;

    public ConnectionManagerException(String msg, ErrType errorType) {
        super(msg);
        this.errorType = errorType;
    }

    public ConnectionManagerException(DBServerDescription targetServer, String msg, ErrType errorType){
        // Reads the host and port from the server description and sends them to the string form,
        // which formats the port as text.
        this(targetServer.getHost(), Integer.toString(targetServer.getPort()), msg, errorType);
    }

    public ConnectionManagerException(String host, String port, String msg, ErrType errorType) {
        // Host "a", port "1" and message "m" give the message "[a:1] m".
        this(String.format("[%s:%s] %s",
                host,
                port,
                msg),
                errorType);
    }

    public ErrType getErrorType(){
        return errorType;
    }

}
