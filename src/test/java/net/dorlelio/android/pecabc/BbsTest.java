/*
 * Runs the main activity under Robolectric against a local HTTP server that serves board files
 * from the files map, checking that comments appear as toasts and speech, that a full thread
 * offers the board's other threads, and that an unreadable thread shows the error dialog.
 */
package net.dorlelio.android.pecabc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BbsTest {
	// the board's files, in Shift_JIS
	private final Map<String, String> files = new HashMap<String, String>();
	private HttpServer bbs;
	private String board;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back for the board URL.
		bbs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bbs.createContext("/", e -> {
			String file = files.get(e.getRequestURI().getPath());
			byte[] b = file == null ? new byte[0] : file.getBytes("Shift_JIS");
			// Unknown paths answer 404, and a length of -1 means an empty body.
			e.sendResponseHeaders(file == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			e.getResponseBody().write(b);
			e.close();
		});
		bbs.start();
		board = "http://127.0.0.1:" + bbs.getAddress().getPort() + "/test/read.cgi/pc/";
		a = Launch.start();
	}

	@After
	public void tearDown() {
		Launch.stop();
		bbs.stop(0);
	}

	private void read(String url) {
		// Menu item 1 opens the thread URL dialog; its positive button starts reading.
		shadowOf(a).clickMenuItem(1);
		a.gui.bbsUrlEditText.setText(url);
		a.gui.bbsInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void commentsAreShownAndReadAloud() throws Exception {
		// toText turns the first body into two lines and drops the second's link tag, leaving <
		// "w".
		files.put("/pc/dat/100.dat", "名無し<>sage<>2026/12/12 ID:a<> 配信 &gt;&gt;1 <br> 見てる &amp; 聞いてる <>実況スレ\n"
				+ "名無し<><>2026/12/12 ID:b<> <a href=\"x\">&lt;</a> &quot;w&quot; <>\n");
		a.pref.saveSetting("localhost:7144", "", false, true);
		// The trailing l50 is ignored, so the dat file read is /pc/dat/100.dat.
		read(board + "100/l50");
		Launch.waitFor(() -> ShadowToast.showedToast("2: < \"w\""));
		assertTrue(ShadowToast.showedToast("1: 配信 >>1\n見てる & 聞いてる"));
		// Speech is on from the setting above, and the last spoken text is the second comment.
		assertEquals("< \"w\"", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void fullThreadOffersTheNext() throws Exception {
		StringBuilder dat = new StringBuilder();
		// Exactly 1000 lines makes load() fetch subject.txt and offer the next threads.
		for (int i = 1; i <= 1000; i++) {
			dat.append("名無し<><>date<>").append(i).append("<>\n");
		}
		files.put("/pc/dat/100.dat", dat.toString());
		files.put("/pc/dat/200.dat", "名無し<><>date<>次スレです<>次\n");
		files.put("/pc/subject.txt", "100.dat<>実況 (1000)\n200.dat<>次 (1)\n");
		read(board + "100/");
		Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != a.gui.bbsInputDialog);
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("次 (1)", shadowOf(next).getItems()[0]);
		// The thread just read, 100, is left out, so one choice remains.
		assertEquals(1, shadowOf(next).getItems().length);
		shadowOf(next).clickOnItem(0);
		// Choosing it reads thread 200 from its first line, so its comment is numbered 1.
		Launch.waitFor(() -> ShadowToast.showedToast("1: 次スレです"));
	}

	@Test
	public void unreadableThreadShowsTheError() throws Exception {
		// The 404 makes the read fail, which brings up the error dialog.
		read(board + "404/");
		Launch.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != a.gui.bbsInputDialog);
		assertEquals(R.id.layout_bbs_notice_root,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().getId());
	}
}
