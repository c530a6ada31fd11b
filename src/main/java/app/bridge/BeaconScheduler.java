/*
 * Replays emulated beacon rules against the regions the beacon scanner reports. enqueue adds rules
 * and starts a Timer that releases a semaphore permit every second. A QueueWorker thread, started
 * by getInstance, waits on that semaphore and calls dispatch while holding the pending list's
 * lock. Each pass advances every rule by its state bits and drops finished rules. paused gates
 * dispatch: only scheduleTimer sets it false, and it goes back to true when the list empties, on
 * entering background, and at the start of enqueue.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import app.beacon2.Beacon;
import app.beacon2.Region;
import app.beacon3.BeaconActionTask;
import app.beacon3.BeaconRegion;
import app.beacon3.BeaconScanner;
import app.beacon3.NearbyMessage;
import app.beacon3.NotificationTask;
import app.geo.NotificationCenter;
import app.geo.Timestamp;
import app.geo.UuidValue;

public final class BeaconScheduler extends ManagerBase {
    public static BeaconScheduler instance;
    /**
     * The list doubles as the lock object shared by enqueue, the background handler and
     * QueueWorker.
     */
    public ArrayList<BeaconRule> pending;
    public boolean paused;
    public Semaphore semaphore;
    public Timer timer;

    public static BeaconScheduler getInstance() {
        if (instance == null) {
            instance = new BeaconScheduler();
            NotificationCenter.defaultCenter.addObserver(instance, "onApplicationDidEnterBackgroundNotification", "UIApplicationDidEnterBackgroundNotification");
            instance.paused = true;
            instance.pending = new ArrayList<>();
            instance.semaphore = new Semaphore(0);
            new Thread(new QueueWorker(instance)).start();
        }
        return instance;
    }

    private void onApplicationDidEnterBackgroundNotification(Object sender, Object obj) {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // State 8 routes every rule that has a matching region to the final postNotification
        // branch of dispatch. That only happens if the timer had left paused false, and the list
        // is cleared either way.
        synchronized (this.pending) {
            if (this.pending.size() != 0) {
                Iterator<BeaconRule> it = this.pending.iterator();
                while (it.hasNext()) {
                    it.next().state = 8;
                }
                dispatch();
                this.pending.clear();
            }
        }
        if (!this.paused) {
            this.paused = true;
        }
    }

    public void enqueue(ArrayList<BeaconRule> rules) {
        long maximumDuration = 0;
        synchronized (this.pending) {
            // Pausing first makes the later scheduleTimer call, which acts only while paused,
            // always restart the timer. The worker cannot dispatch in the meantime, because it
            // needs the same lock.
            if (!this.paused) {
                this.paused = true;
            }
            try {
                Iterator<BeaconRule> it = rules.iterator();
                while (it.hasNext()) {
                    BeaconRule rule = it.next();
                    this.pending.add(rule);
                    if (maximumDuration < rule.duration) {
                        maximumDuration = rule.duration;
                    }
                }
            } catch (Exception e) {
            } catch (Throwable th) {
                this.paused = true;
                scheduleTimer();
                throw th;
            }
            this.paused = true;
            scheduleTimer();
        }
    }

    public void dispatch() {
        // Callers hold the pending lock. On an empty list the scheduler pauses itself, while the
        // timer keeps ticking.
        if (!this.paused) {
            if (this.pending.size() == 0) {
                if (!this.paused) {
                    this.paused = true;
                }
                return;
            }
            BeaconScanner regionManager = BeaconScanner.getInstance();
            Timestamp now = new Timestamp();
            boolean recalc = false;
            Iterator<BeaconRule> rules = this.pending.iterator();
            while (rules.hasNext()) {
                BeaconRule rule = rules.next();
                BeaconRegion[] regions = regionManager.getDevices();
                BeaconRegion region = null;
                if (!(regions == null || regions.length == 0)) {
                    for (BeaconRegion r : regions) {
                        Region reg = r.identity;
                        // A region matches when its upper-cased UUID equals the rule's, its
                        // groupId is positive, it is measuring, and its major and minor equal the
                        // rule's or are -1, which matches any value. If several match, the last
                        // one wins.
                        if (reg.uuid.toString().toUpperCase().equals(rule.uuid) && r.groupId > 0 && ((reg.major == -1 || reg.major == rule.major) && ((reg.minor == -1 || reg.minor == rule.minor) && r.measuring))) {
                            region = r;
                        }
                    }
                }
                // Without a match, the rule's clock starts at the first miss and the rule is
                // dropped once duration milliseconds have passed. For example, duration 5000,
                // started at 100 s and checked at 105 s gives 5000 <= 5000, so state becomes 0.
                if (region == null) {
                    if (rule.rangingStartedTime == 0) {
                        rule.rangingStartedTime = (int) now.toSeconds();
                    }
                    if (rule.duration <= (now.toSeconds() - ((long) rule.rangingStartedTime)) * 1000.0d) {
                        rule.state = 0;
                        recalc = true;
                    }
                } else {
                    // Bit 16 is cleared (-17 is ~16). If the rule has a notification but its
                    // target has no beacon yet, a NearbyMessage is built from that notification,
                    // with priority taken from the group's beacon info, and attached to the
                    // target.
                    if ((rule.state & 16) != 0) {
                        rule.state &= -17;
                        if (!(rule.notification == null || rule.target.beacon != null)) {
                            int priority = ScenarioManager2.getInstance().getBeaconInfo(region.groupId).belsabexNotificationIndex;
                            if (rule.notification != null) {
                                rule.notification.priority = priority;
                            }
                            NearbyMessage message = new NearbyMessage();
                            UuidValue.fromUuid(rule.notification.uuid);
                            message.setup(1, rule.notification.kind, UuidValue.fromUuid(rule.notification.uuid), rule.notification.priority, rule.notification.sequence, rule.notification.region.data, rule.notification.uuid.toString(), rule.major, rule.minor, -59, 0.0d, app.beacon4.Beacon.Proximity.IMMEDIATE, now);
                            rule.target.beacon = message;
                        }
                    }
                    // Bit 32 posts an update and an Inside notification, restarts the clock, and
                    // clears bits 32, 2 and 1 together (-36 is ~35). The chain below then moves
                    // straight on to bit 4 or 8.
                    if ((rule.state & 32) != 0) {
                        regionManager.postUpdate(region);
                        region.handler.post(new NotificationTask(regionManager, region, Region.RegionState.Inside));
                        rule.rangingStartedTime = (int) now.toSeconds();
                        rule.state &= -36;
                    }
                    // Only the lowest set bit among 1, 2, 4 and 8 is handled per pass. For
                    // example, a rule with state 1|4 gets its update now and starts beacon actions
                    // on the next tick.
                    if ((rule.state & 1) != 0) {
                        regionManager.postUpdate(region);
                        rule.state &= -2;
                    } else if ((rule.state & 2) != 0) {
                        region.handler.post(new NotificationTask(regionManager, region, Region.RegionState.Inside));
                        rule.state &= -3;
                        rule.rangingStartedTime = (int) now.toSeconds();
                    } else if ((rule.state & 4) != 0) {
                        // Bit 4 posts a synthetic Beacon on every pass, built from the rule's
                        // UUID, major, minor and proximity index. This continues until duration
                        // milliseconds have passed since the clock was last restarted.
                        if (rule.duration <= ((int) now.toSeconds() - rule.rangingStartedTime) * 1000) {
                            rule.state &= -5;
                        }
                        if ((rule.state & 4) != 0) {
                            List<Beacon> beacons = Arrays.asList(new Beacon(UUID.fromString(rule.uuid), rule.major, rule.minor, Beacon.Proximity.values()[rule.proximity]));
                            region.handler.post(new BeaconActionTask(regionManager, beacons, region, rule.target));
                        }
                    } else if ((rule.state & 8) != 0) {
                        regionManager.postNotification(rule.target, region);
                        recalc = true;
                        rule.state = 0;
                    }
                }
            }
            if (recalc) {
                // Drop rules that have finished (state 0).
                Iterator<BeaconRule> it = this.pending.iterator();
                while (it.hasNext()) {
                    if (it.next().state == 0) {
                        it.remove();
                    }
                }
            }
        }
    }

    public void scheduleTimer() {
        // Acts only while paused. It unpauses, replaces any running timer, and schedules
        // ReleaseTask immediately and then every 1000 ms.
        if (this.paused) {
            if (this.pending.size() != 0) {
                Iterator<BeaconRule> it = this.pending.iterator();
                while (it.hasNext()) {
                    BeaconRule rule = it.next();
                    String str = rule.tag;
                }
            }
            this.paused = false;
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            this.timer = new Timer();
            this.timer.schedule(new ReleaseTask(), 0, 1000);
        }
    }

    public final class ReleaseTask extends TimerTask {
        @Override
        public void run() {
            try {
                BeaconScheduler.this.semaphore.release();
            } catch (Exception e) {
            }
        }
    }
}
