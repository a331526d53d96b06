/*
 * A Runnable that restarts autofocus on the processor's preview; FrameProcessor posts it 500 ms
 * after delivering results.
 */
package sdt.barcode.android;

class RefocusTask implements Runnable {
	
	final FrameProcessor frameProcessor;
	
	RefocusTask(FrameProcessor frameProcessor){
		this.frameProcessor = frameProcessor;
	}
	
	@Override
	public void run() {
		frameProcessor.preview.requestAutoFocus(); 
	}
	
}
