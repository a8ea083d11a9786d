/*
 * Stand-in for the push SDK's PushManager, which can't be had. The push network (a service that
 * commands devices) is not reached: starting makes a registration id, and registering announces it
 * in the broadcast that the app listens for.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager
{
	private final Context mContext;

	private String mRegistrationId;

	private PushManager(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public static PushManager getInstance(Context context)
	{
		return new PushManager(context);
	}

	public void onStartup(Context context)
	{
		mRegistrationId = UUID.randomUUID().toString();
	}

	public void registerForPushNotifications()
	{
		if (mRegistrationId != null) // started
		{
			Intent intent = new Intent(mContext.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
			mContext.sendBroadcast(intent.putExtra("REGISTER_EVENT", mRegistrationId));
		}
	}
}
