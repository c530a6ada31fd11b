package app.device.bm1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP POST for the BM1 setup service. ENDPOINTS[0] takes the upload, ENDPOINTS[1] the setup and load requests; the
 * code names no address for them, so each is set with -Djm1.bm1.url.<index>=<url>.
 */
public final class WebApi {
    public static final String[] ENDPOINTS = {System.getProperty("jm1.bm1.url.0"), System.getProperty("jm1.bm1.url.1")};

    /**
     * Returns the body only for HTTP 200. status[0] gets the HTTP code, 3 on a socket timeout or -100 on other I/O
     * errors (as ValidationHttp.postRequest).
     */
    public static byte[] post(String url, String contentType, byte[] body, HashMap headers, int[] status) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            for (Object entry : headers.entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            status[0] = connection.getResponseCode();
            if (status[0] != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int read;
            while ((read = in.read(chunk)) >= 0) {
                buffer.write(chunk, 0, read);
            }
            in.close();
            return buffer.toByteArray();
        } catch (SocketTimeoutException e) {
            status[0] = 3;
        } catch (IOException e) {
            status[0] = -100;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
