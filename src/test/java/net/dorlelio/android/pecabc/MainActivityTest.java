/*
 * Robolectric tests of MainActivity's controls after Launch.start: the button states at start, the
 * license dialog and its links, and the mute menu item toggling the volume. tearDown stops the app
 * after each test.
 */
package net.dorlelio.android.pecabc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		Launch.stop();
	}

	@Test
	public void startEnablesEncodeOnly() {
		MainActivity a = Launch.start();
		assertTrue(a.gui.encodeButton.isEnabled());
		assertFalse(a.gui.broadcastButton.isEnabled());
	}

	@Test
	public void licenseShowsItsLinkedTexts() {
		MainActivity a = Launch.start();
		shadowOf(a).clickMenuItem(4);
		assertTrue(a.gui.licenseDialog.isShowing());
		assertTrue(a.gui.linkMyTextView.getText().length() > 0);
		// The 0 to 1000 range covers the whole text up to that length; links[0] throws if the text
		// has no link.
		URLSpan[] links = ((Spanned) a.gui.linkJavaCVTextView.getText()).getSpans(0, 1000, URLSpan.class);
		assertEquals("https://github.com/bytedeco/javacv", links[0].getURL());
	}

	@Test
	public void muteSilencesTheVolume() {
		MainActivity a = Launch.start();
		// Reports a volume of 5000 as if it came from the microphone.
		a.getEncoder().onAudioVolume(5000);
		shadowOf(a).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.muteImageView).getVisibility());
		assertEquals(0, a.getVolume());
		// A second click on the same item unmutes, and the volume returns to 5000, so the level
		// survives the mute.
		shadowOf(a).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.muteImageView).getVisibility());
		assertEquals(5000, a.getVolume());
	}
}
