package com.melnodex.tuanzhang.share.bean;

import java.util.List;
import java.util.Map;

/**
 * Answer to GroupForShareRequest.
 */
public class GroupForShareResponse extends ShareApiResponse<GroupForShareResponse.ResultBean> {

    /**
     * The group order and its members.
     */
    public static class ResultBean {
        private Map<String, String> urlQueryVO;

        public Map<String, String> getUrlQueryVO() {
            return urlQueryVO;
        }

        public void setUrlQueryVO(Map<String, String> urlQueryVO) {
            this.urlQueryVO = urlQueryVO;
        }


        private List<MemberBean> memberList;

        private GroupOrderVO groupOrderVO;

        public List<MemberBean> getMemberList() {
            return memberList;
        }

        public void setMemberList(List<MemberBean> memberList) {
            this.memberList = memberList;
        }

        public GroupOrderVO getGroupOrderVO() {
            return groupOrderVO;
        }

        public void setGroupOrderVO(GroupOrderVO groupOrderVO) {
            this.groupOrderVO = groupOrderVO;
        }

        /**
         * One member of the group.
         */
        public static class MemberBean {

            private String avatar;

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }
        }

        /**
         * The group order; expireTime is when it ends.
         */
        public static class GroupOrderVO {

            private long expireTime;

            public long getExpireTime() {
                return expireTime;
            }

            public void setExpireTime(long expireTime) {
                this.expireTime = expireTime;
            }
        }
    }
}
