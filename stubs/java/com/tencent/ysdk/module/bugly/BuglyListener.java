// Stand-in for Tencent YSDK (sign-in and billing), which no registry serves: extra data for a crash report.
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
	String OnCrashExtMessageNotify();

	byte[] OnCrashExtDataNotify();
}
