/*
 * Carries a set of settings across a Parcel and compares them by value: scheme, a hosts array,
 * path, encryKey, a string params map and a nested StNovaTTLInfo. The Parcel constructor reads in
 * the order writeToParcel writes: scheme, hosts, path, encryKey, params, ttlInfo. equals checks
 * all six fields, but hashCode and toString leave out ttlInfo.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

public class StHttpDnsConfig implements Parcelable {
    public String scheme;
    public String[] hosts;
    public String path;
    public String encryKey;
    public StNovaTTLInfo ttlInfo;
    /**
     * Both constructors replace this map, and the public one can set it to null; equals and
     * hashCode both handle a null map.
     */
    public HashMap<String, String> params = new HashMap<>();

    protected StHttpDnsConfig(Parcel in) {
        scheme = in.readString();
        hosts = in.createStringArray();
        path = in.readString();
        encryKey = in.readString();
        // This read must stay fifth because writeToParcel writes the map fifth. ttlInfo follows as
        // a nested Parcelable loaded with StNovaTTLInfo's class loader.
        params = in.readHashMap(HashMap.class.getClassLoader());
        ttlInfo = in.readParcelable(StNovaTTLInfo.class.getClassLoader());
    }

    public StHttpDnsConfig(String scheme, String[] hosts, String path, String encryKey, HashMap<String, String> params, StNovaTTLInfo ttlInfo) {
        this.scheme = scheme;
        this.hosts = hosts;
        this.path = path;
        this.encryKey = encryKey;
        this.params = params;
        this.ttlInfo = ttlInfo;
    }

    public static final Creator<StHttpDnsConfig> CREATOR = new Creator<StHttpDnsConfig>() {
        @Override
        public StHttpDnsConfig createFromParcel(Parcel in) {
            return new StHttpDnsConfig(in);
        }

        @Override
        public StHttpDnsConfig[] newArray(int size) {
            return new StHttpDnsConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scheme);
        dest.writeStringArray(hosts);
        dest.writeString(path);
        dest.writeString(encryKey);
        dest.writeMap(params);
        // Written last, after the map, to match the read order in the Parcel constructor.
        dest.writeParcelable(ttlInfo, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StHttpDnsConfig that = (StHttpDnsConfig) o;

        if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;
        if (!Arrays.equals(hosts, that.hosts)) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (encryKey != null ? !encryKey.equals(that.encryKey) : that.encryKey != null)
            return false;
        // ttlInfo is compared only by its fg and bg fields: two nulls match, a single null fails,
        // and two non-null values match when both pairs agree.
        if (ttlInfo != null ? (!(that.ttlInfo != null && ttlInfo.fg == that.ttlInfo.fg && ttlInfo.bg == that.ttlInfo.bg)) : that.ttlInfo != null)
            return false;
        return params != null ? params.equals(that.params) : that.params == null;
    }

    @Override
    public int hashCode() {
        // Leaving ttlInfo out of the hash means configs that differ only in ttlInfo share a hash
        // but stay unequal, while equal configs always hash alike.
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(hosts);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (encryKey != null ? encryKey.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("StHttpDnsConfig{");
        sb.append("scheme='").append(scheme).append('\'');
        // Arrays.asList prints the host names rather than an array reference; ttlInfo is not
        // printed.
        sb.append(", hosts=").append(hosts == null ? "null" : Arrays.asList(hosts).toString());
        sb.append(", path='").append(path).append('\'');
        sb.append(", encryKey='").append(encryKey).append('\'');
        sb.append(", params=").append(params);
        sb.append('}');
        return sb.toString();
    }
}
