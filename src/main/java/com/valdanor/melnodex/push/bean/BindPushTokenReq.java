/*
 * Holds the request body for reporting push tokens. A BindPushTokenReq wraps one
 * UserTraceInfoBean, which carries app, install and device details plus a list of ChannelInfosBean
 * entries, one per push channel token. All three are plain Serializable beans with getters and
 * setters and no validation. Every field starts at null or 0 until it is set, and callers build
 * the whole tree themselves.
 */
package com.valdanor.melnodex.push.bean;

import java.io.Serializable;
import java.util.List;

// 上报token请求对象
public class BindPushTokenReq implements Serializable {

    /**
     * Single nested record; it stays null until setUser_trace_info is called, and nothing here
     * creates it on demand.
     */
    private UserTraceInfoBean user_trace_info;

    public UserTraceInfoBean getUser_trace_info() {
        return user_trace_info;
    }

    public void setUser_trace_info(UserTraceInfoBean user_trace_info) {
        this.user_trace_info = user_trace_info;
    }

    /**
     * Flat set of app, install and device fields plus the channel list; no field is checked, so a
     * missing string stays null and a missing number stays 0.
     */
    public static class UserTraceInfoBean implements Serializable {
        private String app_version;
        /**
         * Stored as an int rather than a boolean, so any int is accepted; no range is enforced
         * here, and the same holds for is_push_enabled and app_type.
         */
        private int float_window;
        private String install_id;
        private int is_push_enabled;
        private String pdd_id;
        private String platform;
        private int app_type;
        /**
         * An int, so it holds values only up to Integer.MAX_VALUE; nothing here converts or
         * validates the time it is set to.
         */
        private int record_time;
        private long uid;
        private String device_model;
        /**
         * Kept as the exact List given to setChannel_infos, and getChannel_infos hands back that
         * same reference, so a change made through either side shows in both.
         */
        private List<ChannelInfosBean> channel_infos;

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

        @Override
        public String toString() {
            // Lists every field except device_model, and prints channel_infos through the list's
            // own toString, which calls ChannelInfosBean.toString for each entry.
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
         * One push channel registration: the token, its channel type, and the device id and model
         * it belongs to.
         */
        public static class ChannelInfosBean implements Serializable {

            /**
             * Fills all four fields in one call; the arguments are stored as given, with no null
             * check.
             */
            public ChannelInfosBean(String channel_token, String channel_type, String device_id, String model) {
                this.channel_token = channel_token;
                this.channel_type = channel_type;
                this.device_id = device_id;
                this.model = model;
            }

            /**
             * Leaves every field null so the entry can be filled through its setters.
             */
            public ChannelInfosBean() {

            }

            private String channel_token;
            private String channel_type;
            private String device_id;
            private String model;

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
                // Quotes each string field, so a null field prints as 'null' inside the quotes.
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
