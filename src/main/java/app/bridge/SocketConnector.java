/*
 * Runnable that connects a Connection's socket to its host and port, waiting up to 30 seconds; an
 * IOException is ignored, so the caller sees no error.
 */
package app.bridge;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class SocketConnector implements Runnable {
    public final Connection target;

    public SocketConnector(Connection target) {
        this.target = target;
    }

    public final void run() {
        Connection connection = target;
        try {
            connection.socket.connect(new InetSocketAddress(connection.host, connection.port), 30000);
        } catch (IOException e) {}
    }
}
