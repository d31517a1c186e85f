/*
 * Turns a text view into a press-to-record control. A press starts AMR recording from the
 * microphone into a fresh cache file; a release finishes it and hands the path and an mm:ss
 * duration to a listener; a touch cancel deletes the file. While recording, a background thread
 * polls the recorder's amplitude every 200 ms. It posts volume levels, and countdown messages in
 * the last seconds, to a handler on the thread that built the view. That handler swaps the
 * indicator image and finishes the recording when the count reaches zero. The recorder, the start
 * time and the recording and timeHasArrived flags are shared across these paths.
 */
package com.galnonex.app.hisdiary.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnonex.app.fognotes.R;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** 
 * 特色：
 * 1.录音效果 ：action_down，开始录音，action_up，停止录音，action_cancel,取消录音
 * 2.录音最长时间限制：最大{@link #MAX_INTERVAL_TIME}，最后10秒倒计时提示并震动
 */
public class RecordButton extends TextView {

	//最长录音时长
	private static final int MAX_INTERVAL_TIME = 2 * 60 * 1000;
	//最短录音时长
	private static final int MIN_INTERVAL_TIME = 2 * 1 * 1000;
	/**
	 * Path of the current audio file. initFile replaces it at every recording start, and finish or
	 * cancel then report or delete that same path.
	 */
	private String mFileName = null;
	private MediaRecorder recorder;
	// 录音对话框
	private Dialog recordIndicator;
	/**
	 * Optional; when it is null, recording is always allowed and no result is delivered.
	 */
	private OnFinishedRecordListener finishedListener;
	// 接收处理声音分贝，显示不同的按钮图片
	private Handler volumeHandler;
	// 倒计时震动提醒
	Vibrator mVibrator;
	// 录音中按钮图片
	private int pressDrawable = 0;
	// 常态按钮图片
	private int normalDrawable = 0;
	
	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecordButton(Context context) {
		super(context);
		init();
	}

	/**
	 * canRecord is asked only on a press. onStart runs before the recorder starts, and
	 * onFinishedRecord gets the absolute file path and the length as mm:ss.
	 */
	public interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath, String audioTime);

		public boolean canRecord();

		public void onStart();
	}

	public void setSavePath(String path) {
		mFileName = path;
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		finishedListener = listener;
	}

	/**
	 * The handler binds to the looper of the thread that constructs the view, so its messages run
	 * there and not on the polling thread.
	 */
	private void init() {
		volumeHandler = new ShowVolumeHandler();
		mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void setPressDrawable(int pressSrcId) {
		pressDrawable = pressSrcId;
	}

	public void setNormalDrawable(int normalSrcId) {
		normalDrawable = normalSrcId;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// A refused press goes straight to the superclass. recording stays false, so the matching
		// release or cancel does nothing either.
		if (finishedListener != null && action == MotionEvent.ACTION_DOWN && !finishedListener.canRecord()) {
			return super.onTouchEvent(event);
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (finishedListener != null) {
				finishedListener.onStart();
			}
			// 按下录音
			initDialogAndStartRecord();
			if (pressDrawable > 0) {
				this.setBackgroundResource(pressDrawable);
			}
			break;
		case MotionEvent.ACTION_UP:
			// 当结束时间到达时，计时器会完成任务，不需要重复
			// A refused press, or a recorder that could not start, has no recording to finish.
			if (!timeHasArrived && recording) {
				finishRecord();
			}
			if (normalDrawable > 0) {
				this.setBackgroundResource(normalDrawable);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (recording) {
				cancelRecord();
			}
			if (normalDrawable > 0) {
				this.setBackgroundResource(normalDrawable);
			}
			break;
		}
		// Every event still reaches the superclass, so normal press and click handling keeps
		// working.
		return super.onTouchEvent(event);
	}

	/**
	 * Static, so all instances share the single image of the most recently started recording, and
	 * the handler updates that image.
	 */
	private static ImageView volumeImage;
	/**
	 * Indexed by the volume level 0 to 3 that the polling thread sends as the message code.
	 */
	private static int[] volumeImages = { R.drawable.mic_2, R.drawable.mic_3, R.drawable.mic_4, R.drawable.mic_5 };

	private void initDialogAndStartRecord() {
		recordIndicator = new Dialog(getContext(), R.style.like_toast_dialog_style);
		volumeImage = new ImageView(getContext());
		volumeImage.setImageResource(R.drawable.mic_2);
		recordIndicator.setContentView(volumeImage, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));
		// Dismissing the indicator by any path also stops the recorder. After finishRecord, this
		// second stop finds the thread and recorder already null and does nothing.
		recordIndicator.setOnDismissListener(onDismiss);
		WindowManager.LayoutParams lp = recordIndicator.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;

		// 开始录音
		startRecording();
		// The indicator appears only if the recorder actually started.
		if (recording) {
			recordIndicator.show();
		}
	}

	private ObtainDecibelThread thread;
	private long startTime;
	private boolean timeHasArrived;
	// True from a recording's start until it is finished or cancelled.
	private boolean recording;
	/**
	 * Elapsed milliseconds of the last recording; stopRecording sets it and finishRecord checks it
	 * against the two-second minimum.
	 */
	long intervalTime = 0;

	/**
	 * Clears the flag first, then stops the recorder so that intervalTime is current before the
	 * length check. For example, a 1500 ms press is under 2000 ms, so the file is deleted and a
	 * toast shown. Longer recordings are opened with MediaPlayer to read their real duration.
	 */
	private void finishRecord() {
		recording = false;
		stopRecording();
		recordIndicator.dismiss();
		if (intervalTime < MIN_INTERVAL_TIME) {
			Toast.makeText(getContext(), "\u5f55\u97f3\u65f6\u95f4\u592a\u77ed~", Toast.LENGTH_SHORT).show();
			File file = new File(mFileName);
			file.delete();
			return;
		}
		if (finishedListener != null) {
			// 录音成功了
			MediaPlayer m = MediaPlayer.create(getContext(), Uri.fromFile(new File(mFileName)));
			if (m != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
				// Formatting in GMT keeps the zone offset out of the result, so 75000 ms prints
				// 01:15.
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				String duration = dateFormat.format(m.getDuration());
				finishedListener.onFinishedRecord(mFileName, duration);
				m.release();
			} else {
				Toast.makeText(getContext(), "\u5f55\u97f3\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Works like finishRecord, but it deletes the file whatever its length.
	 */
	private void cancelRecord() {
		recording = false;
		stopRecording();
		recordIndicator.dismiss();
		Toast.makeText(getContext(), "\u53d6\u6d88\u5f55\u97f3", Toast.LENGTH_SHORT).show();
		File file = new File(mFileName);
		file.delete();
	}

	/**
	 * Names the file by the current millisecond, under an audio folder in the cache directory, and
	 * creates the folder if needed.
	 */
	private void initFile() {
		File rootDir = StorageUtils.getCacheDirectory(getContext());
		File audioDir = new File(rootDir, "audio/");
		if (!audioDir.exists()) {
			audioDir.mkdirs();
		}
		File audioFile = new File(audioDir, System.currentTimeMillis() + ".amr");
		mFileName = audioFile.getAbsolutePath();
	}

	private void startRecording() {
		// 文件名称
		initFile();
		// Reset so that the countdown of an earlier recording cannot block this recording's
		// release.
		timeHasArrived = false;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder needs the source set first, then the format, then the encoder and output
		// file before prepare; AMR narrowband matches the .amr file name.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(mFileName);

		try {
			recorder.prepare();
		} catch (IOException e) {
			// The microphone or the file can't be had: nothing is recorded.
			recorder.release();
			recorder = null;
			Toast.makeText(getContext(), "\u5f55\u97f3\u5931\u8d25", Toast.LENGTH_SHORT).show();
			return;
		}
		// Set just before start, because both the countdown and intervalTime measure from it.
		startTime = System.currentTimeMillis();
		recorder.start();
		// Set only after start succeeds, so after a failed prepare the release and cancel branches
		// do nothing.
		recording = true;
		thread = new ObtainDecibelThread();
		thread.start();
	}

	/**
	 * Nulls the thread and the recorder as it goes, so repeat calls are harmless.
	 */
	private void stopRecording() {
		if (thread != null) {
			thread.exit();
			thread = null;
		}
		if (recorder != null) {
			intervalTime = System.currentTimeMillis() - startTime;
			// stop() throws when no sound was recorded yet; the recorder is released all the same.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	};

	/**
	 * Runs on the view's thread. Codes 0 to 3 set the volume image, and code 4 carries the seconds
	 * left in arg1.
	 */
	class ShowVolumeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 1:
			case 2:
			case 3:
				volumeImage.setImageResource(RecordButton.volumeImages[msg.what]);
				break;
			case 4:
				// At ten seconds left: wait 500 ms, vibrate for 100 ms, and do not repeat.
				if (msg.arg1 == 10) {
					mVibrator.vibrate(new long[] { 500, 100 }, -1);
				}
				// One static toast is reused, so each new second replaces the previous text
				// instead of stacking.
				if (toast == null) {
					toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
				}
				toast.setText("\u8fd8\u5269" + msg.arg1 + "\u79d2");
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				// Marks the timeout so that the user's later release does not finish the recording
				// a second time.
				if (msg.arg1 == 0) {
					timeHasArrived = true;
					finishRecord();
				}
				break;
			}
		}
	}

	private static Toast toast = null;
	private class ObtainDecibelThread extends Thread {

		/**
		 * Volatile so that the polling loop sees a call to exit from the view's thread.
		 */
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Rechecked after the sleep because stopRecording may have run meanwhile; it may
				// still release the recorder between the check and the read.
				MediaRecorder r = recorder;
				if (r == null || !running) {
					break;
				}
				int amplitude;
				// A recorder that has already been released throws here, and that ends the loop.
				try {
					amplitude = r.getMaxAmplitude();
				} catch (IllegalStateException e) {
					break;
				}
				if (amplitude != 0) {
					// decibels = 10*log10(amplitude). For example, 1000 gives 30, which is level 1. Zero
					// is skipped because log(0) is negative infinity.
					int decibels = (int) (10 * Math.log(amplitude) / Math.log(10));
					// The bands at 26, 32 and 38 split the values into levels 0 to 3; for example,
					// amplitude 5000 gives 36, which is level 2.
					if (decibels < 26) {
						volumeHandler.sendEmptyMessage(0);
					} else if (decibels < 32) {
						volumeHandler.sendEmptyMessage(1);
					} else if (decibels < 38) {
						volumeHandler.sendEmptyMessage(2);
					} else {
						volumeHandler.sendEmptyMessage(3);
					}
				}
				// Seconds left, rounded up by the +1. For example, 111000 ms elapsed gives 9 + 1 =
				// 10. Zero is first reached at 121000 ms, because Java truncates -1000/1000 to -1
				// but -500/1000 to 0.
				int remainTime = (int) ((MAX_INTERVAL_TIME - (System.currentTimeMillis() - startTime)) / 1000) + 1;
				// Only the last ten seconds post a countdown. Since polling runs every 200 ms, the
				// same second can be posted several times.
				if (remainTime >= 0 && remainTime <= 10) {
					volumeHandler.sendMessage(volumeHandler.obtainMessage(4, remainTime, remainTime));
				}
			}
		}
	}

}
