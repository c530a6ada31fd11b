/*
 * Stand-in for a JM1 Bluetooth LE device (the hardware peer of app.ble's GATT session), for runs
 * on this machine where Robolectric's Bluetooth shadows stand in for the Android Bluetooth stack.
 *
 * It advertises its 16-byte id (AD type 0x07, little-endian) and TX power (AD type 0x0A, the radiated power in
 * dBm), and in its scan response the touch frame: service data (AD type 0x16) of service 0xFEF7 whose records
 * (length, type, value) are type 2, its jm1 unique id (bytes 7, 10, 11 and 12 of the id, as the validation service
 * matches it), and type 1, the id. Android's legacy scan hands both over as one record. It takes
 * the GATT clients the app opens to it (they share one connection, which Robolectric's Bluetooth
 * manager then lists), and answers the characteristics
 * 0000XXXX-24F6-4000-A000-000000000000 the session uses, as the session reads them: challenge and
 * response (F004/F005), records (F007/F008), pairing (F009), registry mode (F010), local keys
 * (F011/F012), the data-block receiver (16/17) and sender (18/19), event packets (33/34), digital
 * output (35/36), BM1 setup (49/50) and the session's end (FFFE). Its factory key is shared
 * with the validation service stand-in (ValidationService), which is how the handshake, the local
 * keys, pairing, registry mode and BM1 setup are checked. GATT callbacks reach the app on the
 * device's own "radio" thread, one connection interval after the GATT call returned, as a real stack
 * delivers them.
 */
package jm1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Jm1Device {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Every code the device serves; the notifying ones carry a CCCD. */
    static final int[] CODES = {0xF001, 0xF002, 0xF003, 0xF004, 0xF005, 0xF007, 0xF008, 0xF009, 0xF010,
            0xF011, 0xF012, 16, 17, 18, 19, 33, 34, 35, 36, 49, 50, 0xFFFE};
    static final int[] NOTIFYING = {16, 17, 19, 33, 36};
    /** Digital outputs 0..10. */
    public static final int OUTPUT_MASK = 0x07FF;
    static final int OK = 0, REFUSED = 3, NOT_READABLE = 2;
    /**
     * The link's connection interval: a GATT request is answered, and what it makes the device send
     * follows, at the next connection event. The app sizes its reply windows on the round trips it
     * measures (a window of 2.5 round trips for digital output); a link without this delay would
     * make them a few ms, shorter than a thread switch on a loaded machine.
     */
    static final long CONNECTION_INTERVAL_MS = 30;

    public static UUID characteristicUuid(int code) {
        return UUID.fromString(String.format(Locale.ROOT, "%08X-24F6-4000-A000-000000000000", code));
    }

    // ---- identity and what the service is told about the device ----
    public final byte[] id;
    public final String address;
    public final BluetoothDevice device;
    /** Factory key, shared with the validation service. */
    byte[] factoryKey;
    public String name = "JM1";
    public int protocolNumber = 0x4A4D3101;
    public final Set<Integer> types = new HashSet<>();
    /** Pathloss thresholds in dB: touch, immediate, near, far. */
    public int[] pathloss = {20, 40, 60, 90};
    public long functionNumber = 1;
    /** Radiated power in dBm: at the default RSSI the pathloss is 60 (near), and an RSSI of -40 or more is immediate. */
    public int txPower = 0;
    public int rssi = -60;
    public String bm1User = "owner", bm1Password = "secret";

    // ---- radio ----
    final ScheduledExecutorService radio;
    ScheduledFuture<?> advertising;
    volatile boolean powered;
    /**
     * The app's GATT clients of this device, up or connecting. As on Android, several clients share the one connection:
     * the per-connection state lasts until the last of them goes.
     */
    final List<Link> links = new CopyOnWriteArrayList<>();

    // ---- handshake and keys ----
    byte[] deviceChallenge, serverChallenge;
    boolean serverVerified, authenticated;
    int otpCounter = Jm1Crypto.RANDOM.nextInt();
    int selectedKey;
    final byte[][] keySlots = new byte[16][];
    boolean paired, registryMode;

    // ---- chunked messages (F008, F010, F011, 49) ----
    final Map<Integer, ByteArrayOutputStream> inbound = new HashMap<>();
    final Map<Integer, Integer> inboundSeq = new HashMap<>();
    final Map<Integer, byte[][]> outbound = new HashMap<>();
    final Map<Integer, Integer> outboundNext = new HashMap<>();
    byte[] recordRequest = new byte[0];

    // ---- data blocks ----
    int receiverSeq = 1;
    byte[][] receiverFrames;
    final Set<Integer> dropOnce = new HashSet<>();
    int blocksDelivered;
    int senderWriteId = -1, senderDoneId = -1;
    final TreeMap<Integer, byte[]> senderFrames = new TreeMap<>();
    public final List<byte[]> receivedBlocks = new ArrayList<>();

    // ---- digital output, events, BM1 ----
    int outputs, outputSeq;
    final byte[] timers = new byte[13];
    int eventSeq = 1;
    public final List<byte[]> eventAcks = new ArrayList<>();
    long clock = 1_700_000_000L;
    boolean bm1Configured;
    byte[] bm1Nonce;

    Jm1Device(byte[] id, String address, byte[] factoryKey) {
        this.id = id.clone();
        this.address = address;
        this.factoryKey = factoryKey.clone();
        this.keySlots[0] = this.factoryKey;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jm1-radio-" + address);
            t.setDaemon(true);
            return t;
        });
        ShadowAccess.interceptGattConnections(device, this::onNewGatt);
    }

    public String masterUuid() {
        return Jm1Crypto.hex(id);
    }

    // =================================================================== power and advertising

    /** Starts advertising every 200 ms and accepting connections. */
    public synchronized void powerOn() {
        powered = true;
        if (advertising == null) {
            advertising = radio.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops advertising, drops any link and ends the radio once it has delivered what it queued, the link's
     * disconnection first, as a device that loses power: the device no longer answers, and no thread of it runs into
     * the next test's application.
     */
    public void powerOff() {
        List<Link> up;
        synchronized (this) {
            powered = false;
            if (advertising != null) advertising.cancel(false);
            advertising = null;
            up = new ArrayList<>(links);
            links.clear();
        }
        for (Link l : up) {
            try {
                dropLink(l).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException("the radio of " + address + " did not drop its link", e);
            }
        }
        if (!up.isEmpty()) settle();
        radio.shutdown();
        try {
            radio.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Raw advertising data: flags, 128-bit service UUID list (the id, little-endian), TX power; then the scan response,
     * the touch frame.
     */
    public byte[] advertisingData() {
        byte[] ad = new byte[3 + 18 + 3 + 28];
        ad[0] = 2;
        ad[1] = 0x01;
        ad[2] = 0x06;
        ad[3] = 17;
        ad[4] = 0x07;
        for (int i = 0; i < 16; i++) ad[5 + i] = id[15 - i];
        ad[21] = 2;
        ad[22] = 0x0A;
        ad[23] = (byte) txPower;
        byte[] frame = {27, 0x16, (byte) 0xF7, (byte) 0xFE, 5, 2, id[7], id[10], id[11], id[12], 17, 1};
        System.arraycopy(frame, 0, ad, 24, frame.length);
        System.arraycopy(id, 0, ad, 24 + frame.length, 16);
        return ad;
    }

    void advertise() {
        synchronized (this) {
            if (!powered || !links.isEmpty()) return;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        final byte[] ad = advertisingData();
        final int level = rssi;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad), level,
                        SystemClock.elapsedRealtimeNanos());
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    for (Object cb : new ArrayList<>(ShadowAccess.collection(
                            ShadowAccess.onShadow(scanner, "getScanCallbacks")))) {
                        ((ScanCallback) cb).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                for (Object cb : new ArrayList<>(ShadowAccess.collection(
                        ShadowAccess.onShadow(adapter, "getLeScanCallbacks")))) {
                    ((BluetoothAdapter.LeScanCallback) cb).onLeScan(device, level, ad);
                }
            } catch (RuntimeException ignored) {
                // a scanner that stops while this runs misses one advertisement
            }
        });
    }

    // =================================================================== GATT link

    void onNewGatt(Object gattObject) {
        BluetoothGatt gatt = (BluetoothGatt) gattObject;
        Link fresh;
        synchronized (this) {
            if (!powered) return;
            BluetoothGattCallback app = (BluetoothGattCallback) ShadowAccess.onShadow(gatt, "getGattCallback");
            fresh = new Link(gatt, app);
            ShadowAccess.onShadow(gatt, "addDiscoverableService", fresh.service);
            for (BluetoothGattCharacteristic ch : fresh.service.getCharacteristics()) {
                if (ch.getDescriptor(CCCD) != null) {
                    ShadowAccess.onShadow(gatt, "allowCharacteristicNotification", ch);
                }
            }
            ShadowAccess.onShadow(gatt, "setGattCallback", fresh);
            if (links.isEmpty()) resetSession();
            links.add(fresh);
        }
        final Link l = fresh;
        // the peer answers the connection request a moment after connectGatt returned
        radio.schedule(() -> {
            if (links.contains(l)) ShadowAccess.onShadow(l.gatt, "notifyConnection", address);
        }, 20, TimeUnit.MILLISECONDS);
    }

    Future<?> dropLink(final Link l) {
        return radio.submit(() -> ShadowAccess.onShadow(l.gatt, "notifyDisconnection", address));
    }

    /** The first client up that has notifications on code, or null. */
    Link notifying(int code) {
        for (Link l : links) {
            if (l.up && l.notifying.contains(code)) return l;
        }
        return null;
    }

    /** Per-connection state starts over on each connection. */
    void resetSession() {
        deviceChallenge = serverChallenge = null;
        serverVerified = authenticated = false;
        selectedKey = 0;
        inbound.clear();
        inboundSeq.clear();
        outbound.clear();
        outboundNext.clear();
        receiverFrames = null;
        senderFrames.clear();
        senderWriteId = senderDoneId = -1;
    }

    /** The device's side of one GATT connection, put in front of the app's callback. */
    final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service;
        final Map<Integer, BluetoothGattCharacteristic> byCode = new HashMap<>();
        final Set<Integer> notifying = new HashSet<>();
        boolean up;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            UUID serviceUuid = UUID.nameUUIDFromBytes(id);
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int code : CODES) {
                boolean notifies = Arrays.stream(NOTIFYING).anyMatch(c -> c == code);
                int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristicUuid(code), props,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // the shadow answers a read only when the characteristic holds a value
                ch.setValue(new byte[0]);
                if (notifies) {
                    ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(ch);
                byCode.put(code, ch);
            }
        }

        /** Answers and notifications go out at the next connection event, as over the air; a device off answers none. */
        void deliver(Runnable r) {
            if (!radio.isShutdown()) radio.schedule(r, CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            synchronized (Jm1Device.this) {
                if (connected == up) return;
                up = connected;
                if (!connected) links.remove(this);
                if (!connected && links.isEmpty()) resetSession();
                ShadowAccess.setGattConnected(device, isConnected());
            }
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            int code = codeOf(ch);
            int[] st = new int[1];
            byte[] out;
            synchronized (Jm1Device.this) {
                out = read(code, st);
            }
            final byte[] v = out == null ? new byte[0] : out;
            deliver(() -> {
                ch.setValue(v);
                app.onCharacteristicRead(g, ch, v, st[0]);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            onCharacteristicRead(g, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            int code = codeOf(ch);
            byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            final List<Runnable> after = new ArrayList<>();
            int st;
            synchronized (Jm1Device.this) {
                st = write(this, code, value, after);
            }
            final int result = st;
            deliver(() -> {
                ch.setValue(value);
                app.onCharacteristicWrite(g, ch, result);
            });
            for (Runnable r : after) deliver(r);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            int code = codeOf(d.getCharacteristic());
            byte[] v = d.getValue();
            boolean on = v != null && v.length > 0 && (v[0] & 0x03) != 0;
            synchronized (Jm1Device.this) {
                if (on) notifying.add(code);
                else notifying.remove(code);
            }
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int level, int status) {
            int now = rssi;
            deliver(() -> app.onReadRemoteRssi(g, now, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(() -> app.onMtuChanged(g, mtu, status));
        }

        /** A notification on code, if the link is up (the app enables notifications through CCCDs). */
        Runnable notification(int code, byte[] value) {
            final BluetoothGattCharacteristic ch = byCode.get(code);
            final byte[] v = value.clone();
            return () -> {
                if (!up) return;
                ch.setValue(v);
                app.onCharacteristicChanged(gatt, ch, v);
            };
        }
    }

    static int codeOf(BluetoothGattCharacteristic ch) {
        return (int) (ch.getUuid().getMostSignificantBits() >>> 32);
    }

    byte[] keyFor(int slot) {
        return slot >= 0 && slot < keySlots.length ? keySlots[slot] : null;
    }

    boolean trusted() {
        return authenticated || protocolNumber == -851378633;
    }

    // =================================================================== reads

    byte[] read(int code, int[] status) {
        status[0] = OK;
        switch (code) {
            case 0xF004: {
                // 12 random bytes and the device's OTP counter, big-endian
                byte[] c = Jm1Crypto.random(16);
                int n = otpCounter++;
                c[12] = (byte) (n >> 24);
                c[13] = (byte) (n >> 16);
                c[14] = (byte) (n >> 8);
                c[15] = (byte) n;
                deviceChallenge = c;
                serverVerified = authenticated = false;
                serverChallenge = null;
                return c;
            }
            case 0xF005: {
                byte[] key = keyFor(selectedKey);
                if (!serverVerified || serverChallenge == null || key == null) {
                    status[0] = NOT_READABLE;
                    return null;
                }
                authenticated = true;
                return Jm1Crypto.answer(key, serverChallenge);
            }
            case 0xF008:
            case 0xF011:
            case 49:
                return nextChunk(code, status);
            case 35:
                return outputRecord(outputSeq);
            default:
                status[0] = NOT_READABLE;
                return null;
        }
    }

    /** Serves an outgoing chunked message, one [seq|0x80 on the last][≤16 bytes] per read. */
    byte[] nextChunk(int code, int[] status) {
        byte[][] chunks = outbound.get(code);
        if (chunks == null) {
            byte[] message = outgoingMessage(code);
            if (message == null) {
                status[0] = NOT_READABLE;
                return null;
            }
            int n = Math.max(1, (message.length + 15) / 16);
            chunks = new byte[n][];
            for (int i = 0; i < n; i++) {
                int len = Math.min(16, message.length - i * 16);
                byte[] c = new byte[len + 1];
                c[0] = (byte) ((i + 1) | (i == n - 1 ? 0x80 : 0));
                System.arraycopy(message, i * 16, c, 1, len);
                chunks[i] = c;
            }
            outbound.put(code, chunks);
            outboundNext.put(code, 0);
        }
        int i = outboundNext.get(code);
        byte[] c = chunks[i];
        if (i + 1 >= chunks.length) {
            outbound.remove(code);
        } else {
            outboundNext.put(code, i + 1);
        }
        return c;
    }

    byte[] outgoingMessage(int code) {
        switch (code) {
            case 0xF008:
                return records();
            case 0xF011: {
                byte[] key = keyFor(selectedKey);
                if (!trusted() || selectedKey == 0 || key == null) return null;
                return Jm1Crypto.seal(factoryKey, Jm1Crypto.READ_KEY, selectedKey, Jm1Crypto.random(10), key);
            }
            case 49: {
                if (!trusted() || bm1Nonce == null) return null;
                byte[] body = new byte[16];
                for (int i = 0; i < 8; i++) body[i] = (byte) (clock >> (56 - 8 * i));
                return Jm1Crypto.seal(factoryKey, Jm1Crypto.BM1_REPLY, 0, bm1Nonce, body);
            }
            default:
                return null;
        }
    }

    /** TLV records picked by the bitmasks last written to F007 (bit n-1 = record n). */
    byte[] records() {
        int mask = 0;
        for (byte b : recordRequest) mask |= b & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 1; n <= 8; n++) {
            if ((mask & (1 << (n - 1))) == 0) continue;
            byte[] value;
            if (n == 1 && !bm1Configured) {
                value = new byte[8];
                for (int i = 0; i < 8; i++) value[i] = (byte) (clock >> (56 - 8 * i));
            } else if (n == 2) {
                value = id;
            } else if (n == 7) {
                value = new byte[]{(byte) txPower};
            } else {
                continue;
            }
            out.write(n);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    // =================================================================== writes

    int write(Link l, int code, byte[] v, List<Runnable> after) {
        switch (code) {
            case 0xF005: {
                byte[] key = keyFor(selectedKey);
                if (deviceChallenge == null || key == null) return REFUSED;
                serverVerified = Arrays.equals(v, Jm1Crypto.answer(key, deviceChallenge));
                return serverVerified ? OK : REFUSED;
            }
            case 0xF004:
                if (!serverVerified || v.length < 16) return REFUSED;
                serverChallenge = v.clone();
                return OK;
            case 0xF007:
                if (v.length < 1 || v.length > 8) return REFUSED;
                recordRequest = v.clone();
                outbound.remove(0xF008);
                return OK;
            case 0xF009:
                if (!Jm1Crypto.checkPairingRequest(factoryKey, v)) return REFUSED;
                paired = true;
                return OK;
            case 0xF012: {
                if (v.length != 2) return REFUSED;
                int slot = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF);
                if (slot != 0xFFFF && (slot < 0 || slot >= keySlots.length)) return REFUSED;
                selectedKey = slot;
                outbound.remove(0xF011);
                return OK;
            }
            case 0xF010:
            case 0xF011:
            case 49:
                return chunkIn(code, v);
            case 17:
                receiverAck(v, l, after);
                return OK;
            case 18:
                senderFrame(v, l, after);
                return OK;
            case 34:
                eventAcks.add(v.clone());
                return OK;
            case 35:
                if (v.length != 20) return REFUSED;
                setOutputs(v);
                if (l.notifying.contains(36)) after.add(l.notification(36, outputReply(v)));
                return OK;
            case 0xFFFE:
                // the app ends the session on this connection: a new handshake follows (a switch of keys), or it disconnects
                if (v.length == 1 && (v[0] & 0xFF) == 0x80) resetSession();
                return OK;
            case 0xF001:
            case 0xF002:
            case 16:
            case 50:
                return OK;
            default:
                return REFUSED;
        }
    }

    /** Collects [seq][≤16 bytes] chunks; the chunk with 0x80 completes the message. */
    int chunkIn(int code, byte[] v) {
        if (!trusted() || v.length < 1) return REFUSED;
        int seq = v[0] & 0x0F;
        int expected = inboundSeq.getOrDefault(code, 1);
        if (seq != expected) {
            inbound.remove(code);
            inboundSeq.remove(code);
            return REFUSED;
        }
        ByteArrayOutputStream buf = inbound.computeIfAbsent(code, k -> new ByteArrayOutputStream());
        buf.write(v, 1, v.length - 1);
        if ((v[0] & 0x80) == 0) {
            inboundSeq.put(code, expected + 1);
            return OK;
        }
        byte[] message = buf.toByteArray();
        inbound.remove(code);
        inboundSeq.remove(code);
        return message(code, message) ? OK : REFUSED;
    }

    boolean message(int code, byte[] m) {
        switch (code) {
            case 0xF010:
                if (Jm1Crypto.open(factoryKey, Jm1Crypto.REGISTRY, m) == null) return false;
                registryMode = true;
                return true;
            case 0xF011: {
                byte[] plain = Jm1Crypto.open(factoryKey, Jm1Crypto.SET_KEY, m);
                if (plain != null && plain.length == 32) {
                    int slot = Jm1Crypto.keyIdOf(plain);
                    if (slot != selectedKey || slot == 0 || slot >= keySlots.length) return false;
                    keySlots[slot] = Arrays.copyOfRange(plain, 16, 32);
                    return true;
                }
                if (Jm1Crypto.open(factoryKey, Jm1Crypto.DELETE_KEYS, m) != null && selectedKey == 0xFFFF) {
                    for (int i = 1; i < keySlots.length; i++) keySlots[i] = null;
                    return true;
                }
                return false;
            }
            case 49: {
                byte[] plain = Jm1Crypto.open(factoryKey, Jm1Crypto.BM1_CONFIG, m);
                if (plain == null) return false;
                bm1Nonce = Arrays.copyOfRange(plain, 6, 16);
                bm1Configured = true;
                return true;
            }
            default:
                return false;
        }
    }

    // ---- data-block receiver: the device sends on 17, the app answers on 17 ----

    /**
     * Sends one data block to the app as frames on 17: [seq|0x40 on the last][frame no][len][≤17
     * bytes]. Returns false when the app has not opened the receiver (CCCD 16).
     */
    public boolean sendBlock(byte[] data) {
        List<Runnable> out = new ArrayList<>();
        Link l;
        synchronized (this) {
            l = notifying(16);
            if (l == null || data.length == 0 || data.length > 17 * 63) return false;
            int n = (data.length + 16) / 17;
            receiverFrames = new byte[n][];
            for (int i = 0; i < n; i++) {
                int len = Math.min(17, data.length - i * 17);
                byte[] f = new byte[3 + len];
                f[0] = (byte) (receiverSeq | (i == n - 1 ? 0x40 : 0));
                f[1] = (byte) i;
                f[2] = (byte) len;
                System.arraycopy(data, i * 17, f, 3, len);
                receiverFrames[i] = f;
                if (!dropOnce.remove(i)) out.add(l.notification(17, f));
            }
        }
        for (Runnable r : out) l.deliver(r);
        return true;
    }

    /** The next block loses this frame on its first sending (as on a noisy link). */
    public synchronized void loseFrameOnce(int frameNo) {
        dropOnce.add(frameNo);
    }

    public synchronized int blocksDelivered() {
        return blocksDelivered;
    }

    void receiverAck(byte[] v, Link l, List<Runnable> after) {
        if (receiverFrames == null || v.length == 0) return;
        int count = v[0] & 0xFF;
        if (count == 0) {
            receiverFrames = null;
            blocksDelivered++;
            receiverSeq = receiverSeq % 15 + 1;
            return;
        }
        for (int i = 1; i <= count && i < v.length; i++) {
            int frame = v[i] & 0x3F;
            if (frame < receiverFrames.length) after.add(l.notification(17, receiverFrames[frame]));
        }
    }

    // ---- data-block sender: the app writes frames on 18, the device answers on 19 ----

    void senderFrame(byte[] f, Link l, List<Runnable> after) {
        if (f.length < 3) return;
        int writeId = f[0] & 0x0F;
        int index = f[1] & 0x3F;
        int len = Math.min(f[2] & 0x1F, f.length - 3);
        if ((f[0] & 0x80) != 0 && writeId != senderDoneId) {
            senderFrames.clear();
            senderWriteId = writeId;
        }
        if (writeId == senderWriteId && writeId != senderDoneId) {
            senderFrames.put(index, Arrays.copyOfRange(f, 3, 3 + len));
        }
        if ((f[0] & 0x70) == 0) return;
        List<Integer> missing = new ArrayList<>();
        if (writeId != senderDoneId) {
            for (int i = 0; i <= index; i++) if (!senderFrames.containsKey(i)) missing.add(i);
        }
        byte[] reply = new byte[missing.size() + 1];
        reply[0] = (byte) missing.size();
        for (int i = 0; i < missing.size(); i++) reply[i + 1] = (byte) (int) missing.get(i);
        if (missing.isEmpty() && (f[0] & 0x40) != 0 && writeId != senderDoneId) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            for (byte[] part : senderFrames.values()) block.write(part, 0, part.length);
            receivedBlocks.add(block.toByteArray());
            senderFrames.clear();
            senderDoneId = writeId;
        }
        if (l.notifying.contains(19)) after.add(l.notification(19, reply));
    }

    // ---- digital output ----

    void setOutputs(byte[] r) {
        int mask = ((r[1] & 0xFF) | ((r[2] & 0xFF) << 8)) & OUTPUT_MASK;
        int value = (r[3] & 0xFF) | ((r[4] & 0xFF) << 8);
        outputs = (outputs & ~mask) | (value & mask);
        outputSeq = r[0] & 0xFF;
        System.arraycopy(r, 7, timers, 0, 13);
    }

    byte[] outputReply(byte[] request) {
        byte[] reply = outputRecord(request[0] & 0xFF);
        int mask = ((request[1] & 0xFF) | ((request[2] & 0xFF) << 8)) | OUTPUT_MASK;
        reply[1] = (byte) mask;
        reply[2] = (byte) (mask >> 8);
        return reply;
    }

    byte[] outputRecord(int seq) {
        byte[] r = new byte[20];
        r[0] = (byte) seq;
        r[1] = (byte) OUTPUT_MASK;
        r[2] = (byte) (OUTPUT_MASK >> 8);
        r[3] = (byte) outputs;
        r[4] = (byte) (outputs >> 8);
        System.arraycopy(timers, 0, r, 7, 13);
        return r;
    }

    public synchronized int outputs() {
        return outputs;
    }

    // ---- event packets on 33 ----

    /**
     * Sends one event packet on 33 (when the app subscribed): count 15 for a bare event, else one
     * to four entries of a 32-bit base (then 16-bit deltas) and a 16-bit extra value.
     */
    public boolean sendEvents(long base, int... extras) {
        Link l;
        Runnable r;
        synchronized (this) {
            l = notifying(33);
            if (l == null || extras.length > 4) return false;
            int count = extras.length == 0 ? 15 : extras.length;
            byte[] p = new byte[count == 15 ? 2 : 8 + 4 * (count - 1)];
            int token = (eventSeq << 4) | count;
            eventSeq = eventSeq % 4095 + 1;
            p[0] = (byte) (token >> 8);
            p[1] = (byte) token;
            if (count != 15) {
                for (int i = 0; i < 4; i++) p[2 + i] = (byte) (base >> (8 * i));
                p[6] = (byte) extras[0];
                p[7] = (byte) (extras[0] >> 8);
                for (int i = 1; i < count; i++) {
                    int o = 8 + 4 * (i - 1);
                    p[o] = (byte) i;
                    p[o + 2] = (byte) extras[i];
                    p[o + 3] = (byte) (extras[i] >> 8);
                }
            }
            r = l.notification(33, p);
        }
        l.deliver(r);
        return true;
    }

    // ---- what the app's jobs leave on the device ----

    public synchronized boolean isAuthenticated() {
        return authenticated;
    }

    public synchronized byte[] localKey(int slot) {
        byte[] k = keyFor(slot);
        return slot == 0 || k == null ? null : k.clone();
    }

    public synchronized boolean isPaired() {
        return paired;
    }

    public synchronized boolean inRegistryMode() {
        return registryMode;
    }

    public synchronized boolean isBm1Configured() {
        return bm1Configured;
    }

    public synchronized boolean isConnected() {
        return links.stream().anyMatch(l -> l.up);
    }

    /**
     * Waits until the radio has delivered every callback queued so far, so that an answer the app
     * hands to several listeners has reached all of them before the caller goes on.
     */
    public void settle() {
        try {
            radio.schedule(() -> { }, CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the radio of " + address + " did not settle", e);
        }
    }

    /** Gives the device a factory key the service does not know (a counterfeit device). */
    public synchronized void forgeKey() {
        factoryKey = Jm1Crypto.random(16);
        keySlots[0] = factoryKey;
    }
}
