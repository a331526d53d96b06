/*
 * Forwards results to the listener stored in the activity's scanParams, whose boolean reply
 * decides whether the activity finishes. With no listener, or one that throws, the activity
 * finishes. On finishing, it returns an Intent with RESULT_OK that holds the result count plus
 * value and type-name extras keyed by index.
 */
package sdt.barcode.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.YuvImage;

import java.util.List;

/**
 * Listener that hands recognition results to the configured callback
 * and finishes BarcodeScanActivity with the results.
 */
class ScanResultListener implements OnRecognitionListener {

	final BarcodeScanActivity activity;
	
	ScanResultListener(BarcodeScanActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onRecognitionResults(List results, YuvImage yuvImage) {
		boolean finishActivity = true;
		
		if ((activity.scanParams.getListener() != null)) {
			try {
				finishActivity = activity.scanParams.getListener().onActivityRecognitionResults(results, yuvImage);
			} catch (Exception e) {	}
		}

		if (finishActivity) {
			Intent i = new Intent();
			// The condition on i always holds, so an empty list still finishes the activity with
			// RESULT_OK but without extras.
			if (i != null && results.size() > 0) {
				final int count = results.size();
				
				i.putExtra(BarcodeScanActivity.INTENT_EXTRA_RESULTS_COUNT, count);
				
				// Keys are the constant with the index appended: two results give VALUE_0,
				// TYPE_NAME_0, VALUE_1 and TYPE_NAME_1 beside a count of 2. A null entry leaves a
				// gap but is still counted.
				for (int index = 0; index < results.size(); index++) {
					BarcodeReaderResult result = (BarcodeReaderResult) results.get(index);
					if (result != null){
						final String value = result.getValue();
						final String typeName = result.getTypeName();
	
						i.putExtra(BarcodeScanActivity.INTENT_EXTRA_RESULT_VALUE_ + index, value);
						i.putExtra(BarcodeScanActivity.INTENT_EXTRA_RESULT_TYPE_NAME_ + index, typeName);
					}
				}
			}
			
			activity.setResult(Activity.RESULT_OK, i);
			activity.finish();
		}
	}
}
