/*
 * Receives each block of microphone samples and its peak volume.
 */
package net.dorlelio.android.pecabc.listener;

import java.nio.ShortBuffer;

public interface OnAudioListener {
	void onAudioBuffer(ShortBuffer sb);

	void onAudioVolume(int value);
}
