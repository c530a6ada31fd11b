/*
 * Stores log records (uuid, major, minor, action id, received date and a location fix) and
 * per-scenario key/value strings in a local SQLite database, and reads them back. Callers usually
 * reach it through getInstance, which builds one shared instance on its first call. Each data
 * method takes the store's lock and opens a database from the shared helper. It then runs its
 * query or transaction, and in finally blocks closes the cursor and database and releases the
 * lock, so locked calls from different threads run one at a time. Log ids come from a one-row
 * serial table that insertLog advances in the same transaction as the insert. resolveUrl lets a
 * URL stand for a stored value, with a fallback given in the URL.
 */
package app.localdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import app.bridge.AppConfig;
import app.bridge.ManagerBase;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalDataManager extends ManagerBase {
    /**
     * One locallogs row in memory. The no-argument constructor leaves uuid null, and toJson
     * answers such an entry with null.
     */
    public static final class LocalLogEntry extends ManagerBase {
        public String uuid;
        public int actionId;
        public int major;
        public int minor;
        public int logId;
        public long receivedDate;
        public double latitude;
        public double longitude;
        public double accuracy;
        public long timestamp;

        public LocalLogEntry() {
            super();

            this.uuid = null;
        }

        /**
         * Rejects a null or empty uuid and keeps it upper-cased, so "ab12" is held as "AB12";
         * every other value is stored as given.
         */
        public LocalLogEntry(int logId, int actionId, String uuid, int major, int minor,
                             long receivedDate, double latitude, double longitude, double accuracy, long timestamp) {
            super();

            if (TextUtils.isEmpty(uuid)) {
                throw new IllegalArgumentException("Invalid argument.");
            }

            this.logId = logId;
            this.actionId = actionId;
            this.uuid = uuid.toUpperCase();
            this.major = major;
            this.minor = minor;
            this.receivedDate = receivedDate;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.timestamp = timestamp;
        }

        /**
         * Puts id, actionId, uuid, major, minor and date at the top level and nests the four
         * location values under "location". Returns null when uuid is null, and also when any put
         * throws (for example a NaN latitude, which JSONObject rejects), because json is assigned
         * only after the whole chain succeeds.
         */
        public final JSONObject toJson() {
            if (this.uuid == null) {
                return null;
            }

            JSONObject json = null;

            try {
                json = new JSONObject()
                        .put("id", this.logId)
                        .put("actionId", this.actionId)
                        .put("uuid", this.uuid)
                        .put("major", this.major)
                        .put("minor", this.minor)
                        .put("date", this.receivedDate)
                        .put(
                                "location",
                                new JSONObject()
                                        .put("latitude", this.latitude)
                                        .put("longitude", this.longitude)
                                        .put("accuracy", this.accuracy)
                                        .put("timestamp", this.timestamp)
                        );
            } catch (JSONException ex) {
                ex.toString();
            }

            return json;
        }

        @Override
        public final String toString() {
            return "LL<logID:" + this.logId + ", actionID:" + this.actionId +
                    ", UUID:" + this.uuid + ", major:" + this.major + ", minor:" + this.minor +
                    ", received:" + this.receivedDate + ", lat:" + this.latitude + ", lon:" + this.longitude +
                    ", acc:" + this.accuracy + ", timestamp:" + this.timestamp + ">";
        }
    }

    public static final class LocalStorageEntry
            extends ManagerBase {
        public final boolean found;
        public final String key;
        public final int scenarioId;
        public final String value;

        /**
         * A negative scenarioId, a null or empty key, or a null value throws. So when no row
         * matches, getStorage throws for a negative scenario id or an empty key instead of
         * returning a not-found entry.
         */
        public LocalStorageEntry(String key, int scenarioId, String value, boolean found) {
            super();

            if (scenarioId < 0 || key == null || key.length() == 0 || value == null) {
                throw new IllegalArgumentException("Invalid argument.");
            }

            this.scenarioId = scenarioId;
            this.key = key;
            this.value = value;
            this.found = found;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("LS<scenarioID:");
            sb.append(this.scenarioId);
            sb.append(", key:");
            sb.append(this.key);
            sb.append(", value.length=");
            return sb.append(this.value).append(">").toString();
        }
    }

    /**
     * Created lazily by getInstance and null until the first call.
     */
    public static LocalDataManager instance;

    /**
     * Supplies the lock and the database openers to every method below. Its store is assigned in
     * the constructor before any method can use it.
     */
    public final LocalDataStore storage;

    static {
        instance = null;
    }

    /**
     * Links a new LocalDataStore to a LockedDatabase. The helper inside is static, so every
     * manager built here opens the same database file.
     */
    public LocalDataManager(Context context) {
        super();

        LocalDataStore store = new LocalDataStore();
        store.store = new LocalDataStore.LockedDatabase(context);
        this.storage = store;
    }

    // Resolves "hubea://service/localdata?key=K&default=D" to the stored value of K, or D if there is none.
    public static String resolveUrl(int scenarioId, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("hubea://service/localdata")) {
                try {
                    // Key and default are decoded after the split, so an encoded "&default=" inside
                    // the key stays in it.
                    String key_head = "hubea://service/localdata?key=";
                    int pos_key_head = key_head.length();

                    // The key head must start at index 0. A URL with the localdata prefix but
                    // another layout, such as "...localdata?default=D&key=K", is returned
                    // unchanged.
                    if (url.indexOf(key_head) == 0) {
                        // The search starts after the key head, so the first "&default=" after it
                        // splits key from default. Without that separator the URL is returned as
                        // is.
                        int pos_sep = url.indexOf("&default=", pos_key_head);

                        if (pos_sep > 0) {
                            // URLDecoder also turns '+' into a space. A malformed escape such as
                            // "%zz" throws, and the catch below then returns the raw URL.
                            String key = URLDecoder.decode(url.substring(pos_key_head, pos_sep), "UTF-8");
                            // 9 is the length of "&default=". For example,
                            // "...?key=a%20b&default=x" gives key "a b" and default "x".
                            String _default = URLDecoder.decode(url.substring(pos_sep + 9), "UTF-8");

                            // "?key=&default=D" decodes to an empty key, which skips the lookup
                            // and yields D.
                            if (TextUtils.isEmpty(key)) {
                                return _default;
                            } else {
                                // getInstance throws when AppConfig.context is null; the catch
                                // then returns the URL unchanged instead of the default.
                                LocalStorageEntry retval =
                                        LocalDataManager.getInstance(AppConfig.context)
                                                .getStorage(scenarioId, key);

                                return retval != null && retval.found ? retval.value : _default;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        return url;
    }

    /**
     * The context is checked on every call, even after the instance exists. Only the context from
     * the first call builds the instance; later ones are ignored.
     */
    public static LocalDataManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }

        if (instance == null) {
            instance = new LocalDataManager(context);
        }

        return instance;
    }

    /**
     * A null or empty uuid does nothing. Otherwise, under the lock and one transaction, it reads
     * the serial row, writes back log_id + 1 and inserts the record with that id. With the seeded
     * row at 0, the first log gets id 1 and the next gets 2. The uuid is stored as given and is
     * upper-cased only when read back as a LocalLogEntry.
     */
    public final void insertLog(int actionId, String uuid, int major, int minor,
                                long receivedDate, double latitude, double longitude, double accuracy, long timestamp) {
        LocalDataStore storage = this.storage;
        if (uuid != null && uuid.length() != 0) {
            storage.store.lock();
            try {
                SQLiteDatabase database = LocalDataStore.LockedDatabase.openWritableDatabase();
                database.beginTransaction();
                Cursor cursor = null;
                try {
                    cursor = database.query("locallogidserial", new String[]{"_id", "log_id"}, null, null, null,
                            null, null);
                    // If the serial row is missing, nothing is written and the transaction ends
                    // without being marked successful.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Take the next log id from the serial table and store it back.
                        long serialId = cursor.getLong(cursor.getColumnIndex("_id"));
                        int logId = cursor.getInt(cursor.getColumnIndex("log_id")) + 1;
                        ContentValues serialValues = new ContentValues();
                        serialValues.put("_id", Long.valueOf(serialId));
                        serialValues.put("log_id", Integer.valueOf(logId));
                        database.update("locallogidserial", serialValues, "_id==?",
                                new String[]{String.valueOf(serialId)});

                        ContentValues values = new ContentValues();
                        values.put("log_id", Integer.valueOf(logId));
                        values.put("action_id", Integer.valueOf(actionId));
                        values.put("uuid", uuid);
                        values.put("major", Integer.valueOf(major));
                        values.put("minor", Integer.valueOf(minor));
                        values.put("received_date", Long.valueOf(receivedDate));
                        values.put("location_latitude", Double.valueOf(latitude));
                        values.put("location_longitude", Double.valueOf(longitude));
                        values.put("location_accuracy", Double.valueOf(accuracy));
                        values.put("location_timestamp", Long.valueOf(timestamp));
                        database.insert("locallogs", null, values);
                        // An exception thrown before this line makes endTransaction roll back both
                        // the id bump and the insert.
                        database.setTransactionSuccessful();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // endTransaction has to run before close. It commits or rolls back depending
                    // on whether setTransactionSuccessful was reached.
                    database.endTransaction();
                    database.close();
                }
            } finally {
                storage.store.unlock();
            }
        }
    }

    /**
     * A null or empty key or a null value returns false without touching the database; otherwise
     * the pair is upserted and true is returned. The existence check uses its own readable
     * connection, which is closed before the write transaction opens. The lock is held the whole
     * time, so another locked caller cannot add the same scenario and key between the check and
     * the write.
     */
    public final boolean putStorage(int scenarioId, String key, String value) {
        LocalDataStore storage = this.storage;
        if (key != null && key.length() != 0 && value != null) {
            storage.store.lock();
            try {
                boolean exists;
                SQLiteDatabase readDatabase = LocalDataStore.LockedDatabase.openReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = readDatabase.query("localstorage", null, "scenario_id==? and key==?",
                            new String[]{String.valueOf(scenarioId), key}, null, null, null);
                    exists = cursor != null && cursor.moveToFirst() && cursor.getCount() != 0;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    readDatabase.close();
                }

                ContentValues values = new ContentValues();
                values.put("scenario_id", Integer.valueOf(scenarioId));
                values.put("key", key);
                values.put("value", value);

                SQLiteDatabase database = LocalDataStore.LockedDatabase.openWritableDatabase();
                database.beginTransaction();
                try {
                    // The table has no unique constraint on scenario_id and key. This
                    // update-or-insert choice is the only thing that keeps one row per pair.
                    if (exists) {
                        database.update("localstorage", values, "scenario_id==? and key==?",
                                new String[]{String.valueOf(scenarioId), key});
                    } else {
                        database.insert("localstorage", null, values);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    database.close();
                }
            } finally {
                storage.store.unlock();
            }
            return true;
        }
        return false;
    }

    /**
     * Removes every locallogs row whose log_id is in the array, with one delete per id inside a
     * single transaction. An exception rolls back every delete already made. An empty array
     * returns at once, and an id with no row deletes nothing.
     */
    public final void deleteLogs(int[] logIDs) {
        LocalDataStore storage = this.storage;
        if (logIDs.length != 0) {
            storage.store.lock();
            try {
                SQLiteDatabase database = LocalDataStore.LockedDatabase.openWritableDatabase();
                database.beginTransaction();
                try {
                    int length = logIDs.length;
                    for (int i = 0; i < length; i++) {
                        database.delete("locallogs", "log_id=?", new String[]{String.valueOf(logIDs[i])});
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    database.close();
                }
            } finally {
                storage.store.unlock();
            }
        }
    }

    /**
     * The key is used as a SQL LIKE pattern, which SQLite matches without regard to ASCII case. So
     * "user%" returns every key in the scenario that starts with "user" or "USER". A null key is
     * sent as the string "null". When nothing matches the result is an empty array.
     */
    public final String[] getStorageKeys(int scenarioId, String key) {
        LocalDataStore storage = this.storage;
        ArrayList<String> list = new ArrayList<>();
        storage.store.lock();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = LocalDataStore.LockedDatabase.openReadableDatabase();
            cursor = database.query("localstorage", new String[]{"key"}, "scenario_id==? and key LIKE ?",
                    new String[]{String.valueOf(scenarioId), String.valueOf(key)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndex("key")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
            storage.store.unlock();
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns null for a null key. Otherwise it returns an entry: the first matching row with
     * found true, or the requested key with an empty value and found false. Both the lock and the
     * connection are released before returning.
     */
    public final LocalStorageEntry getStorage(int scenarioId, String key) {
        LocalDataStore storage = this.storage;
        Cursor cursor = null;
        LocalStorageEntry entry = null;
        if (key != null) {
            storage.store.lock();
            SQLiteDatabase database = null;
            try {
                database = LocalDataStore.LockedDatabase.openReadableDatabase();
                cursor = database.query("localstorage", null, "scenario_id==? and key==?",
                        new String[]{String.valueOf(scenarioId), key}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int foundScenarioId = cursor.getInt(cursor.getColumnIndex("scenario_id"));
                    String foundKey = cursor.getString(cursor.getColumnIndex("key"));
                    String foundValue = cursor.getString(cursor.getColumnIndex("value"));
                    entry = new LocalStorageEntry(foundKey, foundScenarioId, foundValue, true);
                } else {
                    entry = new LocalStorageEntry(key, scenarioId, "", false);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
                storage.store.unlock();
            }
        }
        return entry;
    }

    public final LocalLogEntry[] getLogs(Date dateSince, Date dateUntil) {
        LocalDataStore storage = this.storage;
        // A null bound leaves that side open: since becomes 0 and until becomes Long.MAX_VALUE.
        // Both bounds are inclusive, in seconds as received_date is stored.
        Date since = dateSince == null ? new Date(0L) : dateSince;
        Date until = dateUntil == null ? new Date(Long.MAX_VALUE) : dateUntil;
        // Milliseconds are cut down to whole seconds. A since of 1500 ms becomes 1, so a row
        // stored at 1 is still included.
        long timeSince = since.getTime() / 1000L;
        long timeUntil = until.getTime() / 1000L;
        ArrayList<LocalLogEntry> list = new ArrayList<>();
        storage.store.lock();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = LocalDataStore.LockedDatabase.openReadableDatabase();
            // The bounds are bound as strings. Because received_date has integer affinity, SQLite
            // compares them as numbers rather than as text. The query has no ORDER BY, so rows
            // come back in whatever order SQLite gives.
            cursor = database.query("locallogs", null, "?<=received_date and received_date<=?",
                    new String[]{String.valueOf(timeSince), String.valueOf(timeUntil)}, null, null, null);
            if (cursor != null) {
                // Column positions are looked up once before the loop and reused for every row.
                int logIdIndex = cursor.getColumnIndex("log_id");
                int actionIdIndex = cursor.getColumnIndex("action_id");
                int uuidIndex = cursor.getColumnIndex("uuid");
                int majorIndex = cursor.getColumnIndex("major");
                int minorIndex = cursor.getColumnIndex("minor");
                int receivedDateIndex = cursor.getColumnIndex("received_date");
                int latitudeIndex = cursor.getColumnIndex("location_latitude");
                int longitudeIndex = cursor.getColumnIndex("location_longitude");
                int accuracyIndex = cursor.getColumnIndex("location_accuracy");
                int timestampIndex = cursor.getColumnIndex("location_timestamp");
                while (cursor.moveToNext()) {
                    int logId = cursor.getInt(logIdIndex);
                    int actionId = cursor.getInt(actionIdIndex);
                    String uuid = cursor.getString(uuidIndex);
                    int major = cursor.getInt(majorIndex);
                    int minor = cursor.getInt(minorIndex);
                    long receivedDate = cursor.getLong(receivedDateIndex);
                    double latitude = cursor.getDouble(latitudeIndex);
                    double longitude = cursor.getDouble(longitudeIndex);
                    double accuracy = cursor.getDouble(accuracyIndex);
                    long timestamp = cursor.getLong(timestampIndex);
                    // Each row goes through the LocalLogEntry constructor, which upper-cases the
                    // stored uuid.
                    list.add(new LocalLogEntry(logId, actionId, uuid, major, minor, receivedDate,
                            latitude, longitude, accuracy, timestamp));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
            storage.store.unlock();
        }
        return list.toArray(new LocalLogEntry[0]);
    }
}
