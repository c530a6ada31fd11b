/*
 * Ties one Bluetooth peripheral's stored settings (DeviceState) to a CommWorker that runs the link
 * and to a table of ChunkedTransfer channels, one slot per event type from EventTypeMapper.
 * startCommunication creates the worker and either connects to a known device or starts a search.
 * The worker reports back through commListener: onReset registers each channel's command codes in
 * channelsByCommand, and the other callbacks send responses, packets, progress and bytes to the
 * channels registered for that command. When onChannelReady has marked every slot, the session
 * records the target device, sets inProgress and posts a state notification. Public operations
 * queue commands on the worker or submit tasks to the KeyManager's executor, and stopCommunication
 * finishes the worker and clears it under the session lock.
 */
package app.ble;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.beacon.BeaconInfo;
import app.beacon.Proximity;
import app.beacon.ScanSession;
import app.beacon.ScanService;
import app.core.AppContainer;
import app.device.bm1.Bm1Device;
import app.util.EventTypeMapper;
import app.beacon3.CountDownCallback;
import app.beacon3.BeaconManager.IntCallback;
import pairing.PairingActivity;
import app.gatt.GattDevice;
import link.PeripheralLink;
import app.core.BinderProvider;
import app.bind.ServiceHandle;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingSession implements ScanService {
   /**
    * Written by ResultCallback.onResult and read by pair once confirmGate opens; being static, it
    * is shared by every session in the process.
    */
   public static boolean pairConfirmed;
   /**
    * pair creates a fresh latch before starting PairingActivity, and ResultCallback.onResult
    * counts it down, so pair must have created it before the activity can answer.
    */
   public static CountDownLatch confirmGate;
   /**
    * Set to -2 or -3 by onStatus for states 5 and 6 and to 0 for other states, to 0 by
    * onChannelReady and connectState, and to 1 by write and connect; getState returns it.
    */
   public int status;
   /**
    * Passed to CommWorker.finish together with retryTimeout on every shutdown path; getStatus
    * resets the pair to 0 and 6000.
    */
   public int retryCount;
   public int retryTimeout;
   /**
    * When true, onReset skips code registration for channel types 2 and 3 and counts them as ready
    * at once; startCommunication copies it to the new worker.
    */
   public boolean legacyMode;
   public boolean isSecure;
   /**
    * pair creates this latch and zeroes responseLength before it writes on command 61449; onPacket
    * stores the reply's value in responseLength and then releases the latch, and pair treats 0 as
    * success.
    */
   public CountDownLatch readLatch;
   public int responseLength;
   /**
    * Null until startCommunication succeeds, and null again after any finish; writers hold the
    * session lock, while the offer and support helpers read it once into a local.
    */
   public CommWorker worker;
   public int primaryLevel = 127;
   public int secondaryLevel = 127;
   public BeaconInfo listener = null;
   /**
    * Holds the version and data handed to startCommunication, guarded by its own lock; write and
    * connect ask it through updateData whether a new transfer is needed.
    */
   public final ScanDataCache extraData = new ScanDataCache();
   public int signalLevel = 127;
   /**
    * Becomes true only when onChannelReady finds every slot handled; write and connect return -200
    * while it is false, and onStatus and stopCommunication clear it.
    */
   public boolean inProgress = false;
   /**
    * Receives the worker's callbacks; the per-command callbacks look up channelsByCommand and drop
    * codes that no channel registered in onReset.
    */
   public final CommWorker.CommListener commListener = new CommWorker.CommListener() {
      // First passes the state to every link-ready channel, then maps it to status: 5 gives -2, 6
      // gives -3 and any other state gives 0. The worker is dropped for states 5, 6 and 7, and
      // every state except 7 posts a notification. For example, state 5 leaves outcome 0, so the
      // worker is cleared and a notification is posted; state 4 sets outcome 2, keeps the worker
      // and posts.
      @Override
      public final void onStatus(int state) {
         int outcome = 0;
         inProgress = false;

         for (int type : EventTypeMapper.values(10)) {
            ChunkedTransfer channel = channels[EventTypeMapper.ordinal(type)];
            if (channel != null && channel.linkReady) {
               channel.onStatus(state);
            }
         }

         if (state != 5) {
            if (state != 6) {
               status = 0;
               outcome = 2;
            } else {
               status = -3;
               outcome = 3;
            }
         } else {
            status = -2;
         }

         // outcome is 2 only for states other than 5 and 6, so this clears the worker for those
         // two states and additionally for state 7.
         if (outcome != 2 || state == 7) {
            synchronized (PairingSession.this) {
               worker = null;
            }
         }

         if (state != 7) {
            postState(new ObjectFragment(PairingSession.this));
         }
      }

      @Override
      public final void onResponse(int command, byte[] data) {
         HashSet<ChunkedTransfer> handlers = channelsByCommand.get(command);
         if (handlers != null) {
            for (ChunkedTransfer handler : handlers) {
               handler.onResponse(command, data);
            }
         }
      }

      // responseLength is assigned before countDown, so the thread waiting in pair sees the new
      // value as soon as await returns.
      @Override
      public final void onPacket(byte[] data, int command, int value) {
         if (command == 61449) {
            CountDownLatch latch = readLatch;
            if (latch != null) {
               responseLength = value;
               latch.countDown();
            }
         }

         HashSet<ChunkedTransfer> handlers = channelsByCommand.get(command);
         if (handlers != null) {
            for (ChunkedTransfer handler : handlers) {
               handler.onPacket(data, command, value);
            }
         }
      }

      // Stores the level reported on close; the session does not read signalLevel anywhere else.
      @Override
      public final void onClosed(int level) {
         signalLevel = level;
      }

      // Rebuilds handledChannels from scratch, so readiness from an earlier connection is
      // forgotten. A channel whose codes the worker supports becomes linkReady and has its codes
      // and supported extra codes registered, but is not marked here. A missing channel, a channel
      // with unsupported codes, or type 2 or 3 in legacy mode is passed to onChannelReady at once.
      @Override
      public final void onReset() {
         handledChannels = new boolean[EventTypeMapper.values(10).length];

         for (int type : EventTypeMapper.values(10)) {
            int index = EventTypeMapper.ordinal(type);
            ChunkedTransfer channel = channels[index];
            if (!legacyMode || type != 2 && type != 3) {
               boolean registered;
               if (channel != null) {
                  PairingSession owner = channel.connection;
                  registered = true;
                  int[] codes;
                  try {
                     codes = channel.getCodes();
                     if (owner.supportsAll(codes)) {
                        channel.linkReady = true;
                     } else {
                        channel.linkReady = false;
                        codes = null;
                     }
                  } finally {
                     // Runs in finally, so pairingDone is set even if getCodes or supportsAll
                     // throws.
                     channel.pairingDone = true;
                  }

                  if (codes != null) {
                     for (int code : codes) {
                        HashSet<ChunkedTransfer> handlers = channelsByCommand.get(code);
                        // A code shared by several channels ends up with one set holding all of
                        // them, and re-adding the same channel is a no-op for the HashSet.
                        if (handlers == null) {
                           handlers = new HashSet<>();
                        }

                        handlers.add(channel);
                        channelsByCommand.put(code, handlers);
                     }

                     int[] extraCodes = channel.getExtraCodes();
                     // keep only the extra codes the worker supports
                     if (extraCodes != null && !owner.supportsAll(extraCodes)) {
                        int[] supported = new int[extraCodes.length];
                        int count = 0;

                        for (int i = 0; i < extraCodes.length; i++) {
                           if (owner.supportsAll(new int[]{extraCodes[i]})) {
                              supported[count] = extraCodes[i];
                              count++;
                           }
                        }

                        // For example, if extraCodes is {A, B, C} and only B is supported,
                        // supported becomes {B, 0, 0} with count 1, and extraCodes is cut to {B};
                        // if none are supported, extraCodes becomes null and nothing extra is
                        // registered.
                        if (count > 0) {
                           extraCodes = new int[count];
                           System.arraycopy(supported, 0, extraCodes, 0, count);
                        } else {
                           extraCodes = null;
                        }
                     }

                     if (extraCodes != null) {
                        for (int code : extraCodes) {
                           HashSet<ChunkedTransfer> handlers = channelsByCommand.get(code);
                           if (handlers == null) {
                              handlers = new HashSet<>();
                           }

                           handlers.add(channel);
                           channelsByCommand.put(code, handlers);
                        }
                     }

                     channel.disconnect();
                  }

                  if (codes == null) {
                     registered = false;
                  }
               } else {
                  registered = false;
               }

               // Registered channels are left unmarked in handledChannels, so the session is not
               // complete until onChannelReady is called for each of them.
               if (registered) {
                  continue;
               }
            }

            onChannelReady(channel);
         }
      }

      // Passes progress for a command to every channel registered for it.
      @Override
      public final void onProgress(int command, int progress, boolean done) {
         HashSet<ChunkedTransfer> handlers = channelsByCommand.get(command);
         if (handlers != null) {
            for (ChunkedTransfer handler : handlers) {
               handler.onProgress(command, progress, done);
            }
         }
      }

      // Passes raw bytes for a command to every channel registered for it.
      @Override
      public final void onBytes(byte[] data, int command, int length) {
         HashSet<ChunkedTransfer> handlers = channelsByCommand.get(command);
         if (handlers != null) {
            for (ChunkedTransfer handler : handlers) {
               handler.onBytes(data, command, length);
            }
         }
      }
   };
   /**
    * Null until the first onReset; onChannelReady indexes it, so it must not run before onReset
    * has built the array.
    */
   public boolean[] handledChannels = null;
   public final SparseArray<HashSet<ChunkedTransfer>> channelsByCommand = new SparseArray<>();
   /**
    * Channel of event type t lives at index t - 1, the rule used by addChannel and getChannel.
    */
   public final ChunkedTransfer[] channels = new ChunkedTransfer[EventTypeMapper.values(10).length];
   /**
    * postState dispatches notifications through this list on the main thread.
    */
   public final CallbackList<ServiceHandle> requestQueue = new CallbackList<>();
   /**
    * Backs setTimeBase, setTimeStep, validate and nextCounter.
    */
   public final OtpCounter timer = new OtpCounter();
   public final Context context;
   public final DeviceState settings;

   /**
    * Registers the session in ConnectionRegistry and turns on legacy mode when type is -851378633.
    */
   public PairingSession(Context context, BluetoothDevice device, byte[] id, int type, String name,
         Map<Proximity, Integer> pinMap, Map<Proximity, Integer> bondMap) {
      this.context = context;
      this.settings = new DeviceState(device, id, type, name, pinMap, bondMap);
      this.initChannels(true, type == -851378633);
   }

   /**
    * Uses the fixed type 848913084, never registers in ConnectionRegistry and starts without
    * legacy mode.
    */
   public PairingSession(Context context, BluetoothDevice device, byte[] id, String name) {
      this.context = context;
      this.settings = new DeviceState(device, id, 848913084, name);
      this.initChannels(false, false);
   }

   /**
    * Registers the session but never enables legacy mode, whatever settings.type holds.
    */
   public PairingSession(Context context, DeviceState settings) {
      this.context = context;
      this.settings = settings;
      this.initChannels(true, false);
   }

   /**
    * Types are 1-based: type 3 returns channels[2], type 0 throws NullPointerException, and a type
    * beyond the table throws ArrayIndexOutOfBoundsException.
    */
   public static ChunkedTransfer getChannel(PairingSession session, int type) {
      if (type == 0) {
         throw new NullPointerException();
      }

      return session.channels[type - 1];
   }

   /**
    * Queues the single byte -128 on command 65534 with mode 1 and a 5000 ms timeout, only if the
    * worker advertises that command; nothing waits for the write.
    */
   public static void sendDisconnect(PairingSession session) {
      if (session.supportsAll(new int[]{65534})) {
         session.offerWrite(65534, new byte[]{-128}, 1, 5000L);
      }
   }

   /**
    * Null or empty input is ignored; the containsAll check only avoids a redundant addAll, since
    * the set would ignore duplicates anyway.
    */
   public final void addFilters(Set<Integer> filters) {
      if (filters != null && filters.size() != 0) {
         DeviceState current = settings;
         if (!current.serviceIds.containsAll(filters)) {
            current.serviceIds.addAll(filters);
         }
      }
   }

   /**
    * Without a worker, no command counts as supported.
    */
   public final boolean supportsAll(int[] codes) {
      CommWorker current = worker;
      if (current != null) {
         return current.supports(codes);
      }

      return false;
   }

   /**
    * Busy while any link-ready channel is not available or the worker is running; it reads worker
    * directly, so a worker must exist.
    */
   public final boolean isIdle() {
      for (int type : EventTypeMapper.values(10)) {
         ChunkedTransfer channel = channels[EventTypeMapper.ordinal(type)];
         if (channel != null && channel.linkReady && !channel.isAvailable()) {
            return false;
         }
      }

      if (!!worker.running) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Throws for types 1878470592 and 848913084; write, connect, startRanging, startBroadcast,
    * setMode and notifyData call it before doing anything else.
    */
   public final void ensureSupported() {
      int type = settings.type;
      if (type == 1878470592 || type == 848913084) {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * The first channel placed in a slot wins, so a later call for an occupied slot is ignored.
    */
   public final void addChannel(int type, ChunkedTransfer channel) {
      if (type == 0) {
         throw new NullPointerException();
      }

      int index = type - 1;
      ChunkedTransfer[] all = channels;
      if (all[index] == null) {
         all[index] = channel;
      }
   }

   /**
    * Uses the DebugLog in slot 9 (type 10): it sends 1 to 8 type bytes with command 7, answered on
    * 61447, and reads the reply on 61448, with result carrying the code back from receiveMessage.
    * Any nonzero code is returned and records stays untouched.
    */
   public final int readRecords(byte[] types, SparseArray<byte[]> records) {
      DebugLog codes = (DebugLog) this.channels[9];
      if (types.length < 1 || types.length > 8) {
         throw new IllegalArgumentException("the length of types is invalid");
      }

      int[] result = new int[1];
      byte[] request = new byte[types.length];
      System.arraycopy(types, 0, request, 0, types.length);
      int code = codes.sendCommand(7, request, 61447);
      result[0] = code;
      if (code == 0) {
         byte[] response = codes.receiveMessage(result, 61448);
         code = result[0];
         if (code == 0) {
            // each record is: id, length, value bytes
            int position = 0;
            try {
               while (position < response.length) {
                  int lengthIndex = position + 1;
                  byte id = response[position];
                  int start = lengthIndex + 1;
                  // Example: response {1, 2, AA, BB, 5, 0} gives id 1 with start 2 and next
                  // position 4, copying {AA, BB}, then id 5 with length 0, copying an empty array,
                  // and the loop ends at 6.
                  position = (response[lengthIndex] & 0xFF) + start;
                  // Arrays.copyOfRange pads with zeros when a declared length runs past the end,
                  // and a missing length byte throws, which returns 0 with the records already put
                  // kept.
                  records.put(id, Arrays.copyOfRange(response, start, position));
               }

               return 0;
            } catch (ArrayIndexOutOfBoundsException e) {
               return 0;
            }
         }
      }

      return code;
   }

   /**
    * Returns a copy, so callers cannot change the stored payload.
    */
   public final byte[] getAddressBytes() {
      return (byte[]) this.settings.payload.clone();
   }

   /**
    * Two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF"; pair sends this string as
    * masterUUID.
    */
   public final String getIdHex() {
      DeviceState current = this.settings;
      StringBuilder builder = new StringBuilder(current.payload.length * 2);
      byte[] id = current.payload;

      for (int i = 0; i < id.length; i++) {
         builder.append(String.format("%02X", current.payload[i]));
      }

      return builder.toString();
   }

   /**
    * Fills slots for types 2 and 4 to 10, then 3, leaving slot 0 (type 1) empty. The registry
    * holds only a SoftReference, so its entry alone does not keep the session from being collected
    * under memory pressure.
    */
   public final void initChannels(boolean register, boolean legacy) {
      this.addChannel(2, new ChallengeHandshake(this));
      this.addChannel(4, new SessionController(this));
      this.addChannel(5, new HeartbeatHandler(this));
      this.addChannel(6, new PacketSyncHandler(this));
      this.addChannel(7, new DeviceLink(this));
      this.addChannel(8, new NotifyHandler(this));
      this.addChannel(9, new Bm1Device(this));
      this.addChannel(10, new DebugLog(this));
      this.addChannel(3, new KeyManager(this));
      if (register) {
         ConnectionRegistry.setContext(this.context);
         SoftReference<PairingSession> reference = new SoftReference<>(this);
         ConnectionRegistry.sessions.add(reference);
      }

      this.legacyMode = legacy;
   }

   public final void setTimeBase(long time) {
      this.timer.resync(time);
   }

   /**
    * When true, startCommunication links KeyManager's keyState to the handshake channel even
    * without version data.
    */
   public final boolean isCompatMode() {
      return this.settings.type == 731868874;
   }

   /**
    * Like the other offer helpers, this returns false when there is no worker or the queue refuses
    * the command, and never waits for it to run.
    */
   public final boolean offerCommand(long timeout, int command, boolean flag) {
      CommWorker current = this.worker;
      if (current != null) {
         return current.commands.offer(new CommWorker.CommCommand(timeout, command, flag));
      }

      return false;
   }

   /**
    * Each call wraps the notifier with a fresh ResultAdapter and hands the dispatch to
    * MainThread.post.
    */
   public final void postState(Object notifier) {
      ResultAdapter adapter = new ResultAdapter();
      MainThread.post(this.requestQueue.createDispatch(adapter, notifier));
   }

   /**
    * Returns -1 without touching the worker if any link-ready channel needs a nonzero minimum
    * version. Otherwise, while the worker is running, it queues command 65535 and waits up to 10 s
    * on stopLatch. A timeout or interrupt still yields 0, and the worker must exist.
    */
   public final int stateSync() {
      int result = 0;
      for (int type : EventTypeMapper.values(10)) {
         ChunkedTransfer channel = this.channels[EventTypeMapper.ordinal(type)];
         if (channel != null && channel.linkReady && channel.getMinVersion() != 0) {
            return -1;
         }
      }

      CommWorker current = this.worker;
      if (current.running) {
         // The latch is installed before the command is queued, so the worker finds it when it
         // handles 65535.
         current.stopLatch = new CountDownLatch(1);
         if (!current.commands.offer(new CommWorker.CommCommand(10000L, 65535, false))) {
            result = -1;
         } else {
            try {
               current.stopLatch.await(10000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
         }
      }

      return result;
   }

   public final boolean offerCommandCode(int command) {
      CommWorker current = this.worker;
      if (current != null) {
         return current.commands.offer(new CommWorker.CommCommand(command));
      }

      return false;
   }

   /**
    * Assigns only when the device actually differs, the same guard used by setPinMap, setBondMap,
    * setName and setId.
    */
   public final void setDevice(BluetoothDevice device) {
      DeviceState current = this.settings;
      BluetoothDevice known = current.device;
      if (device != known && (device == null || !device.equals(known))) {
         current.device = device;
      }
   }

   public final void setTimeStep(long time) {
      this.timer.setCounter(time);
   }

   /**
    * When other carries a real lastEventTime older than the current one, it is treated as stale
    * and only fills gaps: a missing primary map, secondary map or device. Otherwise other wins
    * field by field, and filters are added, not replaced. Example: current time 100 with other
    * time 50 takes the gap-filling path; 150 or Long.MIN_VALUE overwrites.
    */
   public final void mergeSettings(DeviceState other) {
      long sequence = other.lastEventTime;
      DeviceState current = this.settings;
      Set<Integer> filters = other.serviceIds;
      if (sequence != Long.MIN_VALUE && sequence < current.lastEventTime) {
         other.name.equals(current.name);
         filters.equals(current.serviceIds);
         Map<Proximity, Integer> pinMap = other.zoneLevelsPrimary;
         if (pinMap != null && current.zoneLevelsPrimary != null) {
            pinMap.equals(current.zoneLevelsPrimary);
         } else if (current.zoneLevelsPrimary == null && pinMap != null) {
            this.setPinMap(pinMap);
         }

         Map<Proximity, Integer> bondMap = other.zoneLevelsSecondary;
         if (bondMap != null && current.zoneLevelsSecondary != null) {
            bondMap.equals(current.zoneLevelsSecondary);
         } else if (current.zoneLevelsSecondary == null && bondMap != null) {
            this.setBondMap(bondMap);
         }

         BluetoothDevice device = other.device;
         if (device != null) {
            BluetoothDevice known = current.device;
            if (known != null) {
               device.equals(known);
               // When both sides hold a device, the stale path returns here and keeps the current
               // one.
               return;
            }
         }

         if (current.device == null && device != null) {
            this.setDevice(device);
         }

         return;
      }

      this.setName(other.name);
      this.addFilters(filters);
      current.type = other.type;
      // Legacy mode is switched on for this type but never switched off by a merge.
      if (current.type == -851378633) {
         legacyMode = true;
      }

      long timestamp = other.timestamp;
      if (timestamp != current.timestamp) {
         current.timestamp = timestamp;
      }

      Map<Proximity, Integer> pinMap = other.zoneLevelsPrimary;
      if (pinMap != null) {
         this.setPinMap(pinMap);
      } else {
         pinMap = current.zoneLevelsPrimary;
      }

      Map<Proximity, Integer> bondMap = other.zoneLevelsSecondary;
      if (bondMap != null) {
         this.setBondMap(bondMap);
      } else {
         bondMap = current.zoneLevelsSecondary;
      }

      BluetoothDevice device = other.device;
      if (device != null) {
         this.setDevice(device);
      } else {
         device = current.device;
      }

      long newSequence = other.lastEventTime;
      // Long.MIN_VALUE marks an unknown time, so it never replaces a stored one.
      if (newSequence != Long.MIN_VALUE) {
         current.lastEventTime = newSequence;
      }
   }

   public final void setPinMap(Map pinMap) {
      DeviceState current = this.settings;
      Map<Proximity, Integer> known = current.zoneLevelsPrimary;
      if (pinMap != known && (pinMap == null || !pinMap.equals(known))) {
         current.zoneLevelsPrimary = pinMap;
      }
   }

   /**
    * Marks the slot holding this exact channel object, compared by identity, then returns unless
    * every slot is marked. Once complete and with a worker present, it copies the worker's target
    * device into the settings, sets inProgress and status 0, and posts a notification.
    */
   public final void onChannelReady(ChunkedTransfer channel) {
      for (int type : EventTypeMapper.values(10)) {
         int index = EventTypeMapper.ordinal(type);
         if (channel == this.channels[index]) {
            this.handledChannels[EventTypeMapper.ordinal(type)] = true;
            break;
         }
      }

      for (int type : EventTypeMapper.values(10)) {
         if (!this.handledChannels[EventTypeMapper.ordinal(type)]) {
            return;
         }
      }

      CommWorker current = this.worker;
      if (current != null) {
         BluetoothDevice target = current.targetDevice;
         this.settings.device = target;
         this.inProgress = true;
         Object notifier = new ObjectFragment(this);
         this.status = 0;
         this.postState(notifier);
      }
   }

   /**
    * Stores a copy, so later changes to the caller's array do not reach the settings.
    */
   public final void setId(byte[] id) {
      DeviceState current = this.settings;
      byte[] known = current.payload;
      if (id != known && (id == null || !Arrays.equals(id, known))) {
         current.payload = (byte[]) id.clone();
      }
   }

   /**
    * A null name is stored as an empty string.
    */
   public final void setName(String name) {
      DeviceState current = this.settings;
      String known = current.name;
      if (name != known && (name == null || !name.equals(known))) {
         current.name = name == null ? "" : name;
      }
   }

   public final void setBondMap(Map bondMap) {
      DeviceState current = this.settings;
      Map<Proximity, Integer> known = current.zoneLevelsSecondary;
      if (bondMap != known && (bondMap == null || !bondMap.equals(known))) {
         current.zoneLevelsSecondary = bondMap;
      }
   }

   /**
    * Under the lock, a second start throws and a missing enabled adapter returns 100 with no
    * worker created. A nonzero version stores version and data in extraData and builds AES
    * handshake steps from the KeyManager in slot 2; version 0 clears them. The new worker gets the
    * payload, type and commListener.
    */
   public final int startCommunication(boolean secure, int version, byte[] data) {
      int result;
      CommWorker created;
      synchronized (this) {
         if (this.worker != null) {
            throw new IllegalStateException("startCommunication has already been called");
         }

         if (BluetoothUtils.getEnabledAdapter(this.context) == null) {
            return 100;
         }

         this.isSecure = secure;
         result = 0;
         ChallengeHandshake.ChallengeSteps steps;
         if (version != 0) {
            ScanDataCache cache = this.extraData;
            synchronized (cache) {
               cache.data = data;
               cache.version = version;
            }

            KeyManager keyManager = (KeyManager) this.channels[2];
            steps = keyManager.new AesTask(version, data);
            ((KeyManager) this.channels[2]).keyState = (ChallengeHandshake) this.channels[1];
         } else {
            ScanDataCache cache = this.extraData;
            synchronized (cache) {
               cache.data = null;
               cache.version = 0;
               steps = null;
            }
         }

         if (this.isCompatMode()) {
            ((KeyManager) this.channels[2]).keyState = (ChallengeHandshake) this.channels[1];
         }

         ChallengeHandshake handshake = (ChallengeHandshake) this.channels[1];
         handshake.paused = false;
         // Without version data the handshake falls back to its default steps.
         handshake.steps = steps == null ? handshake.defaultSteps : steps;
         DeviceState current = this.settings;
         created = new CommWorker(current.payload, current.type, this.commListener);
         this.worker = created;
         created.legacy = this.legacyMode;
         created.connecting = false;
         if (secure) {
            created.autoConnect = true;
         }
      }

      // Preparation, connection and search run outside the session lock, so a callback may clear
      // worker meanwhile; the failure path therefore re-reads worker under the lock.
      BluetoothDevice device = this.settings.device;
      if (device != null) {
         int prepared = created.prepare(this.context, 60000);
         if (prepared != 0) {
            result = prepared;
         } else {
            created.connectTo(device);
         }
      } else {
         int prepared = created.prepare(this.context, 60000);
         if (prepared != 0) {
            result = prepared;
         } else {
            boolean started = created.startSearch();
            // done is set whether or not the search started; only a started search hands nearby
            // devices to a DeviceSearchThread.
            created.done = true;
            if (started) {
               ArrayList devices = CommWorker.findNearbyDevices(created.deviceList);
               if (!devices.isEmpty()) {
                  new DeviceSearchThread(created, devices).start();
               }
            }

            if (!started) {
               result = -1;
            }
         }
      }

      // Any nonzero result finishes and clears the worker, so a later startCommunication can run
      // again.
      if (result != 0) {
         synchronized (this) {
            CommWorker current = this.worker;
            if (current != null) {
               current.finish(result, this.retryCount, this.retryTimeout);
               this.worker = null;
            }
         }
      }

      return result;
   }

   /**
    * Blocks the calling thread. It needs a worker (else -1) and type 848913084 or 731868874 (else
    * -4). If no nearby device matches, the user must confirm in PairingActivity first. It then
    * waits for the loader service, requests pairing data and writes it to the device. Returns 0 on
    * success, -1, -100 or the raw request code.
    */
   @Override
   public final int pair() {
      CommWorker current = this.worker;
      int failure = -1;
      if (current == null) {
         return -1;
      }

      int type = this.settings.type;
      if (type != 848913084 && type != 731868874) {
         return -4;
      }

      if (!this.isConnected()) {
         confirmGate = new CountDownLatch(1);
         Intent intent = new Intent(this.context, PairingActivity.class);
         BluetoothDevice device = this.settings.device;
         // The device-name extra is null when no device is known yet.
         intent.putExtra("devicename", device != null ? device.getName() : null);
         intent.putExtra("callback", new ResultCallback());
         intent.setFlags(335544320);
         this.context.startActivity(intent);

         try {
            confirmGate.await();
         } catch (InterruptedException e) {
            // An interrupted wait counts as a refusal.
            pairConfirmed = false;
         }

         if (!pairConfirmed) {
            return -1;
         }
      }

      LibraryBootstrap.ensureInitialized();

      // wait until the loader service is running
      while (true) {
         ActivityManager manager = (ActivityManager) this.context.getSystemService("activity");
         boolean running = false;
         if (manager != null) {
            Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
            while (iterator.hasNext()) {
               if (iterator.next().service.getClassName().equals(LibraryBootstrap.libraryName)) {
                  running = true;
                  break;
               }
            }
         }

         if (running) {
            break;
         }

         try {
            // The loop has no upper bound: it polls every 500 ms until the service appears, and an
            // interrupt restores the flag and returns -1.
            Thread.sleep(500L);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
         }
      }

      byte[] pairingData = new byte[20];

      int responseCode;
      byte[] response;
      try {
         JSONObject request = new JSONObject();
         request.put("version", "20140716");
         request.put("request", "getPairingRequest");
         request.put("masterUUID", this.getIdHex());
         request.put("central", BluetoothUtils.getModelLabel());
         int[] codeHolder = new int[1];
         response = ValidationHttp.postRequest(1, request, codeHolder);
         responseCode = codeHolder[0];
      } catch (JSONException e) {
         return -1;
      }

      // -100 and 3 are returned as they are, 400 becomes -1, any other non-200 code becomes -100,
      // and 200 needs a body of exactly 20 bytes.
      if (responseCode != -100 && responseCode != 3) {
         if (responseCode != 200) {
            if (responseCode != 400) {
               return -100;
            }

            return -1;
         }

         if (response != null && response.length == 20) {
            System.arraycopy(response, 0, pairingData, 0, 20);
            synchronized (this) {
               this.responseLength = 0;
               // The latch is armed before the write is queued, so even a fast reply from onPacket
               // finds it.
               this.readLatch = new CountDownLatch(1);
               if (!this.offerWrite(61449, pairingData, 2, 8000L)) {
                  return -1;
               }

               try {
                  // On a 9 s timeout the write still counts as successful if the device is in the
                  // adapter's bonded set; otherwise responseLength becomes 257 and the call fails.
                  if (!this.readLatch.await(9000L, TimeUnit.MILLISECONDS)) {
                     Set<BluetoothDevice> bonded = AdapterManager.getInstance(this.context).getBondedDevices();
                     BluetoothDevice device = this.settings.device;
                     if (bonded == null || device == null || !bonded.contains(device)) {
                        this.responseLength = 257;
                     }
                  }
               } catch (InterruptedException e) {
               }
            }

            // Any nonzero responseLength returns -1.
            return this.responseLength == 0 ? 0 : failure;
         }

         return -1;
      }

      return responseCode;
   }

   @Override
   public final String getIdString() {
      return BluetoothUtils.shortAddressHex(this.settings.payload);
   }

   /**
    * For types 848913084 and 731868874 with a live worker, it returns 0 at once and shuts down on
    * a new thread. Other types, or no worker, finish synchronously and return finish's result, or
    * 0.
    */
   public final int stopCommunication(final int reason) {
      CommWorker current = this.worker;
      int result = 0;
      if (current != null) {
         int type = this.settings.type;
         if (type == 848913084 || type == 731868874) {
            new Thread() {
               // Holds the session lock for the whole shutdown. If scanning and stateSync
               // succeeds, it checks isIdle up to 30 times, 100 ms apart, about 3 s; the
               // disconnect byte is sent only if the device is still busy or the sync was skipped
               // or failed. For example, idle on the fifth check means no disconnect is sent.
               @Override
               public final void run() {
                  try {
                     synchronized (PairingSession.this) {
                        AppContainer.getInstance();
                        boolean scanning = ((ScanSession) (BinderProvider) AppContainer.instance.resolve(context)).isScanning();
                        boolean disconnect = true;
                        if (scanning && stateSync() == 0) {
                           int attempts = 0;
                           while (!isIdle() && attempts < 30) {
                              try {
                                 Thread.sleep(100L);
                                 attempts++;
                              } catch (InterruptedException e) {
                              }
                           }

                           disconnect = !isIdle();
                        }

                        if (disconnect) {
                           sendDisconnect(PairingSession.this);
                        }

                        CommWorker active = worker;
                        if (active != null) {
                           active.finish(reason, retryCount, retryTimeout);
                           worker = null;
                        }
                     }

                     if (inProgress) {
                        inProgress = false;
                     }
                  } catch (Throwable e) {
                     synchronized (PairingSession.this) {
                        CommWorker active = worker;
                        worker = null;
                        if (active != null) {
                           try {
                              active.finish(reason, retryCount, retryTimeout);
                           } catch (Throwable ignored) {
                           }
                        }
                     }

                     inProgress = false;
                  }
               }
            }.start();
            return result;
         }
      }

      synchronized (this) {
         CommWorker active = this.worker;
         if (active != null) {
            result = active.finish(reason, this.retryCount, this.retryTimeout);
            this.worker = null;
         } else {
            result = 0;
         }
      }

      if (this.inProgress) {
         this.inProgress = false;
      }

      return result;
   }

   @Override
   public final int validate(long time) {
      return this.timer.validate(time);
   }

   public final boolean offerWrite(int command, byte[] data, int mode, long timeout) {
      CommWorker current = this.worker;
      if (current != null) {
         return current.commands.offer(new CommWorker.CommCommand(command, data, mode, timeout));
      }

      return false;
   }

   /**
    * Stops with reason 2 through the same path as stopCommunication.
    */
   @Override
   public final int cancelPairing() {
      return this.stopCommunication(2);
   }

   @Override
   public final Map<Proximity, Integer> getThresholds() {
      return this.settings.zoneLevelsPrimary;
   }

   /**
    * Arguments are checked first: null data throws NullPointerException, empty data or a command
    * outside 1 to 65534 throws IllegalArgumentException. With a worker, it returns -200 until the
    * session is ready, 5 when extraData reports so, or sets status 1, starts a RetryThread and
    * returns 0. Without a worker it returns -2.
    */
   @Override
   public final int write(int command, byte[] data) {
      if (data == null) {
         throw new NullPointerException();
      }

      if (data.length == 0) {
         throw new IllegalArgumentException();
      }

      if (command <= 0 || command >= 65535) {
         throw new IllegalArgumentException();
      }

      this.ensureSupported();
      synchronized (this) {
         if (this.worker != null) {
            if (!this.inProgress) {
               return -200;
            }

            if (this.extraData.updateData(command, data)) {
               return 5;
            }

            this.status = 1;
            new RetryThread(this).start();
            return 0;
         }
      }

      return -2;
   }

   /**
    * equals and hashCode both delegate to settings, so two sessions over equal settings are
    * interchangeable as keys.
    */
   @Override
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      } else if (!(other instanceof PairingSession)) {
         return false;
      } else {
         PairingSession session = (PairingSession) other;
         return this.settings.equals(session.settings);
      }
   }

   /**
    * Same flow as write with command 0 and no data.
    */
   @Override
   public final int connect() {
      this.ensureSupported();
      synchronized (this) {
         if (this.worker != null) {
            if (!this.inProgress) {
               return -200;
            }

            if (this.extraData.updateData(0, null)) {
               return 5;
            }

            this.status = 1;
            new RetryThread(this).start();
            return 0;
         }
      }

      return -2;
   }

   /**
    * Resets the retry settings later passed to finish to 0 retries and 6000, and returns 0; the
    * session's state is read through getState.
    */
   @Override
   public final int getStatus() {
      this.retryCount = 0;
      this.retryTimeout = 6000;
      return 0;
   }

   /**
    * Returns a snapshot array of the service ids, so later changes to the set do not show in it.
    */
   @Override
   public final Integer[] getTags() {
      Set filters = this.settings.serviceIds;
      return (Integer[]) filters.toArray(new Integer[filters.size()]);
   }

   @Override
   public final int hashCode() {
      return this.settings.hashCode();
   }

   @Override
   public final long nextCounter() {
      return this.timer.nextCounter();
   }

   /**
    * Serialized settings, or null if serialization throws IOException.
    */
   @Override
   public final byte[] readKey() {
      try {
         return this.settings.toBytes();
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A nonzero KeyManager status is returned as is, a pending task gives 1, and otherwise a
    * LocalKeyCommand is submitted. Its future is stored in pendingCall under KeyManager's lock,
    * the same shape used by startBroadcast and setMode.
    */
   @Override
   public final int startRanging(int mode, String first, String second, ScanService.ScanDataListener rangingListener) {
      this.ensureSupported();
      KeyManager keyManager = (KeyManager) this.channels[2];
      int result = keyManager.checkKeyStatus();
      if (result == 0) {
         if (keyManager.isPending()) {
            result = 1;
         } else {
            LocalKeyCommand command = new LocalKeyCommand(mode, rangingListener, keyManager, first, second);
            synchronized (keyManager) {
               keyManager.pendingCall = keyManager.executor.submit(command);
               result = 0;
            }
         }
      }

      return result;
   }

   /**
    * Returns the channel in slot 4, that is type 5.
    */
   @Override
   public final GattDevice getSensor() {
      return (GattDevice) this.channels[4];
   }

   /**
    * Adds dashes after bytes 3, 5, 7 and 9, so a 16-byte payload 00 to 0F becomes
    * "00010203-0405-0607-0809-0A0B0C0D0E0F".
    */
   @Override
   public final UUID getUuid() {
      byte[] id = this.settings.payload;
      StringBuilder builder = new StringBuilder();

      for (int i = 0; i < id.length; i++) {
         builder.append(String.format("%02X", id[i]));
         if (i == 3 || i == 5 || i == 7 || i == 9) {
            builder.append('-');
         }
      }

      return UUID.fromString(builder.toString());
   }

   /**
    * With no nearby devices it is false. With a worker target it is true only if that target is
    * nearby; otherwise the nearby list is matched against the stored address bytes.
    */
   @Override
   public final boolean isConnected() {
      Context ctx = this.context;
      ArrayList devices = CommWorker.findNearbyDevices(ctx);
      boolean empty = devices.isEmpty();
      boolean found = false;
      if (empty) {
         return false;
      }

      CommWorker current = this.worker;
      if (current != null && current.targetDevice != null) {
         for (BluetoothDevice device : (ArrayList<BluetoothDevice>) devices) {
            if (current.targetDevice.equals(device)) {
               found = true;
               break;
            }
         }

         return found;
      }

      return CommWorker.findMatchingDevice(ctx, devices, this.getAddressBytes()) != null;
   }

   /**
    * Creates the CommandQueue on the DeviceLink in slot 6 the first time and returns the same
    * queue afterwards.
    */
   @Override
   public final CommandQueue getDescriptor() {
      DeviceLink session = (DeviceLink) this.channels[6];
      if (session.sink == null) {
         session.sink = new CommandQueue(session);
      }

      return session.sink;
   }

   /**
    * Returns the channel in slot 3, that is type 4.
    */
   @Override
   public final PeripheralLink getPeripheral() {
      return (PeripheralLink) this.channels[3];
   }

   /**
    * Same flow as startRanging, but submits a SecondaryKeyCommand.
    */
   @Override
   public final int startBroadcast(int mode, String first, String second, ScanService.ScanDataListener broadcastListener) {
      this.ensureSupported();
      KeyManager keyManager = (KeyManager) this.channels[2];
      int result = keyManager.checkKeyStatus();
      if (result == 0) {
         if (keyManager.isPending()) {
            result = 1;
         } else {
            SecondaryKeyCommand command = new SecondaryKeyCommand(mode, broadcastListener, keyManager, first, second);
            synchronized (keyManager) {
               keyManager.pendingCall = keyManager.executor.submit(command);
               result = 0;
            }
         }
      }

      return result;
   }

   @Override
   public final long getTimestamp() {
      // the function number the validation reported: command frames carry it (CommandParser)
      return this.settings.functionNumber;
   }

   /**
    * Validates like write, then starts a non-secure communication using the command as the version
    * and data as the payload, returning startCommunication's code.
    */
   @Override
   public final int notifyData(int command, byte[] data) {
      if (data == null) {
         throw new NullPointerException();
      } else if (data.length == 0) {
         throw new IllegalArgumentException();
      } else if (command > 0 && command < 65535) {
         this.ensureSupported();
         return this.startCommunication(false, command, data);
      } else {
         throw new IllegalArgumentException();
      }
   }

   @Override
   public final int getState() {
      return this.status;
   }

   @Override
   public final boolean isInProgress() {
      return this.inProgress;
   }

   @Override
   public final String toString() {
      return super.toString();
   }

   /**
    * Starts a ResultThread for the callback and returns 0 without waiting for it.
    */
   @Override
   public final int registerCallback(IntCallback callback) {
      (new ResultThread(this, callback)).start();
      return 0;
   }

   /**
    * Returns KeyManager's status if nonzero; otherwise it blocks until RegistryModeReader
    * finishes. Only 0 or -100 pass through, and any other mode, an interrupt or a failed task
    * gives -1.
    */
   @Override
   public final int getVersion() {
      KeyManager keyManager = (KeyManager) this.channels[2];
      int result = keyManager.checkKeyStatus();
      if (result == 0) {
         RegistryModeReader reader = new RegistryModeReader(keyManager);
         Future future = keyManager.executor.submit(reader);
         result = -1;
         int mode = -1;

         try {
            mode = (Integer) future.get();
         } catch (InterruptedException e) {
         } catch (ExecutionException e) {
         }

         if (mode == 0 || mode == -100) {
            result = mode;
         }
      }

      return result;
   }

   /**
    * Throws only for type 1878470592, so unlike ensureSupported it accepts 848913084; it then
    * resets status and starts a non-secure communication without version data.
    */
   @Override
   public final int connectState() {
      if (this.settings.type == 1878470592) {
         throw new UnsupportedOperationException();
      }

      this.status = 0;
      return this.startCommunication(false, 0, null);
   }

   @Override
   public final String getName() {
      return this.settings.name;
   }

   /**
    * Same flow as startRanging, but submits a DeleteKeyTask with the callback.
    */
   @Override
   public final int setMode(CountDownCallback callback) {
      this.ensureSupported();
      KeyManager keyManager = (KeyManager) this.channels[2];
      int result = keyManager.checkKeyStatus();
      if (result == 0) {
         if (keyManager.isPending()) {
            result = 1;
         } else {
            DeleteKeyTask task = new DeleteKeyTask(keyManager, callback);
            synchronized (keyManager) {
               keyManager.pendingCall = keyManager.executor.submit(task);
               result = 0;
            }
         }
      }

      return result;
   }

   /**
    * Carries no state: writeToParcel writes nothing and CREATOR builds a new instance, so it can
    * travel in the intent while its answer goes through the static fields of this process.
    */
   public static final class ResultCallback implements PairingActivity.PairingCallback {
      public static final Parcelable.Creator<ResultCallback> CREATOR = new Parcelable.Creator() {
         @Override
         public final Object createFromParcel(Parcel parcel) {
            return new ResultCallback();
         }

         @Override
         public final Object[] newArray(int size) {
            return new ResultCallback[size];
         }
      };

      /**
       * Sets pairConfirmed before releasing the latch, so pair reads the answer as soon as its
       * await returns.
       */
      @Override
      public final void onResult(boolean confirmed) {
         PairingSession.pairConfirmed = confirmed;
         PairingSession.confirmGate.countDown();
      }

      @Override
      public final int describeContents() {
         return 0;
      }

      @Override
      public final void writeToParcel(Parcel parcel, int flags) {
      }
   }
}
