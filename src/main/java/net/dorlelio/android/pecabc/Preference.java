/*
 * Keeps the relay host, password, remote and speech flags, and the broadcast form as JSON, in the
 * private "pecabc" preferences.
 */
package net.dorlelio.android.pecabc;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

// 設定の保存と読み込み
public class Preference {
	private SharedPreferences sp;

	Preference(Context context) {
		sp = context.getSharedPreferences("pecabc", Context.MODE_PRIVATE);
	}

	String loadPeercastHost() {
		return sp.getString("peercastHost", "localhost:7144");
	}

	String loadPeercastPassword() {
		return sp.getString("peercastPassword", "");
	}

	boolean loadUseRemote() {
		return sp.getBoolean("useRemote", false);
	}

	boolean loadUseTts() {
		return sp.getBoolean("useTts", false);
	}

	void saveSetting(String host, String password, boolean remote, boolean tts) {
		// commit() writes synchronously, so a load right after sees the new values.
		sp.edit().putString("peercastHost", host).putString("peercastPassword", password)
				.putBoolean("useRemote", remote).putBoolean("useTts", tts).commit();
	}

	JSONObject loadBroadcastParam() {
		try {
			// A missing value parses as "{}"; one that fails to parse also yields an empty object,
			// so callers always get a JSONObject.
			return new JSONObject(sp.getString("broadcastParam", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	void saveBroadcastParam(JSONObject json) {
		sp.edit().putString("broadcastParam", json.toString()).commit();
	}
}
