/*
 * Hosts the camera preview, the options menu and the start of encoding and broadcasting, and shows
 * board comments as toasts and, if enabled, speech. The encoder lives in a background service
 * reached through ServiceController, so every encoder call goes through getEncoder(), which gives
 * null until the service is bound. Preview frames flow from the camera callback to the encoder,
 * which posts its stream to MMServer on this device; startBroadcast then asks the relay to fetch
 * it. Service and encoder events go to MainHandler.
 */
package net.dorlelio.android.pecabc;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import net.dorlelio.android.pecabc.bbs.BbsModel;
import net.dorlelio.android.pecabc.media.EncodeParam;
import net.dorlelio.android.pecabc.media.EncodeType;
import net.dorlelio.android.pecabc.media.Encoder;
import net.dorlelio.android.pecabc.service.BackgroundService;
import net.dorlelio.android.pecabc.service.MMServer;
import net.dorlelio.android.pecabc.service.ServiceController;

public class MainActivity extends Activity implements SurfaceHolder.Callback {
	Gui gui;
	MainHandler mainHandler;
	Preference pref;
	Peercast peercast;
	Dialog dialog;
	BbsModel bbs;
	Handler bbsHandler;
	ServiceController serviceController;
	private TextToSpeech tts;
	Camera camera = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		gui = new Gui(this);
		gui.cameraViewLayout = gui.getViewGroup(R.id.cameraViewLayout);
		pref = new Preference(this);
		peercast = new Peercast();
		peercast.changeSetting(pref.loadPeercastHost(), pref.loadPeercastPassword());
		dialog = new Dialog(this);
		// Must follow the Gui creation above, because the MainHandler constructor copies
		// activity.gui.
		mainHandler = new MainHandler(this);
		// 掲示板からのメッセージ
		bbsHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BbsModel.LOADING_ON:
				case BbsModel.LOADING_OFF:
					gui.setVisibility(gui.loadingBar, msg.what == BbsModel.LOADING_ON);
					break;
				case BbsModel.COMMENT:
					// arg1 is the 1-based comment number and obj the text, giving a toast such as
					// "2: text".
					gui.toast(msg.arg1 + ": " + msg.obj);
					if (pref.loadUseTts()) {
						// QUEUE_ADD queues each comment after those still being spoken instead of
						// cutting them off.
						tts.speak((String) msg.obj, TextToSpeech.QUEUE_ADD, null);
					}
					break;
				case BbsModel.ERROR:
					dialog.showBbsErrorDialog();
					break;
				case BbsModel.NEXT_THREADS:
					// Row 0 holds thread ids and row 1 their subjects, index for index.
					String[][] threads = (String[][]) msg.obj;
					dialog.showBbsNextThreadDialog(threads[0], threads[1]);
					break;
				}
			}
		};
		bbs = new BbsModel(bbsHandler, "", false);
		tts = new TextToSpeech(this, null);

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		// タップでオートフォーカス
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored outside the span from surfaceCreated to surfaceDestroyed, when
				// no camera is open.
				if (camera != null) {
					// The focus indicator shows auto focus until the callback reports the end,
					// whether it succeeded or not.
					gui.setAutoFocus();
					camera.autoFocus(new Camera.AutoFocusCallback() {
						public void onAutoFocus(boolean success, Camera c) {
							gui.setManualFocus();
						}
					});
				}
			}
		});
		gui.cameraViewLayout.addView(preview);

		serviceController = new ServiceController(this);
		serviceController.setServiceListener(mainHandler);
		// The service is started before binding so it can keep running after onDestroy unbinds.
		serviceController.startService();
		serviceController.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bbs.stop();
		tts.shutdown();
		// Fetched before unbinding, since getEncoder() reaches the encoder through the bound
		// service.
		Encoder encoder = getEncoder();
		serviceController.doUnbindService();
		// The service is stopped only when nothing is recording, so a running encode outlives the
		// activity.
		if (encoder == null || !encoder.isRecording()) {
			serviceController.stopService();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
		}
		if (isPortrait()) {
			camera.setDisplayOrientation(90);
		}
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera c) {
				// Each frame goes to the encoder once the service is bound; frames before that are
				// dropped.
				Encoder encoder = getEncoder();
				if (encoder != null) {
					encoder.onCameraPreview(data);
				}
			}
		});
		camera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback is cleared first so no frame is delivered to a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Thread");
		menu.add(Menu.NONE, 2, Menu.NONE, "Mute");
		menu.add(Menu.NONE, 3, Menu.NONE, "Settings");
		menu.add(Menu.NONE, 4, Menu.NONE, "License");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Prefills the saved broadcast contact; optString gives an empty string when the key
			// is missing.
			dialog.showBBSInputDialog(pref.loadBroadcastParam().optString("contact"));
			return true;
		case 2:
			Encoder encoder = getEncoder();
			if (encoder != null) {
				// Toggles mute in the encoder, then reads the new state back to pick the
				// indicator.
				encoder.onAudioMuteStateChanged();
				if (encoder.isMute()) {
					gui.setMute();
				} else {
					gui.setUnMute();
				}
			}
			return true;
		case 3:
			dialog.showSettingDialog(null);
			return true;
		case 4:
			dialog.showLicenseDialog();
			return true;
		}
		return false;
	}

	// エンコード開始 (the encode dialog's Encode)
	void startEncode() {
		// Encoder.encodeTypeNum indexes the EncodeType table; the preview is set to that width and
		// height, for example 320x240 for index 0, so frames arrive at the encode size.
		EncodeParam param = EncodeType.getParam(isPortrait(), Encoder.encodeTypeNum);
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setPreviewSize(param.width, param.height);
			camera.setParameters(p);
		}
		if (getEncoder().startRec("http://127.0.0.1:" + MMServer.getPort() + "/", param)) {
			mainHandler.showRecording();
			gui.setButtonEnable(gui.encodeButton, true);
			gui.setButtonEnable(gui.broadcastButton, true);
		} else {
			// Only the encode button is re-enabled on failure, since there is no stream to
			// broadcast.
			gui.toast(R.string.encode_error);
			gui.setButtonEnable(gui.encodeButton, true);
		}
	}

	// 配信開始 (the broadcast dialog's Broadcast): PeerCast is asked off the UI thread
	void startBroadcast() {
		new Thread(new Runnable() {
			public void run() {
				if (peercast.broadcast()) {
					BackgroundService service = serviceController.getService();
					service.setBroadcast(true);
					service.startForeground();
					gui.setBroadcastState(true);
				} else {
					gui.toast(R.string.broadcast_error);
					gui.setButtonEnable(gui.broadcastButton, true);
				}
				// Re-enabled on both outcomes, after onBroadcastButtonClick disabled it.
				gui.setButtonEnable(gui.encodeButton, true);
			}
		}).start();
	}

	Encoder getEncoder() {
		BackgroundService service = serviceController.getService();
		return service == null ? null : service.getEncoder();
	}

	/**
	 * Both this and getVolume() give 0 while the service is unbound.
	 */
	int getFps() {
		Encoder encoder = getEncoder();
		return encoder == null ? 0 : encoder.getFps();
	}

	int getVolume() {
		Encoder encoder = getEncoder();
		return encoder == null ? 0 : encoder.getVolume();
	}

	boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	String resourceIDToString(int id) {
		return getString(id);
	}
}
