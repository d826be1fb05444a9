package com.garviren.tencenttrtcliveroom.model;

/**
 * TRTCLiveRoomDef 数据定义
 */

public class TRTCLiveRoomDef {

    /**
     * Room status: the owner is not publishing.
     */
    public static final int ROOM_STATUS_NONE = 0;
    /**
     * Room status: the owner publishes alone.
     */
    public static final int ROOM_STATUS_SINGLE = 1;
    /**
     * Room status: a member of the room co-anchors with the owner.
     */
    public static final int ROOM_STATUS_LINK_MIC = 2;
    /**
     * Room status: the room is in a PK with another room.
     */
    public static final int ROOM_STATUS_PK = 3;

    /**
     * 登录配置
     */
    public static class TRTCLiveRoomConfig {
        /**
         * Takes effect only together with a non-empty cdnPlayDomain.
         */
        public boolean useCDNFirst;
        /**
         * The stream id is joined to it with a slash, with .flv appended.
         */
        public String  cdnPlayDomain;

        public TRTCLiveRoomConfig(boolean useCDNFirst, String cdnPlayDomain) {
            this.useCDNFirst = useCDNFirst;
            this.cdnPlayDomain = cdnPlayDomain;
        }
    }

    /**
     * 创建房间参数
     */
    public static class TRTCCreateRoomParam {
        public String roomName;
        public String coverUrl;
    }

    /**
     * 房间信息
     */
    public static class TRTCLiveRoomInfo {
        /**
         * Also the IM group id, written as decimal text.
         */
        public int    roomId;
        public String roomName;
        public String coverUrl;
        public String ownerId;
        /**
         * Null when the owner is not among the members or the member list could not be read.
         */
        public String ownerName;
        /**
         * The owner's published stream id, or its CDN address when the login config asks for it.
         */
        public String streamUrl;
        public int    memberCount;
        /**
         * One of the ROOM_STATUS values, and NONE when the owner has not written one.
         */
        public int    roomStatus;
    }

    /**
     * 用户信息
     */
    public static class TRTCLiveUserInfo {
        public String userId;
        public String userName;
        public String userAvatar;
    }
}
