/*
 * Puts the given service into the foreground with an ongoing notification and takes it out again.
 * show builds the notification on its first call, fills it with resource strings and an intent
 * that opens MainActivity, and passes it to startForeground. hide calls stopForeground(true),
 * which also removes the notification.
 */
package net.dorlelio.android.pecabc.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import net.dorlelio.android.pecabc.MainActivity;
import net.dorlelio.android.pecabc.R;

public class Notification {

	private Service service;
	private android.app.Notification notification;

	public Notification(Service service) {
		this.service = service;
	}

	void show(int id) {
		String tickerText = getResourcesString(service, R.string.notification_ticker);
		String titleText = getResourcesString(service, R.string.notification_title);
		String content = getResourcesString(service, R.string.notification_msg);
		int icon = android.R.drawable.stat_sys_upload;

		long when = System.currentTimeMillis();
		Intent intent = new Intent(service, MainActivity.class);

		if(notification == null){
			notification = new android.app.Notification(icon, tickerText, when);
		}

		// Tapping the notification launches MainActivity from the service context.
		PendingIntent pintent = PendingIntent.getActivity(service, 0, intent, 0);

		notification.setLatestEventInfo(service, titleText, content, pintent);
		// FLAG_ONGOING_EVENT keeps the user from dismissing the notification.
		notification.flags = android.app.Notification.FLAG_ONGOING_EVENT;
		service.startForeground(id, notification);
	}

	/**
	 * 通知を削除します.
	 */
	void hide() {
		service.stopForeground(true);
	}

	String getResourcesString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

}
