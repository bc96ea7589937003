package net.dorlelio.android.pecabc.media;

// 圧縮設定 (width, height: カメラプレビューのサイズ, bitrate: kbit/s, portrait: 1 or 0)
public class EncodeParam {
	/**
	 * Built by EncodeType.getParam. Width and height are always in the table's landscape order,
	 * and framerate is in fps.
	 */
	public int width, height, framerate, bitrate, portrait;

	public EncodeParam(int width, int height, int framerate, int bitrate, int portrait) {
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		this.bitrate = bitrate;
		this.portrait = portrait;
	}
}
