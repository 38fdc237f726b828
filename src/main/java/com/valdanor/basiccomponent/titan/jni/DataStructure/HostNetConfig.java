/*
 * Carries one host's connection settings across a Parcel and compares them by value: type, host,
 * originHost, the backupIps and debugIps lists with their ports arrays, and three boolean flags.
 * The two public constructors build it directly. writeToParcel and the Parcel constructor must
 * handle the same ten fields in the same order, because Parcel values are positional and carry no
 * names. equals and hashCode cover every field and compare arrays by element content, so two
 * instances built from separate arrays holding the same values match.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class HostNetConfig implements Parcelable {
    public int type;
    public String host;
    public String originHost;
    public String[] backupIps;
    public int[] ports;
    public String[] debugIps;
    public int[] debugPorts;
    public boolean preConnect;
    public boolean isTmpLink;
    public boolean noopSysalarm;

    /**
     * Stores the arrays as given without copying, so later edits to the caller's arrays show
     * through this object and change its hashCode.
     */
    public HostNetConfig(int type, String host, String originHost, String[] backupIps, int[] ports, String[] debugIps, int[] debugPorts, boolean preConnect, boolean isTmpLink, boolean noopSysalarm) {
        this.type = type;
        this.host = host;
        this.originHost = originHost;
        this.backupIps = backupIps;
        this.ports = ports;
        this.debugIps = debugIps;
        this.debugPorts = debugPorts;
        this.preConnect = preConnect;
        this.isTmpLink = isTmpLink;
        this.noopSysalarm = noopSysalarm;
    }

    /**
     * Form without a separate origin: originHost takes the value of host and noopSysalarm is
     * false, so host "a" yields originHost "a".
     */
    public HostNetConfig(int type, String host, String[] backupIps, int[] ports, String[] debugIps, int[] debugPorts, boolean preConnect, boolean isTmpLink) {
        this.type = type;
        this.host = host;
        this.originHost = host;
        this.backupIps = backupIps;
        this.ports = ports;
        this.debugIps = debugIps;
        this.debugPorts = debugPorts;
        this.preConnect = preConnect;
        this.isTmpLink = isTmpLink;
        this.noopSysalarm = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one must go to the same
     * position in the other. Booleans arrive as bytes, and any non-zero byte reads as true.
     */
    protected HostNetConfig(Parcel in) {
        type = in.readInt();
        host = in.readString();
        originHost = in.readString();
        backupIps = in.createStringArray();
        ports = in.createIntArray();
        debugIps = in.createStringArray();
        debugPorts = in.createIntArray();
        preConnect = in.readByte() != 0;
        isTmpLink = in.readByte() != 0;
        noopSysalarm = in.readByte() != 0;
    }

    /**
     * Used by Parcel readers, as the Parcelable contract requires, to rebuild single instances and
     * arrays of this type.
     */
    public static final Creator<HostNetConfig> CREATOR = new Creator<HostNetConfig>() {
        @Override
        public HostNetConfig createFromParcel(Parcel in) {
            return new HostNetConfig(in);
        }

        @Override
        public HostNetConfig[] newArray(int size) {
            return new HostNetConfig[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a base instance, even when
        // every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        HostNetConfig that = (HostNetConfig) o;

        if (type != that.type) return false;
        if (preConnect != that.preConnect) return false;
        if (isTmpLink != that.isTmpLink) return false;
        if (noopSysalarm != that.noopSysalarm) return false;
        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        if (originHost != null ? !originHost.equals(that.originHost) : that.originHost != null)
            return false;
        // Arrays are compared element by element; a null array and an empty array are not equal.
        if (!Arrays.equals(backupIps, that.backupIps)) return false;
        if (!Arrays.equals(ports, that.ports)) return false;
        if (!Arrays.equals(debugIps, that.debugIps)) return false;
        return Arrays.equals(debugPorts, that.debugPorts);
    }

    @Override
    public int hashCode() {
        // Folds each field in as result = 31 * result + h, using 0 for a null string and
        // Arrays.hashCode for arrays (0 for null, 1 for empty); int overflow wraps silently.
        // Example: type 1 with null host and originHost gives 1, then 31, then 961 before the
        // arrays are folded in.
        int result = type;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (originHost != null ? originHost.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(backupIps);
        result = 31 * result + Arrays.hashCode(ports);
        result = 31 * result + Arrays.hashCode(debugIps);
        result = 31 * result + Arrays.hashCode(debugPorts);
        result = 31 * result + (preConnect ? 1 : 0);
        result = 31 * result + (isTmpLink ? 1 : 0);
        result = 31 * result + (noopSysalarm ? 1 : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order fixes the Parcel layout; booleans go out as single bytes of 1 or 0.
        dest.writeInt(type);
        dest.writeString(host);
        dest.writeString(originHost);
        dest.writeStringArray(backupIps);
        dest.writeIntArray(ports);
        dest.writeStringArray(debugIps);
        dest.writeIntArray(debugPorts);
        dest.writeByte((byte) (preConnect ? 1 : 0));
        dest.writeByte((byte) (isTmpLink ? 1 : 0));
        dest.writeByte((byte) (noopSysalarm ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public String toString() {
        // Arrays print element by element through Arrays.toString, which prints null for a null
        // array.
        return "HostNetConfig{" +
                "type=" + type +
                ", host='" + host + '\'' +
                ", originHost='" + originHost + '\'' +
                ", backupIps=" + Arrays.toString(backupIps) +
                ", ports=" + Arrays.toString(ports) +
                ", debugIps=" + Arrays.toString(debugIps) +
                ", debugPorts=" + Arrays.toString(debugPorts) +
                ", preConnect=" + preConnect +
                ", isTmpLink=" + isTmpLink +
                ", noopSysalarm=" + noopSysalarm +
                '}';
    }
}
