/*
 * Turns service, encoder and button events into button and status changes on the main screen.
 * onServiceConnected registers as the encoder's listener and restores the recording display when
 * the activity comes back during an encode; showRecording and showStopped are the two display
 * states.
 */
package net.dorlelio.android.pecabc;

import net.dorlelio.android.pecabc.listener.OnEncodeListener;
import net.dorlelio.android.pecabc.listener.OnServiceListener;
import net.dorlelio.android.pecabc.media.Encoder;
import net.dorlelio.android.pecabc.service.BackgroundService;

// ボタンとサービス、エンコーダーのイベントを処理する
public class MainHandler implements OnServiceListener, OnEncodeListener {
	private MainActivity activity;
	private Gui gui;

	MainHandler(MainActivity activity) {
		this.activity = activity;
		this.gui = activity.gui;
	}

	public void onServiceConnected() {
		BackgroundService service = activity.serviceController.getService();
		Encoder encoder = service.getEncoder();
		encoder.addListener(this);
		gui.setButtonEnable(gui.encodeButton, true);
		// 通知から戻ったときは録画中の表示にする
		if (encoder.isRecording()) {
			showRecording();
			// The broadcast button stays enabled only while no broadcast runs yet.
			gui.setButtonEnable(gui.broadcastButton, !service.isBroadcast());
			gui.setBroadcastState(service.isBroadcast());
		}
	}

	public void onServiceDisconnected() {
		gui.setButtonEnable(gui.encodeButton, false);
		gui.setButtonEnable(gui.broadcastButton, false);
	}

	void onEncodeButtonClick() {
		final Encoder encoder = activity.getEncoder();
		if (encoder.isRecording()) {
			// stopRec waits a second
			new Thread(new Runnable() {
				public void run() {
					encoder.stopRec();
					showStopped();
				}
			}).start();
		} else {
			// Stays disabled until MainActivity.startEncode, run from the encode dialog, enables
			// it on either outcome.
			gui.encodeButton.setEnabled(false);
			activity.dialog.showEncodeDialog();
		}
	}

	void onBroadcastButtonClick() {
		// The relay's admin page is called with this password, so an empty one stops here with a
		// notice.
		if (activity.pref.loadPeercastPassword().length() == 0) {
			activity.dialog.showPeercastPasswordEmptyDialog();
		} else {
			// Both buttons stay disabled until startBroadcast's thread finishes.
			gui.encodeButton.setEnabled(false);
			gui.broadcastButton.setEnabled(false);
			activity.dialog.showBroadcastDialog();
		}
	}

	void onSettingChanged() {
		gui.toast(R.string.setting_saved);
	}

	// Gui's display loop reads getFps() itself
	public void onEncodeFps(int fps) {
	}

	// the Encoder has stopped itself
	public void onEncodeError() {
		gui.toast(R.string.encode_error);
		showStopped();
	}

	void showRecording() {
		gui.startDisplayThread();
		gui.setVisibility(gui.liveTextView, true);
		gui.setButtonText(gui.encodeButton, "Stop");
	}

	private void showStopped() {
		BackgroundService service = activity.serviceController.getService();
		gui.stopDisplayThread();
		gui.setVisibility(gui.liveTextView, false);
		// Stopping the encode also ends the broadcast and the foreground state, and the broadcast
		// button stays disabled as there is no stream to relay.
		service.setBroadcast(false);
		service.stopForeground();
		gui.setBroadcastState(false);
		gui.setButtonText(gui.encodeButton, "Encode");
		gui.setButtonEnable(gui.broadcastButton, false);
	}
}
