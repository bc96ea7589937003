/*
 * Holds the main screen's widgets, plus the dialogs and dialog widgets that Dialog fills in, and
 * offers helpers that post view changes to a Handler. That Handler is bound to the thread that
 * constructs Gui, so worker threads can update views through it. The constructor runs init, which
 * wires both buttons to the activity's mainHandler, hides the indicator views and queues both
 * buttons as disabled. A display thread refreshes the status text every two seconds and the volume
 * bar every quarter second. The typed find helpers look views up either in the activity or inside
 * an inflated dialog view.
 */
package net.dorlelio.android.pecabc;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

// 画面制御を行うクラス
public class Gui {
	Button broadcastButton, encodeButton;
	TextView liveTextView;
	private TextView afTextView;
	private ImageView muteImageView;
	ProgressBar loadingBar, volumeBar;
	EditText chnameEditText, descriptionEditText, genreEditText,
			contactEditText, peercastHostEditText, peercastPasswordEditText,
			bbsUrlEditText;
	CheckBox useRemoteCheckBox, useTtsCheckBox, bbsAutoReloadCheckBox;
	Spinner bitrateSpinner;
	android.app.Dialog encodeDialog;
	AlertDialog broadcastDialog, licenseDialog, settingDialog, bbsInputDialog;
	TextView linkMyTextView, linkJavaCVTextView;
	ViewGroup cameraViewLayout;

	Thread displayThread;
	/**
	 * This prefix appears in front of the fps figure in the live text and is switched by
	 * setBroadcastState.
	 */
	String status = "Live";
	/**
	 * Counts the 250 ms ticks since the display thread last started.
	 */
	long displayCounter = 0;
	MainActivity activity;
	Handler handler;

	Gui(MainActivity activity) {
		this.activity = activity;
		// A Handler with no arguments uses the looper of the current thread, so Gui must be
		// created on the UI thread for the posts to reach it.
		handler = new Handler();
		init();
	}

	void init() {
		broadcastButton = getButton(R.id.broadcastButton);
		broadcastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.mainHandler.onBroadcastButtonClick();
			}
		});
		encodeButton = getButton(R.id.encodeButton);
		encodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.mainHandler.onEncodeButtonClick();
			}
		});

		liveTextView = getTextView(R.id.liveTextView);
		liveTextView.setVisibility(View.GONE);

		afTextView = getTextView(R.id.afTextView);
		afTextView.setVisibility(View.GONE);

		muteImageView = getImageView(R.id.muteImageView);
		muteImageView.setVisibility(View.GONE);

		loadingBar = getProgressBar(R.id.bbsLoadingProgressBar);
		loadingBar.setVisibility(View.GONE);

		volumeBar = getProgressBar(R.id.volumeProgressBar);
		volumeBar.setProgress(100);

		// Disabling is posted, so it happens after init returns, when the queue runs.
		setButtonEnable(encodeButton, false);
		setButtonEnable(broadcastButton, false);
	}

	public void setBroadcastState(boolean state) {
		if (state) {
			status = "Broadcast";
		} else {
			status = "Live";
		}
	}

	public void setMute() {
		setVisibility(this.muteImageView, true);
	}

	public void setUnMute() {
		setVisibility(this.muteImageView, false);
	}

	public void setAutoFocus() {
		setVisibility(afTextView, true);
	}

	public void setManualFocus() {
		setVisibility(afTextView, false);
	}

	void startDisplayThread() {
		// Any earlier loop is interrupted before the new one starts, so only one thread updates
		// the display.
		if (displayThread != null) {
			displayThread.interrupt();
		}
		displayCounter = 0;
		displayThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						displayCounter++;
						Thread.sleep(250);

						// liveTextViewの表示
						if (displayCounter % 8 == 0) {
							int fps = activity.getFps();
							setTextViewText(liveTextView, status + " " + fps
									+ "fps");
						}

						// Converts the level to decibels against Short.MAX_VALUE. For example,
						// volume 327 gives about -40 dB, which becomes 20 after the shift and 50
						// after scaling, so progress is 50. Volume 0 gives negative infinity,
						// which the cast turns into Integer.MIN_VALUE; the clamp raises it to -60,
						// so progress is 100.
						int val = (int) (20 * Math.log10(activity.getVolume()
								/ (double) Short.MAX_VALUE));
						if (val < -60) {
							val = -60;
						}
						if (val > -20) {
							val = -20;
						}
						val = val + 60; // 大小の変換
						val = val * 100 / 40; // 割合に変換
						// The bar is inverted, so louder sound shows lower progress and 100 means
						// silence.
						volumeBar.setProgress(100 - val);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		displayThread.start();
	}

	void stopDisplayThread() {
		if (displayThread != null) {
			displayThread.interrupt();
		}
		// Resets the bar to its silent value of 100.
		volumeBar.setProgress(100);
	}

	// 音量表示バーに色を付ける
	Drawable getVolumeColor(int val) {
		int r = 0, g = 0, b = 0;
		if (val < 50) {
			r = 0;
			g = 255;
		}
		if (50 <= val && val < 75) {
			r = (val - 50) * 255 / 25;
			g = 255;
		}
		if (75 <= val) {
			r = 255;
			g = 255 - ((val - 75) * 255 / 25);
		}

		return new ColorDrawable(Color.rgb(r, g, b));
	}

	void setVisibility(final View view, final boolean visible) {
		// Posting lets any thread call this; GONE also removes the view from the layout.
		handler.post(new Runnable() {
			public void run() {
				if (visible) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	void setTextViewText(final TextView textView, final String text) {
		handler.post(new Runnable() {
			public void run() {
				textView.setText(text);
			}
		});
	}

	void setButtonText(final Button button, final String text) {
		handler.post(new Runnable() {
			public void run() {
				button.setText(text);
			}
		});
	}

	void setButtonEnable(final Button button, final boolean enable) {
		handler.post(new Runnable() {
			public void run() {
				button.setEnabled(enable);
			}
		});
	}

	void toast(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	void toast(int id) {
		toast(activity.getResources().getString(id));
	}

	Button getButton(int id) {
		// The generic findViewById takes the return type from the method. It gives null for an id
		// that is not found, and a view of a different class fails with ClassCastException when
		// used.
		return activity.findViewById(id);
	}

	TextView getTextView(int id) {
		return activity.findViewById(id);
	}

	EditText getEditText(int id) {
		return activity.findViewById(id);
	}

	CheckBox getCheckBox(int id) {
		return activity.findViewById(id);
	}

	ProgressBar getProgressBar(int id) {
		return activity.findViewById(id);
	}

	Spinner getSpinner(int id) {
		return activity.findViewById(id);
	}

	SurfaceView getSurfaceView(int id) {
		return activity.findViewById(id);
	}

	ViewGroup getViewGroup(int id) {
		return activity.findViewById(id);
	}

	ImageView getImageView(int id) {
		return activity.findViewById(id);
	}

	Button getButton(View view, int id) {
		// Searches only within the given view, such as a dialog layout that has just been
		// inflated.
		return view.findViewById(id);
	}

	TextView getTextView(View view, int id) {
		return view.findViewById(id);
	}

	EditText getEditText(View view, int id) {
		return view.findViewById(id);
	}

	CheckBox getCheckBox(View view, int id) {
		return view.findViewById(id);
	}

	ProgressBar getProgressBar(View view, int id) {
		return view.findViewById(id);
	}

	Spinner getSpinner(View view, int id) {
		return view.findViewById(id);
	}

	SurfaceView getSurfaceView(View view, int id) {
		return view.findViewById(id);
	}

	ViewGroup getViewGroup(View view, int id) {
		return view.findViewById(id);
	}

	ImageView getImageView(View view, int id) {
		return view.findViewById(id);
	}
}
