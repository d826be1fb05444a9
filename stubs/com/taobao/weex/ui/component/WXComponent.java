// Stand-in for the Weex engine's WXComponent (the host is not served): a native component whose
// host view the engine makes with createView().
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private T mHost;

    /**
     * This stub drops parent and basicComponentData, unlike Weex, whose component keeps both.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }
}
