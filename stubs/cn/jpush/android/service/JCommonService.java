/*
 * Stand-in for JPush's common service (JPush SDK, not on any public registry): declared so the
 * app's PushService exists; the push service itself is not rebuilt and binds nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
