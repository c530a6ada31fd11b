/*
 * Sends JSON requests by HTTP POST to URLs kept in configValues and parses pathloss replies. The
 * static block fills configValues by AES-decrypting three key and data pairs, adds an empty fourth
 * entry, then lets system properties override each index. postRequest serves both requestPathloss
 * and DeviceValidator.validate and reports the outcome through a one-element status array.
 */
package app.ble;

import android.util.Base64;

import app.beacon.Proximity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http-Validation
 */
public final class ValidationHttp {
    /**
     * postRequest opens the entry at the given index as a URL.
     */
    public static String[] configValues;

    // pairs of {key, ciphertext}, decrypted when the class is loaded
    static {
        String firstKey = "YUS90p1jXyVbSxbioQoc1WhJ2Xo=";
        String firstData = "O/Q102m4eDIG2dxqdpOgi3fgoDwzHm6cfFRaWmEjsm5PRUjGkqTKrtocyljmx+1R";
        String secondKey = "bXdWswboVrUNLucJfNhMrjeawHk=";
        String secondData = "OXxI5uXq9UvLEsLVUcFz8ttEeu0FnHLPVyC02FKyZ5o=";
        String thirdKey = "d2z/IJn7UxVM+0waWZSYNUlOPFw=";
        String thirdData = "Roim5fq8PPszpR6ciPzOJymi1bqMEfsVFRIHYFB7nMc=";

        try {
            // Base64 flag 2 is NO_WRAP and cipher mode 2 is DECRYPT_MODE; only the first 16 bytes
            // of each decoded key form the AES key, and the plaintext becomes a String in the
            // platform charset.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            ArrayList values = new ArrayList();

            for (int i = 0; i < 3; ++i) {
                String key = new String[]{firstKey, secondKey, thirdKey}[i];
                String data = new String[]{firstData, secondData, thirdData}[i];
                cipher.init(2, new SecretKeySpec(Base64.decode(key, 2), 0, 16, "AES/ECB/PKCS5Padding"));
                values.add(new String(cipher.doFinal(Base64.decode(data, 2))));
            }

            values.add("");
            configValues = (String[]) values.toArray(new String[0]);
        } catch (Throwable e) {
            configValues = new String[4];
        }

        // Setting: -Djm1.validation.url.<index>=<url> points that entry at a replacement service; the value above stays
        // the default.
        for (int i = 0; i < configValues.length; ++i) {
            // For example -Djm1.validation.url.1 changes where both requestPathloss and
            // DeviceValidator.validate post, since both use index 1.
            configValues[i] = System.getProperty("jm1.validation.url." + i, configValues[i]);
        }
    }

    /**
     * Returns null unless the reply is 200 and its pathloss array is non-empty with one element
     * per id; a 200 body without "pathloss" throws JSONException.
     */
    public static JSONArray requestPathloss(ArrayList ids) throws UnsupportedEncodingException, JSONException {
        JSONObject request = new JSONObject();
        request.put("version", "20140716");
        request.put("request", "getPathloss");
        request.put("central", BluetoothUtils.getModelLabel());
        request.put("clientInformation", BluetoothUtils.buildInfoJson());
        JSONArray idArray = new JSONArray();

        for (String id : (ArrayList<String>) ids) {
            idArray.put(id);
        }

        request.put("jm1UniqueIds", idArray);
        int[] responseCode = new int[1];
        byte[] response = postRequest(1, request, responseCode);
        int code = responseCode[0];
        byte state = 1;
        // state starts at 1, so every code other than 200, including 3 and -100 from postRequest,
        // returns null.
        switch (code) {
            case 200:
                state = 0;
                break;
            case 400:
                state = -1;
            default:
        }

        if (state != 0) {
            return null;
        } else {
            byte[] body = response;
            JSONArray pathloss = (new JSONObject(new String(body, "UTF-8"))).getJSONArray("pathloss");
            // With 3 ids, a 3-element array is returned, while 2 elements, or no ids and an empty
            // array, give null.
            return pathloss.length() != 0 && pathloss.length() == ids.size() ? pathloss : null;
        }
    }

    /**
     * Maps every Proximity constant: Unknown to 0, the others to the integer under the lower-cased
     * constant name. A single missing or non-integer key makes the whole result null.
     */
    public static HashMap parseProximityMap(JSONObject object) {
        HashMap map = new HashMap();

        try {
            Proximity[] proximities;
            int count = (proximities = Proximity.values()).length;

            for (int i = 0; i < count; ++i) {
                Proximity proximity;
                Integer value = Integer.valueOf(0);
                if ((proximity = proximities[i]) != Proximity.Unknown) {
                    value = Integer.valueOf(object.getInt(proximity.name().toLowerCase()));
                }

                map.put(proximity, value);
            }

            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static byte[] postRequest(int index, JSONObject request, int[] status) {
        String url = configValues[index];
        // The request text is encoded with the platform charset; PrintStream.write(byte[]) sends
        // these bytes unchanged.
        byte[] requestBytes = request.toString().getBytes();
        ByteArrayOutputStream buffer = null;
        byte[] response = null;
        PrintStream out = null;
        HttpURLConnection connection = null;

        try {
            readBody: {
                connection = (HttpURLConnection) (new URL(url)).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                out = new PrintStream(connection.getOutputStream(), true, "UTF-8");
                out.write(requestBytes);
                out.flush();
                int code = connection.getResponseCode();
                // The status is stored as soon as the server answers, before any body is read.
                status[0] = code;
                switch (code) {
                    case 200:
                        InputStream in;
                        if ((in = connection.getInputStream()) != null) {
                            buffer = new ByteArrayOutputStream(64);
                            byte[] chunk = new byte[64];

                            int read;
                            // Reads 64-byte chunks until read returns -1, growing the buffer as
                            // needed.
                            while ((read = in.read(chunk)) >= 0) {
                                buffer.write(chunk, 0, read);
                            }

                            response = buffer.toByteArray();
                            // Leaving the labeled block skips the null assignment below, so only a
                            // 200 reply with an input stream returns a body.
                            break readBody;
                        }
                        break;
                    case 400:
                        try {
                            (new JSONObject(new String(requestBytes, "UTF-8"))).getString("request");
                        } catch (Exception e) {
                            ;
                        }
                }

                response = null;
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends IOException, so it must be caught first to report 3
            // instead of -100.
            status[0] = 3;
        } catch (IOException e) {
            status[0] = -100;
        } finally {
            // Runs on every path, disconnecting and closing the output and buffer streams.
            if (connection != null) {
                connection.disconnect();
            }

            if (out != null) {
                out.close();
            }

            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

        // Null unless a 200 body was read.
        return response;
    }
}
