/*
 * Publish-subscribe hub keyed by notification name that calls observers by reflection. addObserver
 * finds a method taking two Object parameters in the observer's class chain and appends it to that
 * name's ObserverList. postNotificationWith hands a NotificationTask to asyncPool, which looks up
 * the list and queues one DispatchTask per entry on dispatchPool. The map and both pools are
 * static, so every instance, defaultCenter included, shares the same registrations and threads.
 * Posting returns before any observer runs, and up to three callbacks may run at the same time.
 */
package app.geo;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationCenter {
    /**
     * Being a ConcurrentHashMap lets pool threads read it in NotificationTask without holding the
     * center's lock.
     */
    public static final ConcurrentHashMap<String, ObserverList> observers = new ConcurrentHashMap<String, ObserverList>();
    public static final NotificationCenter defaultCenter = new NotificationCenter();
    public static final ExecutorService asyncPool = Executors.newCachedThreadPool();
    /**
     * At most three observer callbacks run at once; the rest wait in the queue.
     */
    public static final ExecutorService dispatchPool = Executors.newFixedThreadPool(3);
    
    public synchronized void addObserver(Object observer, String methodName, String notificationName) {
        if(null == observer) throw new NullPointerException("observer must not be nill.");
        try {
            // The list is created before the method lookup, so a failed lookup can leave an empty
            // list in the map.
            ObserverList ev = observers.get(notificationName);
            if (null == ev) {
                ev = new ObserverList();
                observers.put(notificationName, ev);
            }
            
            Class<?> cls = observer.getClass();
            Method method = null;
            // Walks up the superclasses and takes the first declared match, so a subclass's method
            // wins; the parameter types must be exactly (Object, Object).
            while (null != cls) {
                try {
                    method = cls.getDeclaredMethod(methodName, Object.class, Object.class);
                    break;
                }
                catch (NoSuchMethodException e) {
                    cls = cls.getSuperclass();
                }
            }
            if(null == method) {
                throw new IllegalArgumentException(String.format("method '%s' not found.", methodName));
            }
            // Makes the method callable even when it is not public.
            method.setAccessible(true);
            // Adding the same observer twice gives two entries and two calls per post. A missing
            // method is rethrown; any other exception is dropped by the catch and nothing is
            // registered.
            ev.addEntry(observer, method);
        }
        catch (Exception e) {
            // Only IllegalArgumentException escapes to the caller.
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
            
        }
    }
    
    /**
     * A null name removes the observer from every list; a given name touches only that list. Lists
     * left empty are dropped from the map, and the concurrent map allows this during iteration.
     */
    public synchronized void removeObserver(Object observer, String notificationName) {
        if(null == observer) throw new NullPointerException("observer must not be nill.");
        try {
            for (Map.Entry<String, ObserverList> ev : observers.entrySet()) {
                if (null == notificationName || notificationName.equals(ev.getKey())) {
                    ObserverList eventList = ev.getValue();
                    int size = eventList.removeTarget(observer);
                    if(0 == size) {
                        observers.remove(ev.getKey());
                    }
                    // Keys are unique, so the loop stops after the named list.
                    if( null != notificationName ) break;
                }
            }
        }
        catch (Exception e) {
            
        }
    }
    /**
     * Posts with null userInfo.
     */
    public synchronized void postNotification(Object self, String notificationName) {
        postNotificationWith(self, notificationName, null);
    }
    public synchronized void postNotificationWith(Object self, String notificationName, Object userInfo) {
        // ConcurrentHashMap does not accept null keys, so the error is raised here instead of
        // inside the pool task, where it would be swallowed.
        if (null == notificationName) throw new IllegalArgumentException("notificationName is null");
        // The list is looked up when the task runs, not at post time.
        asyncPool.submit(new NotificationTask(notificationName, self, userInfo));
    }
    
    /**
     * Every entry built here has a null payload, so it passes dispatch's payload test for any
     * sender.
     */
    public final class ObserverEntry {
        public final Object target;
        public final Method method;
        public final Object payload;
        public ObserverEntry(Object target, Method method) {
            this.target = target;
            this.method = method;
            this.payload = null;
        }
    }
    public final class ObserverList extends Observable {
        /**
         * Iteration works on a snapshot from the start of the loop, so removals during
         * removeTarget's loop do not throw ConcurrentModificationException.
         */
        public final CopyOnWriteArrayList<ObserverEntry> entries;
        public ObserverList() {
            entries = new CopyOnWriteArrayList<ObserverEntry>();
        }
        public synchronized void addEntry(Object target, Method method) {
            entries.add(new ObserverEntry(target, method));
        }
        /**
         * Each matching entry gets its own task, and the array {self, userInfo} becomes the
         * method's two arguments.
         */
        public synchronized void dispatch(Object self, Object userInfo) {
            for (ObserverEntry entry : entries) {
                if (null == entry.payload || entry.payload == self) {
                    dispatchPool.submit(new DispatchTask(entry, new Object[] { self, userInfo }));
                }
            }
        }
        /**
         * Compares targets by identity, removes every entry for that target and returns how many
         * entries remain.
         */
        public synchronized int removeTarget(Object target) {
            for (ObserverEntry entry : entries) {
                if(entry.target == target) {
                    entries.remove(entry);
                }
            }
            return entries.size();
        }
    }
    public final class NotificationTask implements Runnable {
        public final String name;
        public final Object self;
        public final Object userInfo;
        public NotificationTask(String name, Object self, Object userInfo) {
            this.name = name;
            this.self = self;
            this.userInfo = userInfo;
        }
        @Override
        public void run() {
            try {
                // A name with no list does nothing; any exception here is dropped.
                ObserverList ev = observers.get(name);
                if (null != ev) {
                    ev.dispatch(self, userInfo);
                }
            }
            catch (Exception e) {}
        }
    }
}
