/*
 * Converts TRTC live-room SDK model objects into fastjson objects for the JS side, and translates
 * JS integer codes into SDK values. The list converters call the per-item converters once per
 * element, in list order. The room converter runs the status field through jsLiveRoomLiveStatus
 * before storing it. The class holds no fields, so the methods share no state and can be called in
 * any order. Unknown codes come back as -1 from the int lookups and as null from the enum lookups.
 */
package com.garviren.tencenttrtcliveroom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcliveroom.model.TRTCLiveRoomDef;
import com.tencent.liteav.audio.TXAudioEffectManager;

import java.util.List;

public class RYDataModel {

    //房间直播列表数据类型转换
    public JSONObject jsLiveRoomInfo(TRTCLiveRoomDef.TRTCLiveRoomInfo liveModel) {
        // The SDK status is mapped to the JS code first, so the JSON carries 0 to 3 or -1 rather
        // than the raw SDK constant.
        int roomStatus = jsLiveRoomLiveStatus(liveModel.roomStatus);
        JSONObject jsLiveModel = new JSONObject();
        // Some keys differ from the field names: ownId holds ownerId and streamId holds streamUrl,
        // so readers on the JS side must use these key names.
        jsLiveModel.put("coverUrl", liveModel.coverUrl);
        jsLiveModel.put("memberCount", liveModel.memberCount);
        jsLiveModel.put("ownId", liveModel.ownerId);
        jsLiveModel.put("ownerName", liveModel.ownerName);
        jsLiveModel.put("roomId", liveModel.roomId);
        jsLiveModel.put("roomName", liveModel.roomName);
        jsLiveModel.put("roomStatus", roomStatus);
        jsLiveModel.put("streamId", liveModel.streamUrl);
        return jsLiveModel;
    }

    public JSONArray jsLiveRoomInfoList(List<TRTCLiveRoomDef.TRTCLiveRoomInfo> liveList) {
        JSONArray jsLiveArr = new JSONArray();
        // An empty list yields an empty array, and element order is kept. A null list throws
        // NullPointerException from the enhanced for loop.
        for (TRTCLiveRoomDef.TRTCLiveRoomInfo liveModel : liveList) {
            jsLiveArr.add(jsLiveRoomInfo(liveModel));
        }
        return jsLiveArr;
    }

    //在线用户列表数据类型转换
    public JSONObject jsLiveUserInfo(TRTCLiveRoomDef.TRTCLiveUserInfo modelUserInfo) {
        // Only avatar, id and name are copied, with userAvatar stored under the key avatarUrl.
        JSONObject jsUserInfo = new JSONObject();
        jsUserInfo.put("avatarUrl", modelUserInfo.userAvatar);
        jsUserInfo.put("userId", modelUserInfo.userId);
        jsUserInfo.put("userName", modelUserInfo.userName);
        return jsUserInfo;
    }

    public JSONArray jsLiveUserInfoList(List<TRTCLiveRoomDef.TRTCLiveUserInfo> userList) {
        JSONArray jsUserArr = new JSONArray();
        // Same contract as jsLiveRoomInfoList: order is kept, and an empty list gives an empty
        // array.
        for (TRTCLiveRoomDef.TRTCLiveUserInfo userinfo : userList) {
            jsUserArr.add(jsLiveUserInfo(userinfo));
        }
        return jsUserArr;
    }

    int txBeautyStyle(int jsBeautyStyle) {
        int txBeautyStyle = 1;
        // JS 0 and 1 pass through unchanged. Any other value, for example 2, returns -1, which
        // lets a caller detect an unsupported style before using the result.
        switch (jsBeautyStyle) {
            //TRTCBeautyStyleSmooth
            case 0:
                txBeautyStyle = 0;
                break;
            //TRTCBeautyStyleNature
            case 1:
                txBeautyStyle = 1;
                break;
            default:
                txBeautyStyle = -1;
                break;
        }
        return txBeautyStyle;
    }

    //状态转换
    public int jsLiveRoomLiveStatus(int txModelLivestatus) {
        int ocModelLiveStatus = -1;
        // For example, a room in ROOM_STATUS_PK becomes 3, and any value matching none of the four
        // constants becomes -1.
        switch (txModelLivestatus) {
            case TRTCLiveRoomDef.ROOM_STATUS_NONE:
                ocModelLiveStatus = 0;
                break;
            case TRTCLiveRoomDef.ROOM_STATUS_SINGLE:
                ocModelLiveStatus = 1;
                break;
            case TRTCLiveRoomDef.ROOM_STATUS_LINK_MIC:
                ocModelLiveStatus = 2;
                break;
            case TRTCLiveRoomDef.ROOM_STATUS_PK:
                ocModelLiveStatus = 3;
                break;
            default:
                ocModelLiveStatus = -1;
                break;
        }

        return ocModelLiveStatus;
    }

    /**
     * JS 0 to 7 map straight to SDK types 0 to 7.
     */
    TXAudioEffectManager.TXVoiceReverbType txVoiceReverbType(int jsVoiceReverbType) {
        // Starting from null means the default branch needs no assignment of its own.
        TXAudioEffectManager.TXVoiceReverbType txVoiceReverbType = null;
        switch (jsVoiceReverbType) {
            case 0:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_0;
                break;

            case 1:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_1;
                break;

            case 2:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_2;
                break;

            case 3:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_3;
                break;

            case 4:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_4;
                break;

            case 5:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_5;
                break;

            case 6:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_6;
                break;

            case 7:
                txVoiceReverbType = TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_7;
                break;

            default:

                break;
        }
        // Returns null outside 0 to 7. The caller must handle null.
        return txVoiceReverbType;
    }

    TXAudioEffectManager.TXVoiceChangerType txVoiceChangeType(int jsVoiceChangeType) {
        // JS 0 to 11 map to SDK changer types 0 to 11 by the same index. Any other value, such as
        // 12 or -1, falls to default and leaves null, which the caller must handle.
        TXAudioEffectManager.TXVoiceChangerType txVoiceChangeType = null;
        switch (jsVoiceChangeType) {
            case 0:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_0;
                break;

            case 1:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_1;
                break;

            case 2:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_2;
                break;

            case 3:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_3;
                break;

            case 4:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_4;
                break;

            case 5:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_5;
                break;

            case 6:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_6;
                break;

            case 7:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_7;
                break;

            case 8:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_8;
                break;

            case 9:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_9;
                break;

            case 10:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_10;
                break;

            case 11:
                txVoiceChangeType = TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_11;
                break;

            default:
                break;

        }
        return txVoiceChangeType;
    }
}
