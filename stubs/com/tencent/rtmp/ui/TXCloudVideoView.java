// Stand-in for Tencent TRTC SDK's TXCloudVideoView (the SDK's renderer is native and cannot load on
// the JVM): the view that video is drawn into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
