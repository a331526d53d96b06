/*
 * Runs a full-screen camera scan as its own activity and returns the decoded values to the caller.
 * The static show methods queue a ScanConfig in the shared pendingScans list and start this
 * activity with that config's getStartTime value as an intent extra; onCreate finds the config by
 * that value and builds the preview, the optional caller view and the overlay. When
 * recognitionListener receives results, it packs them into an intent, removes the config from the
 * queue, and delivers the results to the host activity and its listener. onDestroy removes a
 * config that is still queued once the activity is finishing.
 */
package sdt.barcode.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Vector;

public class BarcodeScanActivity extends Activity {

		/**
		 * Intent extra that carries a config's getStartTime value; onCreate and onDestroy match
		 * queued configs by it.
		 */
		static private String parametersIdKey = "_parameters_id";
		
    	public static String INTENT_EXTRA_RESULTS_COUNT = "_results_count";
    	/**
    	 * Result extras end with a 1-based index, so the second result's value is stored under
    	 * _result_as_string_2.
    	 */
    	public static String INTENT_EXTRA_RESULT_VALUE_ = "_result_as_string_";
    	public static String INTENT_EXTRA_RESULT_TYPE_NAME_ = "_result_type_name_";
    	
    	ScanConfig scanParams = null;
    	private CameraPreview scanView;
    	private WatermarkView overlay;
    	private AbsoluteLayout rootLayout = null;

    	/**
    	 * Shared by all instances and both static methods; every access after class initialisation
    	 * is inside synchronized (pendingScans).
    	 */
    	static private Vector pendingScans = null;
    	
    	static {
    		pendingScans = new Vector();
    	}
    	
    /**
     * Does nothing when parentActivity is null. Otherwise the arguments go into a new ScanConfig,
     * which is queued before the intent starts so that onCreate can find it.
     */
    static public void showBarcodeScanActivityForResult(Activity parentActivity, 
    													int requestCode, 
    													String licenseValue, 
    													int supportedBarcodeTypes, 
    													boolean enableAutoFocus,
    													boolean isFlashEnabled,
    													OnBarcodeScanActivityRecognitionListener listener,
    													View view) {

    	if (parentActivity != null) {

	    	ScanConfig params = new ScanConfig();

	    	params.setText(licenseValue);
	    	params.setFlashEnabled(isFlashEnabled);
	    	params.setReadTypes(supportedBarcodeTypes);
	    	params.setListener(listener);
	    	params.setView(view);
	    	params.setAutoFocusEnabled(enableAutoFocus);
	    	params.setActivity(parentActivity);

	    	synchronized (pendingScans) {
	    		pendingScans.add(params);
	    	}
	    	
	       	Intent intent = new Intent(parentActivity, BarcodeScanActivity.class);
	       	intent.putExtra(parametersIdKey, params.getStartTime());
	        parentActivity.startActivityForResult(intent, requestCode);
	        
    	}
        
    }
    
    /**
     * Queues a new ScanConfig built from existingParams, with parentActivity set on it;
     * existingParams itself is not queued.
     */
    static public void showBarcodeScanActivityForResult(Activity parentActivity, 
    													int requestCode, 
    													ScanConfig existingParams) {

    	if (parentActivity != null) {

	    	ScanConfig params = new ScanConfig(existingParams);
	    	params.setActivity(parentActivity);

	    	synchronized (pendingScans) {
	    		pendingScans.add(params);
	    	}
	    	
	       	Intent intent = new Intent(parentActivity, BarcodeScanActivity.class);
	       	intent.putExtra(parametersIdKey, params.getStartTime());
	        parentActivity.startActivityForResult(intent, requestCode);
	        
    	}
        
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Window features must be requested before content is set, so this call comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        if (getIntent() != null && getIntent().getExtras() != null) {
        	try {
	        	// Any exception while matching leaves scanParams null, and the defaults below are
	        	// then used.
	        	long time_key = getIntent().getExtras().getLong(parametersIdKey);
	        	
	        	synchronized (pendingScans) {
		        	
	        		ScanConfig test_params = null;
		        	
	        		for (int i = 0; i < pendingScans.size(); i++) {
		        		
	        			test_params = (ScanConfig) pendingScans.elementAt(i);
	        			
	        			boolean exists = (test_params != null);
		        		// A null entry throws here and ends the search through the empty catch;
		        		// otherwise the first entry with an equal key wins.
		        		exists &= (test_params.getStartTime() == time_key);
		        		
	        			if (exists) {
		        			scanParams = test_params;
		        			break;
		        		}
		        		
	        		}
	        		
	        	}
	        	
        	} catch (Exception ex) {
        	}
        }
        
        // With no extra or no match, a new default ScanConfig is used, so the code below always
        // has a config.
        if (scanParams == null) {
        	scanParams = new ScanConfig();
        }
        
        scanView = new CameraPreview(this, scanParams.getText(), scanParams.activity);          // Open preview screen with our license number.
        
        scanView.setReadTypesValue(scanParams.getReadTypes());
        scanView.setFlashOn(scanParams.isFlashEnabled());

        scanView.listener = recognitionListener; // Scan view will report all barcode results to this listener.
        
        scanView.setCropRect(scanParams.isDebugEnabled(), scanParams.getScaleX(), scanParams.getScaleY());
        
        FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	    
	    rootLayout = new AbsoluteLayout(this);
	    
	    WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    rootLayout.addView(scanView, cparams);
	    
	    if (scanParams.getView() != null) {
	    	// The caller's view is sized to the full display and added above the preview.
	    	rootLayout.addView(scanParams.getView(), display.getWidth(), display.getHeight());
	    }
	    
	    // Added last, the overlay draws above both the preview and the caller's view.
	    overlay = new WatermarkView(this, scanView);
	    rootLayout.addView(overlay, cparams);
	    
	    overlay.setVisibility(View.VISIBLE);
	    overlay.setDrawEnabled(scanParams.isFlashEnabled());
	    overlay.setScale(scanParams.isDebugEnabled(), scanParams.getScaleX(), scanParams.getScaleY());
	    
        setContentView(rootLayout);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Keeps the screen on without dimming while scanning, and runs in full screen.
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.dimAmount=0.0f;
        getWindow().setAttributes(lp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    protected void onDestroy() {
	    
	    // Detaches the caller's view so that a later scan can add it to a new layout, since a view
	    // can have only one parent.
	    if (rootLayout != null && scanParams != null && scanParams.getView() != null)
	    	rootLayout.removeView(scanParams.getView());
    	
        // Only a finishing activity drops its config; an activity that is recreated still needs
        // onCreate to find the config.
        if (isFinishing() && scanParams != null) {
        	
	    	synchronized (pendingScans) {

	    		for (int i = 0; i < pendingScans.size(); i++) {
	        		ScanConfig test_params = (ScanConfig) pendingScans.elementAt(i);
	        		if (test_params != null && test_params.getStartTime() == scanParams.getStartTime()) {
	        			pendingScans.remove(i);
	        			break;
	        		}
	        	}
	    		
	    	}
	    	
    	}
    	
    	super.onDestroy();
    }

    private OnRecognitionListener recognitionListener = new OnRecognitionListener() {			
		// Packs the results into an intent and finishes this activity. When a config exists, it
		// removes the config from the queue by identity, sets the intent as the host activity's
		// own result, calls the caller's listener and finishes the host.
		public void onRecognitionResults(List results, YuvImage image) {

		    Intent intent = new Intent();
		    
		    int 						  results_count = 0;
		    BarcodeReaderResult r = null;
	        
		    if (results != null) {
			    
		        results_count = results.size();
		    
				intent.putExtra(INTENT_EXTRA_RESULTS_COUNT, results_count);
				// The count and per-result extras are added only when results is non-null.
				for (int i = 0; i < results_count; i++) {
					r = (BarcodeReaderResult)results.get(i);
					intent.putExtra(INTENT_EXTRA_RESULT_VALUE_ + (i + 1), r.getValue()); // Enumeration starts with 1.
					intent.putExtra(INTENT_EXTRA_RESULT_TYPE_NAME_ + (i + 1), r.getTypeName()); // Enumeration starts with 1.
				}
		    }

		    // Invoke listener if it was defined.
		    
		    BarcodeScanActivity.this.finish();
		    
	       	// After the first delivery scanParams is null, so any later callback takes the
	       	// fallback branches below.
	       	if (scanParams != null) {
	       		
            	synchronized (pendingScans) {
            		
            	   	for (int i = 0; i < pendingScans.size(); i++) {
            	   		ScanConfig findParams = (ScanConfig)pendingScans.elementAt(i);
            	   		if (findParams == scanParams) {
            	   			pendingScans.remove(i);
            	   			break;
            	   		}
		        	}
            	}
		       	
            	if (scanParams.activity != null) {
            		
		       		scanParams.activity.setResult(RESULT_OK, intent);
		           	if (scanParams.getListener() != null)
		           		scanParams.getListener().onActivityRecognitionResults(results, image);
		           	
		           	// The host reference is kept before scanParams is cleared, so the host can
		           	// still be finished.
		           	Activity host = scanParams.getActivity();
		           	scanParams = null;
		           	host.finish();
		           	
		           	return;
                        
            	}
            		
	       	}
        	else if (getParent() != null) {
        		// Without a config, the result goes to the parent activity if there is one, and
        		// otherwise to this activity.
        		getParent().setResult(RESULT_OK, intent);
        		finish();
        	}
        	else {
	    	    setResult(RESULT_OK, intent);
	    	    finish();
	    	}
		    
		}
		
    };
    
}
