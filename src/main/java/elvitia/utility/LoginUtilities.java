/*
 * Finds the manager by UDP broadcast, opens TCP links to the manager and to an officer, and then
 * opens a MariaDB connection with the database credentials the manager sends back. findAdmin sets
 * admin_ip. reConnectSockets then picks the online path (when Container.ORG is non-empty, after
 * restartGo) or the local path on a virtual thread. Each connect sends a length-prefixed JSON
 * handshake and starts the reply reader, and when intro is false it registers a MessageHandler
 * whose loginStatus calls reLoginDB and toggles the file_wait, file_ok and file_retry controls.
 * Shared state sits in Container statics (managerIO, officerIO, go_process), and logging_in blocks
 * a second reconnect and makes socketDisconnected return early while one runs.
 */
package elvitia.utility;

import elvitia.handlers.MessageHandler;
import elvitia.io.SocketIO;
import elvitia.lang.LangLoader;
import elvitia.lang.MyButton;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class LoginUtilities {

    /**
     * Host used for both manager sockets and the database URL; findAdmin fills it from the reply's
     * sender address, and connectManagerOnline overwrites it with "localhost".
     */
    public String admin_ip;
    /**
     * Set by reConnectSockets before its worker starts and cleared when the worker ends or when
     * the manager reports a failed login.
     */
    boolean logging_in;
    /**
     * When true, the connect methods open the sockets but register no login handler and send no
     * "Login" message.
     */
    boolean intro;
    ProgressIndicator file_wait;
    ImageView file_ok;
    Button file_retry;
    MyButton login;
    HBox sock_cont;
    /**
     * Written by findAdmin's listener thread and read by findAdmin only after the latch has been
     * counted down.
     */
    boolean found_admin;

    /**
     * Leaves every control null, so it only suits callers that use findAdmin, reLoginDB, restartGo
     * or stopGoProcess, none of which touch a control.
     */
    public LoginUtilities() {

    }

    /**
     * With login and sock_cont left null, socketDisconnected takes its file_wait/file_ok branch.
     */
    public LoginUtilities(ProgressIndicator file_wait, ImageView file_ok, Button file_retry, boolean intro) {
        this.file_wait = file_wait;
        this.file_ok = file_ok;
        this.file_retry = file_retry;
        this.intro = intro;
    }

    /**
     * With login set, socketDisconnected shrinks the login button's ProgressIndicator graphic and
     * hides sock_cont instead of touching file_ok.
     */
    public LoginUtilities(ProgressIndicator file_wait, ImageView file_ok, Button file_retry, MyButton login, HBox sock_cont, boolean intro) {
        this.file_wait = file_wait;
        this.file_ok = file_ok;
        this.file_retry = file_retry;
        this.login = login;
        this.sock_cont = sock_cont;
        this.intro = intro;
    }

    public void reConnectSockets() {
        // A reconnect that is still running makes any further call a no-op until the worker clears
        // the flag.
        if (logging_in) {
            return;
        }
        logging_in = true;
        Thread.startVirtualThread(() -> {
            boolean connected;
            // Online mode restarts the Go helper as counter when myRole is 3 and as officer
            // otherwise, then connects through localhost; without ORG it connects straight to
            // admin_ip.
            if (Container.ORG != null && !Container.ORG.isEmpty()) {
                restartGo(ProfileHelper.myRole == 3);
                connected = connectManagerOnline();
            } else {
                connected = connectManagerLocal();
            }

            if (connected) {
                // Replaces the handler the connect method installed (this::socketDisconnected), so
                // later drops of the manager link are routed to the home controller.
                Container.managerIO.setSocketHandler(() -> Container.controller.homeCr.socketDisconnected(Container.managerIO));
                Container.managerIO.setController(Container.controller.homeCr);
            } else {
                // A width of 0 collapses the spinner out of the layout, and -1 (computed size)
                // gives the retry button its natural width back.
                Platform.runLater(() -> {
                    Container.showSnack(LangLoader.texts[454]);
                    file_wait.setVisible(false);
                    file_wait.setPrefWidth(0);
                    file_retry.setVisible(true);
                    file_retry.setPrefWidth(-1);
                });
                if (Container.managerIO != null) {
                    Container.managerIO.shutDown();
                }
            }
            // Cleared only after success or failure handling is done, so socketDisconnected stays
            // suppressed for the whole attempt.
            logging_in = false;
        });
    }

    public void connectOfficer(String officer_ip) {
        // Any previous officer link is shut down and replaced before connecting to port 20240 with
        // a 30 s connect timeout and no read timeout.
        Thread.startVirtualThread(() -> {
            if (Container.officerIO != null) {
                Container.officerIO.shutDown();
            }
            Container.officerIO = new SocketIO();
            try {
                InetAddress serverAddr = InetAddress.getByName(officer_ip);
                SocketAddress socketAddress = new InetSocketAddress(serverAddr, 20240);
                Socket socket_message = new Socket();
                socket_message.setReuseAddress(true);
                socket_message.connect(socketAddress, 30000);
                socket_message.setSoTimeout(0);

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ORG", Container.ORG);
                    jsonObject.put("RND", Container.RND);
                    jsonObject.put("OFF", ProfileHelper.myOfficer);
                    jsonObject.put("task", "HSK");
                    byte[] handShake = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
                    // Frames the handshake as a 4-byte big-endian length followed by the UTF-8
                    // JSON; a 57-byte JSON gives the prefix 00 00 00 39.
                    socket_message.getOutputStream().write(ByteBuffer.allocate(4).putInt(handShake.length).array());
                    socket_message.getOutputStream().write(handShake);
                } catch (Exception ex) {
                    Logger.log(false, ex);
                    // The socket is attached before shutDown so that the failed link is closed
                    // along with the SocketIO.
                    Container.officerIO.setMessage_socket(socket_message);
                    Container.officerIO.shutDown();
                    return;
                }

                Container.officerIO.setMessage_socket(socket_message);

                Container.officerIO.setController(Container.controller.homeCr);
                Container.officerIO.startReply();

                Container.officerIP = officer_ip;

                // "H" is sent only after startReply, so the reader is already running when the
                // peer answers.
                Container.officerIO.new SendMessage("H").start();
                Container.controller.homeCr.officerConnected();

                Container.officerIO.setSocketHandler(() -> Container.controller.homeCr.socketDisconnected(Container.officerIO));
                if (Container.controller.homeCr != null) {
                    Platform.runLater(() -> {
                        Container.controller.homeCr.ofc_ok.setVisible(true);
                        Container.controller.homeCr.ofc_ok.setFitWidth(-1);
                        Container.controller.homeCr.ofc_progress.setVisible(false);
                        Container.controller.homeCr.ofc_progress.setPrefWidth(0);
                        Container.controller.homeCr.ofc_retry.setVisible(false);
                        Container.controller.homeCr.ofc_retry.setPrefWidth(0);
                    });

                }
            } catch (IOException ex) {
                // If the officer address can't be reached, falls back to an officer server on
                // localhost:20240; this path sends no handshake, leaves officerIP unchanged and
                // doesn't update the ofc_* controls.
                Logger.log(false, ex);
                try {
                    InetAddress serverAddr = InetAddress.getByName("localhost");
                    SocketAddress socketAddress = new InetSocketAddress(serverAddr, 20240);
                    Socket socket_message = new Socket();
                    socket_message.setReuseAddress(true);
                    socket_message.connect(socketAddress, 30000);
                    socket_message.setSoTimeout(0);

                    Container.officerIO.setMessage_socket(socket_message);

                    Container.officerIO.setController(Container.controller.homeCr);
                    Container.officerIO.startReply();

                    Container.officerIO.new SendMessage("H").start();
                    Container.controller.homeCr.officerConnected();

                    Container.officerIO.setSocketHandler(() -> Container.controller.homeCr.socketDisconnected(Container.officerIO));
                } catch (IOException ex2) {
                    Logger.log(false, ex2);

                }
            }
        });
    }

    /**
     * Returns true once both sockets are open and reading has started; the login result arrives
     * later through loginStatus, not through this return value.
     */
    public boolean connectManagerLocal() {
        if (Container.managerIO != null) {
            Container.managerIO.shutDown();
        }
        Container.managerIO = new SocketIO();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("task", "HSK");
        jsonObject.put("ORG", Container.ORG);
        jsonObject.put("RND", Container.RND);
        byte[] handShake = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

        try {
            // Both the message socket (20241) and the file socket (20242) send the same handshake;
            // unlike the online path, no "s01" reply is checked here.
            Socket socket_message = connectSocket(admin_ip, 20241, handShake);
            Socket socket_file = connectSocket(admin_ip, 20242, handShake);

            Container.managerIO.setMessage_socket(socket_message);
            Container.managerIO.setFile_socket(socket_file);

            // Waits one second after both handshakes before the reply reader starts.
            Thread.sleep(1000);

            Container.managerIO.startReply();
            Container.managerIO.setSocketHandler(this::socketDisconnected);
            if (!intro) {
                Container.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                    @Override
                    public void messageReceived(String mode, int thread, JSONArray response) {
                        //do nothing
                    }

                    @Override
                    public void loginStatus(boolean success, String responseMessage, String userDB, String passDB) {
                        if (success) {
                            // reLoginDB returns true on failure, so this branch shows retry and
                            // drops the manager link.
                            boolean failed = reLoginDB(userDB, passDB);
                            if (failed) {
                                Platform.runLater(() -> {
                                    file_wait.setVisible(false);
                                    file_wait.setPrefWidth(0);
                                    file_retry.setVisible(true);
                                    file_retry.setPrefWidth(-1);
                                });
                                if (Container.managerIO != null) {
                                    Container.managerIO.shutDown();
                                }
                            } else {
                                Container.managerIO.new SendMessage("H").start();
                                Platform.runLater(() -> {
                                    file_wait.setVisible(false);
                                    file_wait.setPrefWidth(0);
                                    file_ok.setVisible(true);
                                });
                            }
                        } else {
                            // A rejected login clears logging_in here as well, so the user can
                            // call reConnectSockets again at once.
                            Container.showSnack(responseMessage);
                            logging_in = false;
                            Container.managerIO.shutDown();
                        }
                    }

                    @Override
                    public void sanctionAnswered(String status) {
                        //do nothing
                    }
                });
                Container.managerIO.new SendMessage("Login").start();
            }
            return true;
        } catch (IOException | InterruptedException ex) {
            Logger.log(false, ex);
            return false;
        }
    }

    /**
     * Opens a blocking TCP socket with a 30 s connect timeout and writes the length-prefixed
     * handshake; an unknown host, a refused connection or a write error comes back as IOException.
     */
    private Socket connectSocket(String ip, int port, byte[] handShake) throws IOException {
        InetAddress serverAddr = InetAddress.getByName(ip);
        SocketAddress socketAddress = new InetSocketAddress(serverAddr, port);
        Socket socket_message = new Socket();
        socket_message.setReuseAddress(true);
        socket_message.connect(socketAddress, 30000);
        socket_message.setSoTimeout(0);

        socket_message.getOutputStream().write(ByteBuffer.allocate(4).putInt(handShake.length).array());
        socket_message.getOutputStream().write(handShake);
        return socket_message;
    }

    public boolean connectManagerOnline() {
        // The online path always connects to localhost, where reConnectSockets has just started
        // the Go helper through restartGo.
        admin_ip = "localhost";
        if (Container.managerIO != null) {
            Container.managerIO.shutDown();
        }

        // The 2 s wait happens under the same ORG condition that made reConnectSockets restart the
        // Go process; an interrupt simply ends the wait early.
        if (Container.ORG != null && !Container.ORG.isEmpty()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }

        Container.managerIO = new SocketIO();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("task", "HSK");
        jsonObject.put("ORG", Container.ORG);
        jsonObject.put("RND", Container.RND);
        byte[] handShake = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

        // The do-while with --n != 0 makes exactly five attempts; continue jumps to that test, so
        // a rejected first message uses up an attempt just like an IOException does.
        int message_retries = 5;
        do {
            try {
                Socket socket_message = connectSocket(admin_ip, 20241, handShake);
                boolean read = readFirstMessage(socket_message);
                if (!read) {
                    continue;
                }

                int file_retries = 5;
                do {
                    try {
                        Socket socket_file = connectSocket(admin_ip, 20242, handShake);
                        read = readFirstMessage(socket_file);
                        if (!read) {
                            continue;
                        }

                        Container.managerIO.setMessage_socket(socket_message);
                        Container.managerIO.setFile_socket(socket_file);

                        Container.managerIO.startReply();
                        Container.managerIO.setSocketHandler(this::socketDisconnected);
                        if (!intro) {
                            Container.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                                @Override
                                public void messageReceived(String mode, int thread, JSONArray response) {
                                    //do nothing
                                }

                                @Override
                                public void loginStatus(boolean success, String responseMessage, String userDB, String passDB) {
                                    if (success) {
                                        boolean failed = reLoginDB(userDB, passDB);
                                        if (failed) {
                                            Platform.runLater(() -> {
                                                file_wait.setVisible(false);
                                                file_wait.setPrefWidth(0);
                                                file_retry.setVisible(true);
                                                file_retry.setPrefWidth(-1);
                                            });
                                            if (Container.managerIO != null) {
                                                Container.managerIO.shutDown();
                                            }
                                        } else {
                                            Container.managerIO.new SendMessage("H").start();
                                            Platform.runLater(() -> {
                                                file_wait.setVisible(false);
                                                file_wait.setPrefWidth(0);
                                                file_ok.setVisible(true);
                                            });
                                        }
                                    } else {
                                        Container.showSnack(responseMessage);
                                        logging_in = false;
                                        Container.managerIO.shutDown();
                                    }
                                }

                                @Override
                                public void sanctionAnswered(String status) {
                                    //do nothing
                                }
                            });
                            Container.managerIO.new SendMessage("Login").start();
                        }
                        return true;
                    } catch (IOException ex) {
                        // Only file-socket errors are caught here, so they use up a file attempt
                        // and not a message attempt.
                        Logger.log(true, ex);
                    }
                } while (--file_retries != 0);
                return false;
            } catch (IOException ex) {
                Logger.log(true, ex);
            }
        } while (--message_retries != 0);
        return false;

    }

    /**
     * One read of up to 3 bytes, decoded over the whole buffer; a short read leaves zero bytes at
     * the end (for example "s0" plus a NUL), which falls through to the false case.
     */
    private boolean readFirstMessage(Socket socket) throws IOException {
        byte[] data = new byte[3];
        InputStream inputStream = socket.getInputStream();
        int response = inputStream.read(data, 0, data.length);
        // End of stream is turned into IOException, so the caller's retry loop logs it and tries
        // again.
        if (response == -1) {
            throw new IOException();
        }
        String mode = new String(data);
        switch (mode) {
            case "s01" -> {
                return true;
            }
            case "s02" -> {
                // "s02" is a rejection that is also shown to the user before returning false.
                Container.showSnack(LangLoader.texts[594]);
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Kills any running Go process (logging failures) and starts a new one only when ORG is set;
     * with an empty ORG the old process is stopped and none replaces it.
     */
    public void restartGo(boolean run_counter) {
        if (Container.go_process != null) {
            try {
                Container.go_process.destroy();
            } catch (Exception ex) {
                Logger.log(false, ex);
            }
        }
        if (Container.ORG != null && !Container.ORG.isEmpty()) {
            if (run_counter) {
                new GoManager().runCounter();
            } else {
                new GoManager().runOfficer();
            }
        }
    }

    /**
     * Skips all handling while a reconnect is in progress, then stops the Go process and updates
     * the controls on the FX thread.
     */
    public void socketDisconnected() {
        if (logging_in) {
            return;
        }
        if (Container.go_process != null) {
            Container.go_process.destroy();
        }
        Platform.runLater(() -> {
            if (login != null) {
                ((ProgressIndicator) login.getGraphic()).setPrefWidth(0);
                if (sock_cont != null) {
                    sock_cont.setVisible(false);
                }
            } else {
                if (file_wait != null) {
                    file_wait.setPrefWidth(0);
                }
                file_ok.setVisible(true);
            }
        });
    }

    /**
     * Inverted result: false means a connection was made and true means it failed, matching the
     * failed checks in loginStatus.
     */
    public boolean reLoginDB(String user_db, String pass_db) {
        try {
            if (DBHandler.dbc != null) {
                DBHandler.dbc.close();
            }
        } catch (SQLException err) {
            Logger.log(true, err);
        }

        String url = admin_ip + ":" + Container.db_port;

        List<String> features = List.of("connectTimeout=50000", "socketTimeout=0", "useCompression=true", "tcpKeepAlive=true", "loginTimeout=50000", "protocol=tcp", "tcpnodelay=true");
        StringBuilder bld = new StringBuilder();
        for (String str : features) {
            bld.append("&").append(str);
        }

        int i = 0;
        // Up to five attempts; refused, reset and access-denied errors stop at once with their own
        // message, and any other error is logged and retried.
        while (i < 5) {
            try {
                DBHandler.dbc = DriverManager.getConnection("jdbc:mariadb://" + url + "/exdb?" + bld, user_db,
                        pass_db);
                // Limits each later database call to 30 s, with a virtual-thread executor used to
                // abort timed-out calls.
                DBHandler.dbc.setNetworkTimeout(Executors.newVirtualThreadPerTaskExecutor(), 30000);

                return false;
            } catch (Exception ex) {
                if (ex.getLocalizedMessage().contains("Connection refused")) {
                    Container.showSnack(LangLoader.texts[274]);
                    return true;
                } else if (ex.getLocalizedMessage().contains("Connection reset")) {
                    Container.showSnack(LangLoader.texts[595]);
                    return true;
                } else if (ex.getLocalizedMessage().contains("Access denied")) {
                    Container.showSnack(LangLoader.texts[596]);
                    return true;
                } else {
                    Logger.log(true, ex);
                }
            }

            ++i;
        }
        return true;
    }

    /**
     * Waits for a manager reply on UDP 20230 while broadcasting "HI" to port 20231, and returns
     * whether a reply arrived; on success admin_ip holds the sender's address.
     */
    public boolean findAdmin() {
        found_admin = false;
        CountDownLatch latch = new CountDownLatch(1);

        Thread.startVirtualThread(() -> {
            // The listener allows 10 s from binding; a reply, a timeout or a bind error all count
            // the latch down, and only a reply sets found_admin.
            try (DatagramSocket udp_socket = new DatagramSocket(20230)) {
                byte[] reply_buffer = new byte[3];
                udp_socket.setReuseAddress(true);
                udp_socket.setSoTimeout(10000);
                DatagramPacket reply_packet = new DatagramPacket(reply_buffer, reply_buffer.length);
                udp_socket.receive(reply_packet);

                String received = new String(reply_packet.getData(), 0, reply_packet.getLength());
                System.out.println("Received: " + received + " from " + reply_packet.getAddress());
                admin_ip = reply_packet.getAddress().getHostAddress();
                // Saves the discovered address through ProfileHelper.setIp, alongside keeping it
                // in admin_ip.
                ProfileHelper.setIp(admin_ip);
                found_admin = true;
            } catch (IOException ex) {
                Logger.log(true, ex);
            }
            latch.countDown();
        });

        // The one-second pause gives the listener time to bind before the first broadcast goes
        // out.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setBroadcast(true);

            String message = "HI";
            byte[] buffer = message.getBytes();
            // The broadcast target comes from the "broadcast" profile setting instead of being
            // derived from the network.
            InetAddress broadcastAddress = InetAddress.getByName(ProfileHelper.get("broadcast"));

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcastAddress, 20231);
            System.out.println("Send UDP packet");
            // Sends bursts of five packets every 2 s until the latch drops; with no reply the
            // listener times out about 10 s after binding, so bursts go out at about 1, 3, 5, 7, 9
            // and 11 s.
            while (latch.getCount() == 1) {
                for (int i = 0; i < 5; ++i) {
                    socket.send(packet);
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException ex) {
            Logger.log(true, ex);
        }
        try {
            // Still waited on after a send error, so the call returns only when the listener has
            // finished.
            latch.await();
        } catch (InterruptedException ex) {
            Logger.log(true, ex);
        }
        return found_admin;
    }

    /**
     * Kills the Go process but keeps the reference in Container.go_process.
     */
    public void stopGoProcess() {
        if (Container.go_process != null) {
            Container.go_process.destroy();
        }
    }
}
