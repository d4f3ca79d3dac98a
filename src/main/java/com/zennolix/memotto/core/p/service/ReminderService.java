/*
 * Posts one fixed notification that opens InitActivity whenever the service handles an intent;
 * IntentService runs onHandleIntent on its worker thread.
 */
package com.zennolix.memotto.core.p.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.zennolix.memotto.drawable.DrawableRes;
import com.zennolix.memotto.core.photoview.InitActivity;

public class ReminderService extends IntentService {
	
	public ReminderService() {
		super("MemottoReminder");
	}
	
	private void showNotification() {
		Intent intent = new Intent(this, InitActivity.class);
		// FLAG_UPDATE_CURRENT refreshes any existing pending intent with request code 0 instead of
		// creating another. FLAG_IMMUTABLE is required when targeting Android 12 and later.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), DrawableRes.ic_launcher);
		
		// "channel" is the notification channel MemottoAppBase creates at startup.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "channel");
		builder.setContentIntent(contentIntent);
		builder.setTicker("Ticker");
		builder.setSmallIcon(DrawableRes.cc_ic_password);
		builder.setContentTitle("ContentTitle");
		builder.setContentText("ContentText");
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// The action reuses the content intent, so tapping it also opens InitActivity.
		builder.addAction(DrawableRes.ic_mini_streamer, "アクション1", contentIntent);
		
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// The fixed id 1 makes each reminder replace the previous one instead of stacking.
		manager.notify(1, notification);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		showNotification();
	}
	
	
}
