// Stand-in for the cocos2d-x engine's activity, which no registry serves. It creates the game's
// Cocos2dxHandler as the engine does, lets the game's script send it messages, and init() shows a
// plain view where the engine's GL renderer would be.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

public class Cocos2dxActivity extends Activity {

	private static Cocos2dxHandler sHandler;

	protected Cocos2dxHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine's onCreate also goes on to call init(); this one only makes the handler, so
		// the content view stays empty until init() is called.
		mHandler = new Cocos2dxHandler(this);
		sHandler = mHandler;
	}

	/**
	 * Where the engine would start its GL view and the game's scene: a plain view instead.
	 */
	public void init() {
		TextView gameView = new TextView(this);
		gameView.setText("game");
		gameView.setTextColor(Color.WHITE);
		gameView.setBackgroundColor(Color.rgb(0, 64, 0));
		gameView.setGravity(Gravity.CENTER);
		setContentView(gameView);
	}

	/**
	 * The game's script reaches the platform side through this, as the engine's JNI calls do:
	 * what is one of Cocos2dxHandler's HANDLER_ codes and obj its message.
	 */
	public static void sendMessageFromScript(int what, Object obj) {
		Message msg = sHandler.obtainMessage(what, obj);
		sHandler.sendMessage(msg);
	}
}
