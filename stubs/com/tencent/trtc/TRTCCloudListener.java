// Stand-in for Tencent TRTC SDK's TRTCCloudListener (the SDK is native and cannot load on the JVM):
// the events a TRTCCloud reports.
package com.tencent.trtc;

public abstract class TRTCCloudListener {
    /** An anchor is seen in this client's room. */
    public void onRemoteUserEnterRoom(String userId) {
    }

    /** An anchor is no longer seen in this client's room. */
    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onError(int errCode, String errMsg) {
    }

    public void onWarning(int warningCode, String warningMsg) {
    }
}
