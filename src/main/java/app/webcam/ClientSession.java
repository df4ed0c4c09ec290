package app.webcam;

import java.net.Socket;

/**
 * One connected client; ready starts false.
 */
public final class ClientSession {
    public final Socket socket;
    public final String alias;
    public final String host;
    public boolean ready;

    public ClientSession(Socket socket, String host) {
        this(socket, host, null);
    }

    public ClientSession(Socket socket, String host, String alias) {
        this.socket = socket;
        this.alias = alias;
        this.host = host;
        ready = false;
    }

    public final String getDisplayName() {
        return (alias != null) ? alias : (socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    }
  }
