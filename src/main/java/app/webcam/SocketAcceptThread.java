/*
 * Accepts connections on the server socket until the socket closes or accept fails. Each client
 * socket is handed to the camera server's handleConnection on a fixed pool of four threads, so at
 * most four connections are handled at once and the rest wait in the queue.
 */
package app.webcam;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SocketAcceptThread extends Thread {
    public final IpCameraServer server;
    public final ServerSocket serverSocket;
    public final ExecutorService httpPool = Executors.newFixedThreadPool(4);

    public SocketAcceptThread(IpCameraServer owner, ServerSocket serverSocket) {
        this.server = owner;
        this.serverSocket = serverSocket;
    }

    @Override
    public final void run() {
        setName("AcceptThread");
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                final Socket clientSocket = serverSocket.accept();
                httpPool.submit(() -> server.handleConnection(clientSocket));
            } catch (Exception ignored) {
                break;
            }
        }
        // The socket is closed: no more clients for this pool.
        httpPool.shutdown();
    }
  }
