/*
 * Callback given a scan activity's results and the frame they came from.
 */
package sdt.barcode.android;

import android.graphics.YuvImage;

import java.util.List;

public interface OnBarcodeScanActivityRecognitionListener {
	boolean onActivityRecognitionResults(List results, YuvImage image);
}
