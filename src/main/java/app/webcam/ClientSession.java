package app.webcam;

import java.net.Socket;

/**
 * One connected client; ready starts false.
 */
public final class ClientSession {
    public final Socket socket;
    public final String alias;
    public final String userAgent;
    public boolean ready;

    public ClientSession(Socket socket, String userAgent) {
        this(socket, userAgent, null);
    }

    public ClientSession(Socket socket, String userAgent, String alias) {
        this.socket = socket;
        this.alias = alias;
        this.userAgent = userAgent;
        ready = false;
    }

    public final String getDisplayName() {
        return (alias != null) ? alias : (socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    }
  }
