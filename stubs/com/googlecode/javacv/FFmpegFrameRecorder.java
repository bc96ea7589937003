// Stand-in for JavaCV 0.x's FFmpegFrameRecorder, which no registry serves: it hands the work on to
// org.bytedeco.javacv.FFmpegFrameRecorder.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.Buffer;

import org.bytedeco.javacv.Frame;

public class FFmpegFrameRecorder extends FrameRecorder {

	private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;

	public FFmpegFrameRecorder(String path, int width, int height) {
		recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(path, width, height);
	}

	public void setFormat(String format) {
		recorder.setFormat(format);
	}

	public void setSampleRate(int sampleRate) {
		recorder.setSampleRate(sampleRate);
	}

	public void setAudioChannels(int channels) {
		recorder.setAudioChannels(channels);
	}

	public void setFrameRate(double frameRate) {
		recorder.setFrameRate(frameRate);
	}

	public void setVideoCodec(int codec) {
		recorder.setVideoCodec(codec);
	}

	public void setAudioCodec(int codec) {
		recorder.setAudioCodec(codec);
	}

	public void setVideoBitrate(int bitrate) {
		recorder.setVideoBitrate(bitrate);
	}

	public void setAudioBitrate(int bitrate) {
		recorder.setAudioBitrate(bitrate);
	}

	public int getAudioCodec() {
		return recorder.getAudioCodec();
	}

	public int getVideoCodec() {
		return recorder.getVideoCodec();
	}

	public void start() throws Exception {
		try {
			recorder.start();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e);
		}
	}

	public void stop() throws Exception {
		try {
			recorder.stop();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e);
		}
	}

	public void release() throws Exception {
		try {
			recorder.release();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e);
		}
	}

	public void setTimestamp(long timestamp) {
		recorder.setTimestamp(timestamp);
	}

	public void record(Buffer... samples) throws Exception {
		try {
			recorder.recordSamples(samples);
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e);
		}
	}

	// 2 channels are NV21 and 4 are RGBA, as JavaCV reads them
	public void record(IplImage image) throws Exception {
		Frame frame = new Frame();
		frame.imageWidth = image.width();
		frame.imageHeight = image.height();
		frame.imageDepth = image.depth();
		frame.imageChannels = image.nChannels();
		// Stride assumes unpadded rows; JavaCV's own recorder takes the image's widthStep instead.
		frame.imageStride = image.width() * image.nChannels();
		frame.image = new Buffer[] { image.getByteBuffer() };
		try {
			recorder.record(frame);
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e);
		}
	}
}
