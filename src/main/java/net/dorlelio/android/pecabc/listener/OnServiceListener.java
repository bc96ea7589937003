/*
 * Notified when the background service connects and when it disconnects.
 */
package net.dorlelio.android.pecabc.listener;

public interface OnServiceListener {
	void onServiceConnected();

	void onServiceDisconnected();
}
