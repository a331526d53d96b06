/*
 * Hosts a camera preview in a full-size SurfaceView, opens and configures the camera when the
 * surface appears, and drives a scan loop. When autofocus completes, a one-shot frame is
 * requested; PreviewFrameCallback posts a FrameProcessor that reads barcodes, and results reach
 * the listener through deliverResults. The package-private fields (camera, barcodeReader,
 * recognizedResults, listener, touching, attempts, readTypes, crop settings) are state shared with
 * those helper classes. The surface lifecycle sets the order of calls: surfaceCreated opens,
 * configures and attaches the camera, surfaceChanged reconfigures and starts the preview, and
 * surfaceDestroyed stops and releases it.
 */
package sdt.barcode.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own surface callback and autofocus callback, so surface lifecycle events and focus
 * completion arrive directly on this view.
 */
public class CameraPreview extends FrameLayout 
	implements AutoFocusCallback, Callback
{
	// General
	private final String logTag = "SDTBRC_PREVIEW";
	/**
	 * Used both to look up the window manager and to create the SurfaceView.
	 */
	private Context context;
	
	// For rotation 
	private int cameraRotation = 0; 
	
	// Control reference for the camera preview
	private SurfaceView surfaceView;
	/**
	 * The holder on which this view registers for surface callbacks; nothing else in the class
	 * reads it after the constructor.
	 */
	private SurfaceHolder surfaceHolder; 
	
	// Camera control
	private boolean flashOn = false;
	/**
	 * Null until surfaceCreated opens a camera or setCamera supplies one, and reset to null by
	 * releaseCamera. FrameProcessor reads it to re-arm the one-shot callback.
	 */
	Camera camera;
	
	/**
	 * Chosen by configureCamera; it keeps its earlier value when the camera reports no sizes.
	 */
	private Size previewSize; // <Width,Height>
	/**
	 * Raw list of Camera.Size, so every entry is cast on read.
	 */
	private List supportedPreviewSizes; // List of resolutions
	
	/**
	 * The same Vector is cleared and refilled by FrameProcessor for every frame, so a listener
	 * that keeps this reference sees it change on the next read.
	 */
	Vector recognizedResults = new Vector();
	/**
	 * When null, deliverResults drops the results.
	 */
	OnRecognitionListener listener;
	
	private int previewWidth = 0;
	private int previewHeight = 0; 
	
	/**
	 * True only while onAutoFocus runs; requestAutoFocus skips a new autofocus while it is set.
	 */
	private volatile boolean autoFocusing = false; 
	
	/**
	 * Created in the constructor and reused by FrameProcessor for every frame.
	 */
	BarcodeReader barcodeReader = null; // Reader Engine
	
	/**
	 * Set by PreviewTouchListener; while true, FrameProcessor writes each frame to external
	 * storage as JPEG files and a raw dump.
	 */
	volatile boolean touching = false;
	/**
	 * Reset to 0 by requestAutoFocus and incremented once per processed frame; FrameProcessor asks
	 * for another frame while it is below 3 and refocuses after that.
	 */
	volatile int attempts = 0;
	/**
	 * Passed to the reader before every frame, so changes take effect on the next read.
	 */
	int readTypes = BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D;
	
	/**
	 * Filled by updateDisplayRotation; onMeasure uses this size whenever width and height differ.
	 */
	private int displayWidth; // display resolution width
	private int displayHeight; // display resolution height
	
	/**
	 * When true, FrameProcessor scans only a centred box sized by the two ratios; otherwise it
	 * uses the frame inset by 10 pixels on each side.
	 */
	public boolean cropEnabled = false;
	/**
	 * Fractions of the preview width and height; 1.0 gives the full frame.
	 */
	float cropWidthRatio = 1.0f, cropHeightRatio = 1.0f;
		
	/**
	 * Gates the timing logs in FrameProcessor.
	 */
	static boolean debugLog = false;

	// Buffer used to initialize the reader
    public static byte[] buffer = null;
    /**
     * Dimensions of the static buffer used only for the first read in the constructor.
     */
    public static int bufferWidth = 800;
    public static int bufferHeight = 600;

    static {
        // One byte per pixel: 800 × 600 = 480,000 bytes, which matches the depth of 8 passed to
        // readRGBBuffer.
        buffer = new byte[bufferWidth * bufferHeight];
    }
    
    /**
     * context hosts the views and the window service, while activity and licenseKey go to the
     * reader. The reader is created and performs one read before any view or camera exists.
     */
    public CameraPreview(Context context, String licenseKey, final Context activity) {
        super(context);
        
        this.context = context;
        
        // Creates the reader engine
        barcodeReader = new BarcodeReader(activity, licenseKey);

        // Set the initial read types
        barcodeReader.setReadInputTypes(
        		BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D);

        // Initialize Reader
        barcodeReader.readRGBBuffer(buffer, bufferWidth, bufferHeight, 8);
        
        // Computed here so that displayWidth, displayHeight and cameraRotation are already set
        // when the first onMeasure runs.
        updateDisplayRotation();

        // --- Init Surface and Camera 
        
        // Create and add a new FrameLayout.LayoutParams for the  
        // SurfaceView instance 
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The only child of this layout; onLayout stretches it over the whole area.
        surfaceView = new SurfaceView(this.context);
        this.addView(surfaceView, layoutParams);
        
        surfaceView.setVisibility(View.VISIBLE);
        
		surfaceHolder = surfaceView.getHolder();
		// The camera is opened only in surfaceCreated, so the preview never starts without this
		// registration.
		surfaceHolder.addCallback(this);
		// The buffer type older platform versions need for camera preview; newer ones set it
		// automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// The listener only toggles the touching flag; it returns true, so it consumes the touch
		// events.
		setOnTouchListener(new PreviewTouchListener(this));
    }
    
    public int getReadTypes() {
    	return this.readTypes;
    }
    
	/**
	 * Lays out children only when change is true, giving each child this view's own l, t, r, b. An
	 * exception from a child's layout is swallowed and that child keeps its old bounds.
	 */
	protected void onLayout(boolean change, int l, int t, int r, int b) {
		final int count = this.getChildCount();
		if (change && this.getChildCount() > 0) {
			for (int index = 0; index < count; index++) {
			    final View child = this.getChildAt(index);
			    
			    // Every child fills the whole layout
			    try {
			    	child.layout(l, t, r, b);
			    } catch (Exception e) { }
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Orient the measured size to the camera rotation; the display size wins when known.
	    final int width = MeasureSpec.getSize(widthMeasureSpec);
	    final int height = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // True for a quarter-turn rotation. For example, a 1080×1920 spec with rotation 90 stays
	    // 1080×1920, while the same spec with rotation 0 is swapped to 1920×1080.
	    boolean bSwap = (this.cameraRotation == 270 || this.cameraRotation == 90);
	    
	    if (width < height && !bSwap) {	    	
	    	setMeasuredDimension(height, width);
	    } else if (width > height && bSwap){
	    	setMeasuredDimension(height, width);
	    } else {
	    	setMeasuredDimension(width, height);
	    }
	    
	    // Display width and height differ on most screens, so the display size from
	    // updateDisplayRotation usually replaces the oriented size. If no display was found, both
	    // stay 0 and the oriented size stands.
	    if (displayWidth != displayHeight){
	    	setMeasuredDimension(displayWidth, displayHeight);
	    }
	}

    /**
     * Sets the camera and configures it.
     */
    public void setCamera(Camera camera) {
        // A null camera only clears the reference and skips configuration.
        this.camera = camera;
        if (this.camera != null) {                
            configureCamera();
        }
    }
    
    /**
     * Converts the Surface.ROTATION_* value to degrees and derives cameraRotation from it and the
     * display's shape. Portrait 1080×1920 at 0 gives 90; landscape 1920×1080 at 90 gives
     * (90+270)%360 = 0; at 270 it gives 180; landscape at 0 stays 0.
     */
    private void updateDisplayRotation(){
    	// Step 1, evaluate Display
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		int disRotation = display.getRotation(); // Surface.ROTATION_* value
    		int rotation = 0; 
    		
    		// An unknown rotation value leaves rotation at 0.
    		switch(disRotation){
	    		case Surface.ROTATION_0: rotation = 0; break;
	    		case Surface.ROTATION_90: rotation = 90; break;
	    		case Surface.ROTATION_180: rotation = 180; break;
	    		case Surface.ROTATION_270: rotation = 270; break;
    		}
    		
    		this.displayWidth = display.getWidth();
    		this.displayHeight = display.getHeight();
    		
    		if (this.displayWidth < this.displayHeight){
    			if (rotation == 0 || rotation == 180){
        			this.cameraRotation = (rotation + 90) % 360;
        		} else {
        			this.cameraRotation = rotation % 360;
        		}
    		} else {
    			if (rotation == 90 || rotation == 270){
        			this.cameraRotation = (rotation + 270) % 360;
        		} else {
        			this.cameraRotation = rotation % 360;
        		}
    		}
    		
    		Log.d(logTag, String.format(
    			"Determine Camera Rotation: A:%d, B:%d, C:%d, W:%d H:%d", 
    			display.getRotation(), rotation, this.cameraRotation,
    			displayWidth, displayHeight));
    	}
    }

    private void configureCamera() {
        if (camera != null) {
        	// Fallback size used only when there is no default display.
        	int width = 1280;
        	int height = 720;
        	
            // Step 1, evaluate Display
            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

        	if (display != null) {
        		width = display.getWidth();
        		height = display.getHeight();
        	}
        	
            // Step 2, Adjust Preview Resolution
        	// Determine Max usable Preview size for display
        	supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        	// Keeps the widest size whose width does not exceed both display dimensions. For a
        	// 1080×1920 display with sizes 3840×2160, 1920×1080 and 1280×720, the 3840 entry is
        	// skipped and 1920×1080 wins. For equal widths the first one found is kept.
        	if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
        		int matchedIndex = 0; 
        		
        		// get the max possible resolution to the display size
        		int bestWidth = 0;
        		for (int index = 0; index < supportedPreviewSizes.size(); index++) {
        			Size size = (Size)supportedPreviewSizes.get(index);
        			if (size == null || (size.width > width && size.width > height)){
        				continue;
        			}
        			
        			if (size.width > bestWidth){
        				matchedIndex = index;
        				bestWidth = size.width;
        			}
        		}
        		
        		// If every size was skipped, matchedIndex is still 0, so the first reported size
        		// is used.
        		previewSize = (Size) supportedPreviewSizes.get(matchedIndex);
        	}
        	
            Camera.Parameters cameraParams = camera.getParameters();
        	
        	// previewSize must be non-null here or this throws.
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
            // NV21 is the format FrameProcessor assumes when it wraps each frame in a YuvImage.
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            // With flashOn false the flash mode is left as the camera already has it.
            if (flashOn) {
            	cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            
            // Uses the first picture size in the order the camera reports them.
            List pictureSizes = camera.getParameters().getSupportedPictureSizes();
            if (pictureSizes.size() > 0){
            	Size s = (Size) pictureSizes.get(0);
            	cameraParams.setPictureSize(s.width, s.height);
            }
            
        	// Refreshed here because the orientation may have changed since construction;
        	// surfaceChanged calls this method again.
        	updateDisplayRotation();
        	
            // Step 3, adjust rotation parameters
            cameraParams.setRotation(cameraRotation);
            // Also sets the raw "orientation" and "rotation" keys alongside setRotation.
            Log.d("SDTBRC", "mPreviewResolution: " + previewSize.width + "x" + previewSize.height);
            Log.d("SDTBRC", "mPreviewRotation:" + this.cameraRotation);
            
            cameraParams.set("orientation", "landscape");
            cameraParams.set("rotation", cameraRotation);

            // Apply Parameters   
            try { 
            	// Both calls share one try block, so if setDisplayOrientation throws,
            	// setParameters is skipped. Any failure is swallowed and the camera keeps its
            	// previous parameters.
            	camera.setDisplayOrientation(cameraRotation); 
                camera.setParameters(cameraParams);
                
            } catch (Exception e) {
            }
        }        
    }
    
    /**
     * The preview must be running before autofocus; the focus callback then requests the first
     * frame. A failure here means no scan loop starts.
     */
    private void startPreview(){
    	if (camera != null) {
            try {                
                camera.startPreview();                
                // This repeating callback ignores every frame; barcode reading happens only
                // through the one-shot callback.
                camera.setPreviewCallback(new EmptyPreviewCallback(this));
                
                requestAutoFocus();
            } catch (Exception e) {
            	System.out.println("Faled to initialize Camera Preview. Exception: " + e.getMessage());
            }
        }
    }
    
    /**
     * Runs on every format or size change and reconfigures before restarting, so rotation and
     * preview size follow the new surface.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	configureCamera();
    	startPreview();
    }
    
    /**
     * Stops the preview before releasing, because release drops the camera and nulls the field.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	if (camera != null) {
            camera.stopPreview();
            releaseCamera();
        }
    }

    /**
     * Releases any camera already held so a fresh one is opened. Camera.open returns the first
     * back-facing camera, or null if there is none. Exceptions are only logged.
     */
    public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null){
			releaseCamera();
		}
		
		// The Surface has been created, acquire the camera and tell it where  
        // to draw. 
		try {
			if (camera == null) {
				camera = Camera.open();
				setCamera(camera);
			}
			
			if (camera != null){
				camera.setPreviewDisplay(holder);
			}
        } catch (Exception exception) { 
    		Log.e(logTag, "Exception caused by setPreviewDisplay()", exception);
        }
	}
    
    /**
     * Resets attempts so each focus cycle gets three frames. If autoFocus throws, the exception is
     * swallowed and no frame is requested, so scanning pauses until this method is called again.
     */
    final void requestAutoFocus() {
    	attempts = 0; 
    	
    	if (camera != null){
    		if (!autoFocusing) {
    			try { 
    				camera.autoFocus(this);
    				
    			} catch (Exception e) { 
    			}
    		}
    	}
    }
    
    /**
     * Locks on the same camera monitor as releaseCamera, so installing the callback cannot
     * interleave with clearing and releasing.
     */
    private void setOneShotCallback(){
    	if (camera != null) {    	
	    	synchronized( camera ) {
	    		camera.setOneShotPreviewCallback(oneShotCallback);
	    	}
    	}
    }
    
    /**
     * A single instance, reused for every one-shot request both here and in FrameProcessor.
     */
    PreviewCallback oneShotCallback = new PreviewFrameCallback(this);


	/*
		Auto-focus callback.
			Triggers a one-shot frame capture for processing.
	*/
	public void onAutoFocus(boolean success, Camera camera) {	    
		// The success flag is ignored: a frame is requested whether or not focus succeeded.
		autoFocusing = true;
	    
        Log.d(logTag, "onAutoFocus: success = " + success);
        
        setOneShotCallback();
        
		autoFocusing = false;
	}
	
    /**
     * Release the camera for other applications. 
     */
    private void releaseCamera() {
    	// Clears both callbacks before release under the camera's monitor, then nulls the field so
    	// later calls skip the camera until surfaceCreated reopens one.
    	if (camera != null){    		
    		synchronized(camera){
	    		camera.setPreviewCallback(null);
	    		camera.setOneShotPreviewCallback(null);
	            camera.release();        // release the camera for other applications    
    		}
    		
    		camera = null;
    	}
    }

    /**
     * Writes the raw NV21 bytes to brc/W<width>-H<height>.bin under external storage; for example,
     * a 1920×1080 frame goes to W1920-H1080.bin. Each frame of the same size overwrites the last
     * file. I/O errors are printed and swallowed, and the stream is closed in finally.
     */
    final void saveYuvDump(YuvImage yuv) {
    	FileOutputStream outStream = null;
      	
		try {
			String parentPath = Environment.getExternalStorageDirectory().toString();
			
			File parent = new File(parentPath + "/brc");
			if (parent != null){
				parent.mkdirs();
			}
			
			String filename = String.format(parentPath + "/brc/W%d-H%d.bin", yuv.getWidth(), yuv.getHeight());
			
		    // Write to SD Card
		    outStream = new FileOutputStream(filename);
		    outStream.write(yuv.getYuvData());
	
		    Log.d(logTag, "onPictureTaken - wrote bytes:");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

    	Log.d(logTag, "onPictureTaken - yuv to bin");

    }
    
	/**
	 * Picked up by FrameProcessor on the next frame.
	 */
	public void setReadTypesValue(int value) {
		readTypes = value;
	}

	/**
	 * Applied only on the next configureCamera, which runs through setCamera or surfaceChanged.
	 */
	public void setFlashOn(boolean value) {
		this.flashOn = value;
	}

	/**
	 * Hands over the shared recognizedResults vector together with the frame that produced it.
	 */
	public void deliverResults(final YuvImage yuv) {
    	if (listener != null){
    		// Send a callback with the results object
    		listener.onRecognitionResults(recognizedResults, yuv);
    	}
	}

	/**
	 * FrameProcessor reads these values on every frame, so a change applies to the next read.
	 */
	public void setCropRect(boolean enabled, float widthRatio, float heightRatio) {
		cropEnabled = enabled;
		cropWidthRatio = widthRatio;
		cropHeightRatio = heightRatio;
	}
 }
