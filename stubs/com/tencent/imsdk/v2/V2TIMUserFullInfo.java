// Stand-in for Tencent IM SDK's V2TIMUserFullInfo (the IM cloud can't be had and its SDK is native): a user's
// profile.
package com.tencent.imsdk.v2;

public class V2TIMUserFullInfo {
    public String userID;
    public String nickName;
    public String faceUrl;
}
