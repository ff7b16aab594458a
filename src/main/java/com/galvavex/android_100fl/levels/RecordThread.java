package com.galvavex.android_100fl.levels;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Listens to the microphone and, while the mean absolute amplitude of a buffer is above LOUD,
 * sends the handler an empty message whose what is that amplitude. pause() ends the thread, so no
 * message follows it.
 */
public class RecordThread extends Thread {
	private static final int SAMPLE_RATE = 8000;
	private static final int LOUD = 3000;
	private final Handler handler;
	private volatile boolean running = true;
	private final Object lock = new Object();

	public RecordThread(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		// Without the microphone (e.g. permission not granted) there is nothing to hear.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return;
		}
		short[] buffer = new short[size / 2];
		record.startRecording();
		while (running) {
			int read = record.read(buffer, 0, buffer.length);
			long sum = 0;
			for (int i = 0; i < read; i++) {
				sum += Math.abs(buffer[i]);
			}
			synchronized (lock) {
				if (read > 0 && sum / read > LOUD && running) {
					handler.sendEmptyMessage((int) (sum / read));
				}
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
			}
		}
		record.stop();
		record.release();
	}

	public void pause() {
		synchronized (lock) {
			running = false;
		}
	}
}
