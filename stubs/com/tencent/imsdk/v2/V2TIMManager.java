// Stand-in for Tencent IM SDK's V2TIMManager (the IM cloud can't be had and its SDK is native): one
// client of an in-memory IM service that every client in the process shares: sign-in, profiles,
// groups with members and attributes, and messages. Sign-in is not rebuilt: any well-formed login is
// taken. Callbacks are called at once on the caller's thread; nothing persists beyond the process.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Each new V2TIMManager here is its own client sharing the static maps, unlike the IM SDK, where
 * V2TIMManager is one instance got from getInstance().
 */
public class V2TIMManager {
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_USER_NOT_FOUND = 20003;
    static final int ERR_PERMISSION_DENIED = 10007;
    static final int ERR_GROUP_NOT_FOUND = 10010;
    static final int ERR_NOT_GROUP_MEMBER = 10012;
    static final int ERR_GROUP_ID_IN_USE = 10025;

    private static final Map<String, V2TIMManager> sSignedIn = new HashMap<>();
    private static final Map<String, V2TIMUserFullInfo> sProfiles = new HashMap<>();
    private static final Map<String, Group> sGroups = new HashMap<>();
    private static int sMessageSeq;

    private String mUserID;
    private final List<V2TIMSimpleMsgListener> mMsgListeners = new ArrayList<>();
    private final List<V2TIMGroupListener> mGroupListeners = new ArrayList<>();

    private static class Group {
        final V2TIMGroupInfo info = new V2TIMGroupInfo();
        final Set<String> members = new LinkedHashSet<>();
    }

    /**
     * Here login takes the sdkAppID itself, while in the IM SDK the app ID goes to initSDK and
     * login takes only userID, userSig and the callback.
     */
    public void login(int sdkAppID, String userID, String userSig, V2TIMCallback callback) {
        if (sdkAppID <= 0 || isEmpty(userID) || isEmpty(userSig)) {
            callback.onError(ERR_INVALID_PARAMETERS, "sdkAppID, userID and userSig are required");
            return;
        }
        if (mUserID != null) sSignedIn.remove(mUserID);
        mUserID = userID;
        sSignedIn.put(userID, this);
        if (!sProfiles.containsKey(userID)) {
            V2TIMUserFullInfo profile = new V2TIMUserFullInfo();
            profile.userID = userID;
            sProfiles.put(userID, profile);
        }
        callback.onSuccess();
    }

    public void logout(V2TIMCallback callback) {
        if (signedOut(callback::onError)) return;
        sSignedIn.remove(mUserID);
        mUserID = null;
        callback.onSuccess();
    }

    public void setSelfInfo(String nickName, String faceUrl, V2TIMCallback callback) {
        if (signedOut(callback::onError)) return;
        V2TIMUserFullInfo profile = sProfiles.get(mUserID);
        profile.nickName = nickName;
        profile.faceUrl = faceUrl;
        callback.onSuccess();
    }

    /**
     * In the IM SDK createGroup also takes a group type, answers with the new ID through a
     * V2TIMValueCallback, and lets the server pick an ID when groupID is empty; this stub refuses
     * an empty ID with ERR_GROUP_ID_IN_USE.
     */
    public void createGroup(String groupID, String groupName, String faceUrl, V2TIMCallback callback) {
        if (signedOut(callback::onError)) return;
        if (isEmpty(groupID) || sGroups.containsKey(groupID)) {
            callback.onError(ERR_GROUP_ID_IN_USE, "group " + groupID + " can't be created");
            return;
        }
        Group group = new Group();
        group.info.groupID = groupID;
        group.info.groupName = groupName;
        group.info.faceUrl = faceUrl;
        group.info.owner = mUserID;
        group.members.add(mUserID);
        sGroups.put(groupID, group);
        callback.onSuccess();
    }

    public void dismissGroup(String groupID, V2TIMCallback callback) {
        Group group = group(groupID, callback);
        if (group == null) return;
        if (!mUserID.equals(group.info.owner)) {
            callback.onError(ERR_PERMISSION_DENIED, "only the owner can dismiss group " + groupID);
            return;
        }
        sGroups.remove(groupID);
        for (V2TIMGroupListener listener : listeners(group, this, member -> member.mGroupListeners)) {
            listener.onGroupDismissed(groupID);
        }
        callback.onSuccess();
    }

    /**
     * The IM SDK's joinGroup also takes a message for the request, which this one has no argument
     * for.
     */
    public void joinGroup(String groupID, V2TIMCallback callback) {
        Group group = group(groupID, callback);
        if (group == null) return;
        if (group.members.add(mUserID)) {
            for (V2TIMGroupListener listener : listeners(group, this, member -> member.mGroupListeners)) {
                listener.onMemberEnter(groupID, profile(mUserID));
            }
        }
        callback.onSuccess();
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        Group group = group(groupID, callback);
        if (group == null) return;
        if (group.members.remove(mUserID)) {
            for (V2TIMGroupListener listener : listeners(group, this, member -> member.mGroupListeners)) {
                listener.onMemberLeave(groupID, profile(mUserID));
            }
        }
        callback.onSuccess();
    }

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        if (signedOut(callback::onError)) return;
        List<V2TIMGroupInfo> infos = new ArrayList<>();
        for (String groupID : groupIDList) {
            Group group = sGroups.get(groupID);
            if (group == null) continue;
            V2TIMGroupInfo info = new V2TIMGroupInfo();
            info.groupID = groupID;
            info.groupName = group.info.groupName;
            info.faceUrl = group.info.faceUrl;
            info.owner = group.info.owner;
            info.memberCount = group.members.size();
            info.attributes.putAll(group.info.attributes);
            infos.add(info);
        }
        callback.onSuccess(infos);
    }

    /**
     * The IM SDK pages this list with a filter and a next sequence number and answers with member
     * info; here every member comes at once as a profile.
     */
    public void getGroupMemberList(String groupID, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        if (signedOut(callback::onError)) return;
        Group group = sGroups.get(groupID);
        if (group == null) {
            callback.onError(ERR_GROUP_NOT_FOUND, "no group " + groupID);
            return;
        }
        List<V2TIMUserFullInfo> members = new ArrayList<>();
        for (String member : group.members) {
            members.add(profile(member));
        }
        callback.onSuccess(members);
    }

    public void setGroupAttributes(String groupID, Map<String, String> attributes, V2TIMCallback callback) {
        Group group = memberGroup(groupID, callback);
        if (group == null) return;
        group.info.attributes.putAll(attributes);
        for (V2TIMGroupListener listener : listeners(group, null, member -> member.mGroupListeners)) {
            listener.onGroupAttributeChanged(groupID, new HashMap<>(group.info.attributes));
        }
        callback.onSuccess();
    }

    public void sendGroupTextMessage(String text, String groupID, V2TIMCallback callback) {
        Group group = memberGroup(groupID, callback);
        if (group == null) return;
        String msgID = nextMessageID();
        for (V2TIMSimpleMsgListener listener : listeners(group, this, member -> member.mMsgListeners)) {
            listener.onRecvGroupTextMessage(msgID, groupID, profile(mUserID), text);
        }
        callback.onSuccess();
    }

    public void sendGroupCustomMessage(byte[] customData, String groupID, V2TIMCallback callback) {
        Group group = memberGroup(groupID, callback);
        if (group == null) return;
        String msgID = nextMessageID();
        for (V2TIMSimpleMsgListener listener : listeners(group, this, member -> member.mMsgListeners)) {
            listener.onRecvGroupCustomMessage(msgID, groupID, profile(mUserID), customData.clone());
        }
        callback.onSuccess();
    }

    /**
     * Here a receiver who is not signed in at this moment gets ERR_USER_NOT_FOUND, while the IM
     * service keeps a message for an existing user who is offline.
     */
    public void sendC2CCustomMessage(byte[] customData, String userID, V2TIMCallback callback) {
        if (signedOut(callback::onError)) return;
        V2TIMManager receiver = sSignedIn.get(userID);
        if (receiver == null) {
            callback.onError(ERR_USER_NOT_FOUND, "nobody is signed in as " + userID);
            return;
        }
        String msgID = nextMessageID();
        for (V2TIMSimpleMsgListener listener : new ArrayList<>(receiver.mMsgListeners)) {
            listener.onRecvC2CCustomMessage(msgID, profile(mUserID), customData.clone());
        }
        callback.onSuccess();
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        mMsgListeners.add(listener);
    }

    public void addGroupListener(V2TIMGroupListener listener) {
        mGroupListeners.add(listener);
    }

    /** Refuses a call while the client is not signed in. */
    private boolean signedOut(BiConsumer<Integer, String> refuse) {
        if (mUserID != null) return false;
        refuse.accept(ERR_SDK_NOT_LOGGED_IN, "not logged in");
        return true;
    }

    /** The group, or null after the callback has been refused. */
    private Group group(String groupID, V2TIMCallback callback) {
        if (signedOut(callback::onError)) return null;
        Group group = sGroups.get(groupID);
        if (group == null) callback.onError(ERR_GROUP_NOT_FOUND, "no group " + groupID);
        return group;
    }

    /** The group when the caller is in it, or null after the callback has been refused. */
    private Group memberGroup(String groupID, V2TIMCallback callback) {
        Group group = group(groupID, callback);
        if (group != null && !group.members.contains(mUserID)) {
            callback.onError(ERR_NOT_GROUP_MEMBER, "not a member of group " + groupID);
            return null;
        }
        return group;
    }

    /** The listeners of the signed-in clients of the group's members, but for the one left out. */
    private static <T> List<T> listeners(Group group, V2TIMManager except, Function<V2TIMManager, List<T>> of) {
        List<T> listeners = new ArrayList<>();
        for (String memberID : group.members) {
            V2TIMManager member = sSignedIn.get(memberID);
            if (member != null && member != except) listeners.addAll(of.apply(member));
        }
        return listeners;
    }

    private static V2TIMUserFullInfo profile(String userID) {
        V2TIMUserFullInfo known = sProfiles.get(userID);
        V2TIMUserFullInfo profile = new V2TIMUserFullInfo();
        profile.userID = userID;
        if (known != null) {
            profile.nickName = known.nickName;
            profile.faceUrl = known.faceUrl;
        }
        return profile;
    }

    private static String nextMessageID() {
        return "msg-" + (++sMessageSeq);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
