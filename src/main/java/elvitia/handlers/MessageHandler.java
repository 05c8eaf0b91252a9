/*
 * Receives messages from SocketIO's reader thread: "Login" answers go to loginStatus, all other
 * modes to messageReceived.
 */
package elvitia.handlers;

import org.json.JSONArray;

public interface MessageHandler {
    void messageReceived(String mode, int thread, JSONArray response);

    void loginStatus(boolean success, String responseMessage, String userDB, String passDB);

    void sanctionAnswered(String status);
}
