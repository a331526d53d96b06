package sdt.barcode.android;

import android.app.Activity;
import android.view.View;

/**
 * Configuration for BarcodeScanActivity
 */
public class ScanConfig {
	/**
	 * User defined text value
	 */
	private String text = "";
	
	/**
	 * Creation time
	 */
	private long startTime = System.currentTimeMillis();
	
	/**
	 * View supplied by the caller
	 */
	private View view = null; 
	/**
	 * Asked for by ScanResultListener after each recognition; its return value decides whether the
	 * activity finishes.
	 */
	private OnBarcodeScanActivityRecognitionListener listener = null;
	
	/**
	 * Flash status
	 */
	private boolean flashEnabled = false;
	private boolean autoFocusEnabled = false;
	
	/**
	 * Barcode types to read
	 */
	private int readTypes = BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D;
	/**
	 * Neither this nor the start time is carried over by the copy constructor.
	 */
	private String configFilePath = "";
	
	/**
	 * Scale factors for width and height
	 */
	private float scaleX = 1;
	private float scaleY = 1;

	/**
	 * No setter is shown, so this stays false unless copied from another instance.
	 */
	private boolean debugEnabled = false;
	
	/**
	 * Associated activity
	 */
	Activity activity = null;
	
	
	/**
	 * Defaults: all 1D and 2D types, scale 1, flash and autofocus off, empty text.
	 */
	public ScanConfig() {
		
	}
	
	/**
	 * Copy constructor
	 */
	public ScanConfig(ScanConfig scanParams) {
		// The copy shares the view, listener and activity references with the source; only the
		// text becomes a new String.
		super();
		
		// Throws if the source text is null, which setText allows.
		this.text = new String(scanParams.getText());
		this.view = scanParams.getView();
		this.listener = scanParams.getListener();
		this.flashEnabled = scanParams.isFlashEnabled();
		this.autoFocusEnabled = scanParams.isAutoFocusEnabled();
		this.readTypes = scanParams.getReadTypes();
		this.scaleX = scanParams.getScaleX();
		this.scaleY = scanParams.getScaleY();
		this.debugEnabled = scanParams.isDebugEnabled();
		this.activity = scanParams.activity;
	}
	
	public float getScaleX() {
		return this.scaleX;
	}
	
	public float getScaleY() {
		return this.scaleY;
	}
	
	/**
	 * Set Text value.
	 * 
	 * @param value
	 * User defined text
	 */
	public void setText(String value) {
		this.text = value;
	}
	
	/**
	 * Get Text value.
	 * 
	 * @return
	 * Returns text value
	 */
	public String getText() {
		return this.text;
	}
	
	/**
	 * Set when the instance is created; a copy gets its own creation time, not the source's.
	 */
	final long getStartTime() {
		return this.startTime;
	}

	public void setListener(OnBarcodeScanActivityRecognitionListener listener) {
		this.listener = listener;
	}
	
	public OnBarcodeScanActivityRecognitionListener getListener(){
		return this.listener;
	}

	/**
	 * Set View
	 * 
	 * @param view
	 * The view to use
	 */
	public void setView(View view) {
		this.view = view;
	}
	
	/**
	 * Get View
	 * 
	 * @return
	 * Returns the view reference
	 */
	public View getView() {
		return view;
	}

	/**
	 * Set FlashEnabled
	 * 
	 * @param enabled
	 * Turn flash light LED on/off
	 */
	public void setFlashEnabled(boolean enabled) {
		this.flashEnabled = enabled;
	}
	
	/**
	 * Get FlashEnabled
	 * 
	 * @return
	 * Returns flash status
	 */
	public boolean isFlashEnabled() {
		return this.flashEnabled;
	}
	
	/**
	 * Set AutoFocus
	 * 
	 * @param autofocus
	 * autofocus: true,false
	 */
	public void setAutoFocusEnabled(boolean autofocus) {
		this.autoFocusEnabled = autofocus;
	}
	
	/**
	 * Get Auto Focus
	 * 
	 * @return
	 * AutoFocus: true, false
	 */
	public boolean isAutoFocusEnabled() {
		return this.autoFocusEnabled;
	}
	
	/**
	 * Set Read Input Types
	 * 
	 * @param value
	 */
	public void setReadTypes(int value) {
		this.readTypes = value;
	}
	
	/**
	 * Get read input types.
	 */
	public int getReadTypes() {
		return this.readTypes;
	}
	
	/**
	 * Get debug flag
	 */
	public boolean isDebugEnabled() {
		return this.debugEnabled;
	}
	/**
	 * Sets the associated activity
	 */
	void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Gets the associated activity
	 */
	Activity getActivity() {
		return this.activity;
	}
	
}
