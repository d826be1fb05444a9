// Stand-in for Tencent IM SDK's V2TIMGroupInfo (the IM cloud can't be had and its SDK is native): a group as the
// service answers it.
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMGroupInfo {
    public String groupID;
    public String groupName;
    public String faceUrl;
    public String owner;
    public int memberCount;
    public Map<String, String> attributes = new HashMap<>();
}
