/*
 * Receives the frame delivered through the one-shot callback and wraps it in a FrameProcessor
 * queued on the main looper, so reading and re-arming run after this callback returns. A failure
 * to queue is only logged.
 */
package sdt.barcode.android;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class PreviewFrameCallback implements PreviewCallback {
	final CameraPreview preview;
	
	PreviewFrameCallback(CameraPreview preview){
		this.preview = preview;
	}
	
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			FrameProcessor processor = 
				new FrameProcessor(this.preview, data, camera);
			
			// process the frame on the main thread
			Handler mainHandler = 
				new Handler(Looper.getMainLooper());
			mainHandler.post(processor);	
						
		} catch (Exception e){
			Log.d("API CAM", e.getMessage());
		}
	}
}
