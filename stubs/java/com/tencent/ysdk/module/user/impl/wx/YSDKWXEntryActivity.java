// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: WeChat's return to the app.
package com.tencent.ysdk.module.user.impl.wx;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.ysdk.api.YSDKApi;

/**
 * Hands the intent WeChat opened it with to the SDK, and closes.
 */
public class YSDKWXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YSDKApi.handleIntent(getIntent());
		finish();
	}
}
