/*
 * Drives RYTrtcLiveRoom's JS methods by reflection, as the Weex bridge would, and checks both the
 * JSON answers and the state left in the live room, its TRTCCloud, and its audio-effect and beauty
 * managers. Before each test a fresh Activity and component are built and init is called; after
 * each test the shared TRTCLiveRoom is destroyed, so the next test gets a new one. Other users are
 * separate TRTCLiveRoom objects whose delegate calls are logged as strings. Events the component
 * sends to JS are gathered by a Recorder and picked out by eventType. Timeouts and music progress
 * are driven by advancing the main looper's clock.
 */
package com.garviren.tencenttrtcliveroom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcliveroom.R;
import com.garviren.tencenttrtcliveroom.RYTrtcLiveRoom;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests of the component's JS methods, driven as the host joins it; a second phone, where a method
 * needs one, is a TRTCLiveRoom of its own. The stand-in services keep state for the process, so each test
 * uses ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    /**
     * Rebuilt in setUp for every test, so no view or permission state carries over between tests.
     */
    private Activity       activity;
    /**
     * Created in setUp with a null parent; createView must run before getHostView or container()
     * return anything.
     */
    private RYTrtcLiveRoom component;
    /**
     * Receives every event delivered through the listener that listen() installs; it stays empty
     * in tests that never call listen().
     */
    private final Recorder events = new Recorder();

    /** Records what a JS callback is given, each a copy of the payload at that time. */
    static class Recorder implements JSCallback {
        /**
         * Kept in arrival order, so last() is the most recent answer and of() keeps the order in
         * which events came.
         */
        final List<JSONObject> payloads = new ArrayList<>();

        /**
         * Copies through a JSON round-trip, which detaches the record from any object the
         * component later changes and gives every payload the same JSONObject accessors.
         */
        @Override
        public void invoke(Object data) {
            payloads.add(JSON.parseObject(JSON.toJSONString(data)));
        }

        /**
         * Keep-alive answers go through the same path, so listener events and one-off answers land
         * in one list and can be read alike.
         */
        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /**
         * Throws IndexOutOfBoundsException when nothing has been recorded; call() relies on this
         * to fail when a method gives no answer before it returns.
         */
        JSONObject last() {
            return payloads.get(payloads.size() - 1);
        }

        /**
         * Matches on the eventType field only; answers that have no eventType, such as the status
         * answer to setting the listener, are never returned.
         */
        List<JSONObject> of(String eventType) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject payload : payloads) {
                if (eventType.equals(payload.getString("eventType"))) found.add(payload);
            }
            return found;
        }
    }

    /**
     * Runs before each test: builds the Activity, makes and attaches the host view, then calls
     * init and requires it to succeed.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        component = new RYTrtcLiveRoom(new WXSDKInstance(activity), null, new BasicComponentData());
        // Inflates the host view and, as startInflatesTheLayoutAndAsksForPermissions shows, sends
        // the permission request.
        component.createView();
        // Attaches the host view to the window so later layout passes and view removals behave as
        // on a device.
        activity.setContentView(component.getHostView());
        assertOk(call("init", "{}"));
    }

    /**
     * Destroys the process-wide shared room, so sharedInstance in the next test returns a fresh
     * object.
     */
    @After
    public void tearDown() {
        TRTCLiveRoom.destroySharedInstance();
    }

    /** Dispatches as Weex does: a method not marked for the UI thread runs on the JS thread. */
    private JSONObject call(String method, String options) {
        // A new Recorder for each call, so last() is this call's answer and never an earlier one.
        Recorder answer = new Recorder();
        // Collects errors from the JS thread, where a thrown exception would not fail the test;
        // they are rethrown on the test thread afterwards.
        List<Throwable> failure = new ArrayList<>();
        try {
            // Finds only public methods with exactly the (JSONObject, JSCallback) signature; any
            // other name or signature ends as an AssertionError.
            Method jsMethod = RYTrtcLiveRoom.class.getMethod(method, JSONObject.class, JSCallback.class);
            Runnable dispatch = () -> {
                try {
                    // Options are parsed per call; InvocationTargetException is a
                    // ReflectiveOperationException, so an exception thrown inside the component is
                    // also caught here.
                    jsMethod.invoke(component, JSON.parseObject(options), answer);
                } catch (ReflectiveOperationException e) {
                    failure.add(e);
                }
            };
            // The uiThread flag on JSMethod decides the thread: methods left at the default of
            // true run inline on the test thread, which is the main looper's thread under
            // Robolectric.
            if (jsMethod.getAnnotation(JSMethod.class).uiThread()) {
                dispatch.run();
            } else {
                // A fresh thread per call stands in for the JS thread; join makes the call
                // synchronous, so only answers given before the method returns are seen.
                Thread jsThread = new Thread(dispatch);
                jsThread.start();
                jsThread.join();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        if (!failure.isEmpty()) throw new AssertionError(failure.get(0));
        // The last payload is taken; a method that answers more than once is judged by its final
        // answer.
        return answer.last();
    }

    private static void assertOk(JSONObject answer) {
        // Passes the whole answer as the failure message, so a failed status shows its code and
        // msg.
        assertEquals(answer.toJSONString(), Boolean.TRUE, answer.get("status"));
    }

    private void listen() {
        // The options are empty; the first payload from events is the answer to setting the
        // listener, and later payloads are room events.
        component.setLiveRoomListener(new JSONObject(), events);
    }

    private void login(String userId) {
        // Signs in under one fixed app id and a non-empty sig; loginAndLogout shows that an empty
        // userSig is refused.
        assertOk(call("login", "{sdkAppId:1400000001, userId:'" + userId + "', userSig:'sig'}"));
    }

    private void createRoom(int roomId) {
        // Derives name and cover from the id, e.g. 601 gives roomName 'room 601' and coverUrl
        // 'cover601.png', which getRoomInfos tests compare.
        assertOk(call("createRoom", "{roomId:" + roomId + ", roomName:'room " + roomId + "', coverUrl:'cover" + roomId + ".png'}"));
    }

    private RelativeLayout container() {
        // The view with id container inside the host view, where the preview and remote views are
        // added.
        return component.getHostView().findViewById(R.id.container);
    }

    private TRTCCloud cloud() throws Exception {
        // Reads the private mTRTCCloud of the shared room by reflection, so tests can inspect the
        // state it records, such as localView, frontCamera and remoteViews.
        Field field = TRTCLiveRoom.class.getDeclaredField("mTRTCCloud");
        field.setAccessible(true);
        return (TRTCCloud) field.get(TRTCLiveRoom.sharedInstance(activity));
    }

    /** A second user on another phone, signed in with a name; its delegate's calls go to log. */
    private TRTCLiveRoom phone(String userId, final List<String> log) {
        // A separate room object rather than the shared instance, so it acts as a second user in
        // the same process.
        TRTCLiveRoom room = new TRTCLiveRoom(activity);
        // A dynamic proxy implements every delegate method with one handler that logs it, e.g.
        // onAudienceEnter with a user argument becomes "onAudienceEnter enter-a".
        room.setDelegate((TRTCLiveRoomDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TRTCLiveRoomDelegate.class}, (proxy, method, args) -> {
                    log.add(method.getName() + (args == null ? "" : " " + describe(args)));
                    return null;
                }));
        // Logs in with a config of (false, null) and a callback that asserts error code 0.
        room.login(1400000001, userId, "sig", new TRTCLiveRoomDef.TRTCLiveRoomConfig(false, null), expect(0));
        // Sets the profile to "name of" plus the id and an avatar of the id plus ".png"; tests
        // check these values as seen by the component.
        room.setSelfProfile("name of " + userId, userId + ".png", expect(0));
        return room;
    }

    /**
     * Turns a user into its userId and a room into "room" plus its roomStatus; anything else uses
     * String.valueOf. For example, the args (text, user) become "hello msg-a".
     */
    private static String describe(Object[] args) {
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            parts.add(arg instanceof TRTCLiveRoomDef.TRTCLiveUserInfo ? ((TRTCLiveRoomDef.TRTCLiveUserInfo) arg).userId
                    : arg instanceof TRTCLiveRoomDef.TRTCLiveRoomInfo ? "room " + ((TRTCLiveRoomDef.TRTCLiveRoomInfo) arg).roomStatus
                    : String.valueOf(arg));
        }
        return String.join(" ", parts);
    }

    private static TRTCLiveRoomCallback.ActionCallback expect(final int code) {
        // The callback asserts the code when it is called; the error message becomes the failure
        // text.
        return (errorCode, errorMessage) -> assertEquals(errorMessage, code, errorCode);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, including
        // delayed ones such as timeouts and music ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startInflatesTheLayoutAndAsksForPermissions() {
        // createView has inflated a layout that holds a RelativeLayout with id container.
        assertTrue(container() instanceof RelativeLayout);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code and the four permissions, in this order, come from createView or init,
        // since setUp has done nothing else.
        assertEquals(4096, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void roomListenerDeliversEventsUntilRemoved() {
        // No camera permission is granted here, which is why startCameraPreview below reports an
        // error through the listener.
        listen();
        // Setting the listener first answers with an ok status through the same callback.
        assertOk(events.last());
        login("listen-owner");
        createRoom(201);
        phone("listen-b", new ArrayList<>()).enterRoom(201, expect(0));
        // The other phone's profile reaches the component as the userInfo fields userId, userName
        // and avatarUrl.
        JSONObject entered = events.of("onAudienceEnter").get(0).getJSONObject("userInfo");
        assertEquals("listen-b", entered.getString("userId"));
        assertEquals("name of listen-b", entered.getString("userName"));
        assertEquals("listen-b.png", entered.getString("avatarUrl"));

        // Without the camera permission, the failure is expected as an onError event with code
        // -1314.
        call("startCameraPreview", "{rect:{x:0, y:0, w:10, h:10}}");
        assertEquals(-1314, events.of("onError").get(0).getIntValue("code"));

        // Counts the payloads before removing the listener; after removal, another user entering
        // must add none.
        int seen = events.payloads.size();
        assertOk(call("removeLiveRoomListener", "{}"));
        phone("listen-c", new ArrayList<>()).enterRoom(201, expect(0));
        assertEquals(seen, events.payloads.size());
    }

    @Test
    public void destroyReleasesTheSharedLiveRoom() {
        // The shared room before destroy, compared by identity below.
        TRTCLiveRoom before = TRTCLiveRoom.sharedInstance(activity);
        login("destroy-a");
        assertOk(call("destroy", "{}"));
        // init after destroy gives a new shared room, and the earlier login is gone, so
        // getRoomInfos answers 6014, the same code loginAndLogout gets after logout.
        assertOk(call("init", "{}"));
        assertNotSame(before, TRTCLiveRoom.sharedInstance(activity));
        assertEquals(6014, call("getRoomInfos", "{roomIdList:[]}").getIntValue("code"));
    }

    @Test
    public void loginAndLogout() {
        login("login-a");
        assertOk(call("getRoomInfos", "{roomIdList:[]}"));
        assertOk(call("logout", "{}"));
        assertEquals(6014, call("getRoomInfos", "{roomIdList:[]}").getIntValue("code"));
        // The same user id with an empty userSig is refused with code 6017.
        JSONObject refused = call("login", "{sdkAppId:1400000001, userId:'login-a', userSig:''}");
        assertEquals(6017, refused.getIntValue("code"));
    }

    @Test
    public void selfProfileIsSeenByOthers() {
        login("profile-a");
        // The profile set before createRoom is what getRoomInfos reports as ownerName.
        assertOk(call("setSelfProfile", "{userName:'Anna', avatarUrl:'anna.png'}"));
        createRoom(501);
        JSONObject room = call("getRoomInfos", "{roomIdList:[501]}").getJSONArray("roomList").getJSONObject(0);
        assertEquals("Anna", room.getString("ownerName"));
        // Leaves its own room before entering another user's room as audience.
        assertOk(call("destroyRoom", "{}"));

        TRTCLiveRoom owner = phone("profile-b", new ArrayList<>());
        owner.createRoom(502, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        assertOk(call("enterRoom", "{roomId:502}"));
        List<TRTCLiveRoomDef.TRTCLiveUserInfo> audience = new ArrayList<>();
        // The other phone, as owner, sees the component's name and avatar in its audience list.
        owner.getAudienceList((code, msg, list) -> audience.addAll(list));
        assertEquals("Anna", audience.get(0).userName);
        assertEquals("anna.png", audience.get(0).userAvatar);
    }

    @Test
    public void createAndDestroyRoom() {
        login("create-a");
        createRoom(601);
        JSONArray rooms = call("getRoomInfos", "{roomIdList:[601]}").getJSONArray("roomList");
        assertEquals("room 601", rooms.getJSONObject(0).getString("roomName"));
        List<String> member = new ArrayList<>();
        // A member is needed so that destroying the room has someone to notify.
        phone("create-b", member).enterRoom(601, expect(0));
        assertOk(call("destroyRoom", "{}"));
        // The room id argument of onRoomDestroy is logged through String.valueOf.
        assertTrue(member.toString(), member.contains("onRoomDestroy 601"));
        // An id that no longer exists is left out of roomList; the call still answers with an
        // empty list.
        assertEquals(0, call("getRoomInfos", "{roomIdList:[601]}").getJSONArray("roomList").size());
    }

    @Test
    public void enterAndExitRoom() {
        List<String> owner = new ArrayList<>();
        // The room exists before the component logs in, so the owner is already present when the
        // component enters.
        phone("enter-b", owner).createRoom(701, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        // The listener is set before entering, so the existing owner is reported as onAnchorEnter
        // on entry.
        listen();
        login("enter-a");
        assertOk(call("enterRoom", "{roomId:701}"));
        assertEquals("enter-b", events.of("onAnchorEnter").get(0).getString("userId"));
        assertTrue(owner.toString(), owner.contains("onAudienceEnter enter-a"));
        assertOk(call("exitRoom", "{}"));
        assertTrue(owner.toString(), owner.contains("onAudienceExit enter-a"));
        // Entering a room id no one created answers with code 10010.
        assertEquals(10010, call("enterRoom", "{roomId:799}").getIntValue("code"));
    }

    @Test
    public void getRoomInfosAnswersEveryField() {
        assertOk(call("login", "{sdkAppId:1400000001, userId:'infos-a', userSig:'sig',"
                + " config:{useCDNFirst:true, cdnPlayDomain:'http://cdn.test'}}"));
        assertOk(call("setSelfProfile", "{userName:'Ann', avatarUrl:'ann.png'}"));
        createRoom(801);
        assertOk(call("startPublish", "{streamId:'s801'}"));
        TRTCLiveRoom other = phone("infos-b", new ArrayList<>());
        TRTCLiveRoomDef.TRTCCreateRoomParam param = new TRTCLiveRoomDef.TRTCCreateRoomParam();
        param.roomName = "second";
        other.createRoom(802, param, expect(0));
        phone("infos-c", new ArrayList<>()).enterRoom(802, expect(0));

        // The ids are asked for in the order 802 then 801, and roomList answers in that order.
        JSONArray rooms = call("getRoomInfos", "{roomIdList:[802, 801]}").getJSONArray("roomList");
        // The whole object is compared, so room 802 must have no coverUrl or streamId key;
        // memberCount 2 counts owner infos-b and member infos-c, and roomStatus 0 means not
        // publishing.
        assertEquals(JSON.parseObject("{roomId:802, roomName:'second', ownId:'infos-b', ownerName:'name of infos-b',"
                + " memberCount:2, roomStatus:0}"), rooms.getJSONObject(0));
        // Room 801 has only its owner (memberCount 1) and is publishing, which gives roomStatus 1
        // and the CDN streamId.
        assertEquals(JSON.parseObject("{roomId:801, roomName:'room 801', coverUrl:'cover801.png', ownId:'infos-a',"
                + " ownerName:'Ann', memberCount:1, roomStatus:1, streamId:'http://cdn.test/s801.flv'}"), rooms.getJSONObject(1));
    }

    @Test
    public void anchorAndAudienceLists() {
        TRTCLiveRoom owner = phone("lists-b", new ArrayList<>());
        owner.createRoom(901, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        login("lists-a");
        assertOk(call("enterRoom", "{roomId:901}"));
        phone("lists-c", new ArrayList<>()).enterRoom(901, expect(0));

        // The owner is the only anchor; a user who entered as audience is not listed.
        JSONArray anchors = call("getAnchorList", "{}").getJSONArray("userList");
        assertEquals(1, anchors.size());
        assertEquals("name of lists-b", anchors.getJSONObject(0).getString("userName"));
        JSONArray audience = call("getAudienceList", "{}").getJSONArray("userList");
        // Audience is listed in the order of entry: the component's user first, then lists-c.
        assertEquals(Arrays.asList("lists-a", "lists-c"),
                Arrays.asList(audience.getJSONObject(0).get("userId"), audience.getJSONObject(1).get("userId")));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cameraPreview() throws Exception {
        // Granted before the call; without it the preview fails, as
        // roomListenerDeliversEventsUntilRemoved shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertOk(call("startCameraPreview", "{isFront:true, rect:{x:10, y:20, w:100, h:50}}"));
        View preview = container().getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        // Under xhdpi (density 2), the rect in dp is doubled into pixel margins and size: x 10, y
        // 20, w 100, h 50 become 20, 40, 200, 100.
        assertEquals(Arrays.asList(20, 40, 200, 100), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        TRTCCloud cloud = cloud();
        // The view added to the container is the same object the SDK renders the local camera
        // into.
        assertSame(preview, cloud.localView);
        assertTrue(cloud.frontCamera);
        assertOk(call("switchCamera", "{}"));
        assertFalse(cloud.frontCamera);
        assertOk(call("setMirror", "{isMirror:true}"));
        assertTrue(cloud.localViewMirror);
        assertOk(call("stopCameraPreview", "{}"));
        // Stopping the preview clears the SDK's local view reference.
        assertNull(cloud.localView);
    }

    @Test
    public void publishChangesTheRoomInfo() throws Exception {
        listen();
        login("publish-a");
        createRoom(1101);
        List<String> member = new ArrayList<>();
        phone("publish-b", member).enterRoom(1101, expect(0));
        assertOk(call("startPublish", "{streamId:'s1101'}"));
        // Publishing hands the streamId to the SDK and also changes the room info below.
        assertEquals("s1101", cloud().publishingStreamId);
        JSONObject info = events.of("onRoomInfoChange").get(0).getJSONObject("roomInfo");
        assertEquals("s1101", info.getString("streamId"));
        // While publishing, roomStatus is 1, both in the component's onRoomInfoChange event and in
        // the member's log.
        assertEquals(1, info.getIntValue("roomStatus"));
        assertTrue(member.toString(), member.contains("onRoomInfoChange room 1"));

        assertOk(call("stopPublish", "{}"));
        JSONObject room = call("getRoomInfos", "{roomIdList:[1101]}").getJSONArray("roomList").getJSONObject(0);
        // After stopPublish the streamId key is absent rather than empty, and roomStatus returns
        // to 0.
        assertNull(room.get("streamId"));
        assertEquals(0, room.getIntValue("roomStatus"));
        assertTrue(member.toString(), member.contains("onRoomInfoChange room 0"));
    }

    @Test
    public void playAddsAndRemovesTheRemoteView() throws Exception {
        phone("play-b", new ArrayList<>()).createRoom(1201, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        login("play-a");
        assertOk(call("enterRoom", "{roomId:1201}"));
        assertOk(call("startPlay", "{userId:'play-b', rect:{x:0, y:0, w:50, h:50}}"));
        // The remote view is the container's first child and is registered in the SDK under the
        // remote userId.
        assertSame(container().getChildAt(0), cloud().remoteViews.get("play-b"));
        idle(0); // the layout pass: a view then removed off the UI thread throws
        assertOk(call("stopPlay", "{userId:'play-b'}"));
        // stopPlay removes the view from the container and from the SDK's map.
        assertEquals(0, container().getChildCount());
        assertTrue(cloud().remoteViews.isEmpty());
    }

    @Test
    public void coAnchoring() {
        List<String> owner = new ArrayList<>();
        TRTCLiveRoom ownerRoom = phone("link-b", owner);
        ownerRoom.createRoom(1301, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        listen();
        login("link-a");
        assertOk(call("enterRoom", "{roomId:1301}"));

        Recorder answer = new Recorder();
        // Called directly rather than through call(), because the answer only comes later, when
        // the owner responds.
        component.requestJoinAnchor(JSON.parseObject("{reason:'let me sing'}"), answer);
        // The owner's delegate receives the requesting user, the reason and a timeout.
        assertTrue(owner.toString(), owner.contains("onRequestJoinAnchor link-a let me sing 10000"));
        ownerRoom.responseJoinAnchor("link-a", true, "");
        // Accepting answers the component's pending callback with an ok status.
        assertOk(answer.last());
        assertOk(call("startPublish", "{streamId:'s1301'}"));
        // The owner sees the new anchor only after the component starts publishing.
        assertTrue(owner.toString(), owner.contains("onAnchorEnter link-a"));

        ownerRoom.kickoutJoinAnchor("link-a", expect(0));
        // Being kicked out reaches the component as one onKickoutJoinAnchor event, and the owner's
        // log shows onAnchorExit.
        assertEquals(1, events.of("onKickoutJoinAnchor").size());
        assertTrue(owner.toString(), owner.contains("onAnchorExit link-a"));
        // A second kick of a user who is no longer an anchor fails with CODE_FAILED.
        ownerRoom.kickoutJoinAnchor("link-a", expect(TRTCLiveRoom.CODE_FAILED));

        // The same Recorder is reused, so last() holds the answer to this newer request.
        component.requestJoinAnchor(JSON.parseObject("{reason:'again'}"), answer);
        ownerRoom.responseJoinAnchor("link-a", false, "busy");
        // A refusal answers code -1 with the owner's reason as msg and nothing else.
        assertEquals(JSON.parseObject("{code:-1, msg:'busy'}"), answer.last());

        component.requestJoinAnchor(JSON.parseObject("{reason:'once more'}"), answer);
        // With no response, advancing the clock by REQUEST_TIMEOUT_MS makes the request answer
        // CODE_TIMEOUT.
        idle(TRTCLiveRoom.REQUEST_TIMEOUT_MS);
        assertEquals(TRTCLiveRoom.CODE_TIMEOUT, answer.last().getIntValue("code"));
    }

    @Test
    public void roomPK() {
        listen();
        login("pk-a");
        createRoom(1401);
        List<String> other = new ArrayList<>();
        TRTCLiveRoom otherRoom = phone("pk-b", other);
        otherRoom.createRoom(1402, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        List<String> viewer = new ArrayList<>();
        // A viewer of room 1402 checks that the accepted PK is visible to the other room's
        // audience.
        phone("pk-c", viewer).enterRoom(1402, expect(0));

        otherRoom.requestRoomPK(1401, "pk-a", expect(0));
        JSONObject request = events.of("onRequestRoomPK").get(0);
        assertEquals("pk-b", request.getJSONObject("userInfo").getString("userId"));
        // The component's event carries the requester's user info and REQUEST_TIMEOUT_MS as the
        // timeout.
        assertEquals(TRTCLiveRoom.REQUEST_TIMEOUT_MS, request.getIntValue("timeout"));
        assertOk(call("responseRoomPK", "{userId:'pk-b', isAgree:true, reason:''}"));
        assertEquals("pk-b", events.of("onAnchorEnter").get(0).getString("userId"));
        assertTrue(viewer.toString(), viewer.contains("onAnchorEnter pk-a"));
        JSONArray rooms = call("getRoomInfos", "{roomIdList:[1401, 1402]}").getJSONArray("roomList");
        // During a PK, both rooms report roomStatus 3.
        assertEquals(3, rooms.getJSONObject(0).getIntValue("roomStatus"));
        assertEquals(3, rooms.getJSONObject(1).getIntValue("roomStatus"));

        assertOk(call("quitRoomPK", "{}"));
        assertTrue(other.toString(), other.contains("onQuitRoomPK"));
        assertTrue(viewer.toString(), viewer.contains("onAnchorExit pk-a"));
        // Quitting notifies the other owner and viewer, and room 1402 returns to roomStatus 0.
        assertEquals(0, call("getRoomInfos", "{roomIdList:[1402]}").getJSONArray("roomList").getJSONObject(0).getIntValue("roomStatus"));
        // A second quit, with no PK running, fails with CODE_FAILED.
        assertEquals(TRTCLiveRoom.CODE_FAILED, call("quitRoomPK", "{}").getIntValue("code"));
    }

    @Test
    public void audioMutesReachTheSdk() throws Exception {
        assertOk(call("muteLocalAudio", "{isMute:true}"));
        assertOk(call("muteRemoteAudio", "{userId:'mute-b', isMute:true}"));
        assertOk(call("muteAllRemoteAudio", "{isMute:true}"));
        TRTCCloud cloud = cloud();
        assertTrue(cloud.localAudioMuted);
        // The remote mute is kept per userId, even for a user who is not in any room.
        assertTrue(cloud.mutedRemoteAudio.contains("mute-b"));
        assertTrue(cloud.allRemoteAudioMuted);
    }

    @Test
    public void voiceSettersReachTheSdk() {
        assertOk(call("enableVoiceEarMonitor", "{enable:true}"));
        assertOk(call("setVoiceEarMonitorVolume", "{volume:60}"));
        // The integer mode picks the enum constant with the same number, so mode 4 gives
        // TXLiveVoiceReverbType_4 and mode 11 gives TXLiveVoiceChangerType_11 below.
        assertOk(call("setVoiceReverbType", "{mode:4}"));
        assertOk(call("setVoiceChangerType", "{mode:11}"));
        assertOk(call("setVoiceCaptureVolume", "{volume:80}"));
        TXAudioEffectManager audio = TRTCLiveRoom.sharedInstance(activity).getAudioEffectManager();
        assertTrue(audio.voiceEarMonitor);
        assertEquals(60, audio.voiceEarMonitorVolume);
        assertEquals(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_4, audio.voiceReverbType);
        assertEquals(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_11, audio.voiceChangerType);
        assertEquals(80, audio.voiceCaptureVolume);
    }

    @Test
    public void musicPlaysOnTheLoopersClock() {
        // An absolute path is passed, since the answer expects a duration of 1000 ms for this
        // file.
        String path = new File("example/tone.wav").getAbsolutePath();
        assertEquals(1000, call("getMusicDurationInMS", "{path:'" + path + "'}").getLongValue("duration"));
        // A path that does not exist answers code 911, the same code used for missing parameters.
        assertEquals(911, call("getMusicDurationInMS", "{path:'missing.wav'}").getIntValue("code"));

        Recorder music = new Recorder();
        component.setMusicListener(JSON.parseObject("{id:1}"), music);
        // As with the room listener, setting the music listener first answers with an ok status.
        assertOk(music.last());
        assertOk(call("setMusicSpeedRate", "{id:1, speedRate:2}"));
        assertOk(call("setMusicPublishVolume", "{id:1, volume:30}"));
        assertOk(call("setMusicPitch", "{id:1, pitch:0.5}"));
        TXAudioEffectManager audio = TRTCLiveRoom.sharedInstance(activity).getAudioEffectManager();
        // Settings are stored per music id; id 1 holds volume 30 and pitch 0.5.
        assertEquals(Integer.valueOf(30), audio.musicPublishVolume.get(1));
        assertEquals(Float.valueOf(0.5f), audio.musicPitch.get(1));

        assertOk(call("startPlayMusic", "{id:1, path:'" + path + "'}"));
        // Starting playback sends errCode 0 through the music listener.
        assertEquals(0, music.last().getIntValue("errCode"));
        idle(200);
        // At speedRate 2, 200 ms on the looper clock moves the position by 400 ms.
        assertEquals(400, music.last().getLongValue("curPtsMS"));
        assertEquals(1000, music.last().getLongValue("durationMS"));
        assertOk(call("pausePlayMusic", "{id:1}"));
        idle(1000);
        // While paused, a further 1000 ms leaves the position at 400.
        assertEquals(400, call("getMusicCurrentPosInMS", "{id:1}").getLongValue("pos"));
        // Seeking to 600 and resuming at double speed reaches the 1000 ms end within the next 1000
        // ms of clock.
        assertOk(call("seekMusicToPosInMS", "{id:1, pts:600}"));
        assertOk(call("resumePlayMusic", "{id:1}"));
        int before = music.payloads.size();
        idle(1000);
        // At twice the speed: 1000 and its completion.
        assertEquals(before + 2, music.payloads.size());
        assertEquals(1000, music.last().getLongValue("curPtsMS"));
        // After completion the id no longer has a position, and the query answers 911.
        assertEquals(911, call("getMusicCurrentPosInMS", "{id:1}").getIntValue("code"));

        assertOk(call("startPlayMusic", "{id:1, path:'missing.wav'}"));
        // A missing file is still accepted by the call, but a negative errCode is reported through
        // the listener.
        assertTrue(music.last().getIntValue("errCode") < 0);
        component.setMusicListener(JSON.parseObject("{id:2}"), music);
        assertOk(call("removeMusicListener", "{id:1}"));
        // The observer of id 2 stays and plays on after the shared callback is cleared.
        assertOk(call("startPlayMusic", "{id:2, path:'" + path + "'}"));
        idle(1000);
    }

    @Test
    public void beautyAndFilterReachTheSdk() throws Exception {
        File image = File.createTempFile("filter", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real 2 by 2 PNG so setFilter has an image to load; the filter's width below
            // shows it was decoded.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertOk(call("setBeautyStyle", "{mode:1}"));
        assertOk(call("setBeautyLevel", "{level:5}"));
        assertOk(call("setWhitenessLevel", "{level:6}"));
        assertOk(call("setRuddyLevel", "{level:7}"));
        assertOk(call("enableSharpnessEnhancement", "{enable:true}"));
        assertOk(call("setFilter", "{img:'" + image.getAbsolutePath() + "'}"));
        assertOk(call("setFilterStrength", "{strength:0.5}"));
        TXBeautyManager beauty = TRTCLiveRoom.sharedInstance(activity).getBeautyManager();
        assertEquals(Arrays.asList(1, 5, 6, 7), Arrays.asList(beauty.beautyStyle, beauty.beautyLevel, beauty.whitenessLevel, beauty.ruddyLevel));
        assertTrue(beauty.sharpnessEnhancement);
        assertEquals(2, beauty.filter.getWidth());
        // Beauty settings are applied to the SDK's beauty manager unchanged, and the filter
        // strength is kept as a float.
        assertEquals(0.5f, beauty.filterStrength, 0f);
    }

    @Test
    public void roomMessagesReachTheOtherMembers() {
        List<String> owner = new ArrayList<>();
        TRTCLiveRoom ownerRoom = phone("msg-b", owner);
        ownerRoom.createRoom(1901, new TRTCLiveRoomDef.TRTCCreateRoomParam(), expect(0));
        listen();
        login("msg-a");
        assertOk(call("enterRoom", "{roomId:1901}"));

        assertOk(call("sendRoomTextMsg", "{msg:'hello'}"));
        assertOk(call("sendRoomCustomMsg", "{cmd:'like', msg:'3'}"));
        // The owner's log shows text as (message, sender) and custom messages as (command,
        // message, sender).
        assertTrue(owner.toString(), owner.containsAll(Arrays.asList("onRecvRoomTextMsg hello msg-a", "onRecvRoomCustomMsg like 3 msg-a")));

        ownerRoom.sendRoomTextMsg("welcome", expect(0));
        ownerRoom.sendRoomCustomMsg("gift", "rose", expect(0));
        // Messages from the owner reach the component as events carrying the text, and the sender
        // with the profile name that phone() set.
        JSONObject text = events.of("onRecvRoomTextMsg").get(0);
        assertEquals("welcome", text.getString("message"));
        assertEquals("name of msg-b", text.getJSONObject("fromUser").getString("userName"));
        JSONObject custom = events.of("onRecvRoomCustomMsg").get(0);
        assertEquals(Arrays.asList("gift", "rose"), Arrays.asList(custom.get("command"), custom.get("message")));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dipToPixScalesByDensityAndTruncates() {
        // Under hdpi (density 1.5), 100 dp gives 150 px and 5 dp gives 7.5, truncated to 7.
        assertEquals(150, component.dipToPix(100));
        assertEquals(7, component.dipToPix(5));
    }

    @Test
    public void missingParametersAnswer911() {
        List<String> methods = Arrays.asList("login", "setSelfProfile", "createRoom", "enterRoom", "getRoomInfos",
                "startCameraPreview", "startPublish", "startPlay", "stopPlay", "requestJoinAnchor", "responseJoinAnchor",
                "kickoutJoinAnchor", "requestRoomPK", "responseRoomPK", "muteRemoteAudio", "setVoiceEarMonitorVolume",
                "setVoiceReverbType", "setVoiceChangerType", "setVoiceCaptureVolume", "removeMusicListener",
                "startPlayMusic", "stopPlayMusic", "pausePlayMusic", "resumePlayMusic", "setMusicPublishVolume",
                "setMusicPlayoutVolume", "setAllMusicVolume", "setMusicPitch", "setMusicSpeedRate",
                "getMusicCurrentPosInMS", "seekMusicToPosInMS", "getMusicDurationInMS", "setBeautyStyle",
                "setBeautyLevel", "setWhitenessLevel", "setRuddyLevel", "setFilter", "setFilterStrength",
                "sendRoomTextMsg", "sendRoomCustomMsg");
        for (String method : methods) {
            // Each method is called with empty options and must answer code 911; the method name
            // is the failure message, so a failing method is named.
            assertEquals(method, 911, call(method, "{}").getIntValue("code"));
        }
    }
}
