/*
 * Callback receiving a list of decoded results and the frame they came from.
 */
package sdt.barcode.android;

import android.graphics.YuvImage;

import java.util.List;

public interface OnRecognitionListener {
	void onRecognitionResults(List results, YuvImage image);
}
