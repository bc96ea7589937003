/*
 * Runs the main activity under Robolectric with a local HTTP server on /admin that records each
 * request's query and Authorization header and answers with the status field, checking that a
 * broadcast reaches it with the form's values, that a refused one re-enables both buttons, that
 * settings persist, and that an empty password brings up the notice.
 */
package net.dorlelio.android.pecabc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	private HttpServer peercast;
	private String host, query, authorization;
	private int status = 200;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		peercast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peercast.createContext("/admin", e -> {
			query = e.getRequestURI().getQuery();
			authorization = e.getRequestHeaders().getFirst("Authorization");
			// status defaults to 200; a test sets 401 to have the broadcast refused.
			e.sendResponseHeaders(status, -1);
			e.close();
		});
		peercast.start();
		host = "127.0.0.1:" + peercast.getAddress().getPort();
		a = Launch.start();
	}

	@After
	public void tearDown() {
		Launch.stop();
		peercast.stop(0);
	}

	/**
	 * Menu item 3 opens the settings dialog; waiting for the saved toast keeps the next step after
	 * the save.
	 */
	private void settings(String host, String password) throws Exception {
		shadowOf(a).clickMenuItem(3);
		a.gui.peercastHostEditText.setText(host);
		a.gui.peercastPasswordEditText.setText(password);
		a.gui.useTtsCheckBox.setChecked(true);
		a.gui.settingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.waitFor(() -> ShadowToast.showedToast("Settings saved"));
	}

	private void broadcast() {
		// With a password saved this opens the broadcast dialog, whose positive button runs
		// startBroadcast.
		a.gui.broadcastButton.performClick();
		a.gui.chnameEditText.setText("my channel");
		a.gui.descriptionEditText.setText("desc");
		a.gui.genreEditText.setText("game");
		a.gui.contactEditText.setText("http://bbs/test/read.cgi/b/1/");
		a.gui.broadcastDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void broadcastAsksPeercastToRelay() throws Exception {
		settings(host, "pass");
		broadcast();
		// The encode button is re-enabled at the end of startBroadcast's thread on both outcomes,
		// so it marks completion.
		Launch.waitFor(() -> a.gui.encodeButton.isEnabled());
		assertTrue(Launch.service.isBroadcast());
		// getQuery() returns the decoded query, so percent escapes show as their characters while
		// the '+' written for a space stays.
		assertEquals("cmd=fetch&url=http://localhost:8080&name=my+channel&desc=desc&genre=game"
				+ "&contact=http://bbs/test/read.cgi/b/1/&type=WMV", query);
		// The header broadcast() builds from an empty user and the password "pass".
		assertEquals("Basic OnBhc3M=", authorization);
		assertNotNull(shadowOf(Launch.service).getLastForegroundNotification());
		assertEquals("Broadcast", a.gui.status);
		// The broadcast button stays disabled after a successful broadcast.
		assertFalse(a.gui.broadcastButton.isEnabled());
	}

	@Test
	public void refusedBroadcastEnablesBothButtons() throws Exception {
		// 401 is not below 400, so broadcast() returns false.
		status = 401;
		settings(host, "wrong");
		broadcast();
		Launch.waitFor(() -> a.gui.encodeButton.isEnabled());
		assertTrue(ShadowToast.showedToast("PeerCast did not take the broadcast"));
		assertTrue(a.gui.broadcastButton.isEnabled());
		assertFalse(Launch.service.isBroadcast());
	}

	@Test
	public void settingsAreSavedAndShownAgain() throws Exception {
		shadowOf(a).clickMenuItem(3);
		// The default host shows before anything is saved.
		assertEquals("localhost:7144", a.gui.peercastHostEditText.getText().toString());
		settings("192.0.2.1:7145", "secret");
		shadowOf(a).clickMenuItem(3);
		assertEquals("192.0.2.1:7145", a.gui.peercastHostEditText.getText().toString());
		assertEquals("secret", a.gui.peercastPasswordEditText.getText().toString());
		assertTrue(a.gui.useTtsCheckBox.isChecked());
		assertFalse(a.gui.useRemoteCheckBox.isChecked());
	}

	@Test
	public void emptyPasswordShowsTheNotice() {
		a.gui.broadcastButton.performClick();
		assertEquals(R.id.layout_peercast_notice_root,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().getId());
	}
}
