/*
 * Records mono 16-bit microphone audio at 22050 Hz on its own thread in tenth-of-a-second blocks,
 * takes each block's peak and hands volume then samples to every listener. When muted, samples are
 * zeroed after the peak is taken, so the volume still shows the microphone's level.
 */
package net.dorlelio.android.pecabc.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ShortBuffer;
import java.util.ArrayList;

import net.dorlelio.android.pecabc.listener.OnAudioListener;

// マイクから録音するクラス
public class AudioRecoder {

	private static final int SAMPLE_RATE = 22050;

	private AudioRecord record;
	private ArrayList<OnAudioListener> listeners = new ArrayList<OnAudioListener>();
	private Thread thread = null;
	private volatile boolean running = false;
	private volatile boolean mute = false;

	public AudioRecoder() {
		// At least 8820 bytes, 2205 samples of 2 bytes twice over, or the platform minimum if that
		// is larger.
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2 * 2);
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
	}

	public void release() {
		record.release();
	}

	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	public int getAudioChannel() {
		return 1;
	}

	public void addAudioListener(OnAudioListener listener) {
		listeners.add(listener);
	}

	public void start() {
		record.startRecording();
		// Set before the thread starts, so its loop does not exit at once.
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				// 0.1秒ずつ読む
				short[] buf = new short[SAMPLE_RATE / 10];
				while (running) {
					int n = record.read(buf, 0, buf.length);
					// Zero or a negative error code carries no samples; the loop just reads again.
					if (n <= 0) {
						continue;
					}
					int peak = 0;
					for (int i = 0; i < n; i++) {
						peak = Math.max(peak, Math.abs(buf[i]));
						if (mute) {
							buf[i] = 0;
						}
					}
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onAudioVolume(peak);
						// The buffer wraps the array reused by the next read, so listeners must
						// use or copy it before returning.
						listeners.get(i).onAudioBuffer(ShortBuffer.wrap(buf, 0, n));
					}
				}
			}
		});
		thread.start();
	}

	public void stop() {
		running = false;
		// Encoder stops itself from this thread after repeated errors: it must not wait for itself.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		thread = null;
		// Comes after the join, so the recorder stops only once the reading loop has ended, except
		// on a stop from that thread.
		record.stop();
	}

	public void mute() {
		mute = true;
	}

	public void unmute() {
		mute = false;
	}
}
