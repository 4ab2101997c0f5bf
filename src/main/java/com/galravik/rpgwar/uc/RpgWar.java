/*
 * Shows the splash layout on launch and starts AlarmService, so the reminder service runs from the
 * first start.
 */
package com.galravik.rpgwar.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 游戏入口,显示启动画面并开启后台消息服务.
 * */
public class RpgWar extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		startService(new Intent(this, AlarmService.class));
	}
}
