// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: a launch of the game by the QQ or WeChat app.
package com.tencent.ysdk.module.user;

public class WakeupRet {
	public int platform;

	@Override
	public String toString() {
		return "WakeupRet platform=" + platform;
	}
}
