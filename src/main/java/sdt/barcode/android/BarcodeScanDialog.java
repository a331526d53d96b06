/*
 * Shows the camera scan inside a dialog instead of an activity. The setters store options in
 * fields that onCreate reads once to build the preview, the optional extra view and the overlay,
 * so apart from setBarcodeTypes they must be called before the dialog is first shown. Decoded
 * results go straight to the listener set by setRecognitionListener.
 */
package sdt.barcode.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.util.Vector;

public class BarcodeScanDialog extends AlertDialog {

    private Context 		context;
    private CameraPreview scanView;
    private WatermarkView overlay;
    private View extraView;    
    private String 			licenseKey = null;
    private Vector 			pendingResults = new Vector();
	
    private boolean 		showActiveArea = true;
    /**
     * Defaults to every type: 0x70FFFF | 0x0F0000 = 0x7FFFFF.
     */
    private int 			barcodeTypes = BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D;
	private boolean 		flashlightEnabled = false;
	private OnRecognitionListener recognitionListener = null;
	
	public BarcodeScanDialog(Context context, String licenseKey) {
		super(context);
		this.context = context;
		this.licenseKey = licenseKey;
	}
	
	public BarcodeScanDialog(Context context, String licenseKey, View extraView) {
		super(context);
		this.context = context;
		this.licenseKey = licenseKey;
		this.extraView = extraView;
	}
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Options are applied here, from the fields set before the dialog is shown.
        scanView = new CameraPreview(this.getContext(), licenseKey, context);

        scanView.setReadTypesValue(barcodeTypes);
        scanView.setFlashOn(flashlightEnabled);
        scanView.listener = recognitionListener;

	    FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	    
	    AbsoluteLayout rootLayout = new AbsoluteLayout(context);
	    
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    rootLayout.addView(scanView, cparams);
	    
	    if (extraView != null) {
	    	// The extra view is sized to the full display and sits between the preview and the
	    	// overlay.
	    	rootLayout.addView(extraView, display.getWidth(), display.getHeight());
	    }
	    
	    overlay = new WatermarkView(context, scanView);
	    rootLayout.addView(overlay, cparams);
	    
	    overlay.setVisibility(View.VISIBLE);
	    overlay.setDrawEnabled(showActiveArea);
	    
        setContentView(rootLayout);
        
        setTitle("* --- *");

        // The window wraps its content; dim-behind is flagged, but a dimAmount of 0 leaves the
        // background undimmed.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.dimAmount=0.0f;
        getWindow().setAttributes(lp);
    }

    public void setRecognitionListener(OnRecognitionListener listener) {
    	this.recognitionListener = listener;
    }
    
    public void showActiveArea(boolean show) {
    	this.showActiveArea  = show;
    }
    
    /**
     * Also updates a live preview, so this setter still works after the dialog has been created.
     */
    public void setBarcodeTypes(int types) {
    	if (scanView != null) {
    		scanView.setReadTypesValue(types);
    	}
    	this.barcodeTypes = types;
    }
    
    /**
     * Read only in onCreate, so calling this after the preview exists has no effect.
     */
    public void enableFlashlight(boolean enable) {
    	this.flashlightEnabled = enable;
    }
    
}
