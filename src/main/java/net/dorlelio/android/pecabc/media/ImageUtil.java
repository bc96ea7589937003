package net.dorlelio.android.pecabc.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.googlecode.javacv.cpp.opencv_core;

public class ImageUtil {

	public static Bitmap createBitmapFromResource(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	// RGBA 8bit, 4 channels
	public static opencv_core.IplImage bmpToIplImage(Bitmap bmp) {
		// Four bytes per pixel, the layout of an ARGB_8888 bitmap.
		opencv_core.IplImage image = opencv_core.IplImage.create(bmp.getWidth(), bmp.getHeight(),
				opencv_core.IPL_DEPTH_8U, 4);
		bmp.copyPixelsToBuffer(image.getByteBuffer());
		return image;
	}

	// Turns the NV21 frame w x h in "in" 90 degrees clockwise into the h x w frame "out", writing
	// only the upper half of the rows of each plane: out[0, w*h/2) and out[w*h, w*h + w*h/4).
	public static void rotateYUV420Degree90UpperHalf(byte[] in, byte[] out, int w, int h) {
		// Output row y is input column y read bottom to top. For 640x480 that gives 320 rows of
		// 480 bytes, 153600 in all.
		for (int y = 0; y < w / 2; y++) {
			for (int x = 0; x < h; x++) {
				out[y * h + x] = in[(h - 1 - x) * w + y];
			}
		}
		// VU pairs: w/2 in each row of h/2 rows before, h/2 in each row of w/2 rows after
		for (int y = 0; y < w / 4; y++) {
			for (int x = 0; x < h / 2; x++) {
				// Needs w divisible by 4, h by 2, and out at least w*h*3/2 bytes. For 640x480, 160
				// rows of 240 VU pairs start at 307200.
				int i = w * h + (h / 2 - 1 - x) * w + y * 2;
				int o = w * h + y * h + x * 2;
				out[o] = in[i];
				out[o + 1] = in[i + 1];
			}
		}
	}
}
