// Stand-in for the Weex engine's JSCallback (the host is not served): a JS function handed to a
// native method.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the JS function is released after it. */
    void invoke(Object data);

    /** Answers and keeps the JS function for later answers. */
    void invokeAndKeepAlive(Object data);
}
