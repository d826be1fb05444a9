/*
 * Bridges a live-streaming room SDK to Weex JavaScript as a UI component: each @JSMethod reads its
 * arguments from a fastjson options object, checks the required keys, calls the shared
 * TRTCLiveRoom or its audio-effect or beauty manager, and answers through a JSCallback. init has
 * to run before the other methods, because it creates the data model and the remote-view map and
 * fetches the room instance and both managers that they use. Replies go through callbackSucc and
 * callbackFail, so a success carries status true and a failure carries code and msg. Room events
 * and music events are pushed through callbacks kept alive by setLiveRoomListener and
 * setMusicListener. Camera and remote video views are added to one RelativeLayout container at
 * rects converted from dip to pixels.
 */
package com.garviren.tencenttrtcliveroom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcliveroom.model.TRTCLiveRoom;
import com.garviren.tencenttrtcliveroom.model.TRTCLiveRoomCallback;
import com.garviren.tencenttrtcliveroom.model.TRTCLiveRoomDef;
import com.garviren.tencenttrtcliveroom.model.TRTCLiveRoomDelegate;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in instance fields that stay null until initComponentHostView and init run, so
 * any method that touches the room, the managers or the view map needs init to have completed
 * first.
 */
public class RYTrtcLiveRoom extends WXComponent {

    /**
     * Root view returned to the framework as this component's host view; it holds the container
     * that all video views are placed in.
     */
    private View mMainViewLayout;
    /**
     * Parent of every TXCloudVideoView this class creates; views are placed with top and left
     * margins only, so each rect is measured from the container's top-left corner.
     */
    private RelativeLayout mContainer;

    /**
     * Set by init from the process-wide shared instance and set to null by destroy, so room calls
     * are only valid between an init and the next destroy.
     */
    private TRTCLiveRoom                  mLiveRoom;
    /**
     * Maps a remote userId to the view that startPlay created for it, so that stopPlay can find
     * the view and take it out of the container; a second startPlay for the same userId replaces
     * the entry, and the first view can no longer be reached through the map.
     */
    private Map<String, TXCloudVideoView> mRemoteViewList;
    /**
     * Replaced by a new view on every startCameraPreview call.
     */
    private TXCloudVideoView              mLocalView;

    /**
     * Converts SDK room and user objects to JSON for JS, and JS integer modes to SDK reverb,
     * voice-changer and beauty-style values.
     */
    private RYDataModel   dataModel;
    /**
     * Held across many invocations via invokeAndKeepAlive; every delegate handler checks it for
     * null first, so setting it to null stops room events from reaching JS.
     */
    private JSCallback    liveRoomListenCallback;
    /**
     * A single slot shared by every music id: the latest setMusicListener call replaces it for
     * observers registered earlier, and removeMusicListener clears it for all of them.
     */
    private JSCallback    musicListenCallback;

    /**
     * Taken once from the room instance in init and used directly by the voice and music methods.
     */
    private TXAudioEffectManager mAudioEffectManager;
    /**
     * Taken once from the room instance in init and used by the beauty and filter methods.
     */
    private TXBeautyManager      mBeautyManager;

    /**
     * Only passes the Weex instance, parent and component data to WXComponent; no fields are set
     * here.
     */
    public RYTrtcLiveRoom(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // Inflated with a null parent, so the view is not attached yet; the framework attaches the
        // returned view itself.
        mMainViewLayout = View.inflate(getContext(), R.layout.main, null);
        // Looked up here once so that startCameraPreview and startPlay can add views to it later.
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    @JSMethod(uiThread = false)
    public void init(JSONObject options, JSCallback callback) {
        // May show the system permission dialog; the returned flag is discarded.
        this.checkPermission();
        dataModel = new RYDataModel();
        mRemoteViewList = new HashMap<>();
        // A shared instance, so a second init reuses the same SDK object unless destroy ran in
        // between.
        mLiveRoom = TRTCLiveRoom.sharedInstance(getContext());
        mAudioEffectManager = mLiveRoom.getAudioEffectManager();
        mBeautyManager = mLiveRoom.getBeautyManager();
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setLiveRoomListener(JSONObject options, JSCallback callback) {
        this.liveRoomListenCallback = callback;
        // Each call builds and installs a new delegate object; only the latest one receives
        // events.
        mLiveRoom.setDelegate(getLiveRoomDelegate());
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        liveRoomListenCallback.invokeAndKeepAlive(ret);
    }

    /**
     * Returns a fresh anonymous delegate in which every handler does the same thing: it returns
     * early when no listener is set, otherwise it builds a JSON object with an eventType string
     * and the event's fields and pushes it through the kept-alive callback. User and room objects
     * are converted by dataModel, which init must already have created.
     */
    private TRTCLiveRoomDelegate getLiveRoomDelegate() {
        return new TRTCLiveRoomDelegate() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onError");
                ret.put("code", errorCode);
                ret.put("msg", errorMsg);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onWarning(int warningCode, String warningMsg) {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onWarning");
                ret.put("code", warningCode);
                ret.put("msg", warningMsg);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onRoomInfoChange(TRTCLiveRoomDef.TRTCLiveRoomInfo roomInfo) {
                if(liveRoomListenCallback == null) return;
                // The converted room info goes to JS under "roomInfo".
                JSONObject roomJson = dataModel.jsLiveRoomInfo(roomInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onRoomInfoChange");
                ret.put("roomInfo", roomJson);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onRoomDestroy(String roomId) {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onRoomDestroy");
                ret.put("roomId", roomId);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onAnchorEnter(String userId) {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onAnchorEnter");
                ret.put("userId", userId);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onAnchorExit(String userId) {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onAnchorExit");
                ret.put("userId", userId);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onAudienceEnter(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {
                if(liveRoomListenCallback == null) return;
                JSONObject userJson = dataModel.jsLiveUserInfo(userInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onAudienceEnter");
                ret.put("userInfo", userJson);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onAudienceExit(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {
                if(liveRoomListenCallback == null) return;
                JSONObject userJson = dataModel.jsLiveUserInfo(userInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onAudienceExit");
                ret.put("userInfo", userJson);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onRequestJoinAnchor(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, String reason, int timeout) {
                if(liveRoomListenCallback == null) return;
                JSONObject userJson = dataModel.jsLiveUserInfo(userInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onRequestJoinAnchor");
                ret.put("userInfo", userJson);
                ret.put("reason", reason);
                ret.put("timeout", timeout);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onKickoutJoinAnchor() {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onKickoutJoinAnchor");
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onRequestRoomPK(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, int timeout) {
                if(liveRoomListenCallback == null) return;
                JSONObject userJson = dataModel.jsLiveUserInfo(userInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onRequestRoomPK");
                ret.put("userInfo", userJson);
                ret.put("timeout", timeout);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onQuitRoomPK() {
                if(liveRoomListenCallback == null) return;
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onQuitRoomPK");
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onRecvRoomTextMsg(String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {
                if(liveRoomListenCallback == null) return;
                JSONObject userJson = dataModel.jsLiveUserInfo(userInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onRecvRoomTextMsg");
                ret.put("fromUser", userJson);
                ret.put("message", message);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onRecvRoomCustomMsg(String command, String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {
                if(liveRoomListenCallback == null) return;
                JSONObject userJson = dataModel.jsLiveUserInfo(userInfo);
                JSONObject ret = new JSONObject();
                ret.put("eventType", "onRecvRoomCustomMsg");
                ret.put("fromUser", userJson);
                ret.put("command", command);
                ret.put("message", message);
                liveRoomListenCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onDebugLog(String log) {

            }
        };
    }

    @JSMethod(uiThread = false)
    public void removeLiveRoomListener(JSONObject options, JSCallback callback) {
        mLiveRoom.setDelegate(null);
        if(liveRoomListenCallback != null) {
            liveRoomListenCallback = null;
        }
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void destroy(JSONObject options, JSCallback callback) {
        TRTCLiveRoom.destroySharedInstance();
        mLiveRoom = null;
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void login(JSONObject options, JSCallback callback) {
        if(!options.containsKey("sdkAppId") || !options.containsKey("userId") || !options.containsKey("userSig")) {
            this.callbackFail(callback, "sdkAppId、userId和userSig参数为必填");
            return;
        }
        int sdkAppId = options.getIntValue("sdkAppId");
        String userId = options.getString("userId");
        String userSig = options.getString("userSig");
        // Read before the containsKey check, and null when config is absent; it is dereferenced
        // only inside the check below.
        JSONObject configJson = options.getJSONObject("config");
        Boolean useCDNFirst = false;
        String cdnPlayDomain = null;
        // Without config the defaults stay in place. Example: options {sdkAppId: 123, userId:
        // "u1", userSig: "s"} builds a config with useCDNFirst false and cdnPlayDomain null.
        if (options.containsKey("config")) {
            useCDNFirst = configJson.getBooleanValue("useCDNFirst");
            cdnPlayDomain = configJson.getString("cdnPlayDomain");
        }
        TRTCLiveRoomDef.TRTCLiveRoomConfig config = new TRTCLiveRoomDef.TRTCLiveRoomConfig(useCDNFirst, cdnPlayDomain);

        // The SDK reports asynchronously; code 0 means success, and any other code is passed to JS
        // together with the SDK's own message.
        mLiveRoom.login(sdkAppId, userId, userSig, config, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 登录成功
                    callbackSucc(callback);
                } else {
                    // 登录失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void logout(JSONObject options, JSCallback callback) {
        mLiveRoom.logout(new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 注销成功
                    callbackSucc(callback);
                } else {
                    // 注销失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void setSelfProfile(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userName") || !options.containsKey("avatarUrl")) {
            this.callbackFail(callback, "userName和avatarUrl参数为必填");
            return;
        }
        String userName = options.getString("userName");
        String avatarUrl = options.getString("avatarUrl");
        mLiveRoom.setSelfProfile(userName, avatarUrl, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 设置用户资料成功
                    callbackSucc(callback);
                } else {
                    // 设置失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void createRoom(JSONObject options, JSCallback callback) {
        if(!options.containsKey("roomId") || !options.containsKey("roomName") || !options.containsKey("coverUrl")) {
            this.callbackFail(callback, "roomId、roomName和coverUrl参数为必填");
            return;
        }
        int roomId = options.getIntValue("roomId");
        String roomName = options.getString("roomName");
        String coverUrl = options.getString("coverUrl");
        TRTCLiveRoomDef.TRTCCreateRoomParam param = new TRTCLiveRoomDef.TRTCCreateRoomParam();
        param.roomName = roomName;
        param.coverUrl = coverUrl;
        mLiveRoom.createRoom(roomId, param, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 创建房间成功
                    callbackSucc(callback);
                } else {
                    // 创建房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void destroyRoom(JSONObject options, JSCallback callback) {
        mLiveRoom.destroyRoom(new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 解散房间成功
                    callbackSucc(callback);
                } else {
                    // 解散房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void enterRoom(JSONObject options, JSCallback callback) {
        if(!options.containsKey("roomId")) {
            this.callbackFail(callback, "roomId参数为必填");
            return;
        }
        int roomId = options.getIntValue("roomId");
        mLiveRoom.enterRoom(roomId, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 加入房间成功
                    callbackSucc(callback);
                } else {
                    // 加入房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void exitRoom(JSONObject options, JSCallback callback) {
        mLiveRoom.exitRoom(new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 退出房间成功
                    callbackSucc(callback);
                } else {
                    // 退出房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void getRoomInfos(JSONObject options, JSCallback callback) {
        if(!options.containsKey("roomIdList")) {
            this.callbackFail(callback, "roomIdList参数为必填");
            return;
        }
        JSONArray arr = options.getJSONArray("roomIdList");
        List<Integer> roomIdList = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            int roomId = arr.getInteger(i);
            roomIdList.add(roomId);
        }
        mLiveRoom.getRoomInfos(roomIdList, new TRTCLiveRoomCallback.RoomInfoCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> list) {
                if (code == 0) {
                    // 获取房间列表成功
                    JSONArray roomArr = dataModel.jsLiveRoomInfoList(list);
                    JSONObject ret = new JSONObject();
                    ret.put("status", true);
                    ret.put("roomList", roomArr);
                    callback.invoke(ret);
                } else {
                    // 获取房间列表失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void getAnchorList(JSONObject options, JSCallback callback) {
        mLiveRoom.getAnchorList(new TRTCLiveRoomCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveUserInfo> list) {
                if (code == 0) {
                    // 获取主播成功
                    JSONArray userArr = dataModel.jsLiveUserInfoList(list);
                    JSONObject ret = new JSONObject();
                    ret.put("status", true);
                    ret.put("userList", userArr);
                    callback.invoke(ret);
                } else {
                    // 获取失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void getAudienceList(JSONObject options, JSCallback callback) {
        mLiveRoom.getAudienceList(new TRTCLiveRoomCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveUserInfo> list) {
                if (code == 0) {
                    // 获取观众成功
                    JSONArray userArr = dataModel.jsLiveUserInfoList(list);
                    JSONObject ret = new JSONObject();
                    ret.put("status", true);
                    ret.put("userList", userArr);
                    callback.invoke(ret);
                } else {
                    // 获取失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void startCameraPreview(JSONObject options, JSCallback callback) {
        if(!options.containsKey("rect")) {
            this.callbackFail(callback, "rect参数为必填");
            return;
        }
        // getBooleanValue returns a primitive false for a missing key, which is then boxed into
        // Boolean.
        Boolean isFront = options.getBooleanValue("isFront");
        JSONObject rect = options.getJSONObject("rect");
        int x = rect.getIntValue("x");
        int y = rect.getIntValue("y");
        int w = rect.getIntValue("w");
        int h = rect.getIntValue("h");
        // The rect from JS is scaled by dipToPix before layout. Example: at densityDpi 320, a
        // 100x50 rect at (10, 20) becomes 200x100 at (20, 40).
        x = dipToPix(x);
        y = dipToPix(y);
        w = dipToPix(w);
        h = dipToPix(h);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);

        // A new view on every call; a view from an earlier call stays in the container.
        mLocalView = new TXCloudVideoView(getContext());
        mContainer.addView(mLocalView, params);

        mLiveRoom.startCameraPreview(isFront, mLocalView, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 开启摄像头成功
                    callbackSucc(callback);
                } else {
                    // 开启摄像头失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void stopCameraPreview(JSONObject options, JSCallback callback) {
        mLiveRoom.stopCameraPreview();
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void startPublish(JSONObject options, JSCallback callback) {
        if(!options.containsKey("streamId")) {
            this.callbackFail(callback, "streamId参数为必填");
            return;
        }
        String streamId = options.getString("streamId");
        mLiveRoom.startPublish(streamId, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 开始推流成功
                    callbackSucc(callback);
                } else {
                    // 开始推流失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void stopPublish(JSONObject options, JSCallback callback) {
        mLiveRoom.stopPublish(new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 停止推流成功
                    callbackSucc(callback);
                } else {
                    // 停止推流失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void startPlay(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userId") || !options.containsKey("rect")) {
            this.callbackFail(callback, "userId和rect参数为必填");
            return;
        }
        String userId = options.getString("userId");
        JSONObject rect = options.getJSONObject("rect");
        int x = rect.getIntValue("x");
        int y = rect.getIntValue("y");
        int w = rect.getIntValue("w");
        int h = rect.getIntValue("h");
        x = dipToPix(x);
        y = dipToPix(y);
        w = dipToPix(w);
        h = dipToPix(h);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);

        TXCloudVideoView remoteView = new TXCloudVideoView(getContext());
        mRemoteViewList.put(userId, remoteView);
        mContainer.addView(remoteView, params);

        mLiveRoom.startPlay(userId, remoteView, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 开始拉流成功
                    callbackSucc(callback);
                } else {
                    // 开始拉流失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void stopPlay(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userId")) {
            this.callbackFail(callback, "userId参数为必填");
            return;
        }
        String userId = options.getString("userId");
        // The entry stays in the map after this method; only the container loses the view.
        TXCloudVideoView remoteView = mRemoteViewList.get(userId);
        mContainer.removeView(remoteView);
        mLiveRoom.stopPlay(userId, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 停止拉流成功
                    callbackSucc(callback);
                } else {
                    // 停止拉流失败
                    callbackFail(callback, code, msg);
                }
            }
        });

    }

    @JSMethod(uiThread = false)
    public void requestJoinAnchor(JSONObject options, JSCallback callback) {
        if(!options.containsKey("reason")) {
            this.callbackFail(callback, "reason参数为必填");
            return;
        }
        String reason = options.getString("reason");
        mLiveRoom.requestJoinAnchor(reason, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 请求连麦成功
                    callbackSucc(callback);
                } else {
                    // 请求连麦失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void responseJoinAnchor(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userId") || !options.containsKey("isAgree") || !options.containsKey("reason")) {
            this.callbackFail(callback, "userId、isAgree和reason参数为必填");
            return;
        }
        String userId = options.getString("userId");
        Boolean isAgree = options.getBooleanValue("isAgree");
        String reason = options.getString("reason");
        mLiveRoom.responseJoinAnchor(userId, isAgree, reason);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void kickoutJoinAnchor(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userId")) {
            this.callbackFail(callback, "userId参数为必填");
            return;
        }
        String userId = options.getString("userId");

        mLiveRoom.kickoutJoinAnchor(userId, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 踢人成功
                    callbackSucc(callback);
                } else {
                    // 踢人失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void requestRoomPK(JSONObject options, JSCallback callback) {
        if(!options.containsKey("roomId") || !options.containsKey("userId")) {
            this.callbackFail(callback, "roomId和userId参数为必填");
            return;
        }
        int roomId = options.getIntValue("roomId");
        String userId = options.getString("userId");
        mLiveRoom.requestRoomPK(roomId, userId, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 请求 PK 成功
                    callbackSucc(callback);
                } else {
                    // 请求 PK 失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void responseRoomPK(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userId") || !options.containsKey("reason")) {
            this.callbackFail(callback, "userId和reason参数为必填");
            return;
        }
        String userId = options.getString("userId");
        Boolean isAgree = options.getBooleanValue("isAgree");
        String reason = options.getString("reason");
        mLiveRoom.responseRoomPK(userId, isAgree, reason);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void quitRoomPK(JSONObject options, JSCallback callback) {
        mLiveRoom.quitRoomPK(new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 断开房间连接成功
                    callbackSucc(callback);
                } else {
                    // 断开房间连接失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void switchCamera(JSONObject options, JSCallback callback) {
        mLiveRoom.switchCamera();
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setMirror(JSONObject options, JSCallback callback) {
        Boolean isMirror = options.getBooleanValue("isMirror");
        mLiveRoom.setMirror(isMirror);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void muteLocalAudio(JSONObject options, JSCallback callback) {
        Boolean isMute = options.getBooleanValue("isMute");
        mLiveRoom.muteLocalAudio(isMute);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void muteRemoteAudio(JSONObject options, JSCallback callback) {
        if(!options.containsKey("userId")) {
            this.callbackFail(callback, "userId参数为必填");
            return;
        }
        String userId = options.getString("userId");
        Boolean isMute = options.getBooleanValue("isMute");
        mLiveRoom.muteRemoteAudio(userId, isMute);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void muteAllRemoteAudio(JSONObject options, JSCallback callback) {
        Boolean isMute = options.getBooleanValue("isMute");
        mLiveRoom.muteAllRemoteAudio(isMute);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void enableVoiceEarMonitor(JSONObject options, JSCallback callback) {
        boolean enable = options.getBooleanValue("enable");
        mAudioEffectManager.enableVoiceEarMonitor(enable);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setVoiceEarMonitorVolume(JSONObject options, JSCallback callback) {
        if(!options.containsKey("volume")) {
            this.callbackFail(callback, "volume参数为必填");
            return;
        }
        int volume = options.getIntValue("volume");
        mAudioEffectManager.setVoiceEarMonitorVolume(volume);
        this.callbackSucc(callback);
    }
    @JSMethod(uiThread = false)
    public void setVoiceReverbType(JSONObject options, JSCallback callback) {
        if(!options.containsKey("mode")) {
            this.callbackFail(callback, "mode参数为必填");
            return;
        }
        int mode = options.getIntValue("mode");
        TXAudioEffectManager.TXVoiceReverbType reverbType = dataModel.txVoiceReverbType(mode);
        mAudioEffectManager.setVoiceReverbType(reverbType);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setVoiceChangerType(JSONObject options, JSCallback callback) {
        if(!options.containsKey("mode")) {
            this.callbackFail(callback, "mode参数为必填");
            return;
        }
        int mode = options.getIntValue("mode");
        TXAudioEffectManager.TXVoiceChangerType changerType = dataModel.txVoiceChangeType(mode);
        mAudioEffectManager.setVoiceChangerType(changerType);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setVoiceCaptureVolume(JSONObject options, JSCallback callback) {
        if(!options.containsKey("volume")) {
            this.callbackFail(callback, "volume参数为必填");
            return;
        }
        int volume = options.getIntValue("volume");
        mAudioEffectManager.setVoiceCaptureVolume(volume);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setMusicListener(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id")) {
            return;
        }
        // Stored before the observer is registered, so the observer's null checks already see this
        // callback.
        this.musicListenCallback = callback;
        final JSONObject ret = new JSONObject();
        int musicId = options.getIntValue("id");
        // Keyed by music id, but every observer reports through the one shared callback field.
        mAudioEffectManager.setMusicObserver(musicId, new TXAudioEffectManager.TXMusicPlayObserver() {
            // 播放开始的回调
            @Override
            public void onStart(int id, int errCode) {
                if(musicListenCallback == null) return;
                ret.put("id", id);
                ret.put("errCode", errCode);
                musicListenCallback.invokeAndKeepAlive(ret);
            }

            // 播放进度回调
            @Override
            public void onPlayProgress(int id, long curPtsMS, long durationMS) {
                if(musicListenCallback == null) return;
                ret.put("id", id);
                ret.put("curPtsMS", curPtsMS);
                ret.put("durationMS", durationMS);
                musicListenCallback.invokeAndKeepAlive(ret);
            }

            // 播放结束的回调
            @Override
            public void onComplete(int id, int errCode){
                if(musicListenCallback == null) return;
                ret.put("id", id);
                ret.put("errCode", errCode);
                musicListenCallback.invokeAndKeepAlive(ret);
            }
        });
        // The acknowledgement is sent after the observer is in place.
        ret.put("status", true);
        musicListenCallback.invokeAndKeepAlive(ret);

    }

    @JSMethod(uiThread = false)
    public void removeMusicListener(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id")) {
            this.callbackFail(callback, "id参数为必填");
            return;
        }
        int musicId = options.getIntValue("id");
        mAudioEffectManager.setMusicObserver(musicId, null);
        // Clearing the callback after the observer is detached means no further music events reach
        // JS; observers still set for other ids find the field null and send nothing.
        if(musicListenCallback != null) {
            musicListenCallback = null;
        }
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void startPlayMusic(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id") || !options.containsKey("path")) {
            this.callbackFail(callback, "id和path为必填参数");
            return;
        }
        int musicId = options.getIntValue("id");
        String urlOrPath = options.getString("path");

        // The same id is what the stop, pause, resume, volume, pitch, speed and seek methods use
        // to address this track.
        TXAudioEffectManager.AudioMusicParam musicParam = new TXAudioEffectManager.AudioMusicParam(musicId, urlOrPath);
        musicParam.publish = options.getBooleanValue("publish");
        musicParam.isShortFile = options.getBooleanValue("isShortFile");
        if(options.containsKey("loopCount")) {
            musicParam.loopCount = options.getIntValue("loopCount");
        }

        if(options.containsKey("startTimeMS")) {
            musicParam.startTimeMS = options.getLongValue("startTimeMS");
        }

        if(options.containsKey("endTimeMS")) {
            musicParam.endTimeMS = options.getLongValue("endTimeMS");
        }

        mAudioEffectManager.startPlayMusic(musicParam);

        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void stopPlayMusic(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id")) {
            this.callbackFail(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        // Stops the track with this id and replies success at once.
        mAudioEffectManager.stopPlayMusic(id);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void pausePlayMusic(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id")) {
            this.callbackFail(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        // Pauses the track with this id; resumePlayMusic continues it by the same id.
        mAudioEffectManager.pausePlayMusic(id);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void resumePlayMusic(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id")) {
            this.callbackFail(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        // Resumes the track with this id and replies success at once.
        mAudioEffectManager.resumePlayMusic(id);
        this.callbackSucc(callback);
    }
    @JSMethod(uiThread = false)
    public void setMusicPublishVolume(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id") || !options.containsKey("volume")) {
            this.callbackFail(callback, "id和volume参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        int volume = options.getIntValue("volume");
        mAudioEffectManager.setMusicPublishVolume(id, volume);
        this.callbackSucc(callback);
    }
    @JSMethod(uiThread = false)
    public void setMusicPlayoutVolume(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id") || !options.containsKey("volume")) {
            this.callbackFail(callback, "id和volume参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        int volume = options.getIntValue("volume");
        mAudioEffectManager.setMusicPlayoutVolume(id, volume);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setAllMusicVolume(JSONObject options, JSCallback callback) {
        if(!options.containsKey("volume")) {
            this.callbackFail(callback, "volume参数为必填");
            return;
        }
        int volume = options.getIntValue("volume");
        mAudioEffectManager.setAllMusicVolume(volume);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setMusicPitch(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id") || !options.containsKey("pitch")) {
            this.callbackFail(callback, "id和pitch参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        float pitch = options.getFloatValue("pitch");
        mAudioEffectManager.setMusicPitch(id, pitch);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setMusicSpeedRate(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id") || !options.containsKey("speedRate")) {
            this.callbackFail(callback, "id和speedRate参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        float speedRate = options.getFloatValue("speedRate");
        mAudioEffectManager.setMusicSpeedRate(id, speedRate);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void getMusicCurrentPosInMS(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id")) {
            this.callbackFail(callback, "id参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        long pos = mAudioEffectManager.getMusicCurrentPosInMS(id);
        if(pos == -1) {
            this.callbackFail(callback, "获取失败");
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("pos", pos);
        callback.invoke(ret);
    }

    @JSMethod(uiThread = false)
    public void seekMusicToPosInMS(JSONObject options, JSCallback callback) {
        if(!options.containsKey("id") || !options.containsKey("pts")) {
            this.callbackFail(callback, "id和pts参数为必填");
            return;
        }
        int id = options.getIntValue("id");
        int pts = options.getIntValue("pts");
        mAudioEffectManager.seekMusicToPosInMS(id, pts);
        this.callbackSucc(callback);
    }


    @JSMethod(uiThread = false)
    public void getMusicDurationInMS(JSONObject options, JSCallback callback) {
        if(!options.containsKey("path")) {
            this.callbackFail(callback, "path参数为必填");
            return;
        }
        String path = options.getString("path");
        long duration = mAudioEffectManager.getMusicDurationInMS(path);
        if(duration == -1) {
            this.callbackFail(callback, "获取失败");
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("duration", duration);
        callback.invoke(ret);
    }

    @JSMethod(uiThread = false)
    public void setBeautyStyle(JSONObject options, JSCallback callback) {
        if(!options.containsKey("mode")) {
            this.callbackFail(callback, "mode参数为必填");
            return;
        }
        int mode = options.getIntValue("mode");
        int beautyStyle = dataModel.txBeautyStyle(mode);
        mBeautyManager.setBeautyStyle(beautyStyle);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setBeautyLevel(JSONObject options, JSCallback callback) {
        if(!options.containsKey("level")) {
            this.callbackFail(callback, "level参数为必填");
            return;
        }
        int level = options.getIntValue("level");
        mBeautyManager.setBeautyLevel(level);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setWhitenessLevel(JSONObject options, JSCallback callback) {
        if(!options.containsKey("level")) {
            this.callbackFail(callback, "level参数为必填");
            return;
        }
        int level = options.getIntValue("level");
        mBeautyManager.setWhitenessLevel(level);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setRuddyLevel(JSONObject options, JSCallback callback) {
        if(!options.containsKey("level")) {
            this.callbackFail(callback, "level参数为必填");
            return;
        }
        int level = options.getIntValue("level");
        mBeautyManager.setRuddyLevel(level);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void enableSharpnessEnhancement(JSONObject options, JSCallback callback) {
        Boolean enable = options.getBooleanValue("enable");
        mBeautyManager.enableSharpnessEnhancement(enable);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setFilter(JSONObject options, JSCallback callback) {
        if(!options.containsKey("img")) {
            this.callbackFail(callback, "img参数为必填");
            return;
        }
        String imgPath = options.getString("img");
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        mBeautyManager.setFilter(bitmap);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setFilterStrength(JSONObject options, JSCallback callback) {
        if(!options.containsKey("strength")) {
            this.callbackFail(callback, "strength参数为必填");
            return;
        }
        float strength = options.getFloatValue("strength");
        mBeautyManager.setFilterStrength(strength);
        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void sendRoomTextMsg(JSONObject options, JSCallback callback) {
        if(!options.containsKey("msg")) {
            this.callbackFail(callback, "msg参数为必填");
            return;
        }
        String msg = options.getString("msg");

        mLiveRoom.sendRoomTextMsg(msg, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 发送文本消息成功
                    callbackSucc(callback);
                } else {
                    // 发送文本消息失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void sendRoomCustomMsg(JSONObject options, JSCallback callback) {
        if(!options.containsKey("cmd") || !options.containsKey("msg")) {
            this.callbackFail(callback, "cmd和msg参数为必填");
            return;
        }
        String cmd = options.getString("cmd");
        String msg = options.getString("msg");

        mLiveRoom.sendRoomCustomMsg(cmd, msg, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 发送自定义消息成功
                    callbackSucc(callback);
                } else {
                    // 发送自定义消息失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * On API 23 and above it collects whichever of storage write, camera, microphone and storage
     * read are not granted and requests them all in one call, returning false if any were missing.
     * Below API 23, or when all are granted, it returns true. The context has to be an Activity,
     * since it is cast to one for the request.
     */
    private Boolean checkPermission() {
        // 在 Android 6.0 及以上的设备上动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Nothing is requested when every permission is already granted.
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions((Activity) getContext(),
                        permissions.toArray(new String[0]),
                        4096);
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the display metrics on every call, so a rect conversion queries them four times. It
     * scales by densityDpi over the baseline: at 480 dpi, 100 dip becomes 300 px.
     */
    public int dipToPix(int dip){
        int pix = 0;
        DisplayMetrics dm= new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        // densityDpi is the screen density in dots per inch, and DENSITY_DEFAULT (160) is
        // Android's baseline density.
        int densityDpi = dm.densityDpi;//每英寸的像素点

        // The int cast truncates toward zero: at 240 dpi, 3 dip gives 4.5 and becomes 4, and a
        // negative input rounds toward zero the same way.
        pix = (int) (dip * ( (float)densityDpi / DisplayMetrics.DENSITY_DEFAULT));

        return pix;
    }

    /**
     * Uses invoke rather than invokeAndKeepAlive, so each method reply is one-shot, unlike the
     * listener callbacks.
     */
    private void callbackSucc(JSCallback callback, Boolean status) {
        JSONObject ret = new JSONObject();
        ret.put("status", status);
        callback.invoke(ret);
    }

    private void callbackSucc(JSCallback callback) {
        // Every plain success reply is exactly {status: true}.
        this.callbackSucc(callback, true);
    }

    /**
     * A failure reply has code and msg but no status key, so JS tells failure apart from success
     * by the missing status.
     */
    private void callbackFail(JSCallback callback, int errCode, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("code", errCode);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    private void callbackFail(JSCallback callback, String msg) {
        // Every failure found in this class, such as a missing key or a -1 result, uses code 911;
        // failures reported by the SDK carry the SDK's own code.
        this.callbackFail(callback, 911, msg);
    }
}
