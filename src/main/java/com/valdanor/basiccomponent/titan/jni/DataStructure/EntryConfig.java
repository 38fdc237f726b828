/*
 * Describes a service entry point in two forms, plus shared headers: a v3 form with several hosts
 * and a v2 form with one host. It can be passed between Android components as a Parcelable.
 * writeToParcel writes the fields, and the Parcel constructor, reached through CREATOR, reads them
 * back, so both must handle the fields in the same order. equals and hashCode compare the host
 * array by content, so two configs built from separate but equal arrays match.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

public class EntryConfig implements Parcelable {
    public HashMap<String, String> headers_;

    public String scheme_v3_;
    public String[] host_v3_;
    public String uri_v3_;

    public String scheme_v2_;
    public String host_v2_;
    public String uri_v2_;

    /**
     * Fills only the v3 form; the v2 form gets scheme "http" with an empty host and uri. The map
     * and array are stored as given, so later changes by the caller alter this object's equality
     * and hash.
     */
    public EntryConfig(HashMap<String, String> headers, String scheme, String[] hosts, String uri) {
        headers_ = headers;

        scheme_v3_ = scheme;
        host_v3_ = hosts;
        uri_v3_ = uri;

        //todo: provide v2 interface
        scheme_v2_ = "http";
        host_v2_ = "";
        uri_v2_ = "";
    }

    public EntryConfig(HashMap<String, String> headers,
                       String scheme_v3, String[] hosts_v3, String uri_v3,
                       String scheme_v2, String host_v2, String uri_v2) {
        headers_ = headers;

        scheme_v3_ = scheme_v3;
        host_v3_ = hosts_v3;
        uri_v3_ = uri_v3;

        scheme_v2_ = scheme_v2;
        host_v2_ = host_v2;
        uri_v2_ = uri_v2;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the map, then three v3 values,
     * then three v2 values. A mismatch would shift every later field. createStringArray turns a
     * null array written by writeStringArray back into null.
     */
    protected EntryConfig(Parcel in) {
        headers_ = in.readHashMap(HashMap.class.getClassLoader());

        scheme_v3_ = in.readString();
        host_v3_ = in.createStringArray();
        uri_v3_ = in.readString();

        scheme_v2_ = in.readString();
        host_v2_ = in.readString();
        uri_v2_ = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntryConfig)) return false;

        EntryConfig that = (EntryConfig) o;

        if (headers_ != null ? !headers_.equals(that.headers_) : that.headers_ != null) return false;
        if (scheme_v3_ != null ? !scheme_v3_.equals(that.scheme_v3_) : that.scheme_v3_ != null) return false;
        if (!Arrays.equals(host_v3_, that.host_v3_)) return false;
        if (uri_v3_ != null ? !uri_v3_.equals(that.uri_v3_) : that.uri_v3_ != null) return false;
        if (scheme_v2_ != null ? !scheme_v2_.equals(that.scheme_v2_) : that.scheme_v2_ != null) return false;
        if (host_v2_ != null ? !host_v2_.equals(that.host_v2_) : that.host_v2_ != null) return false;
        return uri_v2_ != null ? uri_v2_.equals(that.uri_v2_) : that.uri_v2_ == null;
    }

    @Override
    public int hashCode() {
        // Combines fields with the usual multiply-by-31 scheme, counting null as 0, and matches
        // equals so that equal configs give equal hashes. For example, with every field null
        // except an empty host array, Arrays.hashCode gives 1, and the four later steps raise it
        // to 31^4 = 923521.
        int result = headers_ != null ? headers_.hashCode() : 0;
        result = 31 * result + (scheme_v3_ != null ? scheme_v3_.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(host_v3_);
        result = 31 * result + (uri_v3_ != null ? uri_v3_.hashCode() : 0);
        result = 31 * result + (scheme_v2_ != null ? scheme_v2_.hashCode() : 0);
        result = 31 * result + (host_v2_ != null ? host_v2_.hashCode() : 0);
        result = 31 * result + (uri_v2_ != null ? uri_v2_.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(headers_);

        dest.writeString(scheme_v3_);
        dest.writeStringArray(host_v3_);
        dest.writeString(uri_v3_);

        dest.writeString(scheme_v2_);
        dest.writeString(host_v2_);
        dest.writeString(uri_v2_);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EntryConfig> CREATOR = new Creator<EntryConfig>() {
        @Override
        public EntryConfig createFromParcel(Parcel in) {
            return new EntryConfig(in);
        }

        @Override
        public EntryConfig[] newArray(int size) {
            return new EntryConfig[size];
        }
    };

    @Override
    public String toString() {
        return "EntryConfig{" +
                "headers_=" + headers_ +
                ", scheme_v3_='" + scheme_v3_ + '\'' +
                ", host_v3_=" + Arrays.toString(host_v3_) +
                ", uri_v3_='" + uri_v3_ + '\'' +
                ", scheme_v2_='" + scheme_v2_ + '\'' +
                ", host_v2_='" + host_v2_ + '\'' +
                ", uri_v2_='" + uri_v2_ + '\'' +
                '}';
    }
}
