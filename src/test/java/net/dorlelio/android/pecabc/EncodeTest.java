/*
 * Robolectric tests of the encoding path. They start the app through Launch, run the Encode dialog
 * with a fake microphone tone, feed blank camera preview frames, and read the result back over
 * HTTP from the local MMServer port, splitting it into MMSH chunks. Other tests kill the server to
 * check how failures are handled, check the 503 answer when nothing is encoded, and call
 * ImageUtil's rotation and EncodeType's labels directly.
 */
package net.dorlelio.android.pecabc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import net.dorlelio.android.pecabc.media.EncodeType;
import net.dorlelio.android.pecabc.media.ImageUtil;
import net.dorlelio.android.pecabc.service.MMServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncodeTest {
	/**
	 * Compared with the first 16 bytes of the payload of the 'H' chunk that opens a served stream.
	 */
	static final byte[] ASF_HEADER = { 0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66,
			(byte) 0xCF, 0x11, (byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62,
			(byte) 0xCE, 0x6C };

	@After
	public void tearDown() {
		// Launch.stop does nothing when no activity was started, so the rotation and label tests,
		// which never call Launch.start, tear down harmlessly.
		Launch.stop();
	}

	// a GET of the stream: the status line, then the open stream after the headers
	static DataInputStream get(String[] status) throws IOException {
		Socket s = new Socket("127.0.0.1", MMServer.getPort());
		// An HTTP/1.0 request with no headers: the empty line right after the request line ends
		// it.
		s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		DataInputStream in = new DataInputStream(s.getInputStream());
		status[0] = in.readLine();
		// Skips header lines up to the empty one that ends them, leaving the stream at the first
		// body byte.
		while (in.readLine().length() > 0) {
		}
		return in;
	}

	// the payload of the next MMSH chunk, checking its type
	static byte[] chunk(DataInputStream in, char type) throws IOException {
		assertEquals('$', in.read());
		assertEquals(type, in.read());
		// The length is 16-bit little-endian: bytes 0x88, 0x0C give 136 | 12 << 8 = 3208.
		int length = in.read() | in.read() << 8;
		byte[] b = new byte[length];
		in.readFully(b);
		// The first 8 counted bytes are skipped, so 3208 yields a 3200-byte payload; a length
		// under 8 makes copyOfRange throw.
		return Arrays.copyOfRange(b, 8, length);
	}

	// Encode with type 1 (320x240 15fps) picked in the dialog, the microphone giving a tone
	static void encode(MainActivity a) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] b, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// A 440 Hz sine with amplitude 8000 at 22050 samples a second; i restarts at 0
					// on each read, so every buffer starts at phase zero.
					b[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 22050));
				}
				try {
					// Sleeps for as long as the samples last, for example 2205 samples take 100
					// ms, so audio arrives in real time.
					Thread.sleep(size * 1000L / 22050);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		a.gui.encodeButton.performClick();
		a.gui.bitrateSpinner.setSelection(1);
		// Runs the tasks the click posted to the main looper, so the dialog exists before its
		// button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) a.gui.encodeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void encodeServesTheStream() throws Exception {
		final MainActivity a = Launch.start();
		encode(a);
		assertEquals("Stop", a.gui.encodeButton.getText().toString());

		// 320x240 NV21 frames at 15 fps
		Thread camera = new Thread(() -> {
			try {
				while (true) {
					// 320 * 240 * 3 / 2 = 115200 bytes, an NV21 frame's size: a full Y plane plus
					// a half-size interleaved chroma plane.
					shadowOf(a.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
					// 66 ms between frames gives about 15 fps, the rate of the chosen type.
					Thread.sleep(66);
				}
			} catch (InterruptedException e) {
			}
		});
		camera.start();
		String[] status = new String[1];
		DataInputStream in = get(status);
		// Before encoded data exists the server answers 503, so this reconnects up to 50 times,
		// 100 ms apart, about 5 s in all.
		for (int i = 0; i < 50 && status[0].contains("503"); i++) {
			Thread.sleep(100);
			in = get(status);
		}
		assertEquals("HTTP/1.0 200 OK", status[0]);
		assertArrayEquals(ASF_HEADER, Arrays.copyOf(chunk(in, 'H'), 16));
		assertEquals(3200, chunk(in, 'D').length);
		// Reading a second data chunk shows the stream keeps flowing.
		chunk(in, 'D');
		// The label must read like "Live 15fps": a positive count with no leading zero and no
		// space before fps.
		Launch.waitFor(() -> a.gui.liveTextView.getText().toString().matches("Live [1-9]\\d*fps"));
		assertTrue(a.gui.volumeBar.getProgress() < 100);
		// The interrupt ends the camera thread at its next sleep.
		camera.interrupt();

		// A second click on the button, now labelled Stop, ends encoding.
		a.gui.encodeButton.performClick();
		Launch.waitFor(() -> "Encode".equals(a.gui.encodeButton.getText().toString()));
		assertFalse(a.getEncoder().isRecording());
		assertFalse(a.gui.broadcastButton.isEnabled());
	}

	@Test
	public void lostStreamStopsTheEncoder() throws Exception {
		final MainActivity a = Launch.start();
		encode(a);
		// Killing the server while encoding must stop the encoder and show the failure toast.
		Launch.service.getServer().kill();
		Launch.waitFor(() -> "Encode".equals(a.gui.encodeButton.getText().toString()));
		assertTrue(ShadowToast.showedToast("Encoding failed"));
		assertFalse(a.getEncoder().isRecording());
	}

	@Test
	public void encodeWithoutTheServerFails() {
		MainActivity a = Launch.start();
		// The server is killed before encoding, so the start itself fails and the button is left
		// as Encode and enabled.
		Launch.service.getServer().kill();
		encode(a);
		assertTrue(ShadowToast.showedToast("Encoding failed"));
		assertTrue(a.gui.encodeButton.isEnabled());
		assertEquals("Encode", a.gui.encodeButton.getText().toString());
	}

	@Test
	public void nothingEncodedAnswers503() throws Exception {
		Launch.start();
		String[] status = new String[1];
		get(status);
		assertEquals("HTTP/1.0 503 Service Unavailable", status[0]);
	}

	@Test
	public void rotationTurnsTheUpperHalfClockwise() {
		// A 4x4 image: 16 Y bytes then 8 interleaved chroma bytes.
		byte[] in = new byte[24], out = new byte[24];
		for (int i = 0; i < 24; i++) {
			in[i] = (byte) i;
		}
		Arrays.fill(out, (byte) -1);
		// Only two output Y rows are written: row 0 reads input column 0 from the bottom up (12,
		// 8, 4, 0), and row 1 reads column 1. One chroma row is written: the pair from input
		// chroma row 1 (20, 21), then the pair from row 0 (16, 17). All other bytes stay -1.
		ImageUtil.rotateYUV420Degree90UpperHalf(in, out, 4, 4);
		assertArrayEquals(new byte[] { 12, 8, 4, 0, 13, 9, 5, 1, -1, -1, -1, -1, -1, -1, -1, -1,
				20, 21, 16, 17, -1, -1, -1, -1 }, out);
	}

	@Test
	public void labelsGiveTheStreamSize() {
		assertEquals("352x288 15fps 400kbps", EncodeType.getString(false, 2));
		assertEquals("480x320 30fps 1000kbps", EncodeType.getString(true, 5));
		EncodeType.crop = false;
		assertEquals("240x320 10fps 200kbps", EncodeType.getString(true, 0));
		// EncodeType.crop is static, so later tests would see this value; it is set back to true
		// after the check.
		EncodeType.crop = true;
	}
}
