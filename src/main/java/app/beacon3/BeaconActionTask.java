/*
 * Handles one batch of ranged beacons for a region. It reduces the batch to one event per
 * major/minor pair and tags the events with the action target. For group regions (type 3) it may
 * pick an anchor beacon, start ranging it as the scanner's current device and suspend the parent
 * region's monitoring through the dispatcher. It then passes the events to BeaconActionManager to
 * record sightings, dispatch actions and cache notifications, either per child region filtered by
 * group membership or for the region as a whole. BeaconStateTask mode 4 later undoes the
 * suspension.
 */
package app.beacon3;

import android.os.Handler;

import app.beacon2.Beacon;
import app.beacon2.BeaconDispatcher;
import app.beacon2.Region;
import app.bridge.AbBeacon;
import app.bridge.ScenarioManager;
import app.bridge.ScenarioManager2;
import app.geo.Timestamp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.belsabex.hubea.ioskit.UIApplication;

public final class BeaconActionTask implements Runnable{

    public final BeaconScanner manager;
    public final List entries;
    public final BeaconRegion region;
    public final BeaconAction.BeaconTarget type;

    public BeaconActionTask(BeaconScanner manager, List entries, BeaconRegion region, BeaconAction.BeaconTarget type){
        this.manager = manager;
        this.entries = entries;
        this.region = region;
        this.type = type;
    }

    public final void run(){
        ArrayList list = new ArrayList();
        List beacons = entries;
        BeaconRegion region = this.region;
        // events gets the possibly minor-masked copies used for comparison and dispatch.
        // beaconEvents keeps unmasked copies, which are used only to choose the anchor beacon.
        ArrayList events = new ArrayList();
        ArrayList beaconEvents = new ArrayList();

        // collect one event per beacon, skipping beacons with unknown proximity and duplicates
        for(Beacon beacon : (List<Beacon>) beacons){
            if(beacon.proximity != Beacon.Proximity.Unknown){
                boolean found = false;
                for(BeaconEvent beaconEvent : (ArrayList<BeaconEvent>) events){
                    int minor;
                    // For kind 6, or kind 3 with a major the region contains, only the low 12 bits
                    // of the minor count, e.g. 0x1234 (4660) compares as 0x234 (564).
                    if(region.kind == 6 || region.kind == 3 && region.containsMajor(beaconEvent.major))
                        minor = 0xfff & beacon.minor;
                    else
                        minor = beacon.minor;
                    // A beacon counts as a duplicate when an earlier event has the same major and
                    // the same, possibly masked, minor. The first sighting in the batch wins.
                    found = beaconEvent.major == beacon.major && minor == beaconEvent.minor;
                    if(found)
                        break;
                }
                if(!found){
                    // Both copies are built from the same beacon in the same step, so events and
                    // beaconEvents stay index-aligned.
                    events.add(BeaconEvent.fromAction(beacon, region.kind == 6 || region.kind == 3 && region.containsMajor(beacon.major)));
                    beaconEvents.add(BeaconEvent.fromAction(beacon, false));
                }
            }
        }

        list.addAll(beaconEvents);
        BeaconEvent[] eventArray = (BeaconEvent[])events.toArray(new BeaconEvent[0]);
        // NORMAL targets are never stored, so their events keep the null target left by
        // fromAction.
        if(BeaconAction.Kind.NORMAL != type.type){
            for(BeaconEvent beaconEvent : eventArray){
                beaconEvent.target = type;
            }
        }
        // The type comes from the identifier string and is checked separately from region.kind,
        // which drives the minor masking above.
        int regionType = BeaconRegion.typeFromString(this.region.identity.identifier);
        if(regionType == 3 && list.size() > 0) {
            BeaconRegion parentRegion = this.region;
            BeaconEvent anchorEvent;
            if(list.size() == 0) {
                anchorEvent = null;
            } else {
                ArrayList majors = new ArrayList();
                for(BeaconRegion child : parentRegion.getChildren()) {
                    ArrayList mugenMajors = new ArrayList();
                    BeaconInfo info = child.settings;
                    for(BeaconAction action : child.rules) {
                        if(action.mugen) {
                            int major = action.major;
                            // A mugen action's major is collected unless both it and the child's
                            // settings major are -1. So -1 can still be collected when the child
                            // settings carry a real major.
                            if(major != -1 || info.major != -1)
                                mugenMajors.add(Integer.valueOf(major));
                        }
                    }
                    if(mugenMajors.size() > 0)
                        majors.addAll(mugenMajors);
                }

                // With no mugen majors, the first unmasked event is the anchor. Otherwise the
                // break leaves only the inner loop, so the last matching event wins, e.g. majors
                // [5] and events with majors 5, 7, 5 pick the third.
                if(majors.size() == 0){
                    anchorEvent = (BeaconEvent)list.get(0);
                } else{
                    anchorEvent = null;
                    for(BeaconEvent anchorCandidate : (ArrayList<BeaconEvent>) list){
                        for(Integer integer : (ArrayList<Integer>) majors){
                            if(anchorCandidate.major == integer.intValue()){
                                anchorEvent = anchorCandidate;
                                break;
                            }
                        }
                    }
                }
            }
            if(anchorEvent != null && this.region.containsMajor(anchorEvent.major)) {
                BeaconScanner beaconScanner = manager;
                BeaconRegion currentDevice = beaconScanner.currentDevice;
                // A new anchor device is created only when none is measuring, so a running anchor
                // scan is not replaced by later batches.
                if(currentDevice == null || !currentDevice.measuring) {
                    HashSet set = new HashSet();
                    // The anchor device uses the unmasked minor, because the anchor was taken from
                    // list rather than events.
                    beaconScanner.currentDevice = new BeaconRegion(anchorEvent.uuid.toString(), anchorEvent.major, anchorEvent.minor, 0, 0, set, 4, -1);
                    manager.currentDevice.toString();
                    anchorEvent.toString();
                    BeaconRegion current = manager.currentDevice;
                    current.handler.post(new ScanStartTask(current));
                    BeaconScanner beaconScanner1 = manager;
                    // Clearing manager.active stops later batches from suspending the region again
                    // until BeaconStateTask mode 4 sets it back to true.
                    if(beaconScanner1.active) {
                        beaconScanner1.active = false;
                        BeaconRegion target = this.region;
                        synchronized (target) {
                            // Suspension happens only for a running, non-cloud region that is not
                            // yet suspended. The check and the flag update share the region lock
                            // that BeaconStateTask takes when resuming.
                            if(!target.cloudMode && target.running && !target.suspended) {
                                BeaconDispatcher beaconDispatcher = BeaconScanner.getInstance().scanner;
                                Region identity = target.identity;
                                BeaconDispatcher.BeaconOwner owner = beaconDispatcher.owner;
                                synchronized (owner) {
                                    BeaconDispatcher.BeaconOwner.BeaconQuery registration = owner.registry.find(beaconDispatcher, identity.identifier);
                                    if(registration != null) {
                                        Handler handler = owner.handler;
                                        // Message 5 carries this region's registration. If no
                                        // registration is found, nothing is sent, but the region
                                        // is still marked suspended.
                                        handler.sendMessage(handler.obtainMessage(5, registration));
                                    }
                                }
                                target.suspended = true;
                            }
                        }
                    }
                }
            }
        }
        if(this.region != null && entries.size() > 0 && this.region.active){
            entries.size();
            BeaconRegion activeRegion = this.region;
            String s1 = activeRegion.identity.identifier;
            activeRegion.active = false;
        }
        final int apnso = UIApplication.getDeviceType();
        final BeaconActionManager bm = BeaconActionManager.getInstance();
        Timestamp timestamp = new Timestamp();
        if(regionType == 3){
            for(BeaconRegion child : this.region.getChildren())
            {
                HashSet<Integer> members = child.groupMembers;
                ArrayList matched = new ArrayList();
                if(members != null){
                    for(BeaconEvent event : eventArray)
                    {
                        for(Integer integer : members)
                        {
                            // A member value of -1 matches any major. The break adds each event at
                            // most once per child.
                            if(integer.intValue() == -1 || integer.intValue() == event.major){
                                matched.add(event);
                                break;
                            }
                        }
                    }
                }

                BeaconEvent[] childEvents = (BeaconEvent[])matched.toArray(new BeaconEvent[0]);
                // Sightings are recorded against the parent region, but only with the events this
                // child matched.
                bm.recordSightings(this.region, timestamp, childEvents);
                if(child.kind == 6){
                    // The announce lookup runs only while manager.settings is null. Once an
                    // unknown announce is stored there, later batches skip this branch.
                    if(manager.settings == null){
                        ScenarioManager2.getInstance().getClass();
                        AbBeacon[] records = ScenarioManager2.getRecords();
                        if(records != null){
                            // Listeners are rebuilt from the scenario records under their own
                            // lock, with positionX and positionY mapped to major and minor. A null
                            // record becomes a null entry.
                            synchronized(bm.listeners){
                                ArrayList list4 = new ArrayList();
                                for(AbBeacon beacon1 : records){
                                    BeaconAnnounce theC;
                                    if(beacon1 == null)
                                        theC = null;
                                    else{
                                        theC = new BeaconAnnounce();
                                        theC.sId = beacon1.scenarioId;
                                        theC.major = beacon1.positionX;
                                        theC.minor = beacon1.positionY;
                                        theC.mugen = beacon1.mugen;
                                        theC.proximityInfo = beacon1.scenario;
                                    }
                                    list4.add(theC);
                                }
                                bm.listeners.clear();
                                bm.listeners.addAll(list4);
                            }
                        }
                        BeaconAnnounce[] seenAnnounces;
                        synchronized(bm.listeners) {
                            ArrayList beaconAnnounces = new ArrayList();
                            for(BeaconAnnounce beaconAnnounce : bm.listeners) {
                                // Matching uses eventArray, the whole batch, rather than
                                // childEvents, and compares against the possibly masked minor.
                                for(BeaconEvent event : eventArray) {
                                    if(beaconAnnounce.major == event.major && beaconAnnounce.minor == event.minor)
                                        beaconAnnounces.add(beaconAnnounce);
                                }
                            }
                            seenAnnounces = (BeaconAnnounce[])beaconAnnounces.toArray(new BeaconAnnounce[0]);
                        }
                        if(seenAnnounces.length > 0){
                            ArrayList unknownAnnounces = new ArrayList();
                            for(BeaconAnnounce beaconAnnounce1 : seenAnnounces){
                                // Only announces whose scenario id has no device in the scanner
                                // are candidates. The first one becomes manager.settings and
                                // triggers a scenario update.
                                if(manager.findDeviceByHandle(beaconAnnounce1.sId) == null)
                                    unknownAnnounces.add(beaconAnnounce1);
                            }

                            if(unknownAnnounces.size() > 0){
                                String identifier = this.region.identity.identifier;
                                manager.settings = (BeaconAnnounce)unknownAnnounces.get(0);
                                ScenarioManager.getInstance().updateScenarios();
                            }
                        }
                    }
                } else
                {
                    // Children of any kind other than 6 get their matched events dispatched and
                    // cached, with the child passed as the region.
                    bm.dispatchBeacons(childEvents, child, apnso, type);
                    manager.cacheNotifications(childEvents, child);
                }
            }

        } else{
            // Non-group regions record, dispatch and cache the full deduplicated batch against
            // themselves.
            bm.recordSightings(this.region, timestamp, eventArray);
            bm.dispatchBeacons(eventArray, this.region, apnso, type);
            manager.cacheNotifications(eventArray, this.region);
        }
    }
}
