/*
 * Inherits all behavior from WXCallbackActivity, declaring no members of its own.
 */
package com.talvovio.aijiawang.broker.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
