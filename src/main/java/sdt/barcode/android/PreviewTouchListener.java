/*
 * Tracks whether a finger is on the preview: a press sets CameraPreview.touching, and a release or
 * cancel clears it. While the flag is set, FrameProcessor saves frames. Returning true consumes
 * every event, so the later release events keep arriving.
 */
package sdt.barcode.android;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class PreviewTouchListener implements OnTouchListener{

	final CameraPreview preview;
	
	PreviewTouchListener(CameraPreview preview){
		this.preview = preview;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	final int action = event.getAction();	
    	if (action == MotionEvent.ACTION_DOWN){
    		preview.touching = true; 
    	}
    	
    	if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
    		preview.touching = false;
    	}
    	
    	return true;
    }

}
