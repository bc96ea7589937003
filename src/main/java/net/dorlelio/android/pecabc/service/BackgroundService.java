/*
 * Android Service that owns one MMServer and one Encoder and hands itself to in-process clients
 * through a local Binder. onCreate builds and starts both and hides the notification. onDestroy
 * kills the server, stops any recording and releases the encoder. startForeground and
 * stopForeground show or hide the ongoing notification through Notification; the broadcast flag is
 * only stored and returned.
 */
package net.dorlelio.android.pecabc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import net.dorlelio.android.pecabc.media.Encoder;

public class BackgroundService extends Service {

	static final String LOG_TAG = "AndroidFFWMEMMService";

	private final IBinder mBinder = new MMServiceLocalBinder();

	private MMServer server = null;
	private Encoder recoder = null;

	private Notification notification = null;

	private boolean broadcast = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "onBind: " + intent);
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(LOG_TAG, "onRebind: " + intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, "onUnbind: " + intent);
		// Returning true makes Android call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "onCreate");
		notification = new Notification(this);
		notification.hide();
		if (server == null) {
			server = new MMServer();
			server.start();
		}
		if (recoder == null) {
			recoder = new Encoder(this);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand");
		// START_STICKY asks Android to recreate the service if its process is killed.
		return Service.START_STICKY;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");

		if (server != null) {
			server.kill();
			server = null;
		}
		if (recoder != null) {
			// Recording is stopped before release because release frees only the audio capture.
			if (recoder.isRecording()) {
				recoder.stopRec();
			}
			recoder.release();
		}
	}

	public void startForeground() {
		Log.d(LOG_TAG, "startForeground");
		notification.show(1);
	}

	public void stopForeground() {
		Log.d(LOG_TAG, "stopForeground");
		notification.hide();
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	public Encoder getEncoder() {
		return recoder;
	}

	public MMServer getServer() {
		return server;
	}

	public class MMServiceLocalBinder extends Binder {
		BackgroundService getService() {
			return BackgroundService.this;
		}
	}

}
