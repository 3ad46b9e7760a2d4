package com.torvidex.android.whistlephonefinder.findmyphone;

import android.os.Handler;
import android.os.Looper;

import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

/**
 * Looks for a whistle in the frames of a RecorderThread.
 */
public class DetectorThread extends Thread {

	// About half a second of frames, of which most must sound like a whistle, so a click or a
	// short chirp does not count.
	private static final int RECENT_FRAMES = 20;
	private static final int WHISTLE_FRAMES = 15;

	private final RecorderThread recorder;
	private final WhistleApi whistleApi;
	private final LinkedList<Boolean> recent = new LinkedList<Boolean>();
	private int recentWhistles;
	private volatile boolean detecting = true;
	private OnSignalsDetectedListener onSignalsDetectedListener;

	public DetectorThread(RecorderThread recorder) {
		this.recorder = recorder;
		WaveHeader waveHeader = new WaveHeader();
		waveHeader.setChannels(1);
		waveHeader.setBitsPerSample(16);
		waveHeader.setSampleRate(44100);
		whistleApi = new WhistleApi(waveHeader);
	}

	public void setOnSignalsDetectedListener(OnSignalsDetectedListener listener) {
		onSignalsDetectedListener = listener;
	}

	@Override
	public void run() {
		while (detecting) {
			byte[] frame = recorder.getFrameBytes();
			if (frame == null) {
				continue;
			}
			boolean whistle = whistleApi.isWhistle(frame);
			recent.addLast(whistle);
			if (whistle) {
				recentWhistles++;
			}
			if (recent.size() > RECENT_FRAMES && recent.removeFirst()) {
				recentWhistles--;
			}
			if (recentWhistles >= WHISTLE_FRAMES) {
				recent.clear();
				recentWhistles = 0;
				// The listener shows a toast and starts an activity, which must happen on the main
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onSignalsDetectedListener.onWhistleDetected();
					}
				});
			}
		}
	}

	public void stopDetection() {
		detecting = false;
	}
}
