/*
 * Broadcast receiver that turns system boot and the alarm broadcast into start intents for
 * AlertService. The boot path obeys a stored preference; the alarm path does not.
 */
package com.prirotor.shenmo.notifiy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prirotor.shenmo.util.LogUtil;
import com.prirotor.shenmo.util.PreferenceUtil;

/**
 * 启动android重启的受信器
 */
public class BootBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			SharedPreferences sp = PreferenceUtil.getDefaultSharedPreferences(context);
			// A missing key defaults to true, so the service starts after boot unless false has
			// been stored.
			boolean isStart = sp.getBoolean("IsStartService", true);
			LogUtil.LogDebug("onReceive isStart :" + isStart);
			if (isStart)
			{
				Intent i = new Intent(context, AlertService.class);
				i.setAction(AlertService.SERVICE_BOOT);
				context.startService(i);
			}
		}
		else if (intent.getAction().equals(AlertService.ALERM_ACTION))
		{
			Intent i = new Intent(context, AlertService.class);
			i.setAction(AlertService.SERVICE_TIME_UP);
			context.startService(i);
		}

	}
}
