package com.galravik.rpgwar.uc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机启动Service
 * @Description: BroadcastReceiver子类
 */
public class BootBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mIntent = new Intent();
		mIntent.setAction("org.crazyit.service.FIRST_SERVICE");
		// Starts the service by its action within this app's package, whichever broadcast reached this receiver.
		mIntent.setPackage(context.getPackageName());
		context.startService(mIntent);
	}
}
