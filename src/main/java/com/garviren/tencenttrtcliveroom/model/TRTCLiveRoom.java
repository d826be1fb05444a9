/*
 * Wraps a TRTC cloud for media and an IM manager for rooms, members and messages into one
 * live-room model, driven from its public methods and from the listeners the constructor installs.
 * Creating or entering a room sets mGroupId, mOwnerId and mAnchor, and leaveRoom resets them with
 * the anchor set, profiles and PK peer; the group listeners drop events for any group other than
 * mGroupId. Co-anchor and PK requests travel as C2C JSON signals: request() stores a pending
 * Request under the asked user and arms its timeout on the main-thread handler, and onSignal
 * settles it when the answer arrives. Only the owner republishes stream id and status as group
 * attributes whenever its anchors, PK peer or stream change.
 */
package com.garviren.tencenttrtcliveroom.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * TRTCLiveRoom 直播间
 * <p>
 * Media, and who is an anchor, go through TRTC. Login, profiles, rooms (IM groups whose id is the
 * room id as a string), members, messages and the signalling between two users (C2C custom
 * messages holding a small JSON) go through IM. The owner keeps the room's stream id and status in
 * the group's attributes.
 */
public class TRTCLiveRoom {

    /**
     * How long a co-anchor or PK request waits for its answer, in ms; the receiver is told the same.
     */
    static final int REQUEST_TIMEOUT_MS = 10000;
    /**
     * The model's own refusals, and a request that the other user refused.
     */
    static final int CODE_FAILED  = -1;
    /**
     * Passed to a request's callback by Request.run when no answer arrives within
     * REQUEST_TIMEOUT_MS. It differs from CODE_FAILED, so a caller can tell silence from a
     * refusal.
     */
    static final int CODE_TIMEOUT = -2;

    /**
     * Group attribute keys that updateRoomInfo writes and roomInfo reads back. If a key is
     * missing, the reader falls back to ROOM_STATUS_NONE and no stream url.
     */
    private static final String ATTR_STREAM_ID   = "streamId";
    private static final String ATTR_ROOM_STATUS = "roomStatus";

    /**
     * JSON keys: cmd, reason and agree go in C2C signals; command and message go in room custom
     * messages. Sender and receiver must use the same strings.
     */
    private static final String KEY_CMD     = "cmd";
    private static final String KEY_REASON  = "reason";
    private static final String KEY_AGREE   = "agree";
    private static final String KEY_COMMAND = "command";
    private static final String KEY_MESSAGE = "message";

    /**
     * Values of KEY_CMD that onSignal dispatches on; any other value is ignored.
     */
    private static final String CMD_REQUEST_JOIN_ANCHOR  = "requestJoinAnchor";
    private static final String CMD_RESPONSE_JOIN_ANCHOR = "responseJoinAnchor";
    private static final String CMD_KICKOUT_JOIN_ANCHOR  = "kickoutJoinAnchor";
    private static final String CMD_REQUEST_ROOM_PK      = "requestRoomPK";
    private static final String CMD_RESPONSE_ROOM_PK     = "responseRoomPK";
    private static final String CMD_QUIT_ROOM_PK         = "quitRoomPK";

    /**
     * Set by sharedInstance and cleared by destroySharedInstance, both synchronized on the class.
     */
    private static TRTCLiveRoom sInstance;

    private final TRTCCloud    mTRTCCloud;
    private final V2TIMManager mIMManager;
    /**
     * Runs request timeouts on the main looper; Request objects are posted to it and removed from
     * it.
     */
    private final Handler      mHandler = new Handler(Looper.getMainLooper());

    private TRTCLiveRoomDelegate               mDelegate;
    /**
     * roomInfo reads its CDN fields, so login must have succeeded before any room info is built.
     */
    private TRTCLiveRoomDef.TRTCLiveRoomConfig mConfig;
    /**
     * Set when IM login succeeds and cleared on logout; it is the TRTC user id and the left side
     * of isOwner.
     */
    private String                             mUserId;

    // The room this user is in.
    private String  mGroupId;
    /**
     * createRoom sets it to this user, and enterRoom sets it from the group's owner field.
     */
    private String  mOwnerId;
    /**
     * True while this user is an anchor: the owner from createRoom, or a member after
     * startPublish. stopPublishing resets it for non-owners only.
     */
    private boolean mAnchor;
    /**
     * Non-null while publishing; updateRoomInfo writes it as the stream-id attribute and counts it
     * toward SINGLE status.
     */
    private String  mStreamId;
    /**
     * The other anchors seen in the room: co-anchors, the owner, and the other owner of a PK.
     */
    private final Set<String>                                   mAnchors  = new LinkedHashSet<>();
    /**
     * Profiles by user id, filled from member entries, member lists and PK senders; profile()
     * falls back to an id-only info. leaveRoom clears it.
     */
    private final Map<String, TRTCLiveRoomDef.TRTCLiveUserInfo> mProfiles = new HashMap<>();
    /**
     * The other owner of this room's PK, and the room of the owner asked for a PK.
     */
    private String mPKUserId;
    /**
     * The room id of the last requestRoomPK, read by onSignal when an agreement arrives. leaveRoom
     * does not clear it.
     */
    private int    mPKRoomId;
    /**
     * Requests waiting for their answer, by the user asked.
     */
    private final Map<String, Request> mRequests = new HashMap<>();

    /**
     * Wires both SDK listeners once. They update the shared room state and forward to mDelegate,
     * and each checks it for null because it may be unset or dropped by destroySharedInstance.
     */
    TRTCLiveRoom(Context context) {
        mTRTCCloud = new TRTCCloud(context);
        mTRTCCloud.setListener(new TRTCCloudListener() {
            @Override
            public void onRemoteUserEnterRoom(String userId) {
                // Every remote TRTC user counts as an anchor. The set keeps first-entry order, so
                // getAnchorList lists anchors in that order, and a repeated entry adds nothing.
                mAnchors.add(userId);
                if (mDelegate != null) mDelegate.onAnchorEnter(userId);
                // On the owner's side, a first co-anchor moves the status to LINK_MIC unless a PK
                // is set.
                updateRoomInfo();
            }

            @Override
            public void onRemoteUserLeaveRoom(String userId, int reason) {
                mAnchors.remove(userId);
                // When the PK peer leaves TRTC, the PK ends on this side, so the following
                // updateRoomInfo drops out of PK status.
                if (userId.equals(mPKUserId)) mPKUserId = null;
                if (mDelegate != null) mDelegate.onAnchorExit(userId);
                updateRoomInfo();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (mDelegate != null) mDelegate.onError(errCode, errMsg);
            }

            @Override
            public void onWarning(int warningCode, String warningMsg) {
                if (mDelegate != null) mDelegate.onWarning(warningCode, warningMsg);
            }
        });
        mIMManager = new V2TIMManager();
        mIMManager.addSimpleMsgListener(new V2TIMSimpleMsgListener() {
            @Override
            public void onRecvC2CCustomMessage(String msgID, V2TIMUserFullInfo sender, byte[] customData) {
                // Every C2C custom message is parsed as a UTF-8 JSON signal, whichever room is
                // current.
                onSignal(userInfo(sender), JSON.parseObject(new String(customData, StandardCharsets.UTF_8)));
            }

            @Override
            public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMUserFullInfo sender, String text) {
                // Group messages for other groups are dropped, and so is every message when no
                // delegate is set.
                if (groupID.equals(mGroupId) && mDelegate != null) {
                    mDelegate.onRecvRoomTextMsg(text, userInfo(sender));
                }
            }

            @Override
            public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMUserFullInfo sender, byte[] customData) {
                if (groupID.equals(mGroupId) && mDelegate != null) {
                    // Custom group messages carry the JSON that sendRoomCustomMsg builds, with
                    // command and message fields.
                    JSONObject msg = JSON.parseObject(new String(customData, StandardCharsets.UTF_8));
                    mDelegate.onRecvRoomCustomMsg(msg.getString(KEY_COMMAND), msg.getString(KEY_MESSAGE), userInfo(sender));
                }
            }
        });
        mIMManager.addGroupListener(new V2TIMGroupListener() {
            @Override
            public void onMemberEnter(String groupID, V2TIMUserFullInfo member) {
                if (!groupID.equals(mGroupId)) return;
                TRTCLiveRoomDef.TRTCLiveUserInfo userInfo = userInfo(member);
                // Kept so that later anchor and audience lists show this member's name and avatar.
                mProfiles.put(userInfo.userId, userInfo);
                if (mDelegate != null) mDelegate.onAudienceEnter(userInfo);
            }

            @Override
            public void onMemberLeave(String groupID, V2TIMUserFullInfo member) {
                if (groupID.equals(mGroupId) && mDelegate != null) mDelegate.onAudienceExit(userInfo(member));
            }

            @Override
            public void onGroupDismissed(String groupID) {
                if (!groupID.equals(mGroupId)) return;
                // When the owner dismisses the group, leaveRoom clears local state before the
                // delegate hears of it. groupID is still passed on, so the delegate gets the room
                // id as a string.
                leaveRoom();
                if (mDelegate != null) mDelegate.onRoomDestroy(groupID);
            }

            @Override
            public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
                if (!groupID.equals(mGroupId)) return;
                // Reloads the whole group instead of using the changed map, so the delegate gets a
                // full room info with stream url and owner name. A failed load gives an empty list
                // and no event.
                loadRoomInfos(Collections.singletonList(groupID), new TRTCLiveRoomCallback.RoomInfoCallback() {
                    @Override
                    public void onCallback(int errorCode, String errorMessage, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> roomInfoList) {
                        if (!roomInfoList.isEmpty() && mDelegate != null) mDelegate.onRoomInfoChange(roomInfoList.get(0));
                    }
                });
            }
        });
    }

    /**
     * One live room a process.
     */
    public static synchronized TRTCLiveRoom sharedInstance(Context context) {
        // Only the first call uses the context; later calls return the same instance whatever
        // context they pass.
        if (sInstance == null) {
            sInstance = new TRTCLiveRoom(context);
        }
        return sInstance;
    }

    /**
     * Leaves any room, logs out and drops the delegate and the instance; the next sharedInstance is a
     * fresh one.
     */
    public static synchronized void destroySharedInstance() {
        if (sInstance == null) return;
        // leaveRoom runs right away, without waiting for the quit's result, which is ignored.
        if (sInstance.mGroupId != null) {
            sInstance.mIMManager.quitGroup(sInstance.mGroupId, callback(null, null));
            sInstance.leaveRoom();
        }
        sInstance.mIMManager.logout(callback(null, null));
        // Without a delegate, listener events reaching this old instance go nowhere.
        sInstance.mDelegate = null;
        sInstance = null;
    }

    public void setDelegate(TRTCLiveRoomDelegate delegate) {
        mDelegate = delegate;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return mTRTCCloud.getAudioEffectManager();
    }

    public TXBeautyManager getBeautyManager() {
        return mTRTCCloud.getBeautyManager();
    }

    public void login(int sdkAppId, final String userId, String userSig, final TRTCLiveRoomDef.TRTCLiveRoomConfig config,
                      TRTCLiveRoomCallback.ActionCallback callback) {
        // mUserId and mConfig change only when IM login succeeds; on failure they keep any earlier
        // values.
        mIMManager.login(sdkAppId, userId, userSig, callback(new Runnable() {
            @Override
            public void run() {
                mUserId = userId;
                mConfig = config;
            }
        }, callback));
    }

    public void logout(TRTCLiveRoomCallback.ActionCallback callback) {
        mIMManager.logout(callback(new Runnable() {
            @Override
            public void run() {
                // Only mUserId is cleared; mConfig stays as it was.
                mUserId = null;
            }
        }, callback));
    }

    public void setSelfProfile(String userName, String avatarUrl, TRTCLiveRoomCallback.ActionCallback callback) {
        mIMManager.setSelfInfo(userName, avatarUrl, callback(null, callback));
    }

    /**
     * Creates the room's group, then enters the TRTC room as its anchor.
     */
    public void createRoom(final int roomId, TRTCLiveRoomDef.TRTCCreateRoomParam param, TRTCLiveRoomCallback.ActionCallback callback) {
        // The group id is the room id in decimal: room 1234 becomes group "1234", and roomInfo
        // parses it back with Integer.parseInt.
        final String groupId = String.valueOf(roomId);
        mIMManager.createGroup(groupId, param.roomName, param.coverUrl, callback(new Runnable() {
            @Override
            public void run() {
                // Runs only after the group exists. enterRoom's true argument joins as anchor, and
                // the caller hears success after this block finishes.
                mGroupId = groupId;
                mOwnerId = mUserId;
                mAnchor = true;
                mTRTCCloud.enterRoom(roomId, mUserId, true);
            }
        }, callback));
    }

    /**
     * The owner dismisses the room; its members get onRoomDestroy.
     */
    public void destroyRoom(TRTCLiveRoomCallback.ActionCallback callback) {
        // Uses the current mGroupId. If the dismiss fails, the local room state is kept.
        mIMManager.dismissGroup(mGroupId, callback(new Runnable() {
            @Override
            public void run() {
                leaveRoom();
            }
        }, callback));
    }

    /**
     * Joins the room's group, learns its owner and members, then enters the TRTC room as audience,
     * so that onAnchorEnter arrives for each anchor.
     */
    public void enterRoom(final int roomId, final TRTCLiveRoomCallback.ActionCallback callback) {
        final String groupId = String.valueOf(roomId);
        mIMManager.joinGroup(groupId, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // Set before the owner is known, so listener events for this group are already
                // handled while the info loads.
                mGroupId = groupId;
                loadRoomInfos(Collections.singletonList(groupId), new TRTCLiveRoomCallback.RoomInfoCallback() {
                    @Override
                    public void onCallback(int errorCode, String errorMessage, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> roomInfoList) {
                        // If the info load fails, mOwnerId stays null, yet TRTC is still entered
                        // and success is still reported.
                        if (!roomInfoList.isEmpty()) mOwnerId = roomInfoList.get(0).ownerId;
                        // The false argument enters as audience, so onAnchorEnter then fires for
                        // each anchor present.
                        mTRTCCloud.enterRoom(roomId, mUserId, false);
                        callback.onCallback(0, "success");
                    }
                });
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        });
    }

    public void exitRoom(TRTCLiveRoomCallback.ActionCallback callback) {
        // Local state is reset only after the quit succeeds; on failure this user is still counted
        // in the room.
        mIMManager.quitGroup(mGroupId, callback(new Runnable() {
            @Override
            public void run() {
                leaveRoom();
            }
        }, callback));
    }

    /**
     * Converts room ids to group ids the same way createRoom does. The result has one entry for
     * each group the IM lookup returns.
     */
    public void getRoomInfos(List<Integer> roomIdList, TRTCLiveRoomCallback.RoomInfoCallback callback) {
        List<String> groupIds = new ArrayList<>();
        for (Integer roomId : roomIdList) {
            groupIds.add(String.valueOf(roomId));
        }
        loadRoomInfos(groupIds, callback);
    }

    /**
     * This user when anchor, then the other anchors seen in the room.
     */
    public void getAnchorList(final TRTCLiveRoomCallback.UserListCallback callback) {
        // Loads the members only to refresh mProfiles, so each anchor gets its current name; the
        // member list itself is unused here. An anchor outside the group, such as the PK peer
        // stored from its signal, still gets a kept or id-only profile.
        loadMembers(members -> {
            List<TRTCLiveRoomDef.TRTCLiveUserInfo> anchors = new ArrayList<>();
            if (mAnchor) anchors.add(profile(mUserId));
            for (String anchorId : mAnchors) {
                anchors.add(profile(anchorId));
            }
            callback.onCallback(0, "success", anchors);
        }, callback);
    }

    /**
     * The room's members who are not anchors.
     */
    public void getAudienceList(final TRTCLiveRoomCallback.UserListCallback callback) {
        loadMembers(members -> {
            List<TRTCLiveRoomDef.TRTCLiveUserInfo> audience = new ArrayList<>();
            for (TRTCLiveRoomDef.TRTCLiveUserInfo member : members) {
                // This user counts as an anchor only while mAnchor is set; every other member is
                // judged by the set of anchors seen in TRTC.
                boolean anchor = mAnchors.contains(member.userId) || (mAnchor && member.userId.equals(mUserId));
                if (!anchor) audience.add(member);
            }
            callback.onCallback(0, "success", audience);
        }, callback);
    }

    public void startCameraPreview(boolean isFront, TXCloudVideoView view, TRTCLiveRoomCallback.ActionCallback callback) {
        // The callback is answered with success synchronously, right after the call.
        mTRTCCloud.startLocalPreview(isFront, view);
        callback.onCallback(0, "success");
    }

    public void stopCameraPreview() {
        mTRTCCloud.stopLocalPreview();
    }

    public void switchCamera() {
        mTRTCCloud.switchCamera();
    }

    public void setMirror(boolean isMirror) {
        mTRTCCloud.setLocalViewMirror(isMirror);
    }

    public void muteLocalAudio(boolean mute) {
        mTRTCCloud.muteLocalAudio(mute);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        mTRTCCloud.muteRemoteAudio(userId, mute);
    }

    public void muteAllRemoteAudio(boolean mute) {
        mTRTCCloud.muteAllRemoteAudio(mute);
    }

    /**
     * A member who is not yet an anchor turns anchor first.
     */
    public void startPublish(String streamId, TRTCLiveRoomCallback.ActionCallback callback) {
        // Refuses when not in a room, and starts nothing then.
        if (mGroupId == null) {
            callback.onCallback(CODE_FAILED, "not in a room");
            return;
        }
        if (!mAnchor) {
            // A member switches to the anchor role before publishing. The owner is already an
            // anchor, so its role is left alone.
            mAnchor = true;
            mTRTCCloud.switchRole(true);
        }
        mTRTCCloud.startLocalAudio();
        mTRTCCloud.startPublishing(streamId);
        // Stored before updateRoomInfo, so the owner writes the stream id and a status of SINGLE,
        // or LINK_MIC or PK if those apply.
        mStreamId = streamId;
        updateRoomInfo();
        callback.onCallback(0, "success");
    }

    public void stopPublish(TRTCLiveRoomCallback.ActionCallback callback) {
        stopPublishing();
        callback.onCallback(0, "success");
    }

    public void startPlay(String userId, TXCloudVideoView view, TRTCLiveRoomCallback.ActionCallback callback) {
        mTRTCCloud.startRemoteView(userId, view);
        callback.onCallback(0, "success");
    }

    public void stopPlay(String userId, TRTCLiveRoomCallback.ActionCallback callback) {
        mTRTCCloud.stopRemoteView(userId);
        callback.onCallback(0, "success");
    }

    /**
     * Asks the owner; the callback gets the owner's answer, or CODE_TIMEOUT.
     */
    public void requestJoinAnchor(String reason, TRTCLiveRoomCallback.ActionCallback callback) {
        // Goes to mOwnerId, which createRoom or enterRoom set.
        JSONObject signal = signal(CMD_REQUEST_JOIN_ANCHOR);
        signal.put(KEY_REASON, reason);
        request(mOwnerId, signal, callback);
    }

    public void responseJoinAnchor(String userId, boolean agree, String reason) {
        // Only sends the answer. An agreeing answer makes the requester's callback report success;
        // its role changes only if it then calls startPublish.
        respond(userId, CMD_RESPONSE_JOIN_ANCHOR, agree, reason);
    }

    /**
     * The owner tells a co-anchor to stop; it turns audience again.
     */
    public void kickoutJoinAnchor(String userId, TRTCLiveRoomCallback.ActionCallback callback) {
        // Refused unless this user owns the room and userId is an anchor seen in TRTC other than
        // the PK peer; for example, an owner kicking its PK peer gets CODE_FAILED.
        if (!isOwner() || !mAnchors.contains(userId) || userId.equals(mPKUserId)) {
            callback.onCallback(CODE_FAILED, "not a co-anchor");
            return;
        }
        // The receiver's onSignal calls stopPublishing, which returns it to audience because it is
        // not the owner.
        sendSignal(userId, signal(CMD_KICKOUT_JOIN_ANCHOR), callback);
    }

    /**
     * Asks the owner of another room; on agreement the two rooms are connected.
     */
    public void requestRoomPK(int roomId, String userId, TRTCLiveRoomCallback.ActionCallback callback) {
        // Kept until the answer arrives, when onSignal connects to this room with the answering
        // owner. A second request made before then overwrites it.
        mPKRoomId = roomId;
        request(userId, signal(CMD_REQUEST_ROOM_PK), callback);
    }

    public void responseRoomPK(String userId, boolean agree, String reason) {
        // The answerer marks the PK before replying. Connecting the rooms happens on the
        // requester's side when it receives the agreement.
        if (agree) mPKUserId = userId;
        respond(userId, CMD_RESPONSE_ROOM_PK, agree, reason);
    }

    public void quitRoomPK(TRTCLiveRoomCallback.ActionCallback callback) {
        if (mPKUserId == null) {
            callback.onCallback(CODE_FAILED, "not in a PK");
            return;
        }
        // The peer is told without waiting for delivery, and its onSignal only informs its
        // delegate. mPKUserId stays set until the peer's TRTC user leaves.
        sendSignal(mPKUserId, signal(CMD_QUIT_ROOM_PK), null);
        mTRTCCloud.disconnectOtherRoom();
        callback.onCallback(0, "success");
    }

    public void sendRoomTextMsg(String message, TRTCLiveRoomCallback.ActionCallback callback) {
        mIMManager.sendGroupTextMessage(message, mGroupId, callback(null, callback));
    }

    public void sendRoomCustomMsg(String cmd, String message, TRTCLiveRoomCallback.ActionCallback callback) {
        JSONObject msg = new JSONObject();
        msg.put(KEY_COMMAND, cmd);
        msg.put(KEY_MESSAGE, message);
        // UTF-8 JSON, the same form that onRecvGroupCustomMessage parses.
        mIMManager.sendGroupCustomMessage(msg.toJSONString().getBytes(StandardCharsets.UTF_8), mGroupId, callback(null, callback));
    }

    private boolean isOwner() {
        // False when logged out or outside a room, because mUserId or mOwnerId is then null.
        return mUserId != null && mUserId.equals(mOwnerId);
    }

    private void stopPublishing() {
        mTRTCCloud.stopPublishing();
        mTRTCCloud.stopLocalAudio();
        mStreamId = null;
        // The owner keeps its anchor role after stopping, while a co-anchor drops back to
        // audience.
        if (mAnchor && !isOwner()) {
            mAnchor = false;
            mTRTCCloud.switchRole(false);
        }
        // The owner's status falls to NONE unless co-anchors or a PK remain.
        updateRoomInfo();
    }

    private void leaveRoom() {
        // Resets all state tied to the current room, so no later group event matches mGroupId.
        // mUserId, mConfig, mPKRoomId and pending requests are kept.
        mTRTCCloud.stopLocalAudio();
        mTRTCCloud.exitRoom();
        mGroupId = null;
        mOwnerId = null;
        mAnchor = false;
        mStreamId = null;
        mPKUserId = null;
        mAnchors.clear();
        mProfiles.clear();
    }

    /**
     * The owner writes the room's stream id and status, and every member gets onRoomInfoChange.
     */
    private void updateRoomInfo() {
        // Status priority is PK, then any other anchor, then this user's own stream. For example,
        // an owner publishing with one co-anchor and no PK writes LINK_MIC (2), and after the
        // co-anchor leaves it writes SINGLE (1).
        if (mGroupId == null || !isOwner()) return;
        int status = TRTCLiveRoomDef.ROOM_STATUS_NONE;
        if (mPKUserId != null) {
            status = TRTCLiveRoomDef.ROOM_STATUS_PK;
        } else if (!mAnchors.isEmpty()) {
            status = TRTCLiveRoomDef.ROOM_STATUS_LINK_MIC;
        } else if (mStreamId != null) {
            status = TRTCLiveRoomDef.ROOM_STATUS_SINGLE;
        }
        Map<String, String> attributes = new HashMap<>();
        // An empty value means not publishing, and roomInfo then gives no stream url.
        attributes.put(ATTR_STREAM_ID, mStreamId == null ? "" : mStreamId);
        attributes.put(ATTR_ROOM_STATUS, String.valueOf(status));
        // The result is ignored. Members pick up the change through onGroupAttributeChanged.
        mIMManager.setGroupAttributes(mGroupId, attributes, callback(null, null));
    }

    private void loadRoomInfos(List<String> groupIds, final TRTCLiveRoomCallback.RoomInfoCallback callback) {
        // Builds room infos from group info, then fills in owner names one group at a time before
        // answering. A lookup failure answers an empty list along with the IM error.
        mIMManager.getGroupsInfo(groupIds, new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfo> groups) {
                List<TRTCLiveRoomDef.TRTCLiveRoomInfo> rooms = new ArrayList<>();
                for (V2TIMGroupInfo group : groups) {
                    rooms.add(roomInfo(group));
                }
                fillOwnerNames(rooms, 0, callback);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, new ArrayList<TRTCLiveRoomDef.TRTCLiveRoomInfo>());
            }
        });
    }

    private TRTCLiveRoomDef.TRTCLiveRoomInfo roomInfo(V2TIMGroupInfo group) {
        TRTCLiveRoomDef.TRTCLiveRoomInfo info = new TRTCLiveRoomDef.TRTCLiveRoomInfo();
        // Group ids must be decimal ints as createRoom makes them, or parseInt throws
        // NumberFormatException.
        info.roomId = Integer.parseInt(group.groupID);
        info.roomName = group.groupName;
        info.coverUrl = group.faceUrl;
        info.ownerId = group.owner;
        info.memberCount = group.memberCount;
        String status = group.attributes.get(ATTR_ROOM_STATUS);
        // A missing status attribute reads as ROOM_STATUS_NONE.
        info.roomStatus = status == null ? TRTCLiveRoomDef.ROOM_STATUS_NONE : Integer.parseInt(status);
        String streamId = group.attributes.get(ATTR_STREAM_ID);
        if (!TextUtils.isEmpty(streamId)) {
            // For example, with useCDNFirst, domain D and stream s1 the url is D/s1.flv; otherwise
            // it is the raw stream id s1.
            boolean cdn = mConfig.useCDNFirst && !TextUtils.isEmpty(mConfig.cdnPlayDomain);
            info.streamUrl = cdn ? mConfig.cdnPlayDomain + "/" + streamId + ".flv" : streamId;
        }
        return info;
    }

    /**
     * Fills each room's owner name from its members' current profiles, one room after the other.
     */
    private void fillOwnerNames(final List<TRTCLiveRoomDef.TRTCLiveRoomInfo> rooms, final int index,
                                final TRTCLiveRoomCallback.RoomInfoCallback callback) {
        // Recursion ends when index reaches the size, so an empty list is answered at once.
        if (index == rooms.size()) {
            callback.onCallback(0, "success", rooms);
            return;
        }
        final TRTCLiveRoomDef.TRTCLiveRoomInfo room = rooms.get(index);
        // Sends one member-list request per room, in sequence. A failed request leaves that room's
        // ownerName unset and moves on, so once the groups have loaded the callback always reports
        // success.
        mIMManager.getGroupMemberList(String.valueOf(room.roomId), new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> members) {
                for (V2TIMUserFullInfo member : members) {
                    // Takes the nickName of the member whose id matches the owner; if none
                    // matches, ownerName stays unset.
                    if (member.userID.equals(room.ownerId)) room.ownerName = member.nickName;
                }
                fillOwnerNames(rooms, index + 1, callback);
            }

            @Override
            public void onError(int code, String desc) {
                fillOwnerNames(rooms, index + 1, callback);
            }
        });
    }

    /**
     * The members of this user's room, whose profiles are kept; a refusal goes to the callback.
     */
    private void loadMembers(final Consumer<List<TRTCLiveRoomDef.TRTCLiveUserInfo>> onMembers,
                             final TRTCLiveRoomCallback.UserListCallback callback) {
        mIMManager.getGroupMemberList(mGroupId, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> members) {
                List<TRTCLiveRoomDef.TRTCLiveUserInfo> users = new ArrayList<>();
                for (V2TIMUserFullInfo member : members) {
                    TRTCLiveRoomDef.TRTCLiveUserInfo userInfo = userInfo(member);
                    // Each member's fresh profile replaces any kept one.
                    mProfiles.put(userInfo.userId, userInfo);
                    users.add(userInfo);
                }
                onMembers.accept(users);
            }

            @Override
            public void onError(int code, String desc) {
                // On error the list passed is null and onMembers does not run.
                callback.onCallback(code, desc, null);
            }
        });
    }

    /**
     * The kept profile, or one with only the id.
     */
    private TRTCLiveRoomDef.TRTCLiveUserInfo profile(String userId) {
        TRTCLiveRoomDef.TRTCLiveUserInfo userInfo = mProfiles.get(userId);
        if (userInfo == null) {
            userInfo = new TRTCLiveRoomDef.TRTCLiveUserInfo();
            userInfo.userId = userId;
        }
        return userInfo;
    }

    private static TRTCLiveRoomDef.TRTCLiveUserInfo userInfo(V2TIMUserFullInfo profile) {
        TRTCLiveRoomDef.TRTCLiveUserInfo userInfo = new TRTCLiveRoomDef.TRTCLiveUserInfo();
        // Builds a new object on each call, copying the id, nickname and face url.
        userInfo.userId = profile.userID;
        userInfo.userName = profile.nickName;
        userInfo.userAvatar = profile.faceUrl;
        return userInfo;
    }

    private void onSignal(TRTCLiveRoomDef.TRTCLiveUserInfo sender, JSONObject signal) {
        String cmd = signal.getString(KEY_CMD);
        if (CMD_REQUEST_JOIN_ANCHOR.equals(cmd)) {
            // The owner is told the same timeout the requester waits, REQUEST_TIMEOUT_MS.
            if (mDelegate != null) mDelegate.onRequestJoinAnchor(sender, signal.getString(KEY_REASON), REQUEST_TIMEOUT_MS);
        } else if (CMD_REQUEST_ROOM_PK.equals(cmd)) {
            // Keeps the PK requester's profile so the peer shows with a name in getAnchorList once
            // it enters.
            mProfiles.put(sender.userId, sender);
            if (mDelegate != null) mDelegate.onRequestRoomPK(sender, REQUEST_TIMEOUT_MS);
        } else if (CMD_RESPONSE_JOIN_ANCHOR.equals(cmd) || CMD_RESPONSE_ROOM_PK.equals(cmd)) {
            // An answer settles only a request pending for that same user; an answer arriving
            // after the timeout finds nothing and is dropped.
            Request request = mRequests.remove(sender.userId);
            if (request == null) return;
            // Cancelling the timeout keeps the callback from firing a second time.
            mHandler.removeCallbacks(request);
            boolean agree = signal.getBooleanValue(KEY_AGREE);
            // Only an agreed PK connects the rooms. An agreed co-anchor request just reports
            // success, leaving the caller to startPublish.
            if (agree && CMD_RESPONSE_ROOM_PK.equals(cmd)) {
                mProfiles.put(sender.userId, sender);
                mPKUserId = sender.userId;
                mTRTCCloud.connectOtherRoom(mPKRoomId, mPKUserId);
            }
            // A refusal reports CODE_FAILED with the answerer's reason as its message.
            request.callback.onCallback(agree ? 0 : CODE_FAILED, agree ? "success" : signal.getString(KEY_REASON));
        } else if (CMD_KICKOUT_JOIN_ANCHOR.equals(cmd)) {
            if (mDelegate != null) mDelegate.onKickoutJoinAnchor();
            // The delegate hears first; then publishing stops and the role falls back to audience.
            stopPublishing();
        } else if (CMD_QUIT_ROOM_PK.equals(cmd)) {
            if (mDelegate != null) mDelegate.onQuitRoomPK();
        }
    }

    private static JSONObject signal(String cmd) {
        JSONObject signal = new JSONObject();
        signal.put(KEY_CMD, cmd);
        return signal;
    }

    private void respond(String userId, String cmd, boolean agree, String reason) {
        JSONObject signal = signal(cmd);
        // Sent with no callback, so delivery failures are not reported to whoever answered.
        signal.put(KEY_AGREE, agree);
        signal.put(KEY_REASON, reason);
        sendSignal(userId, signal, null);
    }

    private void sendSignal(String userId, JSONObject signal, TRTCLiveRoomCallback.ActionCallback callback) {
        mIMManager.sendC2CCustomMessage(signal.toJSONString().getBytes(StandardCharsets.UTF_8), userId, callback(null, callback));
    }

    /**
     * Sends a request that waits for its answer; with none in REQUEST_TIMEOUT_MS it times out.
     */
    private void request(final String userId, JSONObject signal, final TRTCLiveRoomCallback.ActionCallback callback) {
        // The request is stored and its timeout armed before sending, so an answer or send failure
        // that arrives early still finds it.
        final Request request = new Request(userId, callback);
        mRequests.put(userId, request);
        mHandler.postDelayed(request, REQUEST_TIMEOUT_MS);
        sendSignal(userId, signal, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int errorCode, String errorMessage) {
                // A send failure settles the request at once with the IM error, but only if it was
                // the pending request for that user.
                if (errorCode != 0 && mRequests.remove(userId) == request) {
                    mHandler.removeCallbacks(request);
                    callback.onCallback(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Posted as the timeout runnable. Its identity is what the map check and removeCallbacks
     * compare.
     */
    private class Request implements Runnable {
        final String                              userId;
        final TRTCLiveRoomCallback.ActionCallback callback;

        Request(String userId, TRTCLiveRoomCallback.ActionCallback callback) {
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Reports a timeout only if it was still the pending request, so a request that was
            // already settled stays silent.
            if (mRequests.remove(userId) == this) callback.onCallback(CODE_TIMEOUT, "request timed out");
        }
    }

    /**
     * An IM callback that runs onSuccess, then answers the callback (either may be null).
     */
    private static V2TIMCallback callback(final Runnable onSuccess, final TRTCLiveRoomCallback.ActionCallback callback) {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // onSuccess runs before the caller hears success, so state is already set when the
                // caller's callback runs.
                if (onSuccess != null) onSuccess.run();
                if (callback != null) callback.onCallback(0, "success");
            }

            @Override
            public void onError(int code, String desc) {
                // On error onSuccess is skipped, leaving state unchanged.
                if (callback != null) callback.onCallback(code, desc);
            }
        };
    }
}
