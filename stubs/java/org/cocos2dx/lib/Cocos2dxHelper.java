// Stand-in for the cocos2d-x engine's helper, which no registry serves: the game script's side of
// platform calls, which records and prints each call.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper {

	/** Each call the script received, as "type|arg1|arg2". */
	public static final List<String> scriptCalls = new ArrayList<String>();

	public static void nativePlatformInvokeScript(int type, String arg1, String arg2) {
		String call = type + "|" + arg1 + "|" + arg2;
		synchronized (scriptCalls) {
			scriptCalls.add(call);
		}
		System.out.println("script <- " + call);
	}
}
