package app.watermark;

import java.net.Socket;

/**
 * Serves one accepted client socket.
 */
public interface ConnectionHandler {
    void handleConnection(Socket socket);
}
