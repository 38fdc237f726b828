/*
 * Base class for tasks that a remote side drives through the AIDL TaskWrapper interface. Each task
 * carries a Bundle of properties. The constructor seeds this Bundle from the TaskProperty
 * annotation on the concrete subclass, and the chained setters can overwrite any key afterwards.
 * The public binder methods req2buf, buf2resp, onTaskStart and onTaskEnd pass work to the
 * protected do* hooks. req2buf and buf2resp also record the byte lengths in sendLength and
 * receiveLength.
 */
package com.valdanor.basiccomponent.titan.task;

import android.os.Bundle;
import android.os.RemoteException;

import com.valdanor.basiccomponent.titan.aidl.TaskWrapper;
import com.valdanor.basiccomponent.titan.api.CallBack;
import com.valdanor.basiccomponent.titan.property.TaskProperty;

/**
 * Base task passed over AIDL; its properties are built from the
 * {@link TaskProperty} annotation and the setters below.
 */

@Deprecated
public abstract class TitanTaskWrapper  extends TaskWrapper.Stub {
    private static final String TAG = "TitanTaskWrapper";

    /**
     * Holds every task setting under fixed string keys; each setter writes one or two keys, and a
     * later call to the same setter replaces the earlier value.
     */
    private Bundle properties;

    protected CallBack callback;

    /**
     * Both stay 0 until a non-null buffer has passed through req2buf or buf2resp, and they keep
     * their last value when a later buffer is null.
     */
    public int sendLength, receiveLength;

    public TitanTaskWrapper() {
        properties = new Bundle();
        //apply TaskProperty default
        TaskProperty taskProperty = this.getClass().getAnnotation(TaskProperty.class);
        if (null != taskProperty) {
            this.setHttpRequest(taskProperty.host(), taskProperty.path())
                    .setShortChannelSupport(taskProperty.shortChannelSupport())
                    .setLongChannelSupport(taskProperty.longChannelSupport())
                    .setMagic(taskProperty.magic())
                    .setCmdID(taskProperty.cmdID())
                    .setReserve(taskProperty.reserve())
                    .setSendOnly(taskProperty.sendOnly())
                    .setServerProcessCost(taskProperty.serverProcessCost())
                    .setRetryCount(taskProperty.retryCount())
                    .setNeedAuth(taskProperty.needAuth());
        }
    }

    @Override
    public byte[] req2buf() throws RemoteException {
        // The subclass builds the body; a null result is returned as is and leaves sendLength
        // unchanged.
        byte[] payload = doReq2Buf();
        if (payload != null) {
            sendLength = payload.length;
        }
        return payload;
    }

    protected abstract byte[] doReq2Buf() throws RemoteException;

    @Override
    public int buf2resp(byte[] buffer, int type) throws RemoteException {
        if (buffer != null) {
            // The length is recorded before the subclass parses the buffer, so it is set even if
            // doBuf2Resp throws.
            receiveLength = buffer.length;
        }
        // The subclass's return value goes straight back to the caller across the interface.
        return doBuf2Resp(buffer, type);
    }

    protected abstract int doBuf2Resp(byte[] buffer, int type) throws RemoteException;

    @Override
    public void onTaskStart() throws RemoteException {
        doOnTaskStart();
    }

    protected abstract void doOnTaskStart() throws RemoteException;

    @Override
    public void onTaskEnd(int errType, int errCode) throws RemoteException {
        doOnTaskEnd(errType, errCode);
    }

    protected abstract void doOnTaskEnd(int errType, int errCode) throws RemoteException;

    /**
     * these functions are used to build task properties
     * which are equivalent to annotation {@link TaskProperty}
     **/
    public TitanTaskWrapper setHttpRequest(String host, String path) {
        // An empty host is stored as null, so an annotation whose host is "" ends up with no host
        // value, not an empty string; path is stored unchanged under "cgi_path".
        this.properties.putString("host", "".equals(host) ? null : host);
        this.properties.putString("cgi_path", path);
        return this;
    }

    public TitanTaskWrapper setShortChannelSupport(boolean isSupported) {
        this.properties.putBoolean("short_support", isSupported);
        return this;
    }

    public TitanTaskWrapper setLongChannelSupport(boolean isSupported) {
        this.properties.putBoolean("long_support", isSupported);
        return this;
    }

    public TitanTaskWrapper setMagic(int magic) {
        this.properties.putInt("magic", magic);
        return this;
    }

    /**
     * Subclasses may call this after construction to replace the annotation's cmdID, as the push
     * response task does.
     */
    public TitanTaskWrapper setCmdID(int cmdID) {
        this.properties.putInt("cmd_id", cmdID);
        return this;
    }

    public TitanTaskWrapper setReserve(int reserve) {
        this.properties.putInt("reserve", reserve);
        return this;
    }

    public TitanTaskWrapper setSendOnly(boolean sendOnly) {
        this.properties.putBoolean("send_only", sendOnly);
        return this;
    }

    public TitanTaskWrapper setServerProcessCost(int cost) {
        this.properties.putInt("server_process_cost", cost);
        return this;
    }

    public TitanTaskWrapper setRetryCount(int retryCount) {
        this.properties.putInt("retry_count", retryCount);
        return this;
    }

    /**
     * Not set from the annotation; only an explicit call adds "task_id" to the Bundle.
     */
    public TitanTaskWrapper setTaskId(int id) {
        this.properties.putInt("task_id", id);
        return this;
    }

    public TitanTaskWrapper setNeedAuth(boolean needAuth) {
        this.properties.putBoolean("need_auth", needAuth);
        return this;
    }

    /**
     * @return task properties passed via AIDL
     */
    @Override
    public Bundle getProperties() {
        // Returns the same Bundle object that the setters write to, not a copy, so callers that
        // add keys change the task's properties.
        return properties;
    }
}
