// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: the result of a sign-in.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
	/** 0 signed in; anything else is the SDK's error code. */
	public int flag;
	/** 1 QQ, 2 WeChat. */
	public int platform;
	public String open_id = "";
	public String pf = "";
	public String pf_key = "";
	public String accessToken = "";
	public String payToken = "";

	public String getAccessToken() {
		return accessToken;
	}

	public String getPayToken() {
		return payToken;
	}
}
