/*
 * Wraps the two sockets of one peer and moves length-prefixed JSON messages over the message
 * socket. ReplySocket, started by startReply, loops reading frames. It hands each frame to its own
 * handler or, if none is set, to the shared controller. SendMessage threads write one frame each,
 * locking this SocketIO so concurrent senders never interleave. A read or parse failure ends the
 * reader and runs socketHandler unless shutDown was called first.
 */
package elvitia.io;

import elvitia.handlers.MessageHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/// A connection to the manager or the officer. Each message: a 4-byte big-endian length, then UTF-8 JSON.
public class SocketIO {
    private Socket message_socket;
    private Socket file_socket;
    private Runnable socketHandler;
    private MessageHandler controller;
    /**
     * Written by shutDown and read by the reader thread, hence volatile; it tells a deliberate
     * close from a dropped connection.
     */
    private volatile boolean shut_down;
    public ReplySocket replySocket;

    public void setMessage_socket(Socket message_socket) {
        this.message_socket = message_socket;
    }

    public void setFile_socket(Socket file_socket) {
        this.file_socket = file_socket;
    }

    /// Runs when the connection drops
    public void setSocketHandler(Runnable socketHandler) {
        this.socketHandler = socketHandler;
    }

    /// Takes the messages that no handler of their own takes
    public void setController(MessageHandler controller) {
        this.controller = controller;
    }

    /**
     * setMessage_socket must come first, as run reads from that socket; a daemon thread does not
     * keep the JVM alive at exit.
     */
    public void startReply() {
        replySocket = new ReplySocket();
        replySocket.setDaemon(true);
        replySocket.start();
    }

    /**
     * The flag is set before the sockets close, so the exception the close causes in the reader is
     * not reported as a drop.
     */
    public void shutDown() {
        shut_down = true;
        try {
            if (message_socket != null)
                message_socket.close();
            if (file_socket != null)
                file_socket.close();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /// Reads the message socket
    public class ReplySocket extends Thread {
        private MessageHandler messageHandler;

        public void setMessageHandler(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        @Override
        public void run() {
            try {
                DataInputStream input = new DataInputStream(message_socket.getInputStream());
                while (true) {
                    // readInt takes the 4-byte big-endian length, e.g. 00 00 00 0F for a 15-byte
                    // body, and readFully then waits for the whole body; the peer closing the
                    // stream ends the loop with an EOFException.
                    byte[] data = new byte[input.readInt()];
                    input.readFully(data);
                    JSONObject message = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    // Chosen per message, so a handler set on ReplySocket takes effect from the
                    // next message on.
                    MessageHandler handler = messageHandler != null ? messageHandler : controller;
                    String mode = message.getString("mode");
                    switch (mode) {
                        // A Login message must carry success, or getBoolean throws and the reader
                        // stops as on a drop; message, user and password default to empty strings.
                        case "Login" -> handler.loginStatus(message.getBoolean("success"), message.optString("message"),
                                message.optString("user"), message.optString("password"));
                        // A missing thread gives 0 and a missing data gives null.
                        default -> handler.messageReceived(mode, message.optInt("thread"), message.optJSONArray("data"));
                    }
                }
            } catch (IOException | JSONException e) {
                // Any read or JSON error, a missing mode included, ends this reader for good;
                // socketHandler runs only if it is set and shutDown was not called.
                if (!shut_down && socketHandler != null)
                    socketHandler.run();
            }
        }
    }

    /// Sends one message; "Login" carries the user's id
    public class SendMessage extends Thread {
        private final String mode;

        public SendMessage(String mode) {
            this.mode = mode;
        }

        /**
         * Sends only once the thread is started; a write failure is logged without trace and does
         * not run socketHandler.
         */
        @Override
        public void run() {
            JSONObject message = new JSONObject();
            message.put("mode", mode);
            if (mode.equals("Login"))
                message.put("id", ProfileHelper.myID);
            byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
            try {
                // Locks the outer SocketIO so the length and body of two concurrent senders never
                // interleave on the stream.
                synchronized (SocketIO.this) {
                    OutputStream output = message_socket.getOutputStream();
                    // ByteBuffer is big-endian by default, matching the reader's readInt.
                    output.write(ByteBuffer.allocate(4).putInt(data.length).array());
                    output.write(data);
                }
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }
    }
}
