package com.torvidex.android.whistlephonefinder.findmyphone;

/**
 * This interface handles the detection of signals.
 */
public interface OnSignalsDetectedListener {

	/**
	 * Called when a whistle has been detected.
	 */
	void onWhistleDetected();

}
