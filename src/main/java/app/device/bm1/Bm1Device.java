/*
 * Runs a BM1 device setup over a paired BLE session and two web endpoints. performSetup checks
 * preconditions and reads the device clock from record 1; if the clock is present, it posts a
 * setup request. It then posts a load request, sends the returned bytes to the device as message
 * 49 and waits. If the clock was read, it adopts record 2 as the session id. Finally it reads the
 * device's reply and uploads it with the session address in front. Each step stops at the first
 * non-zero status. setupAsync runs performSetup on a single-thread executor through SetupTask and
 * waits on resultQueue, which the callback fills.
 */
package app.device.bm1;

import android.util.SparseArray;

import app.ble.PairingSession;
import app.ble.ChunkedTransfer;
import app.ble.CommWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sdk.DeviceCallback;

public final class Bm1Device extends ChunkedTransfer {
    /**
     * Capacity one: holds the single result the callback hands over until setupAsync takes it; add
     * throws IllegalStateException if an earlier result is still waiting.
     */
    public final ArrayBlockingQueue<Integer> resultQueue = new ArrayBlockingQueue<>(1);
    /**
     * Hex id captured at construction and sent as masterUUID in both JSON requests, so a later
     * setId on the session does not change it.
     */
    public final String masterUuid;
    public final DeviceCallback callback = new DeviceCallback() {
        @Override
        public final void onSetupComplete(int result) {
            Bm1Device.this.resultQueue.add(result);
        }
    };
    /**
     * Non-null while a setup is running; read and written under this object's lock, set in
     * setupAsync and cleared by SetupTask.
     */
    public ExecutorService executor;

    public Bm1Device(PairingSession bleDevice) {
        super(bleDevice);
        this.masterUuid = bleDevice.getIdHex();
    }

    /**
     * Returns 0 on success or the first failing status; status[0] is an out-slot that WebApi.post
     * and receiveMessage fill and that each step re-reads.
     */
    public static int performSetup(Bm1Device bm1Device, String userId, String password) {
        int[] status = new int[1];
        int result = convertStatusCode(bm1Device.checkPreconditions(7));
        status[0] = result;
        if (result != 0) {
            return result;
        }
        PairingSession bleDevice = bm1Device.connection;
        // Record 1 holds the device clock as a big-endian number
        SparseArray records = new SparseArray();
        Long clock;
        if (convertStatusCode(bleDevice.readRecords(new byte[]{1}, records)) == 0 && records.get(1) != null) {
            byte[] clockBytes = (byte[]) records.get(1);
            long value = 0;
            // Builds the value big-endian: bytes 1 and 2 give (1<<8)|2 = 258, and b & 255 keeps a
            // byte of -1 as 255 rather than sign-extending it.
            for (byte b : clockBytes) {
                value = (value << 8) | (b & 255);
            }
            clock = value;
        } else {
            clock = null;
        }
        String masterUuid = bm1Device.masterUuid;
        // A readable clock means the device still needs the setup request
        if (clock != null) {
            try {
                JSONObject setupRequest = new JSONObject();
                setupRequest.put("version", "20131101");
                setupRequest.put("id", userId);
                setupRequest.put("password", password);
                setupRequest.put("masterUUID", masterUuid);
                setupRequest.put("request", "setup");
                JSONObject beaconConfig = new JSONObject();
                if (beaconConfig.length() > 0) {
                    setupRequest.put("beaconJM1Config", beaconConfig);
                }
                if (clock != null) {
                    JSONObject setupInfo = new JSONObject();
                    setupInfo.put("systemClock", clock.longValue());
                    setupRequest.put("JM1Setup", setupInfo);
                }
                int[] setupStatus = new int[1];
                HashMap headers = new HashMap();
                // WebApi.post leaves its status in setupStatus[0]; -100 and 3 pass through
                // unmapped, while HTTP codes map, so 403 becomes -9 and an unlisted 500 becomes
                // -100.
                WebApi.post(WebApi.ENDPOINTS[1], "application/json", setupRequest.toString().getBytes(), headers, setupStatus);
                result = setupStatus[0];
                if (!(result == -100 || result == 3)) {
                    if (result == 200) {
                        result = 0;
                    } else if (result == 403) {
                        result = -9;
                    } else if (result == 406) {
                        result = -1000;
                    } else if (result == 401) {
                        result = -7;
                    } else if (result == 400) {
                        result = -1;
                    } else {
                        result = -100;
                    }
                }
            } catch (JSONException e) {
                // A failure to build the JSON ends setup with -1 before anything is sent.
                result = -1;
            }
            status[0] = result;
            if (result != 0) {
                return result;
            }
        }
        byte[] response = null;
        try {
            JSONObject loadRequest = new JSONObject();
            loadRequest.put("version", "20131101");
            loadRequest.put("id", userId);
            loadRequest.put("password", password);
            loadRequest.put("includeAllExtensions", true);
            loadRequest.put("masterUUID", masterUuid);
            loadRequest.put("request", "load");
            HashMap headers = new HashMap();
            // The response body is the payload later forwarded to the device; this mapping differs
            // from the setup step, with 406 becoming 5 instead of -1000 and 409 becoming 1.
            response = WebApi.post(WebApi.ENDPOINTS[1], "application/json", loadRequest.toString().getBytes(), headers, status);
            int code = status[0];
            if (!(code == -100 || code == 3)) {
                if (code == 200) {
                    code = 0;
                } else if (code == 403) {
                    code = -9;
                } else if (code == 406) {
                    code = 5;
                } else if (code == 409) {
                    code = 1;
                } else if (code == 400) {
                    code = -1;
                } else if (code == 401) {
                    code = -7;
                } else {
                    code = -100;
                }
            }
            status[0] = code;
        } catch (JSONException e) {
            status[0] = -1;
        }
        result = status[0];
        if (result != 0) {
            return result;
        }
        // Goes through the override, which always uses message type 49 and normalizes the status.
        result = bm1Device.sendMessage(49, response);
        status[0] = result;
        if (result != 0) {
            return result;
        }
        // Give the device time to take in the whole message
        CommWorker worker = bleDevice.worker;
        // Delay is in milliseconds: an rttNanos of 30,000,000 and a 200-byte response give 30 + 1
        // + 24 + 200 = 255; with no worker it is 24 plus the length.
        long delay = (worker != null ? (int) (worker.rttNanos / 1000000L) + 1 : 0) + 24L + response.length;
        if (delay > 0L) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
        if (clock != null) {
            SparseArray clockRecords = new SparseArray();
            boolean applied;
            // Only after a setup request: record 2 becomes the session id, and if it cannot be
            // read setup ends with -10.
            if (convertStatusCode(bleDevice.readRecords(new byte[]{2}, clockRecords)) == 0 && clockRecords.get(2) != null) {
                bleDevice.setId((byte[]) clockRecords.get(2));
                applied = true;
            } else {
                applied = false;
            }
            if (!applied) {
                return -10;
            }
        }
        byte[] reply = bm1Device.receiveMessage(status, 49);
        result = status[0];
        if (result != 0) {
            return result;
        }
        // The upload is the address followed by the reply, so a 6-byte address and a 40-byte reply
        // give 46 bytes.
        byte[] address = bleDevice.getAddressBytes();
        byte[] upload = new byte[(address.length + reply.length)];
        System.arraycopy(address, 0, upload, 0, address.length);
        System.arraycopy(reply, 0, upload, address.length, reply.length);
        int[] uploadStatus = new int[1];
        WebApi.post(WebApi.ENDPOINTS[0], "application/octet-stream", upload, new HashMap(), uploadStatus);
        result = uploadStatus[0];
        // The upload endpoint has its own mapping: 403 becomes -5 and 406 becomes -2.
        if (!(result == -100 || result == 3)) {
            if (result == 200) {
                result = 0;
            } else if (result == 403) {
                result = -5;
            } else if (result == 406) {
                result = -2;
            } else {
                result = -100;
            }
        }
        status[0] = result;
        return result;
    }

    // Known status codes pass through unchanged, anything else becomes -1
    public static int convertStatusCode(int i) {
        // For example, 100 returns 100, while -9 or 404 both become -1.
        switch (i) {
            case -202:
            case -201:
            case -200:
            case -100:
            case -10:
            case -7:
            case -6:
            case -5:
            case -4:
            case 0:
            case 1:
            case 2:
            case 3:
            case 100:
                return i;
            default:
                return -1;
        }
    }

    @Override
    public final int[] getExtraCodes() {
        return new int[]{50};
    }

    @Override
    public final int[] getCodes() {
        return new int[]{49};
    }

    @Override
    public final int[] buildCodes() {
        return new int[]{49, 50};
    }

    @Override // app.ble.ChunkedTransfer
    public final byte[] receiveMessage(int[] status, int messageType) {
        byte[] receiveMessage = super.receiveMessage(status, 49);
        status[0] = convertStatusCode(status[0]);
        return receiveMessage;
    }

    @Override // app.ble.ChunkedTransfer
    public final int sendMessage(int messageType, byte[] data) {
        return convertStatusCode(super.sendMessage(49, data));
    }

    // Runs the setup on a worker thread and blocks until it reports its result
    public final int setupAsync(String userId, String password) {
        boolean started;
        DeviceCallback deviceCallback = this.callback;
        // throw null raises NullPointerException for a missing id, password or callback.
        if (userId == null || password == null || deviceCallback == null) {
            throw null;
        }
        int status;
        ExecutorService service = null;
        try {
            // An IllegalStateException from the precondition check is reported as -2.
            status = convertStatusCode(checkPreconditions(7));
        } catch (IllegalStateException e) {
            status = -2;
        }
        if (status != 0) {
            started = false;
        } else {
            synchronized (this) {
                // A setup already running makes this call return 1 without waiting.
                if (this.executor != null) {
                    status = 1;
                    started = false;
                } else {
                    service = this.executor = Executors.newSingleThreadExecutor();
                    started = true;
                }
            }
        }
        if (started) {
            service.submit(new SetupTask(this, userId, password, deviceCallback));
            status = 0;
        }
        if (status != 0) {
            return status;
        }
        try {
            // Blocks until SetupTask's callback adds the result; an interrupt returns -1.
            return this.resultQueue.take().intValue();
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
