package com.torvidex.android.whistlephonefinder.findmyphone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records 16-bit mono PCM from the microphone and hands each frame to the detector.
 */
public class RecorderThread extends Thread {

	private static final int SAMPLE_RATE = 44100;
	// 1024 samples: the whistle detector's FFT needs a power of two.
	private static final int FRAME_BYTES = 2048;

	// A frame that finds the queue full is dropped, so the detector keeps up with the latest sound.
	private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(8);
	private volatile boolean recording = true;

	@Override
	public void run() {
		int bufferSize = Math.max(FRAME_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		while (recording) {
			byte[] frame = new byte[FRAME_BYTES];
			if (audioRecord.read(frame, 0, FRAME_BYTES) == FRAME_BYTES) {
				frames.offer(frame);
			}
		}
		audioRecord.stop();
		audioRecord.release();
	}

	/**
	 * Returns the next recorded frame, or null when none came within 100 ms.
	 */
	public byte[] getFrameBytes() {
		try {
			return frames.poll(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Ends the recording loop, which then stops and releases the microphone.
	 */
	public void stopRecording() {
		recording = false;
	}
}
