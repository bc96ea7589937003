/*
 * Receives the encoder's frame rate reports and its encode errors.
 */
package net.dorlelio.android.pecabc.listener;

public interface OnEncodeListener {
	void onEncodeFps(int fps);

	void onEncodeError();
}
