/*
 * Decides which beacon-triggered actions may fire for a ranged region and runs them.
 * dispatchBeacons turns a region's sightings into PendingTask candidates and may queue a
 * validation request. It then passes the candidates through filterActions, which keeps the tasks
 * whose canRunAction check passes, and executeActions, which calls the web API and/or dispatches
 * the scenario locally. dispatchRegionExit fires exit-triggered actions for keys still marked
 * inside, then resets the region's state. All of them share the singleton's per-key maps, guarded
 * by synchronized blocks on the map itself or on the manager, while runScenarioScript chains
 * script and web-app steps on its own worker thread.
 */
package app.beacon3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import app.beacon3.BeaconRegionKey.MonoFocusStatus;
import app.beacon3.BeaconRegionKey.NextFirableDate;
import app.beacon3.BeaconRegionKey.PendingKeyQueue;
import app.beacon3.BeaconRegionKey.RangingSnapshot;
import app.beacon3.BeaconRegionKey.RegionNotifyDate;
import app.beacon3.BeaconValidator.ValidateState;
import app.bridge.AnnounceEntry;
import app.bridge.AnnounceStore;
import app.bridge.AppConfig;
import app.bridge.ScenarioPlayer;
import app.bridge.BeaconWebApi;
import app.bridge.HubeaJsBridge;
import app.bridge.ManagerBase;
import app.bridge.ActionInfo;
import app.bridge.ScenarioManager2;
import app.geo.UuidValue;
import app.geo.Timestamp;
import app.localdata.LocalDataManager;
import app.util.EventTypeMapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance obtained through getInstance. Each map below is keyed per action
 * (BeaconActionKey), per region key or per formatted id string, and its contents persist from one
 * dispatch call to the next.
 */
public final class BeaconActionManager extends ManagerBase
{
    /**
     * Created by getInstance on its first call.
     */
    public static BeaconActionManager instance = null;

    /**
     * Last firing record per action key. State 1 is stored when executeActions or
     * dispatchRegionExit starts on a task, and state 3 once the scenario is dispatched locally.
     * canRunAction reads the date to enforce the action interval, and hasClosestEntry searches the
     * state-3 records.
     */
    public final ConcurrentHashMap < BeaconActionKey, RegionNotifyDate >    activeEntries = new ConcurrentHashMap < BeaconActionKey, RegionNotifyDate   > ();
    /**
     * Presence snapshot per action key, read and written under synchronized(this). canRunAction
     * writes state 3 when a sighting counts as an enter and 2 when it counts as an exit, and a
     * fresh snapshot starts at 1. data keeps the last payload seen for triggerType 4.
     */
    public final ConcurrentHashMap < BeaconActionKey, RangingSnapshot >           actionStates = new ConcurrentHashMap < BeaconActionKey, RangingSnapshot  > ();
    /**
     * Focus-mode memory keyed by "beaconID:" plus the beaconId. It holds the last on-event
     * sighting, so the next dispatch can produce an off-event when a different beacon, or none, is
     * seen.
     */
    public final ConcurrentHashMap < String, MonoFocusStatus >         beaconEntries   = new ConcurrentHashMap < String, MonoFocusStatus   > ();
    /**
     * Same memory as beaconEntries, but kept per monoFocus action and keyed by "beaconActionID:"
     * plus the action id.
     */
    public final ConcurrentHashMap < String, MonoFocusStatus >         beaconActionEntries     = new ConcurrentHashMap < String, MonoFocusStatus   > ();
    /**
     * Earliest time an action key may fire again. It is set after a successful web API call that
     * returned a positive nextFireSeconds, and canRunAction rejects the key until that date
     * passes. dispatchRegionExit drops every entry of the region.
     */
    public final ConcurrentHashMap < BeaconActionKey, NextFirableDate >    proximityEntries        = new ConcurrentHashMap < BeaconActionKey, NextFirableDate  > ();
    /**
     * Time of the latest sighting per region key. recordSightings writes it, and the
     * closestDistance methods return the newest of the matching times.
     */
    public final ConcurrentHashMap < BeaconRegionKey, Timestamp >                  distanceByKey                   = new ConcurrentHashMap < BeaconRegionKey, Timestamp >();

    public final ArrayList < BeaconAnnounce >  listeners           = new ArrayList < BeaconAnnounce  > ();

    /**
     * One candidate firing. dispatchBeacons fills onEvent, offEvent or notifying, and
     * filterActions turns each passing candidate into a new task with event and target set.
     * dispatchRegionExit builds tasks that carry key and snapshot instead of a sighting.
     */
    public static final class PendingTask
    {
        public final BeaconRegion  region;
        public final BeaconInfo    beaconInfo;
        public final BeaconAction  action;
        public BeaconEvent         event;
        public BeaconEvent         onEvent;
        public BeaconEvent         offEvent;
        /**
         * Sightings matching the action's major and minor, used for rules without focus; when set,
         * filterActions tests each one on its own.
         */
        public BeaconEvent[]       notifying;
        public RangingSnapshot         snapshot;
        public BeaconActionKey         key;
        public BeaconAction.BeaconTarget   target;

        public PendingTask ( final BeaconRegion p, final BeaconInfo q, final BeaconAction BeaconAction )
        {
            region        = p;
            beaconInfo   = q;
            action  = BeaconAction;
        }

        @Override
        public final String toString()
        {
            final StringBuilder builder = new StringBuilder ( "FT(" );

            if ( event != null )
            {
                builder.append ( "\n    " ).append ( event.toString() ).append ( ", " );
            }

            if ( this.beaconInfo != null )
            {
                builder.append ( "\n    " ).append ( this.beaconInfo.toString() ).append ( ", " );
            }

            if ( this.action != null )
            {
                builder.append ( "\n    " ).append ( this.action.toString() ).append ( ", " );
            }

            if ( region != null )
            {
                builder.append ( "\n    " ).append ( region.toString() ).append ( ", " );
            }

            builder.append ( "\n    " );

            if ( onEvent != null )
            {
                builder.append ( "on:" ).append ( onEvent.toString() ).append ( ", " );
            }

            if ( offEvent != null )
            {
                builder.append ( "off:" ).append ( offEvent.toString() ).append ( ", " );
            }

            if ( notifying != null )
            {
                builder.append ( "notifying:" ).append ( notifying.length ).append ( ", " );
            }

            if ( snapshot != null )
            {
                builder.append ( snapshot.toString() ).append ( ", " );
            }

            if ( target != null )
            {
                builder.append ( target.toString() );
            }

            builder.append ( "\n)" );
            return builder.toString();
        }
    }

    /**
     * Runs each task in order: records the attempt, optionally calls the web API, schedules a
     * next-firable date on success and dispatches the scenario locally when required. A missing
     * scenario setting, or a missing token for a validation-required action, returns at once. In
     * that case the remaining tasks in the array are not run and the post-scan step is skipped.
     */
    public final void executeActions ( final PendingTask[] pendArray, final int scanType )
    {
        final Timestamp timestamp = new Timestamp();

        boolean   postScan  =   false;

        for ( PendingTask o : pendArray )
        {
            final BeaconRegion  region  = o.region;

            final String    s2  =   region.identity.identifier;
            final BeaconAction.BeaconTarget params  = o.target;

            // Tasks from filterActions carry event, and the onEvent and offEvent fallbacks cover
            // tasks passed in without it. At least one of the three must be set, because the UUID
            // is read from the chosen event next.
            BeaconEvent bevent1 = o.event;

            if ( bevent1 == null )
            {
                bevent1 = o.onEvent;

                if ( bevent1 == null )
                {
                    bevent1 = o.offEvent;
                }
            }

            final String    s_5 =   bevent1.uuid.toString();

            final BeaconActionKey   wrapper =   BeaconActionKey.create ( s_5, bevent1.major, bevent1.minor, region.groupId, o.action.id, o.action.contentType, region.identity.identifier );

            // State 1 is stored with the batch time before any of the checks below. An attempt
            // that later stops or fails therefore still counts as the last firing for the action's
            // interval in canRunAction.
            storeActiveEntry ( timestamp, 1, wrapper );

            // A background scan (3) over a region of kind 1 or 3 leads to a single
            // BeaconScanner.getInstance() call after the loop.
            if ( scanType == 3 && ( region.kind == 1 || region.kind == 3 ) )
            {
                postScan    =   true;
            }

            // The setting's startIndex is the caller id for the web API and the user slot for
            // stored queries. Without a setting, nothing more is run.
            final AnnounceEntry entry   =   ScenarioManager2.getInstance().getSettingForAction ( o.action.id );

            if ( entry == null )
            {
                return;
            }

            final Timestamp timestamp1  =   AnnounceStore.getInstance().getResetDate();

            // A validation-required action cannot run without a token. Resetting its state to
            // UNDEFINED lets the next dispatchBeacons pass queue a fresh validation request for
            // this key.
            final String    s   =   BeaconValidator.getInstance().getToken ( wrapper, true );

            if ( o.action.validationRequired && s == null )
            {
                BeaconValidator.getInstance().setState ( ValidateState.UNDEFINED, wrapper );
                return;
            }

            final MessageOptions    options =   new MessageOptions();
            options.name = s;
            // The attributes are a new map built by toParamMap, so the target's values travel
            // under its fixed key names.
            options.attributes = new ConcurrentHashMap < > ( BeaconActionManager.toParamMap ( params ) );

            // Content for the sighting is looked up by major, minor, target and content type. A
            // target whose type value is 3 supplies its own beacon message instead.
            NearbyMessage   nmessage   =   BeaconRegion.findEntry ( bevent1.major, bevent1.minor, params, o.action.contentType );

            if ( 3 == params.type.value )
            {
                nmessage    =   params.beacon;
            }

            // When content is found, its content type and payload go along as the options'
            // priority and extra bytes.
            if ( nmessage != null )
            {
                options.priority = nmessage.contentType;
                options.extraBytes = nmessage.payload;
            }

            int result;

            if ( o.action.webApiEnabled )
            {
                options.flags = o.action.id;
                options.event = bevent1;
                options.targetCount = o.action.triggerType;
                // enabled is true only for scanType 1, and timestamp is a new Timestamp with the
                // same seconds as the store's reset date.
                options.enabled = ( scanType == 1 );
                options.timestamp = Timestamp.fromSeconds ( timestamp1 .toSeconds() );

                final HashMap < String, Object >   resultMap    =   new HashMap < > ();
                final int   callerId    =   entry .startIndex;
                // A result of 0 is the only value treated as success below. Any other value can
                // still lead to local dispatch when the action sets offOnError.
                result  =   BeaconWebApi.getInstance().runWebApiRequest ( options, callerId, resultMap );

                if ( options.extraBytes != null )
                {
                    Base64.encodeToString ( options.extraBytes, Base64.NO_WRAP );
                }

                if ( result == 0 )
                {
                    // A positive nextFireSeconds blocks the key until now plus that many seconds;
                    // for example, 600 keeps canRunAction rejecting it for ten minutes. The entry
                    // is replaced under the same lock that findProximityEntry takes.
                    if ( options.nextFireSeconds > 0 )
                    {
                        final Timestamp ts  =   Timestamp.fromNowPlusSeconds ( options.nextFireSeconds );
                        final NextFirableDate rw    =   new NextFirableDate();
                        rw  .date   =  ts;
                        rw  .inside =  true;

                        synchronized ( proximityEntries )
                        {
                            proximityEntries.remove ( wrapper );
                            proximityEntries.put ( wrapper, rw );
                        }

                        rw.date.format();
                    }

                    // A callNative object in the web API result starts a script chain on its own
                    // thread with the same caller id. This method does not wait for that chain.
                    final JSONObject o2 = ( JSONObject ) resultMap.get ( "callNative" );
                    if ( o2 != null )
                    {
                        runScenarioScript ( o2, options, callerId );
                    }
                }

                timestamp1  .format();

                // A used token is discarded by resetting the key to UNDEFINED. The next firing of
                // a validation-required action then needs a new validation before canRunAction
                // accepts it.
                if ( options.name != null )
                {
                    BeaconValidator.getInstance().setState ( ValidateState.UNDEFINED, wrapper );
                }
            }
            else
            {
                // Without the web API the result is set to -10, and the local dispatch below is
                // taken anyway because webApiEnabled is false.
                result  =   -10;
            }

            // The scenario runs locally when the action has no web API, when the web API asked for
            // a local notification, or when the call failed and offOnError is set. Each such
            // dispatch overwrites the active entry with state 3 and the current time.
            if ( !o.action.webApiEnabled || options.notifyLocally || ( result != 0 && o.action.offOnError ) )
            {
                storeActiveEntry ( new Timestamp(), 3, wrapper );

                final ActionInfo scenario = ScenarioManager2.getInstance().getActionData ( o.action.id );
                // The event's proximity value is mapped to an event type for the player, together
                // with the sighting's UUID, major and minor and the options built above.
                ScenarioPlayer.getInstance().dispatchAction ( scenario, bevent1.uuid, bevent1.major, bevent1.minor, EventTypeMapper.getTypeForEventId ( bevent1.proximity ), options );
            }
        }

        if (postScan) {
            BeaconScanner.getInstance();
        }
    }

    /**
     * Overwrites any previous record under an equal key, and a null key stores nothing. cmd is the
     * state stored, which is 1 or 3 in this class.
     */
    public final void storeActiveEntry ( final Timestamp ts, final int cmd, final BeaconActionKey wrapper )
    {
        synchronized (activeEntries) {
            if ( wrapper != null )
            {
                final RegionNotifyDate rn    =   new RegionNotifyDate();
                rn  .date =  ts;
                rn  .state    =   cmd;
                activeEntries.put ( wrapper, rn );
            }
        }
    }

    /**
     * Stores ts for every sighting under a key made of its major and minor plus the region's
     * group, upper-cased UUID and identifier. A later call with the same key replaces the time,
     * and null or empty input stores nothing.
     */
    public final void recordSightings ( final BeaconRegion p, final Timestamp ts, final BeaconEvent[] sightings )
    {
        if ( sightings == null || p == null || sightings.length == 0 )
        {
            return;
        }

        synchronized ( distanceByKey )
        {
            final String    s   =   p.identity.uuid.toString().toUpperCase();

            for ( final BeaconEvent s2    :   sightings )
            {
                final BeaconRegionKey runWrapper    =   new BeaconRegionKey (
                    s2  .major,
                    s2  .minor,
                    p  .groupId,
                    s,
                    p  .identity.identifier );

                distanceByKey.put ( runWrapper, ts );
            }
        }
    }

    /**
     * Scans all keys with sameAs instead of doing a hash lookup, so a key that matches by sameAs
     * but not by equals is still found. The first match in iteration order wins, and null means
     * none.
     */
    public final RegionNotifyDate findActiveEntry ( final BeaconActionKey key )
    {
        synchronized ( activeEntries )
        {
            RegionNotifyDate    ret =   null;

            for ( final BeaconActionKey rWrapper  :   activeEntries.keySet() )
            {
                if ( key.sameAs ( rWrapper ) )
                {
                    ret =   activeEntries.get ( rWrapper );
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Same sameAs scan as findActiveEntry, done over proximityEntries and under that map's lock.
     */
    public final NextFirableDate findProximityEntry ( final BeaconActionKey wrapper )
    {
        synchronized ( proximityEntries )
        {
            NextFirableDate   out =   null;

            for ( final BeaconActionKey rWrapper  :   proximityEntries.keySet() )
            {
                if ( wrapper.sameAs ( rWrapper ) )
                {
                    out =   proximityEntries.get ( rWrapper );
                    break;
                }
            }

            return out;
        }
    }

    /**
     * Creates the snapshot when the key has none, otherwise keeps its existing data. rdata
     * replaces data only when it is non-null, so a triggerType-4 payload survives an exit update
     * that passes null. date always ends up as ts.
     */
    public final void updateActionState ( final int state, final Timestamp ts, final byte[] rdata, final BeaconActionKey key )
    {
        synchronized ( this )
        {
            RangingSnapshot rs    =   actionStates.get ( key );

            if ( rs == null )
            {
                rs       =   new RangingSnapshot();
                rs   .state         =   state;
                rs   .date     =   new Timestamp();
                rs   .data             =   null;
            }
            else
            {
                rs   .state         =   state;
            }

            rs   .date     =   ts;

            if ( rdata != null )
            {
                rs   .data             =   rdata;
            }

            actionStates.put ( key, rs );

            if ( rdata != null )
            {
                Base64.encodeToString ( rdata, Base64.NO_WRAP );
            }
        }
    }

    /**
     * Returns a new map of the entries whose key field equals the region identifier. The values
     * are the same snapshot objects held in actionStates, so a caller that changes them changes
     * the shared state. A null region gives an empty map.
     */
    public final HashMap snapshotsForRegion ( final BeaconRegion p )
    {
        synchronized ( this )
        {
            final HashMap   map =   new HashMap();

            if ( p != null )
            {
                for ( final BeaconActionKey wrapper   :   actionStates.keySet() )
                {
                    if ( wrapper.key.compareTo ( p.identity.identifier ) == 0 )
                    {
                        final RangingSnapshot     rs    =   actionStates.get ( wrapper );
                        map .put ( wrapper, rs );
                    }
                }
            }

            return map;
        }
    }

    /**
     * Walks the state-3 entries starting from a time-0 pick. Each entry whose date makes the
     * current pick's compare return -1 replaces it. The result is written to entries[0] when one
     * is found and the array has room.
     */
    public final boolean hasClosestEntry ( final RegionNotifyDate[] entries )
    {
        boolean ret =   false;

        Timestamp closest  =   Timestamp.fromSeconds ( 0 );
        RegionNotifyDate closestRN    =   null;

        synchronized ( activeEntries )
        {
            for ( final Map.Entry < BeaconActionKey, RegionNotifyDate > entry    :   activeEntries.entrySet() )
            {
                final BeaconActionKey wrapper   =   entry  .getKey();
                final RegionNotifyDate   rn 	=   entry  .getValue();

                if ( rn.state  ==  3 )
                {
                    if ( closest.compare    ( rn.date ) == -1 )
                    {
                        closest =   rn.date;
                        closestRN =   rn;
                        ret =   true;
                    }
                }
            }
        }

        if ( ret && entries.length > 0 )
        {
            entries[0] =   closestRN;
        }

        return ret;
    }

    /**
     * Compares the major argument with each key's txPower and returns the newest matching time. A
     * negative argument gives null, and no match gives the time-0 timestamp.
     */
    public final Timestamp closestDistanceForMajor ( final int major )
    {
        if ( major < 0 )
        {
            return null;
        }

        synchronized ( distanceByKey )
        {
            Timestamp closest  =   Timestamp.fromSeconds ( 0 );

            for ( final BeaconRegionKey w :   distanceByKey.keySet() )
            {
                if ( major  ==  w.txPower )
                {
                    final Timestamp sys   =   distanceByKey.get ( w );

                    if ( closest.compare ( sys ) == -1 )
                    {
                        closest =   sys;
                    }
                }
            }

            return closest;
        }
    }

    /**
     * Considers only keys whose major and minor match and whose proximity UUID string equals the
     * fixed value below. It returns the newest of their times, or the time-0 timestamp when none
     * match.
     */
    public final Timestamp closestDistanceFor ( final int major, final int minor )
    {
        synchronized ( distanceByKey )
        {
            Timestamp closest  =   Timestamp.fromSeconds ( 0 );

            for ( final BeaconRegionKey w :   distanceByKey.keySet() )
            {
                if ( major  ==  w.major && minor  ==  w.minor )
                {
                    if ( "00000000-7062-1001-B000-001C4D8AA76C".compareTo ( w.proximityUuid )  ==  0 )
                    {
                        final Timestamp sys   =   distanceByKey.get ( w );

                        if ( closest.compare ( sys ) == -1 )
                        {
                            closest =   sys;
                        }
                    }
                }
            }

            return closest;
        }
    }

    /**
     * The first call creates the manager, and later calls return the same object.
     */
    public final static BeaconActionManager getInstance()
    {
        if ( BeaconActionManager.instance == null )
        {
            BeaconActionManager.instance    =   new BeaconActionManager();
        }

        return BeaconActionManager.instance;
    }


    /**
     * Builds the attributes passed with a firing. actionFactor is always present; the other three
     * keys are added only when their target field is non-null.
     */
    public static HashMap toParamMap ( final BeaconAction.BeaconTarget fp )
    {
        final HashMap r   =   new HashMap();

        r   .put ( "actionFactor", fp  .type );

        if ( fp.pushTag != null )
        {
            r   .put ( "eventOrigin", fp.pushTag );
        }

        if ( fp.name != null )
        {
            r   .put ( "serviceUuid", fp.name );
        }

        if ( fp.session != null )
        {
            r   .put ( "virtualBeacon", fp.session );
        }

        return r;
    }

    /**
     * startTime and endTime are seconds after local midnight of the timestamp's day, and both 0
     * means no window. Example in a zone 32400 s ahead of UTC: timestamp 867600 gives local
     * seconds 900000, remainder 36000 and dayStart 831600. With startTime 32400 and endTime 64800
     * the window runs from 864000 to 896400, which contains 867600. Both bounds share one
     * dayStart, so a window whose endTime is before its startTime never matches.
     */
    public static boolean withinTimeWindow ( final BeaconAction BeaconAction, final Timestamp timestamp )
    {
        if ( BeaconAction.startTime == 0 && BeaconAction.endTime == 0 )
        {
            return true;
        }

        final TimeZone zone =   TimeZone.getDefault();

        // local offset in whole seconds
        final double offset =   zone.getOffset ( ( long ) ( timestamp.toSeconds() * 1000.0 ) ) / 1000;
        final double localSeconds   =   timestamp.toSeconds() + offset;
        // IEEEremainder returns a value between -43200 and 43200. Adding 86400 to a negative one
        // gives the seconds since local midnight; for example, local 18:00 yields -21600, which
        // becomes 64800.
        final double remainder  =   Math.IEEEremainder ( localSeconds, 86400.0 );

        // start of the local day, in epoch seconds
        final double dayStart   =   ( long ) ( localSeconds - ( ( remainder < 0.0 ? remainder + 86400.0 : remainder ) + offset ) );

        final long from =   ( long ) ( BeaconAction.startTime + dayStart );
        final long now  =   ( long ) timestamp.toSeconds();

        return now >= from && ( long ) ( dayStart + BeaconAction.endTime ) >= now;
    }

    /**
     * Returns 0 for no usable query, no storage entry, an empty stored value or any exception. It
     * returns 1 when the list to test is empty, 2 when an element's major and minor equal the
     * sighting's, and 3 when the list has elements but none match. canRunAction rejects on 2 for
     * the exclude query and on 1 or 3 for the include query.
     */
    public static int evaluateConditions ( final String strVal, final BeaconEvent bevent, final int user )
    {
        if ( strVal == null )
        {
            return 0;
        }

        final LocalDataManager.LocalStorageEntry entry;

        try
        {
            // strVal is parsed by BeaconAction.parseUri and must yield a map whose query entry is
            // a map with a string key. user selects the local storage slot.
            final HashMap jobj = BeaconAction.parseUri ( strVal );

            if ( jobj == null )
            {
                return 0;
            }

            final Object o = jobj.get ( "query" );

            if ( o == null || !( o  instanceof Map ) )
            {
                return 0;
            }

            final Map a   =   ( Map ) o;

            final Object array  =   a.get ( "key" );

            if ( array == null || !( array  instanceof String ) )
            {
                return 0;
            }

            final String key    =   ( String ) array;

            entry =   LocalDataManager.getInstance ( AppConfig.context ).getStorage ( user, key );

            if ( entry == null )
            {
                return 0;
            }

            // An unset key falls back to the query's default list, whose elements are maps with
            // Integer major and minor values; a wrongly typed element throws and ends in 0.
            // Example: default [{major 1, minor 2}] with a sighting of 1/2 returns 2.
            if ( !entry .found )
            {
                final List def    =   ( List ) a.get ( "default" );

                if ( def    ==  null )
                {
                    return 0;
                }

                if ( def.size() == 0 )
                {
                    return 1;
                }

                for ( final Object item    :   def )
                {
                    final Map defMap    =   ( Map ) item;
                    final Integer major =   ( Integer ) defMap.get ( "major" );
                    final Integer minor =   ( Integer ) defMap.get ( "minor" );

                    if ( major  !=  null && minor  !=  null )
                    {
                        if ( major.intValue()  ==  bevent.major && minor.intValue()  ==  bevent.minor )
                        {
                            return 2;
                        }
                    }
                }

                return 3;
            }
        }
        catch ( Throwable tr    )
        {
            return 0;
        }

        try
        {
            final String  testVal =  entry .value;

            if ( testVal != null && testVal.length() == 0 )
            {
                return 0;
            }

            // The stored value must be a JSON array of objects. A parse error, a non-object
            // element, or an element lacking major or minor ends in 0 even when a later element
            // would match. A match found before such an element returns 2 first.
            final JSONArray required  =   new JSONArray ( testVal );

            if ( required .length() == 0 )
            {
                return 1;
            }

            for ( int i = 0, len = required .length(); i < len; i++ )
            {
                final JSONObject obj    =   required .getJSONObject ( i );

                if ( obj == null )
                {
                    return 0;
                }

                if ( !obj.has ( "major" ) || !obj.has ( "minor" ) )
                {
                    return 0;
                }

                final Integer major =   obj.optInt ( "major" );
                final Integer minor =   obj.optInt ( "minor" );

                if ( major.intValue()  ==  bevent.major && minor.intValue()  ==  bevent.minor )
                {
                    return 2;
                }
            }

            return 3;
        }
        catch ( Throwable inner )
        {
        }

        return 0;
    }

    /**
     * Decides whether one sighting may fire one action. The checks run in this order: validation
     * state, scan-type flag, major and minor, time window, interval since the last firing,
     * next-firable date, content match, exclude and include queries, and finally the enter or exit
     * transition. Only that last step writes actionStates, and the next-firable step may drop a
     * proximityEntries entry. from is 1 for a notifying sighting, 3 for an on-event and 2 for an
     * off-event.
     */
    public final boolean canRunAction ( final BeaconEvent bevent,
                                         final BeaconInfo q,
                                         final BeaconAction BeaconAction,
                                         final BeaconRegion p,
                                         final int from,
                                         Timestamp now,
                                         final int scanType,
                                         final BeaconAction.BeaconTarget fp )
    {
        // The key's group is the beacon info's beaconId, the same value dispatchBeacons uses when
        // queuing validation, so both read the same validator state.
        final BeaconActionKey   key   =   BeaconActionKey.create ( bevent.uuid.toString(), bevent.major, bevent.minor, q   .beaconId, BeaconAction  .id, BeaconAction  .contentType, p.identity.identifier );

        final ValidateState state   =   BeaconValidator   .getInstance().getState ( key );

        if ( BeaconAction  .validationRequired  &&
                ( state  !=  ValidateState.GENUINE_CRAM && state  !=  ValidateState.GENUINE_TC ) )
        {
            return false;
        }

        RangingSnapshot   rs    =   null;

        synchronized ( this )
        {
            // Looks the snapshot up with equals while holding the manager lock, the same lock
            // updateActionState takes. rs stays null for a key never stored.
            final Iterator < BeaconActionKey > rWrapperIt =   actionStates.keySet().iterator();

            while ( rWrapperIt  .hasNext() )
            {
                final BeaconActionKey rWrapper    =   rWrapperIt.next();

                if ( key.equals ( rWrapper ) )
                {
                    rs   =   actionStates.get ( rWrapper );
                    break;
                }
            }
        }

        // A sighting counts as an enter when its proximity lies from 2 up to a limit set by the
        // action's proximity: 1 accepts only 2, 2 accepts 2 or 3, and 3 accepts 2 to 4. Example:
        // action proximity 2 with sighting proximity 4 is handled as an exit.
        boolean isEnter =   ( ( BeaconAction  .proximity   ==  1 ) && ( bevent .proximity  ==  2 ) ) ||
                ( ( BeaconAction  .proximity   ==  2 ) && ( ( bevent .proximity  ==  2 ) || ( bevent.proximity    ==  3 ) ) ) ||
                ( ( BeaconAction  .proximity   ==  3 ) && ( ( bevent .proximity  ==  2 ) || ( bevent.proximity    ==  3 ) || ( bevent.proximity  ==  4 ) ) );

        // An off-event (from 2) is always an exit. An on-event (from 3) or a notifying sighting
        // (from 1) keeps the proximity result.
        if ( !( from    ==  1 ) )
        {
            isEnter =   isEnter && ( from   ==  3 );
        }

        // scanType 3 needs backgroundEnabled, and every other scan type needs foregroundEnabled.
        if ( scanType == 3 )
        {
            if ( !BeaconAction  .backgroundEnabled )
            {
                return false;
            }
        }
        else
        {
            if ( !BeaconAction  .foregroundEnabled )
            {
                return false;
            }
        }

        // A negative action major or minor falls back to the beacon info's value. If that value is
        // negative too, the field matches any sighting.
        int matchMaj    =   BeaconAction	.major;
        int matchMin    =   BeaconAction	.minor;

        if ( matchMaj < 0 )
        {
            matchMaj   =   q  .major;
        }

        if ( matchMin < 0 )
        {
            matchMin   =   q   .minor;
        }

        if ( ( matchMaj >= 0 && bevent.major   !=  matchMaj ) ||
                ( matchMin >= 0 && bevent.minor   !=  matchMin ) )
        {
            return false;
        }

        if ( !withinTimeWindow ( BeaconAction, now ) )
        {
            return false;
        }

        final RegionNotifyDate rw     =   findActiveEntry ( key );
        final Timestamp   prevTimestamp     =   rw == null ? null : rw .date;

        // the action fired too recently
        final boolean tooSoon   =   prevTimestamp != null && BeaconAction  .interval != 0 && now.compare ( prevTimestamp.plusSeconds ( BeaconAction  .interval ) ) == -1;

        // Example: with an interval of 60 and a last firing at 100 s, any now before 160 s is too
        // soon. An interval of 0 turns the check off.
        if ( tooSoon )
        {
            return false;
        }

        final NextFirableDate find  =   findProximityEntry ( key ); 

        // A scheduled next-firable date is discarded, and this call is rejected, when the sighting
        // reverses the stored presence: an exit while the snapshot is 3, or an enter while it is
        // 2. Otherwise the action waits until the date has passed.
        if ( find != null )
        {
            if ( ( rs .state  ==  3 && !isEnter ) || ( rs .state  ==  2 && isEnter ) )
            {
                synchronized ( proximityEntries )
                {
                    proximityEntries.remove ( key );
                }

                return false;
            }

            if ( find   .date .compare ( now ) == 1 )
            {
                return false;
            }
        }

        // For regions with a non-negative appNumber, the sighting must resolve to a content entry
        // of the action's content type. testResp is also the payload source for triggerType 4.
        final boolean testUUID  =   p.appNumber >= 0;
        NearbyMessage   testResp    = null;

        if ( testUUID )
        {
            testResp  =   BeaconRegion.findEntry ( bevent .major, bevent .minor, fp, BeaconAction  .contentType );

            if ( 3 == fp.type.value )
            {
                testResp    =   fp.beacon;
            }

            if ( testResp == null )
            {
                return false;
            }

            if ( testResp .contentType  !=    BeaconAction  .contentType )
            {
                return false;
            }
        }

        final AnnounceEntry   cmRs    =   ScenarioManager2 .getInstance().getSettingForAction ( BeaconAction  .id );

        if ( cmRs == null )
        {
            return false;
        }

        // The setting's startIndex selects the storage slot for both queries. An include query
        // that is absent or unreadable (0) passes; when a list exists, only a matching element (2)
        // passes.
        if ( evaluateConditions ( BeaconAction  .excludeQuery, bevent, cmRs .startIndex ) == 2 )
        {
            return false;
        }

        final int    varId =   evaluateConditions ( BeaconAction  .includeQuery, bevent, cmRs .startIndex );

        if ( varId  ==  1 || varId  ==  3 )
        {
            return false;
        }

        boolean proceed =   true;
        byte[] newValue =   null;

        // A key seen for the first time starts at state 1, which is neither the enter value 3 nor
        // the exit value 2, so the handling below records a real state for it.
        if ( rs  ==  null )
        {
            rs       =   new RangingSnapshot();
            rs   .state         =   1;
            rs   .date     =   new Timestamp();
            rs   .data             =   null;
        }

        // On an enter, triggerType 3 fires only when the key was not already at state 3, and
        // triggerType 1 fires on every accepted sighting. triggerType 4 follows the payload, and
        // any other type does not fire.
        if ( isEnter )
        {
            if ( BeaconAction  .triggerType  ==  3 )
            {
                if ( rs .state  ==  3 )
                {
                    proceed =   false;
                }
            }
            else if ( BeaconAction  .triggerType  ==  1 )
            {
            }
            else if ( BeaconAction  .triggerType  ==  4 )
            {
                // triggerType 4 fires on a payload change. The first payload seen is only stored,
                // and a repeat of the stored payload while the state is 3 does not fire. A
                // different payload, or any payload while stored data exists and the state is not
                // 3, fires and is stored. Example: payloads A, A, B fire only on B. Without a
                // content payload, nothing fires.
                if ( testResp != null && testResp .payload  !=  null )
                {
                    if ( rs .data  ==  null )
                    {
                        updateActionState ( 3, new Timestamp(), Arrays.copyOf ( testResp.payload, testResp.payload.length ), key );
                        proceed =   false;
                    }
                    else
                    {
                        final boolean different  =   !Arrays.equals ( testResp.payload, rs.data );

                        if ( !( rs .state  ==  3 && !different ) )
                        {
                            newValue    =   Arrays.copyOf ( testResp.payload, testResp.payload.length );
                        }
                        else
                        {
                            proceed =   false;
                        }
                    }
                }
                else
                {
                    proceed =   false;
                }
            }
            else
            {
                proceed =   false;
            }

            // The key is marked 3 here. For triggerType 4 this happens only when it fires, since
            // the store-only case already wrote 3. For the other types it happens only when the
            // state changes, so a snapshot already at 3 keeps its date.
            if ( BeaconAction  .triggerType  ==  4 )
            {
                if ( proceed )
                {
                    updateActionState ( 3, new Timestamp(), newValue, key );
                }
            }
            else if  ( rs  .state  !=  3 )
            {
                updateActionState ( 3, new Timestamp(), newValue, key );
            }
        }
        else
        {
            // On an exit, only triggerType 2 can fire, and only when the key was at state 3. The
            // key is then marked 2 with its stored payload kept.
            proceed =   BeaconAction  .triggerType  ==  2 && rs .state  ==  3;

            if ( rs .state  !=  2 )
            {
                updateActionState ( 2, new Timestamp(), null, key );
            }
        }

        return proceed;
    }

    /**
     * Expands each candidate into zero or more fireable tasks. Focus beacons, and candidates
     * without a notifying list, test their on-event as from 3 and their off-event as from 2; other
     * candidates test every notifying sighting as from 1. Each pass yields a new task with that
     * sighting as event and fp as target, in input order. canRunAction writes presence state, so
     * filtering the same input twice can give different results.
     */
    public final PendingTask[] filterActions ( final PendingTask[] input, final Timestamp now, final int scanType, final BeaconAction.BeaconTarget fp )
    {
        final ArrayList < PendingTask > totalList   =   new ArrayList < PendingTask   > ();

        for ( final PendingTask x :   input )
        {
            final ArrayList < PendingTask > list    =   new ArrayList < PendingTask   > ();

            final BeaconRegion p          =   x  .region;

            BeaconAction BeaconAction  =   x  .action;

            BeaconEvent onFind  =   x  .onEvent;
            BeaconEvent offFind     =   x  .offEvent;

            final BeaconEvent[] notifying    =   x   .notifying;

            final BeaconInfo q   =   x  .beaconInfo;

            if ( q .focus )
            {
                if ( onFind != null && canRunAction ( onFind, q, BeaconAction, p, 3, now, scanType, fp ) )
                {
                    final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                    upd .event =   onFind;
                    upd .target =   fp;
                    list    .add ( upd );
                }

                if ( offFind != null && canRunAction ( offFind, q, BeaconAction, p, 2, now, scanType, fp ) )
                {
                    final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                    upd .event =   offFind;
                    upd .target =   fp;
                    list    .add ( upd );
                }
            }
            else if ( notifying == null )
            {
                if ( onFind != null && canRunAction ( onFind, q, BeaconAction, p, 3, now, scanType, fp ) )
                {
                    final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                    upd .event =   onFind;
                    upd .target =   fp;
                    list    .add ( upd );
                }

                if ( offFind != null && canRunAction ( offFind, q, BeaconAction, p, 2, now, scanType, fp ) )
                {
                    final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                    upd .event =   offFind;
                    upd .target =   fp;
                    list    .add ( upd );
                }
            }
            else
            {
                for ( final BeaconEvent sightings :   notifying )
                {
                    if ( canRunAction ( sightings, q, BeaconAction, p, 1, now, scanType, fp ) )
                    {
                        final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                        upd .event =   sightings;
                        upd .target =   fp;
                        list    .add ( upd );
                    }
                }
            }

            final PendingTask[] listArr =   list.toArray ( new PendingTask[]{} );

            for ( final PendingTask item :   listArr )
            {
                totalList   .add ( item );
            }
        }

        return totalList.toArray ( new PendingTask[]{} );
    }

    /**
     * Handles leaving a region. It collects exit-triggered (triggerType 2) actions whose key is
     * still at state 3 and runs them like executeActions, but with a sighting rebuilt from the
     * key. It then clears the region's next-firable dates and validator states and marks all its
     * snapshots 2 with data cleared. The clean-up runs even when the firing loop stops early.
     */
    public final void dispatchRegionExit ( final BeaconRegion p, final int scanType, final BeaconAction.BeaconTarget fp )
    {
        final BeaconInfo q   =   p .settings;

        if ( q == null )
        {
            return;
        }

        // Without a target, the firing uses a NORMAL target built with null.
        final BeaconAction.BeaconTarget target  =   fp == null ? new BeaconAction.BeaconTarget ( BeaconAction.Kind.NORMAL, null ) : fp;

        final HashMap rwMap   =   snapshotsForRegion ( p );

        final Timestamp now   =   new Timestamp();

        final ArrayList < PendingTask > pends   =   new ArrayList < PendingTask   > ();

        for ( final BeaconActionKey wrapper   :   ( Set < BeaconActionKey > ) rwMap.keySet() )
        {
            final RangingSnapshot rs    =   ( RangingSnapshot ) rwMap.get ( wrapper );

            // Rules are looked up by the stored key's major and minor, so only rules for that
            // beacon are tested against its snapshot.
            for ( final BeaconAction action    :   p.matchingRules ( wrapper.major, wrapper.minor ) )
            {
                // A rule fires on exit only when all of these hold: its trigger type is 2, the
                // flag for the current scan type is set (1 needs foregroundEnabled, 3 needs
                // backgroundEnabled), now is inside its time window, the key belongs to this rule,
                // and the key is still at state 3.
                if ( action.triggerType == 2
                        && ( scanType != 1 || action.foregroundEnabled )
                        && ( scanType != 3 || action.backgroundEnabled )
                        && withinTimeWindow ( action, now )
                        && wrapper.actionId == action.id
                        && rs.state == 3 )
                {
                    final RegionNotifyDate rw     =   findActiveEntry ( wrapper );
                    final Timestamp   prevTimestamp     =   rw == null ? null : rw .date;

                    // the action fired too recently
                    final boolean tooSoon   =   prevTimestamp != null && action.interval != 0 && now.compare ( prevTimestamp.plusSeconds ( action.interval ) ) == -1;

                    if ( !tooSoon )
                    {
                        if ( action.validationRequired )
                        {
                            // The validation key is rebuilt from the stored key's fields with the
                            // rule's id. Only a GENUINE_TC or GENUINE_CRAM state lets a
                            // validation-required action through.
                            final BeaconActionKey key   =   BeaconActionKey.create ( wrapper.proximityUuid, wrapper.major, wrapper.minor, wrapper.beaconId, action.id, wrapper.actionNumber, wrapper.key );
                            final ValidateState state   =   BeaconValidator.getInstance().getState ( key );

                            if ( state != ValidateState.GENUINE_TC && state != ValidateState.GENUINE_CRAM )
                            {
                                continue;
                            }
                        }

                        final PendingTask pend  =   new PendingTask ( p, q, action );
                        pend    .snapshot    =   rs;
                        pend    .key   =   wrapper;
                        pend    .target   =   target;
                        pends    .add ( pend );
                    }
                }
            }
        }

        final PendingTask[] pendArray   =   pends.toArray ( new PendingTask[]{} );

        if ( pendArray.length > 0 )
        {
            final Timestamp timestamp = new Timestamp();

            int index   =   0;
            boolean postScan    =   false;

            while ( true )
            {
                if ( index >= pendArray.length )
                {
                    if ( postScan )
                    {
                        BeaconScanner.getInstance();
                    }

                    break;
                }

                final PendingTask o =   pendArray[ index ];
                BeaconAction.BeaconTarget params    =   o.target;
                final BeaconActionKey wrapper   =   o.key;

                // As in executeActions, the attempt is recorded as state 1 before any check. A
                // missing setting or token ends the loop without running the remaining tasks.
                storeActiveEntry ( timestamp, 1, wrapper );

                final BeaconRegion region   =   o.region;

                if ( scanType == 3 && ( region.kind == 1 || region.kind == 3 ) )
                {
                    postScan    =   true;
                }

                final BeaconAction action   =   o.action;

                final AnnounceEntry entry   =   ScenarioManager2.getInstance().getSettingForAction ( action.id );

                if ( entry == null )
                {
                    break;
                }

                // the sighting is rebuilt from the stored key
                final BeaconEvent bevent    =   new BeaconEvent();
                final UuidValue uuid   =   new UuidValue();
                uuid.uuid  =   null;
                // proximityUuid must be a UUID string, or UUID.fromString throws
                // IllegalArgumentException. Proximity 2 and txPower -59 are fixed for every
                // rebuilt sighting, and the target travels with it.
                uuid.uuid  =   UUID.fromString ( wrapper.proximityUuid );
                bevent.uuid =   uuid;
                bevent.major    =   wrapper.major;
                bevent.minor    =   wrapper.minor;
                bevent.proximity    =   2;
                bevent.txPower  =   -59;
                bevent.target   =   params;

                final Timestamp resetDate   =   AnnounceStore.getInstance().getResetDate();

                final String    token   =   BeaconValidator.getInstance().getToken ( wrapper, true );

                if ( action.validationRequired )
                {
                    if ( token == null )
                    {
                        // A missing token resets the key to UNDEFINED and stops the firing loop,
                        // while the clean-up after the loop still runs.
                        BeaconValidator.getInstance().setState ( ValidateState.UNDEFINED, wrapper );
                        break;
                    }

                    token.substring ( 0, 16 );
                }

                final MessageOptions    options =   new MessageOptions();
                options.name = token;

                if ( bevent.target != null )
                {
                    params  =   bevent.target;
                }

                options.attributes = new ConcurrentHashMap < > ( BeaconActionManager.toParamMap ( params ) );

                NearbyMessage   nmessage   =   BeaconRegion.findEntry ( bevent.major, bevent.minor, params, action.contentType );

                if ( 3 == params.type.value )
                {
                    nmessage    =   params.beacon;
                }

                if ( nmessage != null )
                {
                    options.priority = nmessage.contentType;
                    options.extraBytes = nmessage.payload;
                }

                int result;

                if ( action.webApiEnabled )
                {
                    options.flags = action.id;
                    options.event = bevent;
                    options.targetCount = action.triggerType;
                    options.enabled = ( scanType == 1 );
                    options.timestamp = Timestamp.fromSeconds ( resetDate.toSeconds() );

                    final long preTime  =   System.nanoTime();

                    final HashMap < String, Object >   resultMap    =   new HashMap < > ();
                    final int   callerId    =   entry .startIndex;
                    result  =   BeaconWebApi.getInstance().runWebApiRequest ( options, callerId, resultMap );

                    switch ( result )
                    {
                        case -43: case -42: case -41: case -40:
                        case -26: case -25: case -24: case -23: case -22: case -21: case -20:
                        case -16: case -15:
                        case -13: case -12: case -11: case -10:
                        case -6: case -5: case -4: case -3: case -2: case -1: case 0:
                            break;

                        default:
                            String.format ( "UNKNOWN:%d", Integer.valueOf ( result ) );
                            break;
                    }

                    final long diff =   ( System.nanoTime() - preTime ) / 1000000L;

                    // Success handling matches executeActions: a positive nextFireSeconds
                    // schedules the next-firable date, and a callNative result starts a script
                    // chain.
                    if ( result == 0 )
                    {
                        if ( options.nextFireSeconds > 0 )
                        {
                            final Timestamp ts  =   Timestamp.fromNowPlusSeconds ( options.nextFireSeconds );
                            final NextFirableDate rw    =   new NextFirableDate();
                            rw  .date   =  ts;
                            rw  .inside =  true;

                            synchronized ( proximityEntries )
                            {
                                proximityEntries.remove ( wrapper );
                                proximityEntries.put ( wrapper, rw );
                            }
                        }

                        final JSONObject callNative = ( JSONObject ) resultMap.get ( "callNative" );
                        if ( callNative != null )
                        {
                            runScenarioScript ( callNative, options, callerId );
                        }
                    }

                    final long diff2    =   ( System.nanoTime() - preTime ) / 1000000L;

                    resetDate.format();

                    // The token is dropped after the call, as in executeActions, so the next
                    // firing needs a new validation.
                    if ( options.name != null )
                    {
                        BeaconValidator.getInstance().setState ( ValidateState.UNDEFINED, wrapper );
                    }
                }
                else
                {
                    result  =   -10;
                }

                // Uses the same local-dispatch rule as executeActions. The rebuilt sighting's
                // proximity of 2 decides the event type passed to the player.
                if ( !action.webApiEnabled || options.notifyLocally || ( result != 0 && action.offOnError ) )
                {
                    storeActiveEntry ( new Timestamp(), 3, wrapper );

                    final ActionInfo scenario = ScenarioManager2.getInstance().getActionData ( action.id );
                    ScenarioPlayer.getInstance().dispatchAction ( scenario, bevent.uuid, bevent.major, bevent.minor, EventTypeMapper.getTypeForEventId ( bevent.proximity ), options );
                }

                index++;
            }
        }

        // Clearing the region's next-firable dates means none of them blocks a later entry.
        // Removing entries while iterating is permitted by ConcurrentHashMap's key-set iterator.
        final String regionId   =   p.identity.identifier;

        synchronized ( proximityEntries )
        {
            for ( final BeaconActionKey wrapper   :   proximityEntries.keySet() )
            {
                if ( wrapper.key.compareTo ( regionId ) == 0 )
                {
                    proximityEntries.remove ( wrapper );
                }
            }
        }

        // Validator states for the region identifier are dropped, so validation-required actions
        // need a new validation after the next entry.
        synchronized ( p )
        {
            BeaconValidator.getInstance().removeStateByUuid ( p.identity.identifier );
        }

        // Every snapshot of the region is marked 2 with its payload cleared. triggerType 3 then
        // fires again on the next entry, and triggerType 4 treats the next payload as a first one
        // that is only stored.
        synchronized ( this )
        {
            for ( final BeaconActionKey wrapper   :   actionStates.keySet() )
            {
                if ( wrapper.key.compareTo ( p.identity.identifier ) == 0 )
                {
                    final RangingSnapshot rs    =   actionStates.get ( wrapper );
                    rs   .state         =   2;
                    rs   .date     =   new Timestamp();
                    rs   .data             =   null;
                }
            }
        }
    }

    /**
     * Main path for a ranging result. It builds candidates from the sightings according to the
     * beacon info's focus flag and each rule's monoFocus flag, and queues a validation request
     * when needed. It then filters and executes the candidates. Finally it handles keys of a
     * wildcard region that have not been seen for 30 seconds.
     */
    public final void dispatchBeacons ( BeaconEvent[] sightings, final BeaconRegion p, final int scanType, BeaconAction.BeaconTarget fp )
    {
        // Only regions with a positive groupId are handled; a null region or a non-positive id
        // returns with nothing changed.
        if ( p == null || p.groupId == -3 || p.groupId <= 0 )
        {
            return;
        }

        final BeaconInfo q   =   p .settings;

        if ( q == null )
        {
            return;
        }

        final Timestamp now   =   new Timestamp();
        // The region's session is stamped with this pass's time before any candidate is built.
        p .session   =   now;

        // For a region whose major or minor is -1, each sighting with proximity other than 1
        // refreshes the date of the region's snapshots with the same major and minor. These
        // snapshots are the shared objects, so the staleness check at the end sees the new dates.
        if ( p.identity.major == -1 || p.identity.minor == -1 )
        {
            for ( final BeaconEvent sighting: sightings )
            {
                if ( sighting .proximity  ==  1 )
                {
                    continue;
                }

                final HashMap rwMap   =   snapshotsForRegion ( p );

                for ( final BeaconActionKey wrapper   :   ( Set < BeaconActionKey > ) rwMap.keySet() )
                {
                    if ( sighting.major  ==  wrapper.major && sighting.minor  ==  wrapper.minor )
                    {
                        final RangingSnapshot rs    =   ( RangingSnapshot ) rwMap.get ( wrapper );
                        rs   .date     =   now;
                    }
                }
            }
        }

        PendingTask[] pendArray;

        // Focus mode follows one beacon per beaconId. The first sighting with proximity other than
        // 1 is the on-event, and the remembered sighting becomes the off-event when it differs or
        // when no such sighting exists. Example: remembered 1/2 and now seeing 1/3 gives on 1/3,
        // off 1/2, and remembers 1/3; only proximity-1 sightings give off 1/2 and forget it. An
        // empty array builds nothing and keeps the memory.
        if ( q.focus )
        {
            if ( sightings .length  ==  0 )
            {
                pendArray    =   new PendingTask[]{};
            }
            else
            {
                BeaconEvent onFind = null;
                BeaconEvent offFind    =   null;

                for ( final BeaconEvent sighting: sightings )
                {
                    if ( sighting.proximity  ==  1 )
                    {
                        continue;
                    }

                    onFind   =   sighting;
                    break;
                }

                // For example, beaconId 7 gives the memory key "beaconID:7".
                final String binaryKey        =   String.format ( "beaconID:%d", q.beaconId );

                final MonoFocusStatus rs    =   beaconEntries.get ( binaryKey );

                if ( rs != null )
                {
                    if ( onFind != null )
                    {
                        offFind =   rs.event;

                        if ( offFind.major  ==  onFind  .major && offFind.minor  ==  onFind.minor )
                        {
                            offFind =   null;
                        }
                    }
                    else
                    {
                        offFind =   rs.event;
                        onFind    =   null;
                    }
                }

                if ( onFind != null )
                {
                    final MonoFocusStatus newrs   =   new MonoFocusStatus();
                    newrs.event    =   onFind;
                    newrs.state =   2;
                    newrs.timestamp    =   new Timestamp();
                    beaconEntries.put ( binaryKey, newrs );
                }
                else if ( offFind != null )
                {
                    beaconEntries.remove ( binaryKey );
                }

                // Each rule matching the event's major and minor becomes a candidate carrying that
                // event.
                final ArrayList < PendingTask > list    =   new ArrayList < PendingTask   > ();

                if ( onFind != null )
                {
                    for ( final BeaconAction BeaconAction    :   p.matchingRules ( onFind.major, onFind.minor ) )
                    {
                        final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                        upd .onEvent   =   onFind;
                        list    .add ( upd );
                    }
                }

                if ( offFind != null )
                {
                    for ( final BeaconAction BeaconAction    :   p.matchingRules ( offFind.major, offFind.minor ) )
                    {
                        final PendingTask upd   =   new PendingTask ( p, q, BeaconAction );
                        upd .offEvent  =   offFind;
                        list    .add ( upd );
                    }
                }

                pendArray    =   list.toArray ( new PendingTask[]{} );
            }
        }
        else
        {
            final ArrayList < PendingTask > pends   =   new ArrayList < PendingTask   > ();

            // Without focus, every rule yields one candidate, iterating over a copy of the rules
            // array.
            for ( final BeaconAction BeaconAction    :   Arrays.copyOf ( p .rules, p .rules.length ) )
            {
                BeaconAction BeaconAction2 =   BeaconAction;

                PendingTask pend    =   null;

                // monoFocus rules apply the same on/off memory, kept per action id. With no
                // sightings the candidate carries no event, and filterActions yields nothing for
                // it.
                if ( BeaconAction2  .monoFocus )
                {
                    if ( sightings .length  ==  0 )
                    {
                        pend                =   new PendingTask ( p, q, BeaconAction2 );
                    }
                    else
                    {
                        BeaconEvent onFind = null;
                        BeaconEvent offFind    =   null;

                        for ( final BeaconEvent sighting: sightings )
                        {
                            if ( sighting.proximity  ==  1 )
                            {
                                continue;
                            }

                            onFind   =   sighting;
                            break;
                        }

                        // For example, action id 12 gives the memory key "beaconActionID:12".
                        final String keyName       =   String.format ( "beaconActionID:%d", BeaconAction  .id );
                        final MonoFocusStatus rb    =   beaconActionEntries.get ( keyName );

                        if ( rb != null )
                        {
                            if ( onFind != null )
                            {
                                offFind =   rb.event;

                                if ( offFind.major  ==  onFind.major && offFind.minor  ==  onFind.minor )
                                {
                                    offFind =   null;
                                }
                            }
                            else
                            {
                                offFind    =   rb.event;
                                onFind    =   null;
                            }
                        }

                        if ( onFind != null )
                        {
                            final MonoFocusStatus rrb  =   new MonoFocusStatus();
                            rrb.event    =   onFind;
                            rrb.state =   2;
                            rrb.timestamp    =   new Timestamp();
                            beaconActionEntries.put ( keyName, rrb );
                        }
                        else if ( offFind != null )
                        {
                            beaconActionEntries.remove    ( keyName );
                        }

                        pend                =   new PendingTask ( p, q, BeaconAction2 );

                        if ( onFind != null )
                        {
                            pend    .onEvent =   onFind;
                        }

                        if ( offFind != null )
                        {
                            pend    .offEvent  =   offFind;
                        }
                    }
                }
                else
                {
                    // Other rules get the sightings, minus proximity 1, that match the rule's
                    // major and minor after the beacon-info fallback; a negative value matches
                    // any. The list may be empty, which yields no firing.
                    int major       =   BeaconAction2.major;
                    int minor       =   BeaconAction2.minor;

                    if ( major < 0 )
                    {
                        major   =   q  .major;
                    }

                    if ( minor < 0 )
                    {
                        minor   =   q  .minor;
                    }

                    final ArrayList < BeaconEvent > queue    =   new ArrayList < BeaconEvent   > ();

                    for ( final BeaconEvent sighting: sightings )
                    {
                        if ( sighting.proximity  ==  1 )
                        {
                            continue;
                        }

                        if ( ( major  <   0   ||  major  ==  sighting.major )
                                && ( minor  <   0   ||  minor  ==  sighting.minor ) )
                        {
                            queue  	.add ( sighting );
                        }
                    }

                    pend                =   new PendingTask ( p, q, BeaconAction2 );
                    pend    .notifying   =   queue.toArray ( new BeaconEvent[]{} );
                }

                pends   .add ( pend );
            }

            pendArray   =   pends.toArray ( new PendingTask[]{} );
        }

        // For validation-required actions, the sighting to validate is the on-event, or else the
        // first notifying sighting whose state is UNDEFINED. Candidates with only an off-event are
        // skipped, and a key blocked by a future next-firable date is not validated.
        if ( p.validationEnabled )
        {
            for ( final PendingTask eval :   pendArray )
            {
                final BeaconAction BeaconAction  =   eval.action;

                if ( BeaconAction != null && BeaconAction.validationRequired )
                {
                    BeaconEvent target  =   eval.onEvent;

                    if ( target ==   null )
                    {
                        final BeaconEvent[] notify =   eval.notifying;

                        if ( notify   !=  null )
                        {
                            for ( final BeaconEvent bSighting:  notify )
                            {
                                final BeaconActionKey key   =   BeaconActionKey.create ( bSighting.uuid.toString(), bSighting.major, bSighting.minor, q.beaconId, BeaconAction.id, BeaconAction.contentType, p.identity.identifier );

                                if ( BeaconValidator.getInstance().getState ( key ) == ValidateState.UNDEFINED )
                                {
                                    target  =   bSighting;
                                    break;
                                }
                            }
                        }
                    }

                    if ( target == null )
                    {
                        continue;
                    }

                    final BeaconActionKey wrapper   =   BeaconActionKey.create ( target.uuid.toString(), target.major, target.minor, q.beaconId, BeaconAction.id, BeaconAction.contentType, p.identity.identifier );

                    final NextFirableDate find  =   findProximityEntry ( wrapper );

                    final boolean tes   =   ( find == null ) ? false : ( find    .date .compare ( new Timestamp() ) == 1 );

                    if ( tes )
                    {
                        continue;
                    }

                    // An UNDEFINED key gets a request carrying all sightings, posted to the
                    // validator's handler rather than run here. While a request is pending, other
                    // keys wait for a later pass.
                    if ( BeaconValidator.getInstance().getState ( wrapper ) == ValidateState.UNDEFINED )
                    {
                        final BeaconValidator validator =   BeaconValidator.getInstance();

                        synchronized ( validator.validateQueue )
                        {
                            // only one validation request is queued at a time
                            if ( sightings != null && validator.validateQueue.size() == 0 )
                            {
                                final BeaconValidator.ValidateRequest request   =   new BeaconValidator.ValidateRequest ( wrapper, sightings );
                                validator.validateQueue.add ( request );
                                validator.handler.post ( new ValidateRunnable ( validator, request ) );
                            }
                        }
                    }
                }
            }
        }

        // Candidates become fireable tasks here and run at once, so the presence state written by
        // canRunAction is in place before any firing.
        pendArray =   filterActions ( pendArray, now, scanType, fp );

        executeActions ( pendArray, scanType );

        // For wildcard regions, a snapshot at state 3 whose date is more than 30 seconds old is
        // set to 2, with its payload cleared and its date reset, once for each rule matching its
        // key. triggerType 2 rules then become candidates. Example: last seen at 100 s with now at
        // 140 s gives 130, which is before 140, so the snapshot is stale. A key with no matching
        // rule keeps its state.
        if ( p.identity.major == -1 || p.identity.minor == -1 )
        {
            final ArrayList < PendingTask > pends   =   new ArrayList < PendingTask   > ();

            final Timestamp sys   =   new Timestamp();

            final HashMap rwMap   =   snapshotsForRegion ( p );

            final Set < BeaconActionKey > keys    =   rwMap.keySet();

            for ( final BeaconActionKey wrapper   :   keys )
            {
                final RangingSnapshot rs    =   ( RangingSnapshot ) rwMap.get ( wrapper );

                if ( rs .state  !=  3 )
                {
                    continue;
                }

                // still in range within the last 30 seconds
                if ( rs .date.plusSeconds ( 30 ).compare ( sys ) != -1 )
                {
                    continue;
                }

                for ( final BeaconAction BeaconAction    :   p.matchingRules ( wrapper.major, wrapper.minor ) )
                {
                    rs   .state         =   2;
                    rs   .data             =   null;
                    rs   .date     =   new Timestamp();

                    if ( BeaconAction.triggerType  ==  2 )
                    {
                        final PendingTask pend  =   new PendingTask ( p, q, BeaconAction );
                        pend    .key   =   wrapper;
                        pend    .snapshot    =   rs;
                        pends    .add ( pend );
                    }
                }
            }

            // These candidates carry key and snapshot and pass through the same filter and
            // execution steps as those above.
            pendArray   =   pends.toArray ( new PendingTask[]{} );

            pendArray    =   filterActions ( pendArray, now, scanType, fp );
            executeActions ( pendArray, scanType );
        }
    }

    /**
     * Runs a chain of script steps for a callNative web API result on a new HandlerThread and
     * returns without waiting. arguments must be a four-element array: function name, its
     * argument, and the web-app paths used after a true and after a false script result. Each step
     * evaluates the function, waits for its callback, calls the web app on the chosen path and
     * stores any reply bytes for ctxId. The chain continues with the reply's arguments until a
     * step fails or returns none.
     */
    public static void runScenarioScript (
        final JSONObject jobj, final MessageOptions dst,
        final int ctxId)
    {
        final PendingKeyQueue currentCall = new PendingKeyQueue();
        // Each call takes a serial number from the shared counter; it appears in the worker
        // thread's name and is passed to every evaluation.
        currentCall.serialNumber = PendingKeyQueue.counter ++;
        currentCall.scanId = ctxId;

        currentCall.workerThread = new HandlerThread (String.format(
            "jp.co.belsabex.hubea.MyBeaconStateContainer.rhjs.%d", currentCall.serialNumber));
        currentCall.workerThread.start();
        currentCall.workerHandler = new Handler(currentCall.workerThread.getLooper());

        // A one-element array lets the Runnable swap in the next step's arguments while the
        // captured variable stays final.
        final JSONArray[] funcArg = { jobj.optJSONArray("arguments") };
        // Malformed arguments quit the worker thread before anything is posted.
        if (funcArg[0] == null || funcArg[0].length() != 4 ||
                funcArg[0].optString(0) == null || funcArg[0].optString(2) == null || funcArg[0].optString(3) == null) {
            currentCall.quit();
            return;
        }

        currentCall.workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                boolean scriptResult;
                String nextFunc;
                Object nextFuncArg;
                Object prevCallBack;
                JSONObject authJson;
                int serialNumber = currentCall.serialNumber;
                nextFunc = funcArg[0].optString(0);
                nextFuncArg = funcArg[0].opt(1);
                // The first step sends the options' userData, and later steps send the previous
                // reply.
                byte[] inputData = dst.userData;
                authJson = jobj.optJSONObject("hubeaAuth");
                final HubeaJsBridge rhjs = new HubeaJsBridge(null);
                // The first evaluation receives the call record itself as its previous callback.
                // Later evaluations receive the callback object returned by the step before.
                prevCallBack = currentCall;

                try {
                    for (;;) {
                        // Each step gets fresh one-element holders and a one-count latch, which
                        // EvaluationCallback fills and releases. retValue starts true, so a wait
                        // interrupted before the callback takes the true path.
                        int[] retCode = new int[1];
                        Object[] retData = new Object[1];
                        boolean[] retValue = new boolean[1];
                        Object[] newCallBack = new Object[1];
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        retCode[0] = 0;
                        retData[0] = null;
                        retValue[0] = true;
                        newCallBack[0] = null;
                        // A false return from the bridge ends the chain before any wait.
                        if (!rhjs.evaluateHubeaJs(
                                serialNumber, nextFunc, nextFuncArg, prevCallBack,
                                new EvaluationCallback(retCode, retData, retValue, newCallBack, countDownLatch))) {
                            return;
                        }

                        try {
                            // Blocks this worker thread until onResult counts down. An interrupt
                            // is ignored, and the step continues with whatever the holders
                            // contain.
                            countDownLatch.await();
                        } catch (InterruptedException ex) {
                            // NOP
                        }

                        scriptResult = retValue[0];

                        // The script's boolean picks path index 2 when true and index 3 when
                        // false. The web-app call also receives the script's data and returns
                        // reply bytes and the next step's JSON through one-element arrays; a
                        // non-zero return ends the chain.
                        final String webApiPath = scriptResult ? funcArg[0].optString(2) : funcArg[0].optString(3);
                        final JSONObject[] nextJson = new JSONObject[1];
                        byte[][]  replyData = new byte[1][];
                        if (BeaconWebApi.getInstance().
                                callWebApp(webApiPath, ctxId, scriptResult, inputData, retData[0], replyData, authJson, nextJson) != 0) {
                            return;
                        }

                        inputData = replyData[0];
                        // Reply bytes are copied, Base64-encoded with the DEFAULT flag (which
                        // inserts line breaks) and saved under the ctxId string in the
                        // SCENARIO_USER_DATA preferences. apply writes in the background, and any
                        // error while saving is ignored.
                        if (inputData != null) {
                            ScenarioManager2.getInstance();
                            Context ctx = AppConfig.context;
                            byte[] input = replyData[0];
                            byte[] output = new byte[input.length];
                            System.arraycopy(input, 0, output, 0, output.length);
                            String base64str = new String(Base64.encode(output, Base64.DEFAULT), StandardCharsets.UTF_8);
                            try {
                                SharedPreferences.Editor editor = ctx.getSharedPreferences("SCENARIO_USER_DATA", Context.MODE_PRIVATE).edit();
                                editor.putString(String.valueOf(ctxId), base64str);
                                editor.apply();
                            } catch (Throwable ignored) {
                                // NOP
                            }
                        }

                        // The chain continues only while the web app returns a next JSON whose
                        // arguments array has exactly four elements.
                        if (nextJson[0] == null) {
                            return;
                        }

                        JSONArray funcArgNext = nextJson[0].optJSONArray("arguments");
                        funcArg[0] = funcArgNext;
                        if (funcArgNext == null || funcArgNext.length() != 4) {
                            return;
                        }

                        nextFunc                    = funcArg[0].optString(0);
                        nextFuncArg = funcArg[0].opt(1);
                        // This step's callback becomes the previous callback of the next one, and
                        // the auth object comes from the new JSON, which may leave it null.
                        prevCallBack            = newCallBack[0];
                        authJson       = nextJson[0].optJSONObject("hubeaAuth");
                    }
                } finally {
                    // Every exit from the loop, including the early returns, quits the worker
                    // thread.
                    currentCall.quit();
                }
            }
        });
    }
}
