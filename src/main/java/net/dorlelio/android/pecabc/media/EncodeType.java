package net.dorlelio.android.pecabc.media;

// 圧縮の種類 (the encode dialog's spinner lists them in this order)
public class EncodeType {

	// 縦画面では上半分だけを圧縮する
	public static boolean crop = true;

	// width, height, fps, kbps
	private static final int[][] TYPES = { { 320, 240, 10, 200 }, { 320, 240, 15, 300 },
			{ 352, 288, 15, 400 }, { 640, 480, 10, 500 }, { 640, 480, 15, 700 },
			{ 640, 480, 30, 1000 } };

	// the size that the stream will have, as Encoder turns and crops the preview
	public static String getString(boolean portrait, int i) {
		// i is the spinner position, 0 to 5.
		int[] t = TYPES[i];
		int w = portrait ? t[1] : t[0];
		int h = portrait ? t[0] : t[1];
		if (portrait && crop) {
			// Type 3 in portrait with crop shows as 480x320.
			h = h / 2;
		}
		return w + "x" + h + " " + t[2] + "fps " + t[3] + "kbps";
	}

	public static EncodeParam getParam(boolean portrait, int i) {
		int[] t = TYPES[i];
		// Sizes stay landscape. Portrait travels only as the flag.
		return new EncodeParam(t[0], t[1], t[2], t[3], portrait ? 1 : 0);
	}
}
