/*
 * A preview callback that ignores every frame; CameraPreview installs it as the repeating
 * callback, while barcode reading runs through the one-shot callback.
 */
package sdt.barcode.android;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;

class EmptyPreviewCallback implements PreviewCallback {
	
	final CameraPreview preview;
	
	EmptyPreviewCallback(CameraPreview preview){
		this.preview = preview;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// intentionally empty
	}
	
}
