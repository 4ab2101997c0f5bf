/*
 * Runs a sticky background service that posts scheduled event reminders while the game is not in
 * front. onStartCommand builds the shared notification and its PendingIntent first, then starts
 * one MessageThread, which reads both. The thread loops: if the most recent task is not the
 * game's, it asks getMessage for a text keyed to the current GMT+8 second and weekday. When it
 * gets one, it posts the notification, holds a screen-waking lock for ten seconds, then releases
 * it. onDestroy stops the loop and sends a broadcast.
 */
package com.galravik.rpgwar.uc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 后台常驻服务,用于每隔指定时间走特定的逻辑,现目前用于做消息轮询.
 * */
public class AlarmService extends Service {

	private PowerManager pm;
	/**
	 * Null means no lock is held; acquireWakeLock only creates and acquires one while this is
	 * null, so a second call before a release does nothing.
	 */
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager mNotificationManager = null;
	private Notification notification = null;
	/**
	 * A fixed id means each new reminder replaces the one already shown.
	 */
	private int messageNotificationID = 1000;
	private PendingIntent sender = null;
	private int mWeek = 0;
	private MessageThread messageThread;
	
	/**唤醒系统*/
	private void acquireWakeLock() {
		if (null == mWakeLock) {
			pm = (PowerManager) getSystemService(POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP combined with FULL_WAKE_LOCK turns the screen on when the lock
			// is acquired.
			mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.FULL_WAKE_LOCK, "");
			if (null != mWakeLock) {
				mWakeLock.acquire();
			}
		}
	}
	
	/**释放系统锁*/
	private void releaseWakeLock() {
		if (null != mWakeLock) {
			try {
				mWakeLock.release();
				// Clearing the field lets the next acquireWakeLock create a fresh lock.
				mWakeLock = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Each start request rebuilds the notification; only the first starts the polling thread.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.tickerText = "消息通知";
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent messageIntent = new Intent(AlarmService.this, RpgWar.class);
		sender = PendingIntent.getActivity(AlarmService.this, 0, messageIntent, 0);
		
		
		//开启消息轮询
		if (null == messageThread) {
			messageThread = new MessageThread();
			messageThread.isRunning = true;
			messageThread.start();
		}
		
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		// Stops the polling thread; the interrupt ends its pause, so it releases the wake lock.
		if (null != messageThread) {
			messageThread.isRunning = false;
			messageThread.interrupt();
		}
		Intent intent = new Intent();
	    intent.setAction("org.crazyit.action.CRAZY_BROADCAST");
	    // Sent on every destroy, to any receiver registered for this action.
	    sendBroadcast(intent);
		super.onDestroy();
	}
	
	class MessageThread extends Thread {
		/**
		 * Volatile so the false written by onDestroy on another thread is seen by the loop.
		 */
		private volatile boolean isRunning = true;
		@Override
		public void run() {
			while(isRunning) {
				//判断游戏是否再运行,如果在运行则不发送;
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// Element 0 is the most recent task and is treated as the one in front.
				List<ActivityManager.RecentTaskInfo> taskInfos = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
				// With no recent task, nothing of the game is in front.
				Intent intent = taskInfos.isEmpty() ? new Intent() : taskInfos.get(0).baseIntent;
				// The intent's string form includes its component, so a substring test on the
				// package tells whether the game is in front.
				String topActivity = intent.toString();
				if(!topActivity.contains("com.galravik.rpgwar.uc")) {
					String msgString = getMessage();
					
						if(msgString!=null && !"".equals(msgString)) {
							notification.setLatestEventInfo(AlarmService.this, "永恒之井提醒您", msgString, sender);
							mNotificationManager.notify(messageNotificationID, notification);
							
							acquireWakeLock();
							
							try {
								// Besides holding the lock, this ten-second pause moves the clock
								// past the matched second, so one scheduled second yields one
								// notification instead of many.
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							releaseWakeLock();
						}
				}
			}
		}
	}

	/**获取消息通知的内容*/
	public String getMessage() {
		String message = null;
		Calendar calendar = Calendar.getInstance();
		// Sets the zone so that DAY_OF_WEEK below is read in GMT+8, the same zone as timeString.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String timeString = formatter.format(new Date());
		
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so mWeek is 0 for Sunday through 6
		// for Saturday; for example, Wednesday gives 4 - 1 = 3.
		mWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		// Only an exact second matches; at 10:00:01 nothing is returned, so a second the loop
		// misses is skipped.
		if(timeString.equals("10:00:00")) {
			//提示活动
			message = "摧毁帝国箭塔，提升全民士气；推塔大战，一触即发！";
		}
		if(timeString.equals("12:00:00")) {
			//提示活动
			message = "一大波BOSS正在靠近！天灾来袭，正午经验大狂欢！";
		}
		if(timeString.equals("18:00:00")) {
			//提示活动
			message = "巫妖重生，怒火燎原！最强BOSS，全服挑战！";
		}
		// Weekday texts only use 16:00:00 and 20:00:00, which never collide with the daily times
		// above, so at most one message is chosen.
		if(1 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "艾泽拉斯我的家，保卫家园靠大家！放下仇恨，携手退魔！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "劫镖容易，运镖不易，且运且珍惜！国运开启，步步惊心！";
			}
		}
		else if(2 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "让我们荡起双桨，炼星石装入背囊。急速赛艇，狂飚开赛！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "激情碟中谍，卧底无间道！永恒之井夺取情报活动开启了！";
			}
		}
		else if(3 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "舌尖上的永恒之井：全鱼宴开播！捕鱼大赛，海量经验！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "劫镖容易，运镖不易，且运且珍惜！国运开启，步步惊心！";
			}
		}
		else if(4 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "艾泽拉斯我的家，保卫家园靠大家！放下仇恨，携手退魔！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "激情碟中谍，卧底无间道！永恒之井夺取情报活动开启了！";
			}
		}
		else if(5 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "让我们荡起双桨，炼星石装入背囊。急速赛艇，狂飚开赛！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "为了联盟，为了部落，全民国战，一触即发！胜负揭晓！";
			}
		}
		else if(6 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "舌尖上的永恒之井：全鱼宴开播！捕鱼大赛，海量经验！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "军团争霸，谁与争锋，激情PK,尽在永恒之井军团争霸赛！";
			}
		}
		else if(0 == mWeek) {
			if(timeString.equals("16:00:00")) {
				//提示活动
				message = "舌尖上的永恒之井：全鱼宴开播！捕鱼大赛，海量经验！";
			}
			if(timeString.equals("20:00:00")) {
				//提示活动
				message = "周末送福利，好礼捡出来！甜心轰炸，错过再等一周！";
			}
		}
		// Null for every second that has no scheduled text, which the caller treats as nothing to
		// send.
		return message;
		
	}

}
