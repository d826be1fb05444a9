/*
 * Groups the callback interfaces that asynchronous room operations use to report an error code and
 * message, with a user or room list added for the query results.
 */
package com.garviren.tencenttrtcliveroom.model;

import java.util.List;

/**
 * TRTCLiveRoomCallback 回调定义
 */

public class TRTCLiveRoomCallback {

    /**
     * 用户列表回调
     */
    public interface UserListCallback {
        /**
         * userMemberList 用户信息列表
         */
        void onCallback(int errorCode, String errorMessage, List<TRTCLiveRoomDef.TRTCLiveUserInfo> userMemberList);
    }

    public interface RoomInfoCallback {
        /**
         * roomInfoList 直播间房间列表
         */
        void onCallback(int errorCode, String errorMessage, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> roomInfoList);
    }

    /**
     * Carries no payload, only the error code and message.
     */
    public interface ActionCallback {
        /**
         * 通用操作回调
         */
        void onCallback(int errorCode, String errorMessage);
    }
}
