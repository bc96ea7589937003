/*
 * Builds and shows the app's AlertDialogs over MainActivity, reading stored values from Preference
 * and passing the results on to Preference, Peercast, the BBS model and the activity. Each dialog
 * inflates its layout and stores the widgets it later reads on the shared Gui object, often along
 * with the dialog itself, so button handlers and other code can reach them. The encode and BBS
 * input dialogs are built once and reshown on later calls, while the setting and broadcast dialogs
 * are rebuilt on every call. The setting and BBS OK handlers hide their dialog first and then do
 * the work on a new thread.
 */
package net.dorlelio.android.pecabc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import net.dorlelio.android.pecabc.bbs.BbsModel;
import net.dorlelio.android.pecabc.media.EncodeType;
import net.dorlelio.android.pecabc.media.Encoder;
import net.dorlelio.android.pecabc.service.MMServer;

import org.json.JSONObject;

public class Dialog {
	private MainActivity activity;
	private Gui gui;
	
	public Dialog(MainActivity activity) {
		this.activity = activity;
		// The Gui is taken from the activity once, so activity.gui must already be set when this
		// object is made.
		this.gui = activity.gui;
	}
	
	// BBSエラーダイアログを表示
	void showBbsErrorDialog() {
		LayoutInflater inf = LayoutInflater.from(activity);
		View bbsView = inf.inflate(R.layout.bbs_notice_dialog, activity.gui.getViewGroup(R.id.layout_bbs_notice_root));
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("エラー")
			.setView(bbsView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// An empty listener is enough, because pressing an AlertDialog button closes the
				// dialog.
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.show();
		return;
	}
	
	// スレッド選択ダイアログを表示
	void showBbsNextThreadDialog(final String[] ids, String[] subjects) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("スレ選択");
		builder.setItems(subjects, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int i) {
				activity.bbs.next(ids[i]);
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	// ライセンスダイアログを表示
	void showLicenseDialog() {
		LayoutInflater inf = LayoutInflater.from(activity);
		View licenseView = inf.inflate(R.layout.about, gui.getViewGroup(R.id.layout_about_root));
		// The two text views are kept on gui and linkified so that links in the license text can
		// be tapped.
		gui.linkMyTextView = gui.getTextView(licenseView, R.id.myCodeTextView6);
		gui.linkJavaCVTextView = gui.getTextView(licenseView, R.id.javacvCodeTextView4);
		
		Linkify.addLinks(gui.linkMyTextView, Linkify.ALL);
		Linkify.addLinks(gui.linkJavaCVTextView, Linkify.ALL);
		
		gui.licenseDialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(activity.resourceIDToString(R.string.about_license))
			.setView(licenseView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.show();
		return;
	}
	
	// 設定ダイアログを表示
	void showSettingDialog(String ip) {	
		final Preference pref = activity.pref;
		final Peercast peercast = activity.peercast;
		final String host = (ip == null) ? pref.loadPeercastHost() : (ip + ":7144");
		final String password = pref.loadPeercastPassword();
		final boolean useRemote = pref.loadUseRemote();
		final boolean useTts = pref.loadUseTts();
		
		LayoutInflater inf = LayoutInflater.from(activity);
		View peercastView = inf.inflate(R.layout.setting_dialog, gui.getViewGroup(R.id.layout_broadcast_root));
		gui.peercastHostEditText = gui.getEditText(peercastView, R.id.peercastHostEditText);
		gui.peercastPasswordEditText = gui.getEditText(peercastView, R.id.peercastPasswordEditText);
		gui.useRemoteCheckBox = gui.getCheckBox(peercastView, R.id.useRemoteCheckBox1);
		gui.useTtsCheckBox = gui.getCheckBox(peercastView, R.id.useTtsCheckBox1);
		
		gui.peercastHostEditText.setText(host);
		gui.peercastPasswordEditText.setText(password);
		gui.useRemoteCheckBox.setChecked(useRemote);
		gui.useTtsCheckBox.setChecked(useTts);
		
		gui.settingDialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(activity.resourceIDToString(R.string.app_settings))
			.setView(peercastView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {				
					// Hiding first makes the dialog vanish at once while the save runs. The thread
					// saves the preferences, then applies host and password to Peercast, then
					// notifies mainHandler, and only then dismisses the dialog.
					gui.settingDialog.hide();
					new Thread(new Runnable() {
						public void run() {
							String host = gui.peercastHostEditText.getText().toString();
							String password = gui.peercastPasswordEditText.getText().toString();
							boolean remote = gui.useRemoteCheckBox.isChecked();
							boolean tts = gui.useTtsCheckBox.isChecked();
							pref.saveSetting(host, password, remote, tts);
							peercast.changeSetting(host, password);
							activity.mainHandler.onSettingChanged();
							gui.settingDialog.dismiss();
						}
					}).start();
				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.show();
		return;
	}
	
	// エンコードダイアログを表示
	public void showEncodeDialog() {
		// The dialog is built only on the first call and reused afterwards, so the spinner keeps
		// its labels and its last selection between uses.
		if (gui.encodeDialog == null) {
			LayoutInflater inf = LayoutInflater.from(activity);
			View encodeView = inf.inflate(R.layout.encode_dialog, gui.getViewGroup(R.id.layout_encode_root));
			gui.bitrateSpinner = gui.getSpinner(encodeView, R.id.bitrateSpinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Six bitrate entries are added with labels for the orientation at build time, and
			// spinner position i becomes encode type i.
			for (int i = 0; i < 6; i++) {
				adapter.add(EncodeType.getString(activity.isPortrait(), i));
			}
			gui.bitrateSpinner.setAdapter(adapter);
			gui.bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
				@Override
				public void onItemSelected(AdapterView<?> arg0,
						View arg1, int i, long arg3) {
					// The chosen index goes into the static Encoder.encodeTypeNum, so it affects
					// the next encode even if the dialog is cancelled.
					Encoder.encodeTypeNum = i;
				}
			});
			
			gui.encodeDialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Encode")
					.setView(encodeView)
					.setPositiveButton("Encode", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							activity.startEncode();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel only re-enables the encode button, so the user can open the
							// dialog again.
							gui.encodeButton.setEnabled(true);
						}
					})
					.show();
		}
		else {
			gui.encodeDialog.show();
		}
	}
	
	
	// ブロードキャストダイアログを表示
	public void showBroadcastDialog() {
		final Peercast peercast = activity.peercast;
		
		LayoutInflater inf = LayoutInflater.from(activity);
		View broadcastView = inf.inflate(R.layout.broadcast_dialog, gui.getViewGroup(R.id.layout_broadcast_root));
		gui.chnameEditText = gui.getEditText(broadcastView, R.id.chnameEditText);
		gui.descriptionEditText = gui.getEditText(broadcastView, R.id.descriptionEditText);
		gui.genreEditText = gui.getEditText(broadcastView, R.id.genreEditText);
		gui.contactEditText = gui.getEditText(broadcastView, R.id.contactEditText);
		
		// If the saved parameters fail to load, the fields keep their values from the layout and
		// the dialog still opens.
		try {
			JSONObject json = activity.pref.loadBroadcastParam();
			// A key that was never saved takes its default
			String chname = json.optString("chname", "test");
			String desc = json.optString("desc", "");
			String genre = json.optString("genre", "");
			String contact = json.optString("contact", "");
			
			gui.chnameEditText.setText(chname);
			gui.descriptionEditText.setText(desc);
			gui.genreEditText.setText(genre);
			gui.contactEditText.setText(contact);
		}
		catch (Exception e) { }
		
		gui.broadcastDialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("Broadcast")
			.setView(broadcastView)
			.setPositiveButton("Broadcast", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gui.broadcastDialog.hide();
					String chname = gui.chnameEditText.getText().toString();
					String desc = gui.descriptionEditText.getText().toString();
					String genre = gui.genreEditText.getText().toString();
					String contact = gui.contactEditText.getText().toString();		
					String url = "http://localhost:" + MMServer.getPort() ;
					
					// If saving the parameters fails, the error is ignored and the broadcast still
					// starts.
					try {
						JSONObject json = new JSONObject();
						json.put("chname", chname);
						json.put("desc", desc);
						json.put("genre", genre);
						json.put("contact", contact);
						activity.pref.saveBroadcastParam(json);
					}
					catch (Exception e) {}
					
					peercast.setBroadcastParam(url, chname, desc, genre, contact);
					// This only runs if the BBS dialog has been built before. It fills that dialog
					// with the contact URL and ticks auto reload, so reopening it shows these
					// values; no BBS model is started here.
					if (gui.bbsInputDialog != null) {
						gui.bbsUrlEditText.setText(contact);
						gui.bbsAutoReloadCheckBox.setChecked(true);
					}
					activity.startBroadcast();
					gui.broadcastDialog.dismiss();
					// The reference is cleared after the start, and the next call builds a new
					// dialog.
					gui.broadcastDialog = null;
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel re-enables both the broadcast and encode buttons.
					gui.broadcastButton.setEnabled(true);
					gui.encodeButton.setEnabled(true);
				}
			})
			.show();
	}
	
	// peercast pass empty
	void showPeercastPasswordEmptyDialog() {
		LayoutInflater inf = LayoutInflater.from(activity);
		View noticeView = inf.inflate(R.layout.peercast_notice_dialog, gui.getViewGroup(R.id.layout_peercast_notice_root));
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("通知")
			.setView(noticeView)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			})
			.show();
	}
	
	
	// BBS入力ダイアログを表示
	void showBBSInputDialog(String url) {
		// When the dialog is reused, only the URL field is refreshed, and the auto reload box
		// keeps its last state.
		if (gui.bbsInputDialog != null) {
			gui.bbsUrlEditText.setText(url);
			gui.bbsInputDialog.show();
		}
		else {
			LayoutInflater inf = LayoutInflater.from(activity);
			View bbsView = inf.inflate(R.layout.bbs_dialog, gui.getViewGroup(R.id.layout_bbs_root));
			gui.bbsUrlEditText = gui.getEditText(bbsView, R.id.bbsUrlEditText);
			gui.bbsAutoReloadCheckBox = gui.getCheckBox(bbsView, R.id.bbsAutoReloadCheckBox);
			gui.bbsUrlEditText.setText(url);
			gui.bbsInputDialog = new AlertDialog.Builder(activity) 
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("スレッドの設定")
				.setView(bbsView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						gui.bbsInputDialog.hide();
						
						new Thread(new Runnable() {
							public void run() {
								String url = gui.bbsUrlEditText.getText().toString();
								boolean checked = gui.bbsAutoReloadCheckBox.isChecked();
								// The old model is stopped before it is replaced, so activity.bbs
								// must not be null here. The new model is then built from the
								// field values and started.
								activity.bbs.stop();
								activity.bbs = new BbsModel(activity.bbsHandler, url, checked);
								activity.bbs.start();
							}
						}).start();
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.show();
		}
	}
}
