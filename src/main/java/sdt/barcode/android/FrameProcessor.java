/*
 * Processes one NV21 preview frame. It wraps the frame as a YuvImage, configures the preview's
 * shared BarcodeReader (directions, types, scan area), reads barcodes into the preview's shared
 * result vector and counts the attempt. It then either delivers the results and schedules a
 * refocus 500 ms later, or requests another frame or a new focus. PreviewFrameCallback posts it to
 * the main looper, and every path through run except a null frame or camera re-arms the scan loop,
 * including the exception path.
 */
package sdt.barcode.android;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

class FrameProcessor implements Runnable {
	
	byte[] frameData = null;
	Camera camera = null;
	
	final CameraPreview preview;
	
	public FrameProcessor(CameraPreview preview, byte[] frameData,
			Camera camera) {
		super();
		this.preview = preview;
		
		this.frameData = frameData;
		this.camera = camera;
	}

	public void run() {
		// With a null frame or camera, nothing is re-armed, so the scan loop stops here.
		if (this.frameData != null && this.camera != null){
			try {
				byte[] data = this.frameData; 
				Camera camera = this.camera;
				
				BarcodeReaderResult result = null;
				
				YuvImage yuv = null;
				
				// initialize
				long referenceTime = 0;
				
				if (CameraPreview.debugLog){
					referenceTime = System.currentTimeMillis();
				}
				
				// The frame's dimensions are taken from the current preview size, not from the
				// byte array.
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
		
				// wrap the frame
				yuv = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
				
				// Save while the user touches the preview
				if (preview.touching){
					String filename = String.format("%s%d.jpg", "P_", System.currentTimeMillis());
					
					// Save to SD Card
					BarcodeReaderUtil.savePictureToJpegOnSDCard(
						yuv, 100, "brc/", filename);

					// Save YUV
					preview.saveYuvDump(yuv);
				}
				
				if (CameraPreview.debugLog){
					long current = System.currentTimeMillis();

					Log.d("SDTBRC_PREVIEW", "Cam preview Step 1, Time: " + 
							(current - referenceTime));
					referenceTime = current;
		    	}
				
				// Step 2: read barcodes from the frame
				boolean readSuccess = false;
				boolean readNotValid = false;
				
				int numRect = 0; 
				
				try {
					// Clear
					List vectorResult = preview.recognizedResults;
					if (vectorResult != null){
						vectorResult.clear();
					}
					
					if (preview.barcodeReader != null){
						preview.barcodeReader.setCameraSource(true);
						
						preview.barcodeReader.setReadInputDirections(
								BarcodeReader.SDTREADDIRECTION_LTR | BarcodeReader.SDTREADDIRECTION_RTL);
						
						preview.barcodeReader.setReadInputTypes(preview.readTypes);
						
						// get our active area
						if (preview.cropEnabled){
							
							int previewWidth = 0;
							int previewHeight = 0;
							int crop_x1 = 0, crop_x2 = 0;
							int crop_y1 = 0, crop_y2 = 0;
							
							// get our active area
							previewWidth = size.width;
							previewHeight = size.height; 
							
							// Centred box: for 1920×1080 with ratios 0.5 and 0.5, the box is
							// 960×540, x runs 480 to 1440 and y runs 270 to 810.
							int boxWidth = (int)(previewWidth * preview.cropWidthRatio);
							int boxHeight = (int)(previewHeight * preview.cropHeightRatio);
							
							crop_x1 = (previewWidth - boxWidth) / 2;
							crop_x2 = crop_x1 + boxWidth; 
							crop_y1 = (previewHeight -boxHeight) / 2;
							crop_y2 = crop_y1 + boxHeight;
							
							preview.barcodeReader.setActiveScanRectangle(crop_x1, crop_y1, crop_x2, crop_y2);
						} else {
							// Inset of 10 pixels: for 1920×1080 the area is (10,10) to
							// (1910,1070).
							preview.barcodeReader.setActiveScanRectangle(
								10, 
								10, 
								size.width - 10, 
								size.height - 10);
						}
						
						if (CameraPreview.debugLog){
							long current = System.currentTimeMillis();

							Log.d("SDTBRC_PREVIEW", "Cam preview Step 2.b, Time: " + 
									(current - referenceTime));
							referenceTime = current;
				    	}
						
						// Passes the whole NV21 array with depth 8; the return value is used as
						// the number of results to fetch with getResultAt.
						numRect = preview.barcodeReader.readRGBBuffer(
							data, 
							size.width, 
							size.height, 
							8);
						
						if (CameraPreview.debugLog){
							long current = System.currentTimeMillis();

							Log.d("SDTBRC_PREVIEW", "Cam preview Step 3.b, Time: " + 
									(current - referenceTime));
							referenceTime = current;
				    	}
						
						// post process results
						if (!readSuccess){
							// Success means at least one result was reported.
							readSuccess = numRect > 0;
						}
						
						// collect barcode results
						for (int index = 0; index < numRect; index++) {
							result = preview.barcodeReader.getResultAt(index);
							if (result != null) {									
								String strDetail = "";
								
								strDetail = result.getValue();
								
								// A null or empty value only switches the debug file name to
								// EMPTY_; the result is still added and still counts as a success.
								if (strDetail == null || strDetail.isEmpty()){
									readNotValid = true;
								}
								
								Log.d(
									"SDTBRC_PREVIEW",
									"brcResult: [" + result.getTypeName() + "]" + strDetail);
								
								// Collect our results here
								vectorResult.add(result);
							}
						}
					}
				} catch (Exception e) {
		    		Log.d("SDTBRC_PREVIEW", "Exception: " + e.getMessage());
				}

				// Counted for every frame that gets this far, including failed reads and reader
				// exceptions.
				preview.attempts++;
				if (readSuccess) {
					if (CameraPreview.debugLog){
						long current = System.currentTimeMillis();

						Log.d("SDTBRC_PREVIEW", "Cam preview Step 4, Time: " + 
							(current - referenceTime));
						referenceTime = current;
			    	}
					
					preview.deliverResults(yuv);
					
					if (CameraPreview.debugLog){
						long current = System.currentTimeMillis();

						Log.d("SDTBRC_PREVIEW", "Cam preview Step 5, Time: " + 
								(current - referenceTime));
						referenceTime = current;
			    	}
					
					Handler mainHandler = 
						new Handler(Looper.getMainLooper());
					// Posted after delivery so the next focus cycle, with attempts reset, starts
					// half a second later.
					mainHandler.postDelayed(new RefocusTask(this), 500);	
				} else {
					// retry with another frame a few times, then refocus
					if (preview.attempts < 3){
		    			preview.camera.setOneShotPreviewCallback(
		    				preview.oneShotCallback);
					} else {
						preview.requestAutoFocus();
					}	
				}
				
				// Save while the user touches the preview
				if (preview.touching){
		    		String filename = "";
		    		if (!readNotValid){
		    			filename = String.format("%s%d.jpg", readSuccess ? "S_" : "F_", System.currentTimeMillis());
		    		} else {
		    			filename = String.format("EMPTY_%s%d.jpg", readSuccess ? "S_" : "F_", System.currentTimeMillis());
		    		}
					
					// Save to SD Card
					BarcodeReaderUtil.savePictureToJpegOnSDCard(
						yuv, 100, "brc/", filename);

					// Save YUV
					preview.saveYuvDump(yuv);
				}

			} catch (Exception e) {
	    		// Refocusing here keeps scanning going after any failure in this frame.
	    		Log.d("SDTBRC_PREVIEW", "Exception: " + e.getMessage());
	    		// Scanning goes on with a new focus.
	    		preview.requestAutoFocus();
			}
		}
    }	
}
