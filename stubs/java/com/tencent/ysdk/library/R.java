// Stand-in for Tencent YSDK's resources: its app_name is the app's own string.
package com.tencent.ysdk.library;

public final class R {
	public static final class string {
		public static final int app_name = com.prirotor.shenmo.tencent.R.string.app_name;
	}
}
