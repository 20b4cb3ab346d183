package com.prirotor.shenmo.tencent.wxapi;

import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;

/**
 *	微信Activity
 */
public class WXEntryActivity extends YSDKWXEntryActivity {
}
