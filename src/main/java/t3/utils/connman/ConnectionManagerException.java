package t3.utils.connman;

public class ConnectionManagerException extends Exception {

    public enum ErrType{
        CONNECTION_SSH_ERROR,
        CONNECTION_ERROR,
        AUTHENTICATION_ERROR,
        READ_ERROR,
        REPLICA_DETECTION_ERROR
    }

    /**
     * Holds whichever ErrType was passed, not only authentication failures.
     */
    private final ErrType authenticationError;

    public ConnectionManagerException(String msg, ErrType authenticationError) {
        super(msg);
        this.authenticationError = authenticationError;
    }

    public ConnectionManagerException(DBServerDescription targetServer, String msg, ErrType authenticationError){
        this(targetServer.getHost(), Integer.toString(targetServer.getPort()), msg, authenticationError);
    }

    public ConnectionManagerException(String host, String port, String msg, ErrType authenticationError) {
        // Prefixes the message with the target, as "[host:port] msg".
        this(String.format("[%s:%s] %s",
                host,
                port,
                msg),
                authenticationError);
    }

    public ErrType getErrorType(){
        return authenticationError;
    }

}
