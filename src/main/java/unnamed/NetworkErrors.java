package unnamed;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class NetworkErrors {

    /**
     * True only for socket, connect-timeout and unknown-host failures; otherwise false.
     */
    public static boolean isNetworkError(Exception e) {
        if (e instanceof SocketException
                || e instanceof ConnectTimeoutException
                || e instanceof UnknownHostException) {
            return true;
        }
        return false;
    }

    /**
     * The exception's message, or its text when it has none, so a failure never reads as a null
     * (success) message.
     */
    public static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

}
