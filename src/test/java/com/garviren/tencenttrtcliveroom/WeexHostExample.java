package com.garviren.tencenttrtcliveroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: a short example Weex host, run under Robolectric, that does the host's part only. It
 * makes the component on an Activity and shows its view, then reads a calls file (-Dcalls): each
 * line a JS method and its JSON options, dispatched to the component's @JSMethod of that name, or
 * "wait N" to let N ms pass on the main looper. Every answer is printed, "name -> payload" for
 * invoke and "name ~> payload" for invokeAndKeepAlive. Like a user who taps "allow", it grants the
 * permissions that the component asks for.
 * <p>
 * mvn -B -q test -Dtest=WeexHostExample -Dcalls=example/anchor.calls
 */
@RunWith(RobolectricTestRunner.class)
public class WeexHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RYTrtcLiveRoom component = new RYTrtcLiveRoom(new WXSDKInstance(activity), null, new BasicComponentData());
        component.createView();
        activity.setContentView(component.getHostView());

        // Without -Dcalls the anchor example runs; the path is resolved against the working
        // directory, the project root under Maven.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/anchor.calls")))) {
            // Splits at most once, so the JSON options may hold spaces; a blank line gives one
            // empty part, hence the isEmpty check below.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) continue;
            if (call[0].equals("wait")) {
                // Runs every main-looper task falling due within N ms, so delayed answers and
                // timeouts show up here.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(call[1])));
                continue;
            }
            // A method named without options still gets an empty object, never null.
            JSONObject options = JSON.parseObject(call.length > 1 ? call[1] : "{}");
            jsMethod(call[0]).invoke(component, options, printer(call[0]));
            // Permissions are granted only after the call returns, so the call that asks still
            // sees them missing; later calls see them granted.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
    }

    private static Method jsMethod(String name) {
        for (Method method : RYTrtcLiveRoom.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) return method;
        }
        throw new IllegalArgumentException("no @JSMethod " + name);
    }

    private static JSCallback printer(final String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + " ~> " + JSON.toJSONString(data));
            }
        };
    }
}
