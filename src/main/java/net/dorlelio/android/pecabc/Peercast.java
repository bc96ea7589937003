/*
 * Asks the relay's HTTP admin page to fetch a stream and announce it with the name, description,
 * genre and contact set beforehand; host and password come from changeSetting.
 */
package net.dorlelio.android.pecabc;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// PeerCast の HTTP 管理画面に中継を頼む
public class Peercast {
	private String host, password;
	private String url, chname, desc, genre, contact;

	void changeSetting(String host, String password) {
		this.host = host;
		this.password = password;
	}

	void setBroadcastParam(String url, String chname, String desc, String genre, String contact) {
		this.url = url;
		this.chname = chname;
		this.desc = desc;
		this.genre = genre;
		this.contact = contact;
	}

	boolean broadcast() {
		try {
			URL u = new URL("http://" + host + "/admin?cmd=fetch&url=" + encode(url) + "&name="
					+ encode(chname) + "&desc=" + encode(desc) + "&genre=" + encode(genre)
					+ "&contact=" + encode(contact) + "&type=WMV");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			// Basic authentication with an empty user name, so the credentials are a colon
			// followed by the password.
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			int code = c.getResponseCode();
			c.disconnect();
			// Any status below 400 counts as accepted: 200 gives true, 401 false; a failed
			// connection also gives false.
			return code < 400;
		} catch (IOException e) {
			return false;
		}
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
