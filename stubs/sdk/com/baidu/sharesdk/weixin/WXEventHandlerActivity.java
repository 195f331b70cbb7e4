// Stand-in for the Baidu share SDK's WeChat callback Activity (sharing service): no WeChat
// client answers here, so the base Activity has nothing to handle and subclasses just run their
// own onCreate.
package com.baidu.sharesdk.weixin;

import android.app.Activity;

public class WXEventHandlerActivity extends Activity {
}
