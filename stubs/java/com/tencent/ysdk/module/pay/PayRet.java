// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: the result of a top-up.
package com.tencent.ysdk.module.pay;

public class PayRet {
	/** 0 when the request went through; then payState says how it ended. */
	public int ret;
	/** 0 paid, 1 cancelled by the user, 2 failed, -1 unknown. */
	public int payState;
	/** The SDK's error code when ret is not 0. */
	public int flag;
	public int realSaveNum;
	public int payChannel;
	public int provideState;
	public String extendInfo = "";

	@Override
	public String toString() {
		return "PayRet ret=" + ret + " payState=" + payState + " flag=" + flag + " realSaveNum=" + realSaveNum;
	}
}
