/*
 * Holds one socket connection's state, shared between a reader thread and writers, and wraps a
 * single write as a Callable.
 */
package app.bridge;

import java.net.Socket;
import java.util.concurrent.Callable;

import app.geo.DefaultRawData;
import app.geo.RawData;

/**
 * outgoing is the receive buffer, appended by SocketReader under lock. Any code reading or replacing it should
 * hold the same lock.
 */
public final class Connection {

    public Socket socket;
    public final Object lock = new Object();
    public Connection next;
    public DefaultRawData outgoing;
    public boolean closed = false;
    public Thread readerThread = null;
    public String host;
    public int port;

    public static final class WriteTask implements Callable {

        public final Socket socket;
        public final RawData data;

        public WriteTask(Socket socket, RawData data) {
            this.socket = socket;
            this.data = data;
        }

        /**
         * Writes the whole data array to the output stream in one call; returns TRUE on success,
         * FALSE when the socket is unconnected, its output is shut down, or the write throws.
         */
        @Override
        public final Object call() {
            Socket s = this.socket;
            boolean flag = s.isConnected();
            if (flag && !s.isOutputShutdown()) {
                try {
                    s.getOutputStream().write(this.data.data);
                }
                catch (Exception e) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    }
}
