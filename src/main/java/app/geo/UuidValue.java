/*
 * Wraps a UUID with value equality and a cached upper-case text form, plus helpers that add or
 * remove the dashes of the 8-4-4-4-12 layout.
 */
package app.geo;

import java.util.UUID;

public final class UuidValue {
    public UUID uuid;
    public String cached;
    public static String insertDashes(String uuidString) {
        //                    1         2         3
        //          0123456789012345678901234567890123456
        // ex. '550e8400e29b41d4a716446655440000'
        //     '550e8400-e29b-41d4-a716-446655440000'
        if (null != uuidString && 32 == uuidString.length()) {
            
            // Inserting from the highest index down keeps earlier positions fixed: inserts at 20,
            // 16, 12 and 8 leave dashes at 8, 13, 18 and 23, and the letter case is kept. Any
            // other length is returned unchanged.
            uuidString = (new StringBuilder(uuidString)).insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-').toString();
        }
        return uuidString;
    }
    public static String stripDashes(String uuidString) {
        if (null != uuidString && 36 == uuidString.length()) {
            // Only a 36-character input is changed, losing its dashes and being upper-cased; other
            // lengths are returned unchanged.
            uuidString = uuidString.replace("-", "").toUpperCase();
        }
        return uuidString;
    }
    
    public static UuidValue fromUuid(UUID uuid) {
        UuidValue instance = new UuidValue();
        instance.uuid = uuid;
        return instance;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o) return false;
        if (UuidValue.class != o.getClass()) return false;
        UuidValue t = (UuidValue)o;
        if( this.uuid !=null ? !this.uuid.equals(t.uuid) : t.uuid != null ) return false;
        return true;
    }
    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }
    @Override
    public String toString() {
        if (null == uuid) return null;
        // The text is built once per instance and then reused; a null uuid returns null without
        // caching.
        if (null != cached) return cached;
        cached = uuid.toString().toUpperCase();
        return cached;
    }
}
