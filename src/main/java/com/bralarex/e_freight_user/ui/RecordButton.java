/*
 * Records microphone audio as AMR into a temporary cache file while the button is held. Press
 * starts the recorder and release stops it and passes the file to the listener. A cancelled
 * gesture or a failed stop deletes the file instead. The recorder field is non-null only while
 * recording, which lets stop ignore events after a failed start.
 */
package com.bralarex.e_freight_user.ui;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

/**
 * Records audio while held; on release hands the recorded file to the listener.
 */
public class RecordButton extends Button {
	public interface OnFinishedRecordListener {
		void onFinishedRecord(File audioFile);
	}

	private OnFinishedRecordListener listener;
	private MediaRecorder recorder;
	private File file;

	public RecordButton(Context context) {
		super(context);
		setText("按住说话");
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("按住说话");
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called first so the button still shows its pressed state; returning true keeps the later
		// move and up events coming.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			start();
			break;
		case MotionEvent.ACTION_UP:
			stop(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stop(false);
			break;
		}
		return true;
	}

	private void start() {
		try {
			file = File.createTempFile("voice", ".amr", getContext().getCacheDir());
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			setText("松开结束");
		} catch (Exception e) {
			if (recorder != null)
				recorder.release();
			recorder = null;
			if (file != null)
				file.delete();
		}
	}

	private void stop(boolean finished) {
		if (recorder == null)
			return;
		setText("按住说话");
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			finished = false;
		}
		recorder.release();
		recorder = null;
		if (finished && listener != null)
			listener.onFinishedRecord(file);
		else
			file.delete();
	}
}
