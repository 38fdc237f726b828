/*
 * Serializable request data for binding push tokens. The outer object holds one UserTraceInfoBean,
 * which carries app, device and user details plus a list of ChannelInfosBean entries, one per push
 * channel, each with its token, type, device id and model. All three classes are plain holders
 * with getters and setters; nothing is validated or copied, so callers keep ownership of the
 * values they set. Java serialization of the request walks from the outer object through the trace
 * info into every channel entry, so each nested class implements Serializable too.
 */
package com.melnodex.tuanzhang.push.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a single UserTraceInfoBean. A new request has it null until setUser_trace_info is called,
 * and the getter returns the same reference that was stored.
 */
public class BindPushTokenReq implements Serializable{
    private UserTraceInfoBean user_trace_info;

    public UserTraceInfoBean getUser_trace_info() {
        return user_trace_info;
    }

    public void setUser_trace_info(UserTraceInfoBean user_trace_info) {
        this.user_trace_info = user_trace_info;
    }

    /**
     * The primitive fields float_window, is_push_enabled, app_type, record_time and uid default to
     * 0 when never set, so an unset value reads the same as an explicit 0. The String fields and
     * channel_infos default to null instead.
     */
    public static class UserTraceInfoBean implements Serializable{
        private String app_version; //app版本号
        private int float_window;   //是否有悬浮窗权限
        private String install_id;  //安装Id
        private int is_push_enabled; //是否允许通知
        private String pdd_id;
        private String platform;     //平台
        private int app_type;        //应用类型
        private int record_time;     //埋点时间

        private long uid;            //用户uid
        /**
         * The setter keeps the caller's list by reference, so later changes to that list show
         * through here and in toString. The list object must itself be serializable for the
         * request to serialize.
         */
        private List<ChannelInfosBean> channel_infos;  //各通道详细信息

        private String device_model;        //设备型号

        public String getApp_version() {
            return app_version;
        }

        public void setApp_version(String app_version) {
            this.app_version = app_version;
        }

        public int getFloat_window() {
            return float_window;
        }

        public void setFloat_window(int float_window) {
            this.float_window = float_window;
        }

        public String getInstall_id() {
            return install_id;
        }

        public void setInstall_id(String install_id) {
            this.install_id = install_id;
        }

        public int getIs_push_enabled() {
            return is_push_enabled;
        }

        public void setIs_push_enabled(int is_push_enabled) {
            this.is_push_enabled = is_push_enabled;
        }

        public String getPdd_id() {
            return pdd_id;
        }

        public void setPdd_id(String pdd_id) {
            this.pdd_id = pdd_id;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public int getApp_type() {
            return app_type;
        }

        public void setApp_type(int app_type) {
            this.app_type = app_type;
        }

        public int getRecord_time() {
            return record_time;
        }

        public void setRecord_time(int record_time) {
            this.record_time = record_time;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public List<ChannelInfosBean> getChannel_infos() {
            return channel_infos;
        }

        public void setChannel_infos(List<ChannelInfosBean> channel_infos) {
            this.channel_infos = channel_infos;
        }

        public String getDevice_model() {
            return device_model;
        }

        public void setDevice_model(String device_model) {
            this.device_model = device_model;
        }

        /**
         * Channel entries print through the list's own toString, which calls
         * ChannelInfosBean.toString on each element; a null list prints as null.
         */
        @Override
        public String toString() {
            return "UserTraceInfoBean{" +
                    "app_version='" + app_version + '\'' +
                    ", float_window=" + float_window +
                    ", install_id='" + install_id + '\'' +
                    ", is_push_enabled=" + is_push_enabled +
                    ", pdd_id='" + pdd_id + '\'' +
                    ", platform='" + platform + '\'' +
                    ", app_type=" + app_type +
                    ", record_time=" + record_time +
                    ", uid=" + uid +
                    ", channel_infos=" + channel_infos +
                    '}';
        }

        /**
         * One push channel entry. It is reached through channel_infos when the outer request is
         * serialized, which is why it must stay Serializable.
         */
        public static class ChannelInfosBean implements Serializable{
            private String channel_token;       //通道token
            private String channel_type;        //通道类型
            private String device_id;           //设备id
            private String model;

            /**
             * Leaves all four fields null, for callers that fill the entry through the setters.
             */
            public ChannelInfosBean() {
            }

            /**
             * Assigns the arguments in declaration order. All four are Strings, so passing them in
             * another order compiles and silently swaps the values.
             */
            public ChannelInfosBean(String channel_token, String channel_type, String device_id, String model) {
                this.channel_token = channel_token;
                this.channel_type = channel_type;
                this.device_id = device_id;
                this.model = model;
            }

            public String getChannel_token() {
                return channel_token;
            }

            public void setChannel_token(String channel_token) {
                this.channel_token = channel_token;
            }

            public String getChannel_type() {
                return channel_type;
            }

            public void setChannel_type(String channel_type) {
                this.channel_type = channel_type;
            }

            public String getDevice_id() {
                return device_id;
            }

            public void setDevice_id(String device_id) {
                this.device_id = device_id;
            }

            public String getModel() {
                return model;
            }

            public void setModel(String model) {
                this.model = model;
            }

            @Override
            public String toString() {
                return "ChannelInfosBean{" +
                        "channel_token='" + channel_token + '\'' +
                        ", channel_type='" + channel_type + '\'' +
                        ", device_id='" + device_id + '\'' +
                        ", model='" + model + '\'' +
                        '}';
            }
        }
    }
}
