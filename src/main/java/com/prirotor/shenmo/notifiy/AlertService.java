/*
 * Started service that turns the action of each start intent into a call on a matching AlarmAction
 * handler, passing itself as the context. BootBroadcastReceiver starts it with SERVICE_BOOT after
 * boot and with SERVICE_TIME_UP on the alarm broadcast.
 */
package com.prirotor.shenmo.notifiy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlertService extends Service
{

	/**
	 * Broadcast action that BootBroadcastReceiver answers by starting this service with
	 * SERVICE_TIME_UP; onStart never dispatches it directly.
	 */
	public static final String ALERM_ACTION = "sm.service.alerm.action";

	public static final String SERVICE_BOOT = "service.action.boot";

	public static final String SERVICE_TIME_UP = "sm.service.action.timeup";

	public static final String SERVICE_MODIFY_PUSHTIME = "sm.service.action.modifytime.push";

	public static final String SERVICE_MODIFY_REQTIME = "sm.service.action.modifytime.request";

	public static final String SERVICE_MODIFY_REQPUSHID = "sm.service.action.modifytime.pushid";

	public static final String SERVICE_STOP_SERVICE = "sm.service.action.stop.alarm.service";

	Service context;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind, so the service is driven through startService
		// intents.
		return null;
	}

	public void onCreate()
	{
		super.onCreate();
		context = this;
	}

	public void onStart(Intent intent, int startId)
	{
		// A restart with a null intent, or an intent without an action, has nothing to dispatch,
		// so the service stops itself instead of idling.
		if (intent == null || intent.getAction() == null)
		{
			this.stopSelf();
			return;
		}
		super.onStart(intent, startId);
		try
		{
			// Each action string maps to one AlarmAction handler, and an action matching none is
			// ignored. An exception from a handler is printed and swallowed, so the service keeps
			// running.
			if (SERVICE_BOOT.equals(intent.getAction()))
				AlarmAction.onServiceBoot(context);
			else if (SERVICE_TIME_UP.equals(intent.getAction()))
				AlarmAction.onTimeUp(context, intent);
			else if (SERVICE_MODIFY_PUSHTIME.equals(intent.getAction()))
				AlarmAction.onModifyPushTime(context, intent);
			else if (SERVICE_MODIFY_REQTIME.equals(intent.getAction()))
				AlarmAction.onModifyReqTime(context, intent);
			else if (SERVICE_MODIFY_REQPUSHID.equals(intent.getAction()))
				AlarmAction.onModifyReqPushId(context, intent);
			else if (SERVICE_STOP_SERVICE.equals(intent.getAction()))
				AlarmAction.onStopService(context, intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

}
