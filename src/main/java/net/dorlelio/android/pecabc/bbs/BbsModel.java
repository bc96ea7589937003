/*
 * Reads a board thread over HTTP on a worker thread and reports to a Handler: loading on and off,
 * each new comment, errors, and, once the thread holds 1000 lines, the board's other threads.
 * count persists between loads, so a reload sends only lines added since the last one; next()
 * resets it for a new thread.
 */
package net.dorlelio.android.pecabc.bbs;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 2ch 形式の掲示板のスレッドを読む
public class BbsModel {
	// messages to the handler
	public static final int LOADING_ON = 0, LOADING_OFF = 1, COMMENT = 2, ERROR = 3, NEXT_THREADS = 4;

	// http://HOST/test/read.cgi/BOARD/KEY/
	private static final Pattern THREAD_URL = Pattern.compile("(https?://[^/]+)/test/read\\.cgi/([^/]+)/([^/]+)");

	private Handler handler;
	private String url;
	private boolean autoReload;
	private Thread thread = null;
	// 送信済みのコメント数
	private int count = 0;

	public BbsModel(Handler handler, String url, boolean autoReload) {
		this.handler = handler;
		this.url = url;
		this.autoReload = autoReload;
	}

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Repeats every 10 seconds while load() succeeds and auto reload is on; stop()
					// interrupts the sleep to end the loop.
					while (load() && autoReload) {
						Thread.sleep(10 * 1000);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		thread.start();
	}

	public void stop() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	// 同じ板のスレッド id を最初から読む
	public void next(String id) {
		stop();
		Matcher m = THREAD_URL.matcher(url);
		if (m.lookingAt()) {
			url = m.group(1) + "/test/read.cgi/" + m.group(2) + "/" + id + "/";
		}
		count = 0;
		start();
	}

	// false when the reloading is to stop
	private boolean load() {
		send(LOADING_ON, 0, null);
		try {
			Matcher m = THREAD_URL.matcher(url);
			if (!m.lookingAt()) {
				throw new IOException("not a thread: " + url);
			}
			String board = m.group(1) + "/" + m.group(2) + "/";
			String[] lines = get(board + "dat/" + m.group(3) + ".dat").split("\n");
			for (; count < lines.length; count++) {
				// The body is the fourth "<>" field; lines with fewer fields are skipped but still
				// counted.
				String[] f = lines[count].split("<>");
				if (f.length > 3) {
					send(COMMENT, count + 1, toText(f[3]));
				}
			}
			if (lines.length >= 1000) {
				ArrayList<String> ids = new ArrayList<String>(), subjects = new ArrayList<String>();
				for (String line : get(board + "subject.txt").split("\n")) {
					String[] f = line.split("\\.dat<>", 2);
					// Each subject.txt line is key.dat<>title; the thread just read is left out.
					if (f.length == 2 && !f[0].equals(m.group(3))) {
						ids.add(f[0]);
						subjects.add(f[1]);
					}
				}
				send(NEXT_THREADS, 0, new String[][] { ids.toArray(new String[0]),
						subjects.toArray(new String[0]) });
				return false;
			}
			return true;
		} catch (IOException e) {
			send(ERROR, 0, e.getMessage());
			return false;
		} finally {
			// Sent on every path, so the loading bar is cleared after errors too.
			send(LOADING_OFF, 0, null);
		}
	}

	private void send(int what, int arg, Object obj) {
		handler.obtainMessage(what, arg, 0, obj).sendToTarget();
	}

	// タグと文字参照をテキストにする
	private static String toText(String body) {
		// &amp; is replaced last so "&amp;gt;" ends as "&gt;", not ">"; for example " a <br> b
		// &amp; c " becomes "a\nb & c".
		return body.replaceAll(" ?<br> ?", "\n").replaceAll("<[^>]*>", "").replace("&gt;", ">")
				.replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&").trim();
	}

	private static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (c.getResponseCode() != 200) {
				throw new IOException(url + " " + c.getResponseCode());
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			return out.toString("Shift_JIS");
		} finally {
			c.disconnect();
		}
	}
}
