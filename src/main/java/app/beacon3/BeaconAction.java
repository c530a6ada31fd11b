/*
 * Holds one beacon-triggered action rule as a set of public fields, plus helpers that turn an
 * action URI into nested Java collections. parseUri splits a URI into scheme, host, path, fragment
 * and a decoded query map. For query values that are JSON, it relies on toList and toMap, which
 * call each other to turn JSON arrays and objects at any depth into ArrayList and HashMap values.
 * The nested BeaconTarget pairs a Kind with an optional name, and BeaconActionTask attaches it to
 * the events it builds. toString gives a compact debug summary of the rule's flags and ranges.
 */
package app.beacon3;

import android.net.Uri;
import android.text.TextUtils;

import app.bridge.BeaconRule;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class BeaconAction{
    
    /**
     * Each kind carries a fixed int value: NORMAL 1, JM1 2, REMOTE 3.
     */
    public static enum Kind{
    	NORMAL(1),
    	JM1(2),
    	REMOTE(3);
    	
    	public final int value;
    	private Kind(int v){
    		value = v;
    	}
    }

    /**
     * Identifies who an event is for. BeaconActionTask stores it on events only when its type is
     * not NORMAL.
     */
    public static final class BeaconTarget{

        public final Kind type;
        public final String name;
        public final String pushTag;
        public boolean active;
        public NearbyMessage beacon;
        public BeaconRule session;
        public Map<String, NearbyMessage> actions;

        public BeaconTarget(Kind kind, String name){
            type = kind;
            this.name = name;            
            // Only REMOTE targets get a push tag; NORMAL and JM1 leave it null.
            pushTag = Kind.REMOTE == kind ? "remotePush" : null;
            actions = new HashMap();
        }

        /**
         * Prints the kind and, when present, the name, e.g. AI(REMOTE,shop) or AI(NORMAL).
         */
        public final String toString(){
            StringBuilder sb = new StringBuilder("AI(");
            sb.append(type.name());
            String name = this.name;
            if(name != null){
                sb.append(",");
                sb.append(name);
            }
            sb.append(")");
            return sb.toString();
        }
    }

    public int id;
    public int major;
    public int minor;
    public int proximity;
    public int triggerType;
    public int endTime;
    public int startTime;
    public boolean foregroundEnabled;
    public boolean backgroundEnabled;
    public boolean mugen;
    public boolean monoFocus;
    public boolean timeout;
    public boolean webApiEnabled;
    public boolean validationRequired;
    public boolean authorized;
    public boolean logged;
    public boolean offOnError;
    public int interval;
    public boolean fromDatabase;
    public boolean dataAvailable;
    public int contentType;
    public String excludeQuery;
    public String includeQuery;
    public String extraTag;

    public BeaconAction(){}

    /**
     * Returns null for an empty string. Otherwise each URI part is stored only when non-empty, so
     * a URI without a fragment has no "fragment" key. The "query" key holds a nested HashMap of
     * decoded names to values.
     */
    public static HashMap parseUri(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }
        Uri uri = Uri.parse(uriStr);
        if (uri == null) {
            return null;
        }
        HashMap map = new HashMap();
        String s = uri.getScheme();
        if (!TextUtils.isEmpty(s)) {
            map.put("scheme", s);
        }
        s = uri.getAuthority();
        if (!TextUtils.isEmpty(s)) {
            map.put("host", s);
        }
        s = uri.getPath();
        if (!TextUtils.isEmpty(s)) {
            map.put("path", s);
        }
        s = uri.getFragment();
        if (!TextUtils.isEmpty(s)) {
            map.put("fragment", s);
        }
        s = uri.getEncodedQuery();
        if (!TextUtils.isEmpty(s)) {
            // Each name and value is decoded after splitting, so an encoded & or = stays part of
            // it. '+' also decodes to a space.
            HashMap queryMap = new HashMap();
            // The query is split on '&' before decoding, so a literal ampersand must arrive
            // encoded as %26 to stay inside a value.
            String[] pairs = s.split("&");
            int count = pairs.length;
            for (int i = 0; i < count; i++) {
                String pair = pairs[i];
                try {
                    // A pair with no '=' or with an empty value splits into fewer than two parts
                    // and is dropped, e.g. "a=" gives just ["a"].
                    String[] parts = pair.split("=");
                    if (parts.length >= 2) {
                        String key = URLDecoder.decode(parts[0], "UTF-8");
                        String value = URLDecoder.decode(parts[1], "UTF-8");
                        // The tokener only decides the shape of the value. Arrays and objects are
                        // then reparsed from the same text and converted recursively, so
                        // "ids=[1,[2]]" becomes a list holding 1 and a list holding 2.
                        Object obj = new JSONTokener(value).nextValue();
                        if (obj instanceof JSONArray) {
                            obj = toList(new JSONArray(value));
                        } else if (obj instanceof JSONObject) {
                            JSONObject jsonobject = new JSONObject(value);
                            obj = new HashMap();
                            if (jsonobject != JSONObject.NULL) {
                                obj = toMap(jsonobject);
                            }
                        } else {
                            // Numbers, booleans and plain text are all kept as the decoded string,
                            // so "n=5" stores the String "5", not an Integer.
                            obj = value;
                        }
                        queryMap.put(key, obj);
                    }
                } catch (Throwable t) {
                }
            }

            // Pairs that threw while decoding or parsing are skipped silently, so the query map
            // may hold fewer entries than there were pairs.
            map.put("query", queryMap);
        }
        return map;
    }

    /**
     * Nested arrays and objects are converted depth-first, so the result holds only lists, maps
     * and JSON leaf values.
     */
    public static ArrayList toList(JSONArray jsonArray) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object obj = jsonArray.get(i);
            if (obj instanceof JSONArray) {
                obj = toList((JSONArray) obj);
            } else if (obj instanceof JSONObject) {
                obj = toMap((JSONObject) obj);
            }
            list.add(obj);
        }
        return list;
    }

    /**
     * Walks every key of the object and converts nested arrays and objects through toList and
     * itself, keeping other values as returned by get.
     */
    public static HashMap toMap(JSONObject jsonObject) throws JSONException {
        HashMap map = new HashMap();
        Iterator iterator = jsonObject.keys();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String s = (String) iterator.next();
            Object obj = jsonObject.get(s);
            if (obj instanceof JSONArray) {
                obj = toList((JSONArray) obj);
            } else if (obj instanceof JSONObject){
                obj = toMap((JSONObject) obj);
            }
            map.put(s, obj);
        } while (true);
        return map;
    }
    
    /**
     * Proximity 1 prints immediate, 2 prints near and any other value prints far. triggerType 1
     * prints stay, 2 prints exit and anything else prints enter.
     */
    public final String toString(){
    	StringBuilder sb = new StringBuilder("MBA(aid:");
    	sb.append(id);
    	sb.append(", ");
    	int dist = proximity;
    	String distr = "far";
    	if(dist == 1)
    		distr = "immediate";
    	else
    	if(dist == 2)
    		distr = "near";
    	sb.append(distr);
    	sb.append(", ");
    	String state = "enter";
    	dist = this.triggerType;
    	if(dist == 1)
    		state = "stay";
    	else
    	if(dist == 2)
    		state = "exit";
    	sb.append(state);
    	sb.append(", ");
    	sb.append("(");
    	sb.append(major);
    	sb.append(", ");
    	sb.append(minor);
    	sb.append(") ");
    	sb.append(startTime);
    	sb.append("-");
    	sb.append(endTime);
    	sb.append(", ");
    	sb.append("i:");
    	sb.append(interval);
    	sb.append(", ");
    	if(backgroundEnabled)
    		sb.append("bg ");
    	if(foregroundEnabled)
    		sb.append("fg ");
    	if(timeout)
    		sb.append("timeout ");
    	if(validationRequired)
    		sb.append("legi ");
    	if(monoFocus)
    		sb.append("focus ");
    	if(mugen)
    		sb.append("mugen ");
    	if(webApiEnabled)
    		sb.append("proc ");
    	if(offOnError)
    		sb.append("alone ");
    	if(logged)
    		sb.append("log ");
    	if(authorized)
    		sb.append("auth ");
    	if(fromDatabase)
    		sb.append("fd ");
    	if(dataAvailable)
    		sb.append("da ");
    	sb.append(",");
    	sb.append("an:");
    	sb.append(contentType);
    	sb.append(")");
    	// These two markers and extraTag are appended after the closing parenthesis.
    	if(includeQuery != null)
    		sb.append("ft ");
    	if(excludeQuery != null)
    		sb.append("it ");
    	if(extraTag != null)
    		sb.append(extraTag);
    	return sb.toString();
    }

}
