/*
 * Holds one API response (status code, copied headers, body and timing detail) and carries it
 * across processes as a Parcelable. Instances come from Builder: with() starts an empty one, the
 * package-private Builder(response) copies an existing response, and build() moves every builder
 * field into the final fields. The body lives either in bodyBytes or, after withIPCBuffer(), in an
 * IpcBuffer, and isUseIPCBuffer decides which of the two getBodyBytes and the parcel code use.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.TitanConfigManager;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.net_base.hera.IpcBuffer;

import java.util.ArrayList;
import java.util.HashMap;

public final class TitanApiResponse implements Parcelable {

    private static final String TAG = "TitanApiResponse";

    final TitanApiRequest request;
    final TitanDetailModel titanDetailModel;
    final int code;
    final HashMap<String, ArrayList<String>> headers;

    final String networkOptExpModelJson;
    /**
     * Defaults match the builder's defaults: not compressed, valid response.
     */
    boolean isGizpCompressed = false;
    boolean isValidResp = true;
    /**
     * Body length in bytes as recorded by Builder.bodyBytes; it keeps that value after
     * withIPCBuffer moves the body out and clears bodyBytes.
     */
    int bytesLength;
    /**
     * When true, the body is held in ipcBuffer and bodyBytes is null; the flag also picks which of
     * the two is written to the parcel.
     */
    boolean isUseIPCBuffer;
    IpcBuffer ipcBuffer;
    byte[] bodyBytes;

    public TitanApiRequest getRequest() {
        return request;
    }

    public TitanDetailModel getTitanDetailModel() {
        return titanDetailModel;
    }

    public int getCode() {
        return code;
    }

    public String getNetworkOptExpModelJson() {
        return networkOptExpModelJson;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    /**
     * Reads from the IPC buffer only when the flag is set and the buffer exists; otherwise it
     * returns the plain array, which may be null.
     */
    public byte[] getBodyBytes() {
        if (isUseIPCBuffer && ipcBuffer != null) {
            return ipcBuffer.getBytes();
        }
        return bodyBytes;
    }

    /**
     * Field values, including the header map, are taken by reference from the builder, so the
     * builder and the response share one header map.
     */
    TitanApiResponse(Builder builder) {
        this.request = builder.request;
        this.titanDetailModel = builder.titanDetailModel;
        this.code = builder.code;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.isGizpCompressed = builder.isGizpCompressed;
        this.isValidResp = builder.isValidResp;
        this.bytesLength = builder.bytesLength;
        this.bodyBytes = builder.bodyBytes;
        this.ipcBuffer = builder.ipcBuffer;
        this.isUseIPCBuffer = builder.useIPCBuffer;
    }

    public static Builder with() {
        return new Builder();
    }

    public static class Builder {
        TitanApiRequest request;
        TitanDetailModel titanDetailModel;
        /**
         * With the default of -1, isSuccessful returns false until a real status code is set.
         */
        int code = -1;
        HashMap<String, ArrayList<String>> headers;
        String networkOptExpModelJson;
        boolean isGizpCompressed = false;
        boolean isValidResp = true;
        int bytesLength;
        boolean useIPCBuffer = false;
        IpcBuffer ipcBuffer;
        byte[] bodyBytes;

        /**
         * Starting with an empty map and an empty string lets removeHeader run without a null map
         * and gives an unset JSON value of "".
         */
        public Builder() {
            headers = new HashMap<>();
            networkOptExpModelJson = "";
        }

        /**
         * Takes the response's header map as is, so removeHeader on this builder acts on that same
         * map until headers() replaces it.
         */
        Builder(TitanApiResponse response) {
            this.request = response.request;
            this.titanDetailModel = response.titanDetailModel;
            this.code = response.code;
            this.networkOptExpModelJson = response.networkOptExpModelJson;
            this.headers = response.headers;
            this.isGizpCompressed = response.isGizpCompressed;
            this.isValidResp = response.isValidResp;
            this.bytesLength = response.bytesLength;
            this.bodyBytes = response.bodyBytes;
            this.ipcBuffer = response.ipcBuffer;
            this.useIPCBuffer = response.isUseIPCBuffer;
        }

        public Builder request(TitanApiRequest request) {
            this.request = request;
            return this;
        }

        public Builder titanDetailModel(TitanDetailModel titanDetailModel) {
            this.titanDetailModel = titanDetailModel;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder networkOptExpModelJson(String networkOptExpModelJson) {
            this.networkOptExpModelJson = networkOptExpModelJson;
            return this;
        }

        public Builder isGizpCompressed(boolean isGizpCompressed) {
            this.isGizpCompressed = isGizpCompressed;
            return this;
        }

        /**
         * A null argument keeps the current map. Entries with a null or empty key or a null list
         * are dropped, and each list is copied, so later changes to the caller's lists do not
         * reach the response; for example {"a":[x], "":[y], "b":null} becomes {"a":[x]}.
         */
        public Builder headers(HashMap<String, ArrayList<String>> headers) {
            if (headers != null) {
                //先做一次深拷贝
                HashMap<String, ArrayList<String>> headerMap = new HashMap<>();
                for (String key : headers.keySet()) {
                    if (!TextUtils.isEmpty(key) && headers.get(key) != null) {
                        ArrayList<String> value = new ArrayList<>(headers.get(key));
                        headerMap.put(key, value);
                    }
                }

                this.headers = headerMap;
            }
            return this;
        }

        public Builder removeHeader(String key) {
            this.headers.remove(key);
            return this;
        }

        /**
         * Keeps bytesLength in step with the array; null gives 0.
         */
        public Builder bodyBytes(byte[] bodyBytes) {
            this.bodyBytes = bodyBytes;
            if (bodyBytes != null) {
                this.bytesLength = bodyBytes.length;
            } else {
                this.bytesLength = 0;
            }
            return this;
        }

        public Builder isValidResp(boolean isValidResp) {
            this.isValidResp = isValidResp;
            return this;
        }

        /**
         * Has effect only after both bodyBytes and request are set; otherwise nothing changes.
         * Calling bodyBytes again afterwards stores the array, but getBodyBytes keeps reading the
         * buffer because useIPCBuffer stays true.
         */
        public Builder withIPCBuffer() {
            if (bodyBytes != null && request != null) {
                String path = UrlUtils.getPathFromUrl(request.getUrl());
                String suffix = "";
                if (path != null) {
                    // Only the first slash is removed and the rest become underscores, e.g.
                    // "/api/user/info" gives "api_user_info" and the buffer name
                    // "resp_api_user_info".
                    suffix = path.replaceFirst("/", "").replaceAll("/", "_");
                }
                ipcBuffer = new IpcBuffer("resp_" + suffix, bodyBytes, TitanConfigManager.getIPCBufferThresholdValue());
                this.useIPCBuffer = true;
                // The array now lives in the buffer, so clearing it stops the body from being
                // written to the parcel twice.
                bodyBytes = null;
            }
            return this;
        }

        /**
         * A missing request is only logged; the response is still built with a null request.
         */
        public TitanApiResponse build() {
            if (request == null) {
                Logger2.error(TAG, "TitanApiResponse request null.");
            }
            return new TitanApiResponse(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in TitanApiResponse(Parcel) must match this sequence exactly.
        dest.writeParcelable(this.request, flags);
        dest.writeParcelable(this.titanDetailModel, flags);
        dest.writeInt(this.code);
        dest.writeString(this.networkOptExpModelJson);
        dest.writeMap(this.headers);
        dest.writeByte(this.isGizpCompressed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isValidResp ? (byte) 1 : (byte) 0);
        dest.writeInt(this.bytesLength);
        dest.writeByte(this.isUseIPCBuffer ? (byte) 1 : (byte) 0);
        // The flag is written first so the reader knows whether a parcelable buffer or a raw byte
        // array follows.
        if (this.isUseIPCBuffer) {
            dest.writeParcelable(this.ipcBuffer, flags);
        } else {
            dest.writeByteArray(this.bodyBytes);
        }
    }

    protected TitanApiResponse(Parcel in) {
        this.request = in.readParcelable(TitanApiRequest.class.getClassLoader());
        this.titanDetailModel = in.readParcelable(TitanDetailModel.class.getClassLoader());
        this.code = in.readInt();
        this.networkOptExpModelJson = in.readString();
        // Rebuilds the header map with the HashMap class loader.
        this.headers = in.readHashMap(HashMap.class.getClassLoader());
        this.isGizpCompressed = in.readByte() != 0;
        this.isValidResp = in.readByte() != 0;
        this.bytesLength = in.readInt();
        this.isUseIPCBuffer = in.readByte() != 0;
        if (this.isUseIPCBuffer) {
            this.ipcBuffer = in.readParcelable(IpcBuffer.class.getClassLoader());
        } else {
            this.bodyBytes = in.createByteArray();
        }
    }

    public static final Parcelable.Creator<TitanApiResponse> CREATOR = new Parcelable.Creator<TitanApiResponse>() {
        @Override
        public TitanApiResponse createFromParcel(Parcel source) {
            return new TitanApiResponse(source);
        }

        @Override
        public TitanApiResponse[] newArray(int size) {
            return new TitanApiResponse[size];
        }
    };

    public int code() {
        return code;
    }

    public TitanApiRequest request() {
        return request;
    }

    /**
     * Only 2xx codes count, e.g. 204 gives true while 300 and the default -1 give false.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "TitanApiResponse{" +
                "code=" + code +
                ", headers=" + headers +
                ", request=" + request +
                '}';
    }
}
