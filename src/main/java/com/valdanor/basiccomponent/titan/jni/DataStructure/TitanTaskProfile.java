/*
 * Records one network task as public fields mapped by Gson. It holds the task id, cgi string,
 * command id, start and end times, channel choice, error type and code, several int status fields,
 * a set of titan* cost timings and a retry count. It also holds a list of connection attempts,
 * each a TitanTransferProfile. Each field keeps its Java default when its key is missing, so
 * historyNetLinkers can be null rather than empty.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TitanTaskProfile {

    @SerializedName("taskId")
    public int                             taskId;
    @SerializedName("cgi")
    public String                          cgi;
    @SerializedName("cmdId")
    public int                             cmdId;
    @SerializedName("startTaskTime")
    public long                            startTaskTime;
    @SerializedName("endTaskTime")
    public long                            endTaskTime;
    @SerializedName("channelSelect")
    public int                             channelSelect;
    @SerializedName("errType")
    public int                             errType;
    @SerializedName("errCode")
    public int                             errCode;
    @SerializedName("newProto")
    public int                             newProto;
    @SerializedName("titanReuseConnect")
    public int                             titanReuseConnect;
    @SerializedName("dyntimeStatus")
    public int                             dyntimeStatus;
    /**
     * Each titan*Cost field is a long taken as given; nothing here checks that they add up to
     * titanTotalCost or relates them to startTaskTime and endTaskTime.
     */
    @SerializedName("titanNetqueueCost")
    public long                            titanNetqueueCost;
    @SerializedName("titanNet2titanCost")
    public long                            titanNet2titanCost;
    @SerializedName("titanNetsendCost")
    public long                            titanNetsendCost;
    @SerializedName("titanNetrecvCost")
    public long                            titanNetrecvCost;
    @SerializedName("titanTaskqueueCost")
    public long                            titanTaskqueueCost;
    @SerializedName("titanTaskStartTime")
    public long                            titanTaskStartTime;
    @SerializedName("titanApp2titanCost")
    public long                            titanApp2titanCost;
    @SerializedName("titanBuf2respCost")
    public long                            titanBuf2respCost;
    @SerializedName("titanOntaskendCost")
    public long                            titanOntaskendCost;
    @SerializedName("titanReq2bufCost")
    public long                            titanReq2bufCost;
    @SerializedName("titanTransferCost")
    public long                            titanTransferCost;
    @SerializedName("titanTotalCost")
    public long                            titanTotalCost;
    @SerializedName("titanRetryCount")
    public int                             titanRetryCount;
    /**
     * Holds one entry per connection attempt, in the order of the JSON array, and is null when the
     * key is absent.
     */
    @SerializedName("historyNetLinkers")
    public ArrayList<TitanTransferProfile> historyNetLinkers;


    /**
     * Holds one attempt's address, sizes, timestamps and error codes; being final, it cannot be
     * subclassed.
     */
    public static final class TitanTransferProfile {
        @SerializedName("host")
        public String        host;
        @SerializedName("ip")
        public String        ip;
        @SerializedName("port")
        public int           port;
        @SerializedName("ipType")
        public int           ipType;
        @SerializedName("tryIPCount")
        public int           tryIPCount;
        @SerializedName("sendSize")
        public long          sendSize;
        /**
         * The JSON key receiveSize maps to the field recSize, so renaming the field keeps parsing
         * intact, but changing the annotation stops this value from being read.
         */
        @SerializedName("receiveSize")
        public long          recSize;
        @SerializedName("startTime")
        public long          startTime;
        @SerializedName("connTime")
        public long          connTime;
        @SerializedName("dnsTime")
        public long          dnsTime;
        @SerializedName("dnsEndTime")
        public long          dnsEndTime;
        @SerializedName("firstPkgTime")
        public long          firstPkgTime;
        @SerializedName("disconnErrType")
        public int           disconnErrType;
        @SerializedName("disconnErrCode")
        public int           disconnErrCode;
        /**
         * connErrCode is a long while disconnErrCode is an int, and disconnTime is an int unlike
         * the other long times, so a JSON value beyond 32 bits in those int fields makes Gson
         * reject it.
         */
        @SerializedName("connErrCode")
        public long          connErrCode;
        @SerializedName("disconnTime")
        public int           disconnTime;
    }

}
