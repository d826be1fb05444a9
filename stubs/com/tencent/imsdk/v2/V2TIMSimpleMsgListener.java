// Stand-in for Tencent IM SDK's V2TIMSimpleMsgListener (the IM cloud can't be had and its SDK is native): messages
// that reach a signed-in client.
package com.tencent.imsdk.v2;

public abstract class V2TIMSimpleMsgListener {
    public void onRecvC2CCustomMessage(String msgID, V2TIMUserFullInfo sender, byte[] customData) {
    }

    public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMUserFullInfo sender, String text) {
    }

    public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMUserFullInfo sender, byte[] customData) {
    }
}
