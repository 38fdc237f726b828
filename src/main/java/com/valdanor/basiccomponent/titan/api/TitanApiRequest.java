/*
 * Describes one API request that can cross process boundaries as a Parcelable: its URL, method,
 * headers, body, shard routing data and experiment JSON. A Builder assembles the request. The body
 * lives either inline in bodyBytes or, after withIPCBuffer, in an IpcBuffer, and getBodyBytes
 * hides which form is in use. writeToParcel and the Parcel constructor must handle fields in
 * exactly the same order, including the body-length int and the flag byte that selects the body
 * form.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.TitanConfigManager;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.pinduoduo.net_base.hera.IpcBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TitanApiRequest implements Parcelable {
    public static final Parcelable.Creator<TitanApiRequest> CREATOR = new Parcelable.Creator<TitanApiRequest>() {
        @Override
        public TitanApiRequest createFromParcel(Parcel parcel) {
            return new TitanApiRequest(parcel);
        }

        @Override
        public TitanApiRequest[] newArray(int size) {
            return new TitanApiRequest[size];
        }
    };
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String OCTET_STREAM = "application/octet-stream";
    private static final String TAG = "TitanApiRequest";
    /**
     * Null when the body sits in ipcBuffer or there is no body; the builder also stores a
     * zero-length body as null.
     */
    byte[] bodyBytes;
    /**
     * Maps each header name to its list of values; it is the builder's map object itself, because
     * neither the constructor nor getHeaders copies it.
     */
    final HashMap<String, ArrayList<String>> headers;
    IpcBuffer ipcBuffer;
    /**
     * Chooses which of bodyBytes or ipcBuffer holds the body, both in memory and in the parcel.
     */
    final boolean isUseIPCBuffer;
    final String method;
    final ArrayList<String> preLoadBizList;
    final String shardBizUnit;
    final String shardKey;
    final String shardValue;
    final String sourceProcess;
    final String url;
    final boolean waitLongLink;
    final String networkOptExpModelJson;

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return this.url;
    }

    public String getMethod() {
        return this.method;
    }

    public String getSourceProcess() {
        return this.sourceProcess;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return this.headers;
    }

    /**
     * Returns the buffer's bytes when the IPC form is active, otherwise the inline array, which is
     * null for a request with no body.
     */
    public byte[] getBodyBytes() {
        if (this.isUseIPCBuffer && this.ipcBuffer != null) {
            return this.ipcBuffer.getBytes();
        }
        return this.bodyBytes;
    }

    public boolean isWaitLongLink() {
        return this.waitLongLink;
    }

    public String getShardKey() {
        return this.shardKey;
    }

    public String getShardValue() {
        return this.shardValue;
    }

    public String getShardBizUnit() {
        return this.shardBizUnit;
    }

    public List<String> getPreLoadBizList() {
        return this.preLoadBizList;
    }

    public String getNetworkOptExpModelJson() {
        return this.networkOptExpModelJson;
    }

    public boolean isUseIPCBuffer() {
        return this.isUseIPCBuffer;
    }

    public static Builder with() {
        return new Builder();
    }

    /**
     * Takes the builder's headers map and shard list by reference, so later builder edits to those
     * collections show through in the built request.
     */
    TitanApiRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.sourceProcess = builder.sourceProcess;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.bodyBytes = builder.bodyBytes;
        this.waitLongLink = builder.waitLongLink;
        this.shardKey = builder.shardKey;
        this.shardValue = builder.shardValue;
        this.shardBizUnit = builder.shardBizUnit;
        this.preLoadBizList = builder.preLoadBizList;
        this.isUseIPCBuffer = builder.useIPCBuffer;
        this.ipcBuffer = builder.ipcBuffer;
    }

    /**
     * Leaves out the body and the buffer; only the flag saying which form is used appears.
     */
    @Override
    public String toString() {
        return "TitanApiRequest{url='" + this.url + "', method='" + this.method + "', sourceProcess='" + this.sourceProcess + "', waitLongLink=" + this.waitLongLink + ", headers=" + this.headers + ", shardKey=" + this.shardKey + ", shardValue=" + this.shardValue + ", shardBizUnit=" + this.shardBizUnit + ", preLoadBizList=" + this.preLoadBizList + ", networkOptExpModelJson=" + this.networkOptExpModelJson + ", isUseIPCBuffer=" + this.isUseIPCBuffer + '}';
    }

    /**
     * Must mirror writeToParcel field by field, because a Parcel is read strictly in the order it
     * was written.
     */
    protected TitanApiRequest(Parcel parcel) {
        this.url = parcel.readString();
        this.method = parcel.readString();
        this.sourceProcess = parcel.readString();
        this.networkOptExpModelJson = parcel.readString();
        this.shardKey = parcel.readString();
        this.shardValue = parcel.readString();
        this.shardBizUnit = parcel.readString();
        this.preLoadBizList = parcel.createStringArrayList();
        this.waitLongLink = parcel.readInt() == 1;
        this.headers = parcel.readHashMap(HashMap.class.getClassLoader());
        // Body length, written for the reader but not needed here
        parcel.readInt();
        this.isUseIPCBuffer = parcel.readByte() != 0;
        // The flag byte decides whether an IpcBuffer parcelable or a raw byte array follows.
        if (this.isUseIPCBuffer) {
            this.ipcBuffer = (IpcBuffer) parcel.readParcelable(IpcBuffer.class.getClassLoader());
        } else {
            this.bodyBytes = parcel.createByteArray();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.url);
        parcel.writeString(this.method);
        parcel.writeString(this.sourceProcess);
        parcel.writeString(this.networkOptExpModelJson);
        parcel.writeString(this.shardKey);
        parcel.writeString(this.shardValue);
        parcel.writeString(this.shardBizUnit);
        parcel.writeStringList(this.preLoadBizList);
        parcel.writeInt(this.waitLongLink ? 1 : 0);
        parcel.writeMap(this.headers);
        // Counts only the inline bodyBytes, so the value is 0 when the body sits in ipcBuffer.
        parcel.writeInt(this.bodyBytes != null ? this.bodyBytes.length : 0);
        parcel.writeByte(this.isUseIPCBuffer ? (byte) 1 : (byte) 0);
        if (this.isUseIPCBuffer) {
            parcel.writeParcelable(this.ipcBuffer, flags);
        } else {
            parcel.writeByteArray(this.bodyBytes);
        }
    }

    /**
     * Starts as GET with empty strings, an empty shard list and no body, and each setter returns
     * this for chaining. withIPCBuffer depends on call order, because it needs the url and the
     * body already set.
     */
    public static class Builder {
        IpcBuffer ipcBuffer;
        byte[] bodyBytes;
        String method;
        String networkOptExpModelJson;
        ArrayList<String> preLoadBizList;
        String shardBizUnit;
        String shardKey;
        String shardValue;
        String url;
        boolean waitLongLink = false;
        boolean multiset = false;
        HashMap<String, ArrayList<String>> headers = new HashMap<>();
        boolean useIPCBuffer = false;
        String sourceProcess = "";

        public Builder() {
            this.method = "GET";
            this.networkOptExpModelJson = "";
            this.shardKey = "";
            this.shardValue = "";
            this.shardBizUnit = "";
            this.preLoadBizList = new ArrayList<>();
        }

        /**
         * Copies an existing request but not its IPC buffer or buffer flag; it also shares that
         * request's headers map, shard list and body array instead of copying them.
         */
        Builder(TitanApiRequest titanApiRequest) {
            this.url = titanApiRequest.url;
            this.method = titanApiRequest.method;
            this.sourceProcess = titanApiRequest.sourceProcess;
            this.networkOptExpModelJson = titanApiRequest.networkOptExpModelJson;
            this.shardKey = titanApiRequest.shardKey;
            this.shardValue = titanApiRequest.shardValue;
            this.shardBizUnit = titanApiRequest.shardBizUnit;
            this.preLoadBizList = titanApiRequest.preLoadBizList;
            this.waitLongLink = titanApiRequest.waitLongLink;
            this.bodyBytes = titanApiRequest.bodyBytes;
            this.headers = titanApiRequest.headers;
        }

        /**
         * An empty URL is only logged; the value is still stored.
         */
        public Builder url(String url) {
            if (TextUtils.isEmpty(url)) {
                Logger2.error(TitanApiRequest.TAG, "url is empty!");
            }
            this.url = url;
            return this;
        }

        public Builder sourceProcess(String source) {
            this.sourceProcess = source;
            return this;
        }

        /**
         * Replaces any earlier headers rather than merging with them. Entries with an empty key or
         * a null value list are dropped, each value list is copied, and a null map throws when
         * keySet is called.
         */
        public Builder headers(Map<String, List<String>> headers) {
            HashMap<String, ArrayList<String>> hashMap = new HashMap<>();
            for (String key : headers.keySet()) {
                if (!TextUtils.isEmpty(key) && headers.get(key) != null) {
                    hashMap.put(key, new ArrayList<>(headers.get(key)));
                }
            }
            this.headers = hashMap;
            return this;
        }

        /**
         * Edits the current map in place, which may be shared with the request this builder was
         * created from.
         */
        public Builder removeHeader(String key) {
            this.headers.remove(key);
            return this;
        }

        public Builder waitLongLink(boolean wait) {
            this.waitLongLink = wait;
            return this;
        }

        public Builder multiset(boolean multiset) {
            this.multiset = multiset;
            return this;
        }

        public Builder networkOptExpModelJson(String networkOptExpModelJson) {
            this.networkOptExpModelJson = networkOptExpModelJson;
            return this;
        }

        public Builder shardInfo(String shardKey, String shardValue, String shardBizUnit, ArrayList<String> preLoadBizList) {
            this.shardKey = shardKey;
            this.shardValue = shardValue;
            this.shardBizUnit = shardBizUnit;
            this.preLoadBizList = preLoadBizList;
            return this;
        }

        public Builder get() {
            this.method = "GET";
            return this;
        }

        /**
         * Sets POST and stores a zero-length array as null, so an empty body and no body look the
         * same.
         */
        public Builder postBodyBytesArray(byte[] body) {
            this.method = "POST";
            this.bodyBytes = body;
            if (this.bodyBytes != null && this.bodyBytes.length == 0) {
                this.bodyBytes = null;
            }
            return this;
        }

        /**
         * A null or empty string sets POST but leaves any earlier body in place; otherwise the
         * string is encoded with the platform default charset.
         */
        public Builder post(String body) {
            this.method = "POST";
            if (!TextUtils.isEmpty(body)) {
                postBodyBytesArray(body.getBytes());
            }
            return this;
        }

        /**
         * Moves the body into an IpcBuffer named after the URL path: /api/user/info drops its
         * first slash and turns the rest into underscores, giving req_api_user_info. It does
         * nothing unless both body and URL are already set, and a null path gives the name req_.
         */
        public Builder withIPCBuffer() {
            if (this.bodyBytes != null && !TextUtils.isEmpty(this.url)) {
                String pathFromUrl = UrlUtils.getPathFromUrl(this.url);
                if (pathFromUrl != null) {
                    pathFromUrl = pathFromUrl.replaceFirst("/", "").replaceAll("/", "_");
                } else {
                    pathFromUrl = "";
                }
                this.ipcBuffer = new IpcBuffer("req_" + pathFromUrl, this.bodyBytes, TitanConfigManager.getIPCBufferThresholdValue());
                this.useIPCBuffer = true;
                this.bodyBytes = null;
            }
            return this;
        }

        /**
         * An empty URL is logged, but the request is still built.
         */
        public TitanApiRequest build() {
            if (TextUtils.isEmpty(this.url)) {
                Logger2.error(TitanApiRequest.TAG, "url is empty when build!");
            }
            return new TitanApiRequest(this);
        }
    }
}
