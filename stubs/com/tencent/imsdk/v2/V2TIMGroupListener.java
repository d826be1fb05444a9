// Stand-in for Tencent IM SDK's V2TIMGroupListener (the IM cloud can't be had and its SDK is native): changes of the
// groups that a signed-in client is a member of.
package com.tencent.imsdk.v2;

import java.util.Map;

public abstract class V2TIMGroupListener {
    public void onMemberEnter(String groupID, V2TIMUserFullInfo member) {
    }

    public void onMemberLeave(String groupID, V2TIMUserFullInfo member) {
    }

    public void onGroupDismissed(String groupID) {
    }

    public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
    }
}
