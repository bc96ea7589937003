// Stand-in for JavaCV 0.x's opencv_core, which no registry serves: an 8-bit image over a direct
// ByteBuffer, for FFmpegFrameRecorder's stand-in to record.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;

	public static class IplImage {
		private final int width, height, depth, channels;
		private ByteBuffer buffer;

		private IplImage(int width, int height, int depth, int channels) {
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.channels = channels;
			// Rows are unpadded here; OpenCV aligns each row to 4 bytes.
			buffer = ByteBuffer.allocateDirect(width * height * channels * depth / 8);
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			return new IplImage(width, height, depth, channels);
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}

		public int depth() {
			return depth;
		}

		public int nChannels() {
			return channels;
		}

		// a view at position 0, whatever was put through the last one
		public ByteBuffer getByteBuffer() {
			return buffer.duplicate();
		}

		public void release() {
			buffer = null;
		}
	}
}
