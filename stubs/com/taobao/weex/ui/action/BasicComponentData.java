// Stand-in for the Weex engine's BasicComponentData (the host is not served): what the page says of a
// component; nothing of it is read here.
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
