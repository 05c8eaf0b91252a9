package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import elvitia.io.SocketIO;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;
import elvitia.utility.LoginUtilities;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import org.json.JSONArray;

/// The home part of the main window: the connections to the manager and to the officer
public class HomeController implements MessageHandler {
    @FXML
    public ProgressIndicator file_wait, ofc_progress;
    @FXML
    public ImageView file_ok, ofc_ok;
    @FXML
    public Button file_retry, ofc_retry;

    /// Finds the manager when no address is kept, connects and logs in; connects to the officer that the settings name
    public void connect() {
        // One LoginUtilities serves both retry handlers and the first connect, so they share its
        // admin_ip.
        LoginUtilities login = new LoginUtilities(file_wait, file_ok, file_retry, false);
        login.admin_ip = ProfileHelper.get("admin_ip");
        String officer_ip = ProfileHelper.get("officer_ip");

        // Retry swaps the button for the spinner. A width of 0 frees its room in the bar, and -1
        // (USE_COMPUTED_SIZE) gives it back.
        file_retry.setOnAction(event -> {
            file_retry.setVisible(false);
            file_retry.setPrefWidth(0);
            file_wait.setVisible(true);
            file_wait.setPrefWidth(-1);
            login.reConnectSockets();
        });
        // officer_ip is read once here, so a changed setting counts only from the next connect.
        ofc_retry.setOnAction(event -> login.connectOfficer(officer_ip));

        // These steps block, so they run off the FX thread. An empty admin_ip, the setting
        // missing, calls findAdmin before connecting.
        Thread.startVirtualThread(() -> {
            if (login.admin_ip.isEmpty())
                login.findAdmin();
            login.reConnectSockets();
        });
        // With no officer_ip the spinner stays hidden and no officer connection is tried.
        ofc_progress.setVisible(!officer_ip.isEmpty());
        if (!officer_ip.isEmpty())
            login.connectOfficer(officer_ip);
    }

    /// Shows the retry of the connection that dropped
    public void socketDisconnected(SocketIO socketIO) {
        // Compared by reference: only the object held in Container.officerIO counts as the
        // officer's, any other as the manager's.
        boolean officer = socketIO == Container.officerIO;
        // Called from the reader thread, so the controls change on the FX thread.
        Platform.runLater(() -> {
            (officer ? ofc_ok : file_ok).setVisible(false);
            Button retry = officer ? ofc_retry : file_retry;
            retry.setVisible(true);
            retry.setPrefWidth(-1);
        });
    }

    /**
     * Progress and retry get zero widths so they take no room beside the ok mark.
     */
    public void officerConnected() {
        Platform.runLater(() -> {
            ofc_ok.setVisible(true);
            ofc_progress.setVisible(false);
            ofc_progress.setPrefWidth(0);
            ofc_retry.setVisible(false);
            ofc_retry.setPrefWidth(0);
        });
    }

    /// The answers to "H" that reach home need nothing more
    @Override
    public void messageReceived(String mode, int thread, JSONArray response) {
    }

    @Override
    public void loginStatus(boolean success, String responseMessage, String userDB, String passDB) {
    }

    @Override
    public void sanctionAnswered(String status) {
    }
}
