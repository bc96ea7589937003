/*
 * Lets an Activity start, stop, bind and unbind BackgroundService. The connection callback stores
 * the service instance and passes connect and disconnect events to the optional listener.
 * getService returns null until onServiceConnected has run and again after a disconnect, so
 * callers should wait for the listener before using it.
 */
package net.dorlelio.android.pecabc.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import net.dorlelio.android.pecabc.listener.OnServiceListener;

public class ServiceController {

	static final String LOG_TAG = "AndroidFFWMEServiceController";

	/** サービスへのバインディングフラグ */
	private boolean mIsBound;
	/** アクティビティ */
	private Activity activity;

	/** サービスコネクション */
	private ServiceConnection mConnection;

	/** サービスイベントのリスナ */
	private OnServiceListener listener;

	/** サービス クラス */
	private BackgroundService mBoundService;

	public ServiceController(final Activity activity) {
		this.activity = activity;
		this.mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.d(LOG_TAG, "onServiceConnected");
				// The cast works because the service returns its local binder, so the client must
				// run in the same process.
				mBoundService = ((BackgroundService.MMServiceLocalBinder) service).getService();
				if(listener != null){
					listener.onServiceConnected();
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				mBoundService = null;
				if(listener != null){
					listener.onServiceDisconnected();
				}
				Log.d(LOG_TAG, "onServiceDisconnected");
			}
		};

	}

	/**
	 * サービスとのバインディング状態を通知するリスナを登録する.
	 *
	 * @param listener サービスとのバインディング状態を通知するリスナのインスタンス
	 */
	public void setServiceListener(final OnServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * サービスを開始する.
	 */
	public void startService() {
		activity.startService(new Intent(activity, BackgroundService.class));
	}

	/**
	 * サービスを停止する.
	 */
	public void stopService() {
		activity.stopService(new Intent(activity, BackgroundService.class));
	}

	/**
	 * サービスをバインドする.
	 */
	public void doBindService() {
		// サービスとUIのアクティビティを紐付けます
		boolean result = activity.bindService(new Intent(activity,
				BackgroundService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		Log.d(LOG_TAG, "doBindService " + result);
		// The flag is set after every bind call, whatever bindService returned.
		mIsBound = true;
	}

	/**
	 * サービスをアンバインドする.
	 */
	public void doUnbindService() {
		// Guards against unbinding twice; a repeated call does nothing but log.
		if (mIsBound) {
			// サービスへのバインディングを解除
			activity.unbindService(mConnection);
			mIsBound = false;
		}
		Log.d(LOG_TAG, "doUnbindService");
	}

	/**
	 * サービスクラスを返す
	 *
	 * @return
	 */
	public BackgroundService getService() {
		return mBoundService;
	}

}
