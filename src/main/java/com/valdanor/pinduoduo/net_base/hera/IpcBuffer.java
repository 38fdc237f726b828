/*
 * Carries a byte array across process boundaries as a Parcelable. Small arrays are sent inline in
 * the parcel, and arrays above a threshold go through an anonymous shared-memory file.
 * writeToParcel picks the path, and writeToSharedMemory creates the shared file and a duplicated
 * descriptor. The Parcel constructor reads the fields back in the same order and calls
 * readFromDescriptor when the flag says shared memory was used. Every write or read failure adds
 * to a process-wide counter that isSharedMemoryEnabled checks, and each outcome is reported to the
 * tracker through reportEvent.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IpcBuffer implements Parcelable {
    private final byte[] bytes;
    private final int length;
    /**
     * Not final because writeToParcel rewrites it on each write to record which path was actually
     * taken; on the receiving side it comes from the parcel's flag byte.
     */
    private boolean useSharedMemory;
    private final String name;
    private final long threshold;
    /**
     * Shared by every instance in the process; each failure path in writeToSharedMemory and
     * readFromDescriptor adds one, and nothing in this class resets it.
     */
    private static final AtomicInteger failCount = new AtomicInteger(0);

    // Shared memory is no longer trusted once it has failed twice
    public static boolean isSharedMemoryEnabled() {
        return failCount.get() < 2;
    }

    public IpcBuffer(String name, byte[] bytes, long threshold) {
        // A null array is accepted and recorded as length 0; writeToParcel then always writes it
        // inline.
        this.length = bytes == null ? 0 : bytes.length;
        this.threshold = threshold;
        this.bytes = bytes;
        // The identity hash is appended so buffers given the same name still get distinct
        // shared-memory file names, for example "feed" becomes "feed_" followed by the hash; with
        // no name the hash alone is used.
        if (name == null || name.isEmpty()) {
            this.name = "" + hashCode();
        } else {
            this.name = name + "_" + hashCode();
        }
        Logger2.info("IPCBuffer", "create:name:" + this.name + " length:" + this.length);
    }

    /**
     * Reads in exactly the order writeToParcel writes: threshold, length, name, flag byte, then
     * either a descriptor or a byte array; changing one side without the other misreads every
     * field after the change.
     */
    protected IpcBuffer(Parcel in) {
        this.threshold = in.readLong();
        this.length = in.readInt();
        this.name = in.readString();
        this.useSharedMemory = in.readByte() != 0;
        if (this.useSharedMemory) {
            // If the descriptor cannot be read, bytes ends up null, so getBytes on the receiver
            // can return null even though length is non-zero.
            this.bytes = readFromDescriptor((ParcelFileDescriptor) in.readParcelable(ParcelFileDescriptor.class.getClassLoader()));
        } else {
            this.bytes = in.createByteArray();
        }
        Logger2.info("IPCBuffer", "Parcel read name:%s, length:%d, isUseSharedMemory:%s", this.name, Integer.valueOf(this.length), Boolean.valueOf(this.useSharedMemory));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelFileDescriptor parcelFileDescriptor;
        dest.writeLong(this.threshold);
        dest.writeInt(this.length);
        dest.writeString(this.name);
        // A negative threshold turns shared memory off; otherwise only buffers longer than the
        // threshold use it, e.g. with threshold 1024 a 1024-byte buffer goes inline and a
        // 1025-byte buffer goes to shared memory.
        if (this.threshold < 0 || this.length <= this.threshold || this.bytes == null) {
            parcelFileDescriptor = null;
            this.useSharedMemory = false;
        } else {
            parcelFileDescriptor = writeToSharedMemory(this.bytes, this.name, this.bytes.length);
            // If creating the shared file fails, the flag falls back to false and the same bytes
            // are written inline below, so the receiver still gets the data.
            this.useSharedMemory = parcelFileDescriptor != null;
        }
        // The Parcel constructor checks this byte to choose between readParcelable and
        // createByteArray.
        dest.writeByte(this.useSharedMemory ? (byte) 1 : 0);
        if (this.useSharedMemory) {
            dest.writeParcelable(parcelFileDescriptor, flags);
            // This side's copy of the descriptor is closed right after it is written into the
            // parcel.
            closeDescriptor(parcelFileDescriptor);
        } else {
            dest.writeByteArray(this.bytes);
        }
        Logger2.info("IPCBuffer", "Parcel write name:%s, length:%d, isUseSharedMemory:%s", this.name, Integer.valueOf(this.length), Boolean.valueOf(this.useSharedMemory));
    }

    /**
     * Close failures are turned into an error record rather than thrown to the caller.
     */
    private void closeDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (Throwable e) {
                TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30097).addErrorCode(101).addErrorMessage("parcelFileDescriptor finalize close error:" + e.getMessage()).build());
            }
        }
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    /**
     * Copies the whole array into a MemoryFile of the array's size and returns a duplicate of its
     * descriptor for the parcel. It returns null after logging, counting the failure and reporting
     * write_fail if the descriptor is missing or any step throws.
     */
    private ParcelFileDescriptor writeToSharedMemory(byte[] bytes, String name, int length) {
        try {
            MemoryFile tempFile = new MemoryFile(name, length);
            // MemoryFile#getFileDescriptor is hidden, so it is reached by reflection
            FileDescriptor fd = (FileDescriptor) MemoryFile.class.getDeclaredMethod("getFileDescriptor", new Class[0]).invoke(tempFile, new Object[0]);
            if (fd == null) {
                Logger2.error("IPCBuffer", "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                failCount.incrementAndGet();
                reportEvent("write_fail", this.threshold, name, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                return null;
            }
            tempFile.writeBytes(bytes, 0, 0, bytes.length);
            // This duplicate is what gets parcelled and then closed by closeDescriptor.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.dup(fd);
            reportEvent("write_succ", this.threshold, name, "write success");
            return parcelFileDescriptor;
        } catch (Exception e) {
            String msg = "createParcelFileDescriptor e:" + e;
            Logger2.error("IPCBuffer", msg);
            failCount.incrementAndGet();
            reportEvent("write_fail", this.threshold, name, msg);
            return null;
        }
    }

    /**
     * Reads back exactly length bytes from the received descriptor. Any other outcome (a null
     * descriptor, a short read or an exception) counts a failure, reports read_fail plus an error
     * record, and returns null.
     */
    private byte[] readFromDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            String msg = "read name:" + this.name + " parcelFileDescriptor is null, return null.";
            Logger2.info("IPCBuffer", msg);
            reportEvent("read_fail", this.threshold, this.name, msg);
            failCount.incrementAndGet();
            TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30097).addErrorCode(101).addErrorMessage(msg).build());
            return null;
        }
        // AutoCloseInputStream closes the descriptor when the stream is closed, which the finally
        // block does on every path.
        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        byte[] bytes = new byte[this.length];
        try {
            // Only one read call is made, and success requires it to return exactly length; e.g.
            // getting 3000 of 4096 bytes is treated as a failure.
            int byteReads = inputStream.read(bytes);
            if (byteReads == this.length) {
                reportEvent("read_succ", this.threshold, this.name, "read success");
                return bytes;
            }
            String msg = "read failed: length(" + byteReads + ") not equals bytes length(" + this.length + ")";
            Logger2.error("IPCBuffer", msg);
            reportEvent("read_fail", this.threshold, this.name, msg);
            failCount.incrementAndGet();
            TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30097).addErrorCode(101).addErrorMessage(msg).build());
        } catch (Exception e) {
            String msg = "read failed: error:" + e;
            Logger2.error("IPCBuffer", msg);
            reportEvent("read_fail", this.threshold, this.name, msg);
            failCount.incrementAndGet();
            TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30097).addErrorCode(101).addErrorMessage(msg).build());
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception closeException) {
                Logger2.warn("IPCBuffer", "parcelFileDescriptor close error:%s", closeException);
            }
        }
        return null;
    }

    /**
     * Sends one custom tracker record. Its tag holds the event name (write_succ, write_fail,
     * read_succ or read_fail in this class), and its extras hold the threshold as text, the
     * message and the buffer name.
     */
    public static void reportEvent(String event, long threshold, String name, String msg) {
        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("event", event);
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("threshold", "" + threshold);
        extraMap.put("msg", msg);
        extraMap.put("name", name);
        CustomReportParams customReportParams = new CustomReportParams.CustomReportParamsBuilder().setId(90354L).setTags(tagMap).setExtras(extraMap).build();
        TrackerManager.createSink().recordCustom(customReportParams);
    }

    @Override
    public String toString() {
        // Prints the full byte array, so the output grows with the buffer size.
        return "IPCBuffer{bytes=" + Arrays.toString(this.bytes) + ", bytesLength=" + this.length + ", isUseSharedMemory=" + this.useSharedMemory + ", name='" + this.name + "', threshold=" + this.threshold + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; createFromParcel hands the parcel to the protected constructor,
     * which may trigger the shared-memory read.
     */
    public static final Parcelable.Creator<IpcBuffer> CREATOR = new Parcelable.Creator<IpcBuffer>() {
        @Override
        public IpcBuffer createFromParcel(Parcel in) {
            return new IpcBuffer(in);
        }

        @Override
        public IpcBuffer[] newArray(int size) {
            return new IpcBuffer[size];
        }
    };
}
