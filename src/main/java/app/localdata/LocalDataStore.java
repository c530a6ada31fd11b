/*
 * Holds the SQLite schema and one process-wide lock that guards database access. LockedDatabase
 * implements Lock by delegating to a static ReentrantLock, so every instance shares the same lock.
 * Its static openers use a static helper that the first constructor call creates, so they fail
 * until one LockedDatabase exists. On first open the helper builds three tables and seeds the
 * serial row that log ids count from. deleteStorage uses the same order as the manager's methods:
 * lock, transaction, close, unlock.
 */
package app.localdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.bridge.ManagerBase;

public final class LocalDataStore {
    public static final class LockedDatabase
            extends ManagerBase implements Lock {
        /**
         * Runs in order when the file is first created. The insert gives locallogidserial the row
         * with _id 1 and log_id 0, which insertLog reads and increments.
         */
        public static final String[] createStatements = {
                "create table locallogs (_id integer primary key autoincrement, " +
                        "action_id integer, " +
                        "location_latitude real, " +
                        "location_longitude real, " +
                        "location_accuracy real, " +
                        "location_timestamp integer, " +
                        "log_id integer, " +
                        "uuid text not null, " +
                        "major integer, " +
                        "minor integer, " +
                        "received_date integer " +
                        ");",
                "create table locallogidserial (_id integer primary key autoincrement, " +
                        "log_id integer " +
                        ");",
                "insert into locallogidserial values(1,0);",
                "create table localstorage (_id integer primary key autoincrement, " +
                        "scenario_id integer, " +
                        "key text not null, " +
                        "value text not null " +
                        ");",
        };

        /**
         * Used only by onUpgrade. Dropping the three tables discards every stored log and value.
         */
        public static final String[] dropStatements = {
                "drop table locallogs;",
                "drop table locallogidserial;",
                "drop table localstorage;",
        };

        /**
         * Assigned once, under the class lock, by the first LockedDatabase constructor.
         */
        public static DatabaseHelper openHelper = null;
        /**
         * Static, so every LockedDatabase shares it. Because it is reentrant, a thread that locks
         * it twice must unlock it twice.
         */
        public static final ReentrantLock mutex;

        static {
            mutex = new ReentrantLock();
        }

        public LockedDatabase(Context context) {
            super();

            // Locking on the class stops two first constructors from each creating a helper. The
            // helper keeps the application context, not the one passed in.
            synchronized (LockedDatabase.class) {
                if (openHelper == null) {
                    openHelper = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }

        @Override
        public final void lock() {
            mutex.lock();
        }

        @Override
        public final void lockInterruptibly() throws InterruptedException {
            mutex.lockInterruptibly();
        }

        @Override
        public final Condition newCondition() {
            return mutex.newCondition();
        }

        @Override
        public final boolean tryLock() {
            return mutex.tryLock();
        }

        @Override
        public final boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return mutex.tryLock(time, unit);
        }

        @Override
        public final void unlock() {
            mutex.unlock();
        }

        /**
         * Synchronizes on the shared helper while opening. The caller must close the returned
         * database when done.
         */
        public static SQLiteDatabase openReadableDatabase() {
            synchronized (openHelper) {
                return openHelper.getReadableDatabase();
            }
        }

        public static SQLiteDatabase openWritableDatabase() {
            synchronized (openHelper) {
                return openHelper.getWritableDatabase();
            }
        }

        public static final class DatabaseHelper extends SQLiteOpenHelper {
            public DatabaseHelper(Context context) {
                // Schema version 1. Raising it to 2 runs onUpgrade on existing files.
                super(context, "hubea_ls.db", null, 1);
            }

            @Override
            public final void onCreate(SQLiteDatabase database) {
                for (int i = 0, l = createStatements.length; i < l; i++) {
                    database.execSQL(createStatements[i]);
                }
            }

            @Override
            public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // Only a step from 1 to 2 rebuilds the tables; any other version pair leaves the
                // schema as it is.
                if (oldVersion == 1 && newVersion == 2) {
                    for (int i = 0, l = dropStatements.length; i < l; i++) {
                        database.execSQL(dropStatements[i]);
                    }

                    onCreate(database);
                }
            }
        }
    }

    /**
     * Assigned by LocalDataManager's constructor right after creation. deleteStorage needs it to
     * be non-null.
     */
    public LockedDatabase store;

    public LocalDataStore() {
        super();
        this.store = null;
    }

    /**
     * With a null key, deletes every entry of the scenario; otherwise deletes only that key's
     * rows. If opening the database or starting the transaction throws, the lock is released
     * before the exception is rethrown, because the finally block below does not yet apply.
     */
    public final void deleteStorage(int scenarioId, String key) {
        this.store.lock();
        SQLiteDatabase database;
        try {
            database = LockedDatabase.openWritableDatabase();
            database.beginTransaction();
        } catch (RuntimeException e) {
            this.store.unlock();
            throw e;
        }
        try {
            if (key == null) {
                database.delete(
                        "localstorage",
                        "scenario_id=?",
                        new String[]{String.valueOf(scenarioId)}
                );
            } else {
                database.delete(
                        "localstorage",
                        "scenario_id=? and key==?",
                        new String[]{String.valueOf(scenarioId), key}
                );
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
            this.store.unlock();
        }
    }
}
