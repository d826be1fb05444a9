package com.garviren.tencenttrtcliveroom.model;

/**
 * TRTCLiveRoomDelegate 事件回调
 */

public interface TRTCLiveRoomDelegate {

    void onError(int errorCode, String errorMsg);

    void onWarning(int warningCode, String warningMsg);

    /**
     * The owner changed the room's stream or status.
     */
    void onRoomInfoChange(TRTCLiveRoomDef.TRTCLiveRoomInfo roomInfo);

    /**
     * Receives the group id, which is the room id as text. Local room state is already cleared.
     */
    void onRoomDestroy(String roomId);

    /**
     * An anchor is seen in the room: the owner, a co-anchor or the other owner of a PK.
     */
    void onAnchorEnter(String userId);

    /**
     * Also sent when the PK peer leaves, which ends the PK.
     */
    void onAnchorExit(String userId);

    void onAudienceEnter(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    void onAudienceExit(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    /**
     * To the owner: a member asks to co-anchor. timeout is in ms.
     */
    void onRequestJoinAnchor(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, String reason, int timeout);

    /**
     * To a co-anchor removed by the owner. It is called just before publishing stops.
     */
    void onKickoutJoinAnchor();

    /**
     * To an owner: another room's owner asks for a PK. timeout is in ms.
     */
    void onRequestRoomPK(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, int timeout);

    /**
     * The other owner quit the PK. The TRTC connection is not closed here.
     */
    void onQuitRoomPK();

    void onRecvRoomTextMsg(String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    void onRecvRoomCustomMsg(String command, String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    void onDebugLog(String log);
}
