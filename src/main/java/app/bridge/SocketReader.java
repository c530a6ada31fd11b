/*
 * Reads a connection's socket until end of stream and grows the connection's receive buffer with
 * each chunk, holding the connection lock for each append. It runs until the peer closes, a read
 * fails, or another error is rethrown; the input stream is closed on every exit path.
 */
package app.bridge;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.geo.RawData;

public final class SocketReader implements Runnable {

    public final Connection connection;

    public SocketReader(Connection connection) {
        this.connection = connection;
    }

    // Appends everything read from the socket to the connection's receive buffer.
    @Override
    public final void run() {
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(this.connection.socket.getInputStream());
            byte[] temp = new byte[4096];
            while (true) {
                // Blocks until data arrives; -1 means the peer closed its side.
                int length = inputStream.read(temp);
                if (length == -1) {
                    break;
                }
                if (length > 0) {
                    synchronized (this.connection.lock) {
                        RawData out = this.connection.outgoing;
                        // Each chunk reallocates the buffer: 10 buffered bytes plus a 4-byte read
                        // yield a new 14-byte array, assigned back so later readers see it.
                        // Requires outgoing and its data to be non-null.
                        byte[] combined = new byte[out.data.length + length];
                        if (out.data.length > 0)
                            System.arraycopy(out.data, 0, combined, 0, out.data.length);
                        if (length > 0)
                            System.arraycopy(temp, 0, combined, out.data.length, length);
                        out.data = combined;
                    }
                }
            }
        }
        catch (IOException readError) {
            // a failed read ends the loop; the stream is closed below
        }
        catch (Throwable x) {
            // Closing before rethrowing keeps the stream from leaking on unexpected errors.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            throw x;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
