/*
 * Stand-in for JPush's message receiver (JPush SDK, not on any public registry). JPush's push
 * service, which is not rebuilt here, hands each notification to the callbacks below; the start
 * plays that service.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {}

	public void onNotifyMessageArrived(Context context, NotificationMessage message) {}

	public void onNotifyMessageOpened(Context context, NotificationMessage message) {}
}
