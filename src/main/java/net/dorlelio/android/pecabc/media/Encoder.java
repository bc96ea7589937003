/*
 * Records the camera preview and the microphone into one ASF file through FFmpegFrameRecorder,
 * with WMV2 video and WMAV1 audio. startRec builds the recorder, then starts audio capture and a
 * filler thread. Audio buffers arrive through onAudioBuffer and are written at once. Each accepted
 * preview frame gets a VideoRecThread that converts and writes it, and only one such thread runs
 * at a time. Every write to the recorder holds recordLock. Frame completion times in fpsc drive
 * both the fps events and the filler thread, which writes a fixed image while camera frames are
 * more than a second old.
 */
package net.dorlelio.android.pecabc.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.nio.ShortBuffer;
import java.util.ArrayList;

import net.dorlelio.android.pecabc.R;
import net.dorlelio.android.pecabc.listener.OnAudioListener;
import net.dorlelio.android.pecabc.listener.OnEncodeListener;

import org.bytedeco.ffmpeg.global.avcodec;

public class Encoder implements OnAudioListener {

	private static final String LOG_TAG = "AndroidFFWMEEncoder";

	private static final String TIME_TAG = "RecoderTimestamp";

	public static int encodeTypeNum = 0;

	// 録画中
	private boolean recording = false;
	// 圧縮中
	private boolean encording = false;
	// コンソールにタイムスタンプを出力するかどうか
	private boolean encoderPrintTimestamp = false;

	// 録画開始時間 （ダミー映像のタイムスタンプ計算用）
	private long startTime = 0;
	
	/**
	 * Counts consecutive failed audio writes and is reset by each success; when it reaches 11 the
	 * error event fires and recording stops.
	 */
	private int errorCount = 0;
	
	// 圧縮設定
	private EncodeParam param = null;

	// 映像圧縮用バッファ
	private opencv_core.IplImage iplimage = null;

	// カメラプレビューのコピー
	private byte[] previewBuffer;

	private Context context = null;

	// 音声を圧縮
	private AudioRecoder audio = null;
	// ビデオと音声を圧縮
	private FFmpegFrameRecorder recorder = null;
	// The audio, video and filler threads record through one recorder, which stopRec() releases
	private final Object recordLock = new Object();
	
	/**
	 * Filler image, loaded lazily from a drawable chosen by orientation and dropped at each
	 * startRec.
	 */
	private opencv_core.IplImage nullIplimage;
	// 映像を圧縮し続けるスレッド （カメラの映像が追いつくまでの繋ぎを圧縮させる）
	private Thread videoEmptyRecordThread = null;

	// イベントリスナー
	private ArrayList<OnEncodeListener> listeners = new ArrayList<OnEncodeListener>();
	// Frame レート計算用
	private ArrayList<Long> fpsc = new ArrayList<Long>();

	// ミュート状態
	private boolean mute = false;
	// 音量
	private int volume = 0;
	
	// 録画したコマ数
	private long recordCount = 0;

	/**
	 * Registering as the audio listener routes every captured buffer into audioRec.
	 */
	public Encoder(Context c) {
		this.context = c;
		audio = new AudioRecoder();
		audio.addAudioListener(this);
	}

	/**
	 * Frees only the audio capture; the recorder itself is released in stopRec.
	 */
	public void release() {
		audio.release();
	}

	/**
	 * Returns true without doing anything if already recording. Portrait swaps the sizes and crop
	 * halves the height, e.g. 640x480 portrait gives 480x640, or 480x320 with crop.
	 */
	public boolean startRec(String path, EncodeParam par) {
		
		if (!recording) {
			
			int width = (par.portrait == 1 ? par.height : par.width);
			int height = (par.portrait == 1 ? par.width : par.height);
			if(par.portrait == 1 && EncodeType.crop){
				height = height / 2;
			}
			
			this.param = par;
			
			errorCount = 0;
			volume = 0;

			// ffmpeg encoding.
			if (recorder == null){
				// A recorder that already exists is reused as it is, so these settings apply only
				// when a new one is built.
				recorder = new FFmpegFrameRecorder(path, width, height);
				recorder.setFormat("asf");
				recorder.setSampleRate(audio.getSampleRate());
		        recorder.setAudioChannels(audio.getAudioChannel());
		        recorder.setFrameRate(par.framerate);
		        
				recorder.setVideoCodec(avcodec.AV_CODEC_ID_WMV2);
				recorder.setAudioCodec(avcodec.AV_CODEC_ID_WMAV1);
				// The video bitrate is param.bitrate times 1024, e.g. 300 gives 307200; the audio
				// bitrate is fixed at 32000.
				recorder.setVideoBitrate(par.bitrate * 1024);
				recorder.setAudioBitrate(32 * 1000);
			}
	        Log.i(LOG_TAG, "rec start");

	        Log.d(LOG_TAG, "video bitrate " + par.bitrate);
	        Log.d(LOG_TAG, "audio codec " + recorder.getAudioCodec());
	        Log.d(LOG_TAG, "video codec " + recorder.getVideoCodec());
			Log.d(LOG_TAG, "recoder size " + width + "," + height);
			// Dropping the buffer makes conv create it again at the new frame size.
			if (iplimage != null) {
				iplimage.release();
				iplimage = null;
			}
			// The filler is made again for this recording's orientation
			if (nullIplimage != null) {
				nullIplimage.release();
				nullIplimage = null;
			}
			
	        try {
				// The flag is set before start so that the stopRec in the catch block passes its
				// recording check and clears the recorder.
				recording = true;
		        recorder.start();
		        // Video and filler timestamps are measured from this moment.
		        startTime = System.currentTimeMillis();
		        audio.start();
		        startVideoEmptyRecordThread();
		        
				Log.d(LOG_TAG, "rec start");
			} catch (FrameRecorder.Exception e) {
				stopRec();
				Log.d(LOG_TAG, "rec error " + e.getMessage(), e);
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Order matters: clearing the flag stops new writes, the filler thread is interrupted, audio
	 * stops, and the one-second pause comes before the recorder is stopped under the lock. Setting
	 * the recorder to null makes any thread that takes the lock later skip its write. Resetting
	 * recordCount makes the next recording wait again for 10 audio buffers before it takes video.
	 */
	public boolean stopRec() {
		if (recording) {
			recording = false;
			stopVideoEmptyRecordThread();
			try {
				audio.stop();
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e(LOG_TAG, "rec stop error " + e.getMessage());
			}

			synchronized (recordLock) {
				try {
					recorder.stop();
					recorder.release();
				} catch (FrameRecorder.Exception e) {
					Log.e(LOG_TAG, "rec stop error " + e.getMessage());
				}
				recorder = null;
			}

			recordCount = 0;
			
			synchronized (fpsc) {
				fpsc.clear();
			}
			Log.d(LOG_TAG, "rec end");
		}
		return true;
	}

	// 音声を録音する
	private void audioRec(ShortBuffer sb) {
		if (recorder != null && recording) {
			// Once past 10 failures no further writes are tried, so the count stays at 11 and the
			// error event and stop run only once.
			if (errorCount > 10) {
				if (errorCount == 11) {
					fireEncodeErrorEvent();
					stopRec();
				}
			} else {
				try {
					synchronized (recordLock) {
						recorder.record(sb);
					}
					errorCount = 0;
					
					// Successful audio writes gate video: frames are taken only after 10 of them.
					recordCount++;
				} catch (Exception e) {
					errorCount++;
					Log.e(LOG_TAG, "record audio error " + e.getMessage());
				}
			}
		}
	}
	
	// 映像を録画する
	private void videoRec(byte[] c) {
		if (recorder != null && recording) {
			// A frame that arrives while another is still encoding is dropped. The fps reported is
			// the count for the previous second.
			if(!encording && recordCount >= 10){
				VideoRecThread t = new VideoRecThread(c);
				t.start();
				
				fireFpsEvent(getFps());
			}
		}
	}

	private void videoEmptyRec() {
		if (recorder != null && recording) {
			// Filler frames need 10 s since start and 10 recorded audio buffers.
			boolean isIntervalCheck = System.currentTimeMillis() - startTime >= 10 * 1000;
			boolean isLiveCheck = recordCount >= 10;
			
			if (isIntervalCheck && isLiveCheck ) {
				try {
					if (nullIplimage == null) {
						int drawable = param.portrait == 1 ? R.drawable.peercast_p : R.drawable.peercast_l;
						
						Bitmap bmp = ImageUtil.createBitmapFromResource(context, drawable);
						nullIplimage = ImageUtil.bmpToIplImage(bmp);
						bmp.recycle();
					}
					synchronized (recordLock) {
						// The null check is repeated under the lock because stopRec may have
						// released the recorder since the outer check.
						if (recorder != null) {
							// Milliseconds since start times 1000 give microseconds, e.g. 12.5 s
							// gives 12500000.
							long t = (System.currentTimeMillis() - startTime) * 1000;

							recorder.setTimestamp(t);
							recorder.record(nullIplimage);
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "nullRec error " + e.getMessage());
				}
			}
		}
	}
	
	@Override
	public void onAudioBuffer(ShortBuffer sb) {
		audioRec(sb);
	}

	@Override
	public void onAudioVolume(int value) {
		this.volume = value;
	}

	public int getVolume() {
		// Reports 0 while muted, whatever level was last reported.
		return mute ? 0 : volume;
	}

	public void onCameraPreview(byte[] b) {
		if(!encording){
			videoRec(b);
		}
	}

	public boolean isMute() {
		return mute;
	}

	public void setAudioMute() {
		mute = true;
		audio.mute();
	}

	public void setAudioUnMute() {
		mute = false;
		audio.unmute();
	}

	public void onAudioMuteStateChanged() {
		if (mute) {
			setAudioUnMute();
		} else {
			setAudioMute();
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * ダミー映像を記録するタイマーを実行するスレッド
	 */
	private void startVideoEmptyRecordThread() {
		// A thread left from before is interrupted so that two fillers never run together.
		if (videoEmptyRecordThread != null) {
			videoEmptyRecordThread.interrupt();
		}
		videoEmptyRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(1000);
						
						boolean isIntervalCheck = System.currentTimeMillis() - startTime >= 3 * 1000;
						if(isIntervalCheck && recording && System.currentTimeMillis() - getLatestFrameTime() > 1000){
							videoEmptyRec();
						}
					}
				} catch (InterruptedException e) {
				}
			}
		});
		videoEmptyRecordThread.start();
	}

	private void stopVideoEmptyRecordThread() {
		if (videoEmptyRecordThread != null) {
			videoEmptyRecordThread.interrupt();
			videoEmptyRecordThread = null;
		}
	}

	/**
	 * 直近1秒間に圧縮された画像の数を返す。
	 * 
	 * @return
	 */
	public int getFps() {
		// Counts stored times within the last 1000 ms. fpsc keeps at most 30 entries, so the
		// result is at most 30.
		int result = 0;
		synchronized (fpsc) {
			for (int i = 0; i < fpsc.size(); i++) {
				if (System.currentTimeMillis() - fpsc.get(i) < 1000) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * 最新のフレームの圧縮完了時刻を返す。
	 * 
	 * @return
	 */
	private long getLatestFrameTime() {
		synchronized (fpsc) {
			// Returns 0 when no frame has been encoded since the last stop.
			long result = 0;
			if (fpsc.size() > 0) {
				result = fpsc.get(fpsc.size() - 1);
			}
			return result;
		}
	}

	/**
	 * 映像フレームの圧縮完了時刻を登録する
	 * 
	 * @param time
	 */
	private void addFrameTime(long time) {
		synchronized (fpsc) {
			fpsc.add(time);
			// Only the newest 30 completion times are kept.
			if (fpsc.size() > 30) {
				fpsc.remove(0);
			}
		}
	}

	/**
	 * 圧縮されたxfps を通知する
	 * 
	 * @param fps
	 */
	private void fireFpsEvent(final int fps) {
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).onEncodeFps(fps);
		}
	}

	/**
	 * コーデックでエラーが発生しているのを通知する
	 */
	private void fireEncodeErrorEvent() {
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).onEncodeError();
		}
	}
	
	/**
	 * エンコーダーのイベントを受け付けるリスナーを登録
	 * 
	 * @param listener
	 */
	public void addListener(OnEncodeListener listener) {
		// Removing first means a listener is registered at most once and moves to the end of the
		// list.
		listeners.remove(listener);
		listeners.add(listener);
	}

	/**
	 * エンコーダーのイベントを受け付けるリスナーを登録解除
	 * 
	 * @param listener
	 */
	public void removeListener(OnEncodeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * ビデオを圧縮するスレッド
	 */
	class VideoRecThread extends Thread {

		private byte[] previewRotBuffer;
		private byte[] previewCropBuffer;

		/**
		 * Runs on the caller's thread, so encording is already true before the thread starts and
		 * the next preview frame is dropped. The frame is copied into the shared previewBuffer,
		 * which is reallocated only when the length changes.
		 */
		public VideoRecThread(byte[] b) {
			if (b != null) {
				encording = true;
				
				if(previewBuffer == null || previewBuffer.length != b.length){
					previewBuffer = new byte[b.length];
				}
				System.arraycopy(b, 0, previewBuffer, 0, b.length);
			}
		}

		private void frameSleep(){
			try {
				for (int i = 0; i < 10; i++){
					// Slows down when output runs over framerate + 5, e.g. 22 fps against a rate
					// of 15, sleeping 5 ms at a time for at most 50 ms in all.
					if (param.framerate + 5 < getFps()) {
						Thread.sleep(5);
					}else{
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void run() {
			super.run();
			try {
				frameSleep();
				opencv_core.IplImage image = conv();
				synchronized (recordLock) {
					if (recorder != null) {
						long t = (System.currentTimeMillis() - startTime) * 1000;
						
						recorder.setTimestamp(t);
						recorder.record(image);
						addFrameTime(System.currentTimeMillis());

						if(encoderPrintTimestamp){
							Log.i(TIME_TAG, t + "");
						}
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "videoRec error " + e.getMessage());
			}
			// Runs after errors too, so a failed frame does not block later frames.
			encording = false;
		}

		/**
		 * 圧縮のための画像処理
		 * 
		 * @return opencv_core.IplImage
		 */
		opencv_core.IplImage conv() {

			int w = param.width;
			int h = param.height;
			byte[] out = previewBuffer;

			// The ImageUtil helper writes into previewRotBuffer, after which width and height are
			// swapped.
			if(param.portrait == 1){
				if(previewRotBuffer == null || previewRotBuffer.length != previewBuffer.length){
					previewRotBuffer = new byte[previewBuffer.length];
				}
				ImageUtil.rotateYUV420Degree90UpperHalf(out, previewRotBuffer, w, h);

				int temp = w;
				w = h;
				h = temp;
				out = previewRotBuffer;
				
				if(EncodeType.crop){
					// Crop keeps the first half of the Y plane and the first half of the chroma
					// plane. E.g. 480x640: wh = 307200; 153600 Y bytes, then 76800 chroma bytes
					// read from offset 307200; 230400 in all, half of 460800.
					int crop_buf_length = previewBuffer.length / 2;
					if(previewCropBuffer == null || previewCropBuffer.length != crop_buf_length){
						previewCropBuffer = new byte[crop_buf_length];
					}
					
					int wh = w * h;
					int wh_2 = (w * h) / 2;
					// y
					System.arraycopy(out, 0, previewCropBuffer, 0, wh / 2);
					// uv
					System.arraycopy(out, wh, previewCropBuffer, wh / 2, wh_2 / 2);
					
					h = h / 2;
					out = previewCropBuffer;
				}
			}

			try{
				// iplimage
				if (iplimage == null) {
					// Two 8-bit channels give w*h*2 bytes, more than the w*h*1.5 bytes of YUV data
					// written.
					iplimage = opencv_core.IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 2);
				}
				iplimage.getByteBuffer().put(out);
			} catch(Exception e){
				Log.e(LOG_TAG, "BufferOverflowException " + e.getMessage(), e);
				// On failure the image is created once more and the copy retried; a second failure
				// is only logged.
				try{
					iplimage.release();
					iplimage = opencv_core.IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 2);
					iplimage.getByteBuffer().put(out);
				}catch(Exception e2){
					Log.e(LOG_TAG, "BufferOverflowException " + e.getMessage(), e2);
				}
			}
			return iplimage;
		}
	}
}
