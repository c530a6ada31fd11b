/*
 * Names a feature with a version and sends it across a Parcel as SafeParcelable fields 1 to 3.
 * getVersion resolves the effective version, falling back to the deprecated versionCode when
 * version is -1. equals, hashCode, toString and the field 3 write all use that effective value. As
 * a result, two Features are equal when their names match and their effective versions agree,
 * however the versions were stored.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.m_2;

import java.util.Arrays;

import safeparcel.SafeParcelable;

import util.BuildConfig;

// ======================================================================================================================================
/**
 * Feature.java
 */
public final class Feature extends SafeParcelable {
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // fields
    // //////////////////////////////////////////////////////////////////////////////////////////////
    //1
    public final String name;
    //2
    @Deprecated
    public final int versionCode;
    //3
    public final long version;

    public Feature(int versionCode, long version, String name) {
        this.name = name;
        this.versionCode = versionCode;
        this.version = version;
    }

    /**
     * A name-only feature gets version 1 and versionCode -1, so getVersion returns 1.
     */
    public Feature(String name) {
        this.name = name;
        this.version = 1;
        this.versionCode = -1;
    }

    public final long getVersion() {
        long version = this.version;
        // -1 marks an unset version. Feature(5, -1, "a").getVersion() returns 5, while Feature(5,
        // 7, "a") returns 7.
        if (version == -1) {
            int versionCode = this.versionCode;
            return versionCode;
        }
        return version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Feature) {
            Feature feature = (Feature) obj;
            String name = this.name;
            // Names match when both are null or when they are equal; only then are effective
            // versions compared. So Feature(5, -1, "a") equals Feature(-1, 5, "a").
            if ((name != null && name.equals(feature.name)) || (name == null && feature.name == null)) {
                long version = this.getVersion();
                long version2 = feature.getVersion();
                return (version == version2);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the name and the effective version, the same values equals compares, so equal
        // features get equal hashes.
        Object[] objArr = new Object[2];
        objArr[0] = name;

        long v = this.getVersion();
        Long valueOf = v;
        objArr[1] = valueOf;

        return Arrays.hashCode(objArr);
    }

    @Override
   public final String toString() {
        m_2.a_2 toStringHelper = new m_2.a_2(this);
        String str = this.name;
        toStringHelper.a(str, "name");

        long version = this.getVersion();
        toStringHelper.a(version, "version");

        return toStringHelper.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int u = BuildConfig.beginObjectHeader(dest, 20293);
        BuildConfig.writeString(dest, 1, this.name);
        // Field 2 carries the raw versionCode, while field 3 carries the effective version. For
        // Feature(5, -1, "a") a reader gets -1 in field 3's place only if it reads versionCode,
        // since field 3 holds 5.
        int i = this.versionCode;
        BuildConfig.writeInt(dest, 2, i);

        long version = this.getVersion();
        BuildConfig.writeLong(dest, 3, version);
        BuildConfig.finishObjectHeader(dest, u);
    }

    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
}
