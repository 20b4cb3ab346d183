// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: the platforms a user signs in with.
package com.tencent.ysdk.framework.common;

public enum ePlatform {
	None(0), QQ(1), WX(2);

	public final int val;

	ePlatform(int val) {
		this.val = val;
	}
}
