/*
 * Moves a byte array across processes as a Parcelable. writeToParcel writes the bytes inline, or,
 * when the length exceeds a non-negative threshold, through a MemoryFile whose duplicated
 * descriptor is parceled instead. The Parcel constructor reads the fields back in the same order
 * and takes the bytes either inline or from the descriptor. Read failures raise a process-wide
 * counter that isHealthy checks. recordSend and recordReceived keep "pid|flag" entries under each
 * buffer name, and report turns send, receive and read/write outcomes into events.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.a.b.c_2;
import com.valdanor.a.c.a_2;
import com.valdanor.a.c.b_2;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IPCBuffer implements Parcelable {

    /**
     * Reads must follow writeToParcel's order exactly: threshold, length, name, flag byte, then
     * either a descriptor or an array. When the shared-memory read fails, bytes becomes null while
     * bytesLength still holds the sender's length.
     */
    protected IPCBuffer(Parcel in) {
        threshold = in.readLong();
        bytesLength = in.readInt();
        name = in.readString();
        isUseSharedMemory = in.readByte() != 0;

        // The writer sets this flag only after its shared-memory write succeeded, so the
        // descriptor is present only in that case.
        if (isUseSharedMemory) {
            ParcelFileDescriptor parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            bytes = readFromSharedMemory(parcelFileDescriptor);
        } else {
            bytes = in.createByteArray();
        }
        com.valdanor.a.d.b_2.c(TAG, "Parcel read name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    /**
     * Static, so the sweep of older entries in recordSend runs once per process lifetime.
     */
    private static final AtomicBoolean firstSend = new AtomicBoolean(false);
    public static final String TAG = "IPCBuffer";

    public static final String EVENT_SEND = "send";
    public static final String EVENT_RECEIVED = "received";
    public static final String EVENT_WRITE_SUCCESS = "write_succ";
    public static final String EVENT_WRITE_FAIL = "write_fail";
    public static final String EVENT_READ_SUCCESS = "read_succ";
    public static final String EVENT_READ_FAIL = "read_fail";
    private static final a_2.a_3 mKV = b_2.a().createKV(TAG, true);

    /**
     * ipc buffer 配置阈值
     */
    public static long THRESHOLD = -1;
    /**
     * 读取失败次数,大于等于2时 isHealthy 返回 false.
     */
    private static final AtomicInteger READ_ERROR_COUNT = new AtomicInteger(0);

    /**
     * Copied from the creator and travels with the parcel; a negative value keeps every write
     * inline.
     */
    private final long threshold;
    /**
     * bytes 长度
     */
    private final int bytesLength;
    /**
     * 名字，用于标识共享内存
     */
    private final String name;
    /**
     * 是否使用了内存共享
     */
    private boolean isUseSharedMemory;
    /**
     * May be null, in which case bytesLength is 0 and the data always goes inline.
     */
    private final byte[] bytes;

    /**
     * The counter is private and is only ever incremented, so after two failed shared-memory reads
     * this stays false for the rest of the process.
     */
    public static boolean isHealthy() {
        //读失败达到2次即不健康
        return READ_ERROR_COUNT.get() < 2;
    }

    private static final AtomicBoolean isIPCBufferConfigInit = new AtomicBoolean(false);

    /**
     * compareAndSet makes the config read and listener registration happen once. Later calls just
     * return THRESHOLD, which the listener may have changed since. For example, a config value of
     * "10240" gives 10240, and "abc" gives -1.
     */
    public static long getIPCBufferThresholdValue() {
        if (isIPCBufferConfigInit.compareAndSet(false, true)) {
            String value = c_2.a().getConfiguration("titan.ipcbuffer", "-1");
            com.valdanor.a.d.b_2.c(TAG, "init ipc buffer config:" + value);

            THRESHOLD = parseLong(value, -1);
            c_2.a().registerListener("titan.ipcbuffer", (key, oldValue, newValue) -> {
                if (!TextUtils.equals(oldValue, newValue)) {
                    // Passing the current THRESHOLD as the default means an empty or unparsable
                    // new value leaves the threshold unchanged.
                    THRESHOLD = parseLong(newValue, THRESHOLD);
                    com.valdanor.a.d.b_2.c(TAG, "update ipc buffer config:%d", THRESHOLD);
                }
            });
        }
        return THRESHOLD;
    }

    /**
     * Falls back to defValue on empty or invalid input; for example, parseLong("", 5) and
     * parseLong("x", 5) both return 5.
     */
    private static long parseLong(String value, long defValue) {
        long result = defValue;
        try {
            if (!TextUtils.isEmpty(value)) {
                result = Long.parseLong(value);
            }
        } catch (Exception e) {
            PLog.i(TAG, "parseLong error:%s", e.getMessage());
        }
        return result;
    }

    /**
     * Nothing is written to shared memory here; that happens only when the instance is parceled.
     * The name doubles as the MemoryFile name and as the key for send/receive records.
     */
    public IPCBuffer(String namePrefix, byte[] bytes, long threshold) {
        this.bytesLength = bytes == null ? 0 : bytes.length;
        this.threshold = threshold;
        this.bytes = bytes;

        if (namePrefix == null || namePrefix.isEmpty()) {
            // With no prefix, only the hash is used; with the prefix "push" and a hash of 12345,
            // the name would be "push_12345".
            this.name = "" + hashCode();
        } else {
            this.name = namePrefix + "_" + hashCode();
        }
        com.valdanor.a.d.b_2.c(TAG, "create:name:" + this.name + " length:" + bytesLength);
    }

    public static final Creator<IPCBuffer> CREATOR = new Creator<IPCBuffer>() {
        @Override
        public IPCBuffer createFromParcel(Parcel in) {
            return new IPCBuffer(in);
        }

        @Override
        public IPCBuffer[] newArray(int size) {
            return new IPCBuffer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor depends on.
        dest.writeLong(threshold);
        dest.writeInt(bytesLength);
        dest.writeString(name);

        ParcelFileDescriptor parcelFileDescriptor = null;
        // 大于配置阈值时使用共享内存
        if (threshold >= 0 && bytesLength > threshold && bytes != null) {
            parcelFileDescriptor = writeToSharedMemory(this.bytes, name, bytes.length);
            // A null descriptor clears the flag, so a failed shared-memory write falls back to the
            // inline array and the receiver still gets the data.
            isUseSharedMemory = parcelFileDescriptor != null;
        } else {
            isUseSharedMemory = false;
        }
        // 写入是否使用共享内存
        dest.writeByte((byte) (isUseSharedMemory ? 1 : 0));
        if (isUseSharedMemory) {
            dest.writeParcelable(parcelFileDescriptor, flags);
            // This local descriptor is closed once it has been written into the parcel; a close
            // error is reported instead of thrown.
            tryCloseFileDescriptor(parcelFileDescriptor);
        } else {
            dest.writeByteArray(this.bytes);
        }
        com.valdanor.a.d.b_2.c(TAG, "Parcel write name:%s, length:%d, isUseSharedMemory:%s", name, bytesLength, isUseSharedMemory);
    }

    private void tryCloseFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        try {
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        }catch (Throwable e){
            com.valdanor.a.e.a_2.c().a(new com.valdanor.a.e.a.a.a.c_2.a_2()
                    .b(30097)
                    .a(101)
                    .c("parcelFileDescriptor finalize close error:" + e.getMessage())
                    .a());
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The region is sized to the content length. getFileDescriptor is reached by reflection
     * because it is not in the public SDK. Every failure returns null, which writeToParcel treats
     * as a fallback to inline bytes.
     */
    private ParcelFileDescriptor writeToSharedMemory(byte[] contents, String name, int contentLength) {
        try {
            // 使用 MemoryFile 创建共享内存区域
            MemoryFile memoryFile = new MemoryFile(name, contentLength);

            Method m = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fd = (FileDescriptor) m.invoke(memoryFile);
            if (fd == null) {
                String e="reflect method 'getFileDescriptor' error, fileDescriptor is null.";
                com.valdanor.a.d.b_2.e(TAG, e);
                report(EVENT_WRITE_FAIL,threshold,name,e);
                return null;
            }

            memoryFile.writeBytes(contents, 0, 0, contents.length);
            // A duplicate is returned so the parceled descriptor is independent of the
            // MemoryFile's own.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.dup(fd);
            report(EVENT_WRITE_SUCCESS, threshold, name, "write success");
            return parcelFileDescriptor;
        } catch (Exception e) {
            String msg = "createParcelFileDescriptor e:" + e;
            com.valdanor.a.d.b_2.e(TAG, msg);
            report(EVENT_WRITE_FAIL, threshold, name, msg);
        }
        return null;
    }

    /**
     * Every failure path reports read_fail, increments READ_ERROR_COUNT and returns null. Success
     * needs a single read to return exactly bytesLength bytes, so a read that returns 4096 of 5000
     * bytes counts as a failure.
     */
    private byte[] readFromSharedMemory(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            String msg = "read name:" + name + " parcelFileDescriptor is null, return null.";
            com.valdanor.a.d.b_2.c(TAG, msg);
            report(EVENT_READ_FAIL, threshold, name, msg);

            READ_ERROR_COUNT.incrementAndGet();

            com.valdanor.a.e.a_2.c().a(new com.valdanor.a.e.a.a.a.c_2.a_2()
                    .b(30097)
                    .a(101)
                    .c(msg)
                    .a());
            return null;
        }

        // Closing this stream in the finally block also closes the received descriptor.
        ParcelFileDescriptor.AutoCloseInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        // 创建一个字节数组来存储读取的数据
        byte[] buffer = new byte[bytesLength];
        int bytesRead = 0;

        try {
            // 读取数据到字节数组中
            bytesRead = fis.read(buffer);

            if (bytesRead == bytesLength) {
                // 成功读取到完整的字节数据
                report(EVENT_READ_SUCCESS, threshold, name, "read success");
                return buffer;
            } else {
                String msg = "read failed: length(" + bytesRead + ") not equals bytes length(" + bytesLength + ")";
                com.valdanor.a.d.b_2.e(TAG, msg);
                report(EVENT_READ_FAIL, threshold, name, msg);

                READ_ERROR_COUNT.incrementAndGet();

                com.valdanor.a.e.a_2.c().a(new com.valdanor.a.e.a.a.a.c_2.a_2()
                        .b(30097)
                        .a(101)
                        .c(msg)
                        .a());
            }
        } catch (Exception e) {
            String msg = "read failed: error:" + e;
            com.valdanor.a.d.b_2.e(TAG, msg);
            report(EVENT_READ_FAIL, threshold, name, msg);

            READ_ERROR_COUNT.incrementAndGet();

            com.valdanor.a.e.a_2.c().a(new com.valdanor.a.e.a.a.a.c_2.a_2()
                    .b(30097)
                    .a(101)
                    .c(msg)
                    .a());
            return null;
        } finally {
            // 关闭输入流和文件描述符
            try {
                fis.close();
            } catch (Exception e) {
                com.valdanor.a.d.b_2.e(TAG, "parcelFileDescriptor close error.");
            }
        }

        // 读取长度不符时返回null
        return null;
    }

    /**
     * On the first call in a process, each stored value is checked. Empty values are passed to
     * mKV.a(key). Values whose pid equals this process are skipped. Other values are reported as a
     * send event and then passed to mKV.a(key). The current name is then stored as "pid|flag".
     */
    public static void recordSend(String name, boolean useIPCBuffer) {

        if (firstSend.compareAndSet(false, true)) {
            try {
                String[] keys = mKV.a();
                if (keys != null) {
                    int currentProcessId = android.os.Process.myPid();
                    for (String key : keys) {
                        String value = mKV.b(key, "");
                        if (TextUtils.isEmpty(value)) {
                            mKV.a(key);
                        } else {
                            String[] values = value.split("\\|");
                            boolean useIPCbuffer = false;
                            // A value not in two-part form is still reported, with the flag false.
                            if (values.length == 2) {
                                // For "1234|true", pid 1234 in this process is skipped and any
                                // other pid is reported with true. A non-numeric pid throws, and
                                // the catch below ends the rest of the sweep.
                                int processId = Integer.parseInt(values[0]);
                                if (processId == currentProcessId) {
                                    continue;
                                }
                                useIPCbuffer = Boolean.parseBoolean(values[1]);
                            }
                            report(EVENT_SEND, 0, key, "send", useIPCbuffer);
                            mKV.a(key);
                            PLog.i(TAG, "report send:%s", key);
                        }
                    }
                } else {
                    PLog.i(TAG, "all keys is null.");
                }
            } catch (Exception e) {
                PLog.i(TAG, "recordSend error:%s", e.getMessage());
            }
        }

        // For example, "4321|false" is stored for this name.
        mKV.a(name, android.os.Process.myPid() + "|" + useIPCBuffer);
        PLog.i(TAG, "recordSend:%s useIPCBuffer:%b", name, useIPCBuffer);
    }

    public static void recordReceived(String name, boolean useIPCBuffer) {
        // A received event is reported only when this lookup returns something other than -1.
        if (mKV.a(name, -1) != -1) {
            report(EVENT_RECEIVED, 0, name, "received", useIPCBuffer);
            mKV.a(name);
        }
        PLog.i(TAG, "recordReceived:%s useIPCBuffer:%b", name, useIPCBuffer);
    }

    /**
     * Read and write outcomes go through this overload, which always marks the event as using the
     * IPC buffer.
     */
    public static void report(String event, long threshold, String name, String msg) {
        report(event, threshold, name, msg, true);

    }

    /**
     * Only the event name goes into tags; the threshold, message, name and flag are all
     * stringified into fields. Send and receive events pass a threshold of 0.
     */
    public static void report(String event, long threshold, String name, String msg, boolean useIPCbuffer) {

        Map<String, String> tags = new HashMap<>();
        tags.put("event", event);

        Map<String, String> fields = new HashMap<>();
        fields.put("threshold", threshold + "");
        fields.put("msg", msg);
        fields.put("name", name);
        fields.put("ipcbuffer", useIPCbuffer + "");

        com.valdanor.a.e.a.a.a.b_2 data = new com.valdanor.a.e.a.a.a.b_2.a_2()
                .a(90354L)
                .a(tags)
                .b(fields)
                .b();
        com.valdanor.a.e.a_2.c().a(data);
    }

    @Override public String toString() {
        // Arrays.toString prints every byte, so the length of this string grows with the payload.
        return "IPCBuffer{" + "bytes=" + Arrays.toString(bytes) + ", bytesLength=" + bytesLength + ", isUseSharedMemory="
                + isUseSharedMemory + ", name='" + name + '\'' + ", threshold=" + threshold + '}';
    }
}
