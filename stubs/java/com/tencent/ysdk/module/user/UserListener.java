// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: what the SDK tells the game about sign-in.
package com.tencent.ysdk.module.user;

public interface UserListener {
	void OnLoginNotify(UserLoginRet ret);

	void OnWakeupNotify(WakeupRet ret);

	void OnRelationNotify(UserRelationRet relationRet);
}
