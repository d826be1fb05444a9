// Stand-in for Tencent TRTC SDK's TRTCCloud (the SDK's camera, microphone, encoder and cloud are
// native and cannot load on the JVM): one client of an in-memory set of TRTC rooms that every client
// in the process shares. Only anchors are seen; device state is kept in fields as the device would
// take it.
package com.tencent.trtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each TRTCCloud built with new is its own client here, unlike the TRTC SDK, which hands out one
 * shared instance from sharedInstance(context).
 */
public class TRTCCloud {
    static final int ERR_CAMERA_NOT_AUTHORIZED = -1314;
    static final int ERR_MIC_NOT_AUTHORIZED = -1317;
    static final int WARNING_USER_NOT_SEEN = 2104;
    static final int ERR_NO_ANCHOR = -3301;

    /** roomId -> the clients in that room, by userId. */
    private static final Map<Integer, Map<String, TRTCCloud>> sRooms = new HashMap<>();

    private final Context mContext;
    private final TXAudioEffectManager mAudioEffectManager = new TXAudioEffectManager();
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();
    private TRTCCloudListener mListener = new TRTCCloudListener() {
    };
    private int mRoomId;
    private String mUserId;
    private boolean mAnchor;
    /** The anchor of another room that this anchor is connected to (PK). */
    private TRTCCloud mOtherRoomAnchor;

    public TXCloudVideoView localView;
    public boolean frontCamera;
    public boolean localViewMirror;
    public boolean localAudio;
    public boolean localAudioMuted;
    public boolean allRemoteAudioMuted;
    public final Set<String> mutedRemoteAudio = new HashSet<>();
    public String publishingStreamId;
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();

    public TRTCCloud(Context context) {
        mContext = context;
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    /**
     * The TRTC SDK enters with a TRTCParams and an app scene and reports the result through
     * onEnterRoom; here room, user and role are plain arguments and no entry event is sent.
     */
    public void enterRoom(int roomId, String userId, boolean anchor) {
        exitRoom();
        mRoomId = roomId;
        mUserId = userId;
        for (String seen : seenAnchors(roomId)) {
            mListener.onRemoteUserEnterRoom(seen);
        }
        sRooms.computeIfAbsent(roomId, k -> new LinkedHashMap<>()).put(userId, this);
        switchRole(anchor);
    }

    /**
     * The TRTC SDK takes the role as an int constant, not a boolean.
     */
    public void switchRole(boolean anchor) {
        if (mUserId == null || anchor == mAnchor) return;
        if (!anchor) disconnectOtherRoom();
        mAnchor = anchor;
        for (TRTCCloud other : others(mRoomId, this)) {
            if (anchor) {
                other.mListener.onRemoteUserEnterRoom(mUserId);
            } else {
                other.mListener.onRemoteUserLeaveRoom(mUserId, 0);
            }
        }
    }

    /**
     * No onExitRoom is reported here, unlike the TRTC SDK.
     */
    public void exitRoom() {
        if (mUserId == null) return;
        switchRole(false);
        sRooms.get(mRoomId).remove(mUserId);
        mUserId = null;
        publishingStreamId = null;
        remoteViews.clear();
    }

    /**
     * The TRTC SDK takes room and user as one JSON string and answers through onConnectOtherRoom;
     * here only a failure is reported, through onError.
     */
    public void connectOtherRoom(int roomId, String userId) {
        Map<String, TRTCCloud> room = sRooms.get(roomId);
        TRTCCloud other = room == null ? null : room.get(userId);
        if (!mAnchor || other == null || !other.mAnchor) {
            mListener.onError(ERR_NO_ANCHOR, "no anchor " + userId + " in room " + roomId);
            return;
        }
        disconnectOtherRoom();
        mOtherRoomAnchor = other;
        other.mOtherRoomAnchor = this;
        for (TRTCCloud client : others(mRoomId, null)) {
            client.mListener.onRemoteUserEnterRoom(userId);
        }
        for (TRTCCloud client : others(roomId, null)) {
            client.mListener.onRemoteUserEnterRoom(mUserId);
        }
    }

    public void disconnectOtherRoom() {
        TRTCCloud other = mOtherRoomAnchor;
        if (other == null) return;
        mOtherRoomAnchor = null;
        other.mOtherRoomAnchor = null;
        for (TRTCCloud client : others(mRoomId, null)) {
            client.mListener.onRemoteUserLeaveRoom(other.mUserId, 0);
        }
        for (TRTCCloud client : others(other.mRoomId, null)) {
            client.mListener.onRemoteUserLeaveRoom(mUserId, 0);
        }
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        if (!granted(Manifest.permission.CAMERA)) {
            mListener.onError(ERR_CAMERA_NOT_AUTHORIZED, "camera not authorized");
            return;
        }
        this.frontCamera = frontCamera;
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void setLocalViewMirror(boolean mirror) {
        localViewMirror = mirror;
    }

    public void startLocalAudio() {
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            mListener.onError(ERR_MIC_NOT_AUTHORIZED, "microphone not authorized");
            return;
        }
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mutedRemoteAudio.add(userId);
        } else {
            mutedRemoteAudio.remove(userId);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        allRemoteAudioMuted = mute;
    }

    /**
     * The TRTC SDK's startPublishing also takes a stream type.
     */
    public void startPublishing(String streamId) {
        publishingStreamId = streamId;
    }

    public void stopPublishing() {
        publishingStreamId = null;
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
        if (mUserId == null || userId.equals(mUserId) || !seenAnchors(mRoomId).contains(userId)) {
            mListener.onWarning(WARNING_USER_NOT_SEEN, "no anchor " + userId + " in the room");
            return;
        }
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    private boolean granted(String permission) {
        return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The anchors in the room, and the anchors of other rooms connected to them. */
    private static List<String> seenAnchors(int roomId) {
        List<String> seen = new ArrayList<>();
        for (TRTCCloud client : others(roomId, null)) {
            if (!client.mAnchor) continue;
            seen.add(client.mUserId);
            if (client.mOtherRoomAnchor != null) seen.add(client.mOtherRoomAnchor.mUserId);
        }
        return seen;
    }

    /** The clients in the room, but for the one left out. */
    private static List<TRTCCloud> others(int roomId, TRTCCloud except) {
        List<TRTCCloud> clients = new ArrayList<>();
        Map<String, TRTCCloud> room = sRooms.get(roomId);
        if (room == null) return clients;
        for (TRTCCloud client : room.values()) {
            if (client != except) clients.add(client);
        }
        return clients;
    }
}
