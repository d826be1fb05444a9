// Stand-in for the Weex engine's WXSDKInstance (the host is not served): one JS page on a Context.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
