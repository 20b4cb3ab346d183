// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: what the SDK tells the game about a top-up.
package com.tencent.ysdk.module.pay;

public interface PayListener {
	void OnPayNotify(PayRet ret);
}
