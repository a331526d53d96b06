/*
 * Decodes barcodes from RGB frames through a native library and ties each successful read to a
 * license check. A read returns 0 at once while readingDisabled is set; otherwise it calls native
 * code and, when results are found, either consults the native license check or goes straight to
 * runLicenseCheck. runLicenseCheck connects a license client with ReaderLicenseListener, and that
 * chain, or a failed connect, can end in recheckLicenseIfDue, which may show a blocking license
 * dialog. The static license fields are shared by every reader in the process, and showing the
 * dialog disables reading until LicenseWaitTask enables it again.
 */
package sdt.barcode.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import watermark.android.licensing.LicenseClient;

public class BarcodeReader {

	static {
		System.loadLibrary("jsdtbarcode-arm");
	}

	/**
	 * Package-wide license state written by LicenseResultListener from the activation response; a
	 * value of 2 stops recheckLicenseIfDue from showing the dialog, and 3 picks the
	 * version-mismatch message in showLicenseDialog.
	 */
	static int licenseType = 0;
	private static boolean licenseActivated = false;
	private static boolean upgradeRequired = false;
	/**
	 * Starting at time 0 with a count of 5 makes the first call to recheckLicenseIfDue already
	 * due: the count becomes 6, and far more than 20 seconds have passed since time 0.
	 */
	private static long lastLicenseCheckTime = 0;
	private static int licenseCheckCount = 5;
	
	// Linear.
	public static int SDTBARCODE_UNKNOWN		= 0;
	public static int SDTBARCODE_CODABAR		= 0x0001;
	public static int SDTBARCODE_CODE128		= 0x0002;
	public static int SDTBARCODE_CODE32			= 0x0004;
	public static int SDTBARCODE_CODE39			= 0x0008;
	public static int SDTBARCODE_CODE93			= 0x0010;
	public static int SDTBARCODE_CODE11			= 0x0020;
	public static int SDTBARCODE_EAN13			= 0x0040;
	public static int SDTBARCODE_EAN8			= 0x0080;
	public static int SDTBARCODE_EAN5			= 0x0100;
	public static int SDTBARCODE_I2OF5			= 0x0200;
	public static int SDTBARCODE_PATCH_CODE		= 0x0400;
	public static int SDTBARCODE_POSTNET		= 0x0800;
	public static int SDTBARCODE_PLUS2			= 0x1000;
	public static int SDTBARCODE_PLUS5			= 0x2000;
	public static int SDTBARCODE_UPCA			= 0x4000;
	public static int SDTBARCODE_UPCB			= 0x8000;
	public static int SDTBARCODETYPE_MSI		= 0x100000;
	public static int SDTBARCODETYPE_UPCE		= 0x200000;
	public static int SDTBARCODETYPE_PHARMACODE	= 0x400000;
	/**
	 * 0x70FFFF is the sixteen bits 0x0001 to 0x8000 plus MSI, UPCE and PHARMACODE (0x700000); it
	 * leaves out the 0x0F0000 matrix bits below, so OR it with SDTBARCODE_ALL_2D to read every
	 * type.
	 */
	public static int SDTBARCODE_ALL_1D			= 0x70FFFF; 

	// Matrix.
	public static int SDTBARCODE_INTELLIMAIL	= 0x010000;
	public static int SDTBARCODE_DATAMATRIX		= 0x020000;
	public static int SDTBARCODE_PDF417			= 0x040000;
	public static int SDTBARCODE_QRCODE			= 0x080000;

	public static int SDTBARCODE_ALL_2D			= 0x0F0000;

	// Read directions.
	public static int SDTREADDIRECTION_LTR		= 0x0001;
	public static int SDTREADDIRECTION_RTL		= 0x0002;
	public static int SDTREADDIRECTION_TTB		= 0x0004;
	public static int SDTREADDIRECTION_BTT		= 0x0008;
	/**
	 * 0x000F is the OR of the four single directions above.
	 */
	public static int SDTREADDIRECTION_ALL		= 0x000F;


	private long m_nRF;
	private long m_nServiceFlags;

	Context context = null;
	
	LicenseClient licenseManager = null;

	public BarcodeReader(Context context, String sLicenseKey) {
		this.context = context;
        initInstance(sLicenseKey);
        licenseManager = new LicenseClient(context);
	}
	
	public void setCameraSource(boolean set) {
		// ORs in bit 0 only, so passing false leaves the flags as they were.
		m_nServiceFlags |= (set ? 1 : 0);
	}

	public void finalize() {
		
        destroyInstance();
        
        if (licenseManager != null)
            licenseManager.disconnect();
		
	}

	private native void initInstance(String sLicenseKey);
	private native void destroyInstance();
	private native int verifyLicensePassed();
	public native void setLicenseUpgradeKey(String sLicenseUpgradeKey);
    public native void setExpectedBarcodesCount(int barcodes);
    public native void setActiveScanRectangle(int left, int top, int right, int bottom);
    
	public native void setReadInputTypes(long lTypes);       // Use scan barcode types defined above. Use "or" and "not" operations for them to mark all
    public native void setReadInputDirections(long lTypes);  // the types you want to read.

	/**
	 * Set by showLicenseDialog and cleared by LicenseWaitTask.onPostExecute; volatile so that a
	 * read on any thread sees the change and returns 0 while the dialog is up.
	 */
	volatile boolean readingDisabled = false;

    private native int readRGBImageBuffer(byte[] lpBuffer, int width, int height, int bits_per_pixel);
    private native int readRGBImageBufferInt(int[] lpBuffer, int width, int height, int bits_per_pixel);

    /**
     * Returns the native results count, and checks the license after each read that finds at least
     * one barcode. When LicenseClient.isDebuggerReady() is false, a nonzero native verification
     * result starts runLicenseCheck(false, ...), which selects the invalid-key or upgrade message
     * if the dialog is shown. Otherwise runLicenseCheck(true, ...) runs after every such read and
     * selects the activated-license messages.
     */
    public int readRGBBuffer(byte[] lpBuffer, int width, int height, int bits_per_pixel) {
    	Log.d("SDTBRCS", "== 1");
    	if (readingDisabled) {
        	Log.d("SDTBRCS", "== 6");
    		return 0;
    	}
    	long                ellapsed_time_ms = 0;
        long                start_time_ms = System.currentTimeMillis();
        
        // The result of this first check is not used; only the check after a successful read
        // decides anything.
        verifyLicensePassed();
        
        int results_count = readRGBImageBuffer(lpBuffer, width, height, bits_per_pixel);
        
        ellapsed_time_ms = System.currentTimeMillis() - start_time_ms;
        
        // The elapsed time covers the first license check and the native read.
        Log.d("SDTBRCS", "READ TIME = " + ellapsed_time_ms);
        
        if (results_count > 0) {
        	
            if (LicenseClient.isDebuggerReady() == false) {
	        	Log.d("SDTBRCS", "== 2");
		        int license_valid = verifyLicensePassed();
		        
		        if (license_valid != 0) {
		        	
		        	// -1 selects the upgrade-required message, and any other nonzero value selects
		        	// the invalid-key message; only this byte-buffer path updates upgradeRequired.
		        	if (license_valid == -1) {
		        		upgradeRequired = true;
		        	}
		        	else {
		        		upgradeRequired = false;
		        	}
		        			
		        	Log.d("SDTBRCS", "== 33. " + license_valid);

		        	runLicenseCheck(false, licenseType);
		        }
            }
            else {
	        	Log.d("SDTBRCS", "== 4");
        		runLicenseCheck(true, licenseType);
            }
        	Log.d("SDTBRCS", "== 5");
        }
        
        return results_count;
        
    }
    
    /**
     * Follows the same flow as readRGBBuffer for packed int pixels, but leaves upgradeRequired at
     * whatever the byte path last set.
     */
    public int readRGBBufferInt(int[] lpBuffer, int width, int height) {
    	Log.d("SDTBRCS", "== 1");
    	if (readingDisabled) {
    	 	Log.d("SDTBRCS", "== 6");
    		return 0;
    	}
    	long                ellapsed_time_ms = 0;
        long                start_time_ms = System.currentTimeMillis();
        
        verifyLicensePassed();
        
        // Each int holds one pixel, so the native call is told 32 bits per pixel.
        int bits_per_pixel = 4 * 8;
        int results_count = readRGBImageBufferInt(lpBuffer, width, height, bits_per_pixel);
        
        ellapsed_time_ms = System.currentTimeMillis() - start_time_ms;
        
        Log.d("SDTBRCS", "READ TIME = " + ellapsed_time_ms);
        
        if (results_count > 0) {
        	
            if (LicenseClient.isDebuggerReady() == false) {
	        	Log.d("SDTBRCS", "== 2");
		        int license_valid = verifyLicensePassed();
		        
		        if (license_valid != 0) {
		        	
		        	Log.d("SDTBRCS", "== 3. " + license_valid);

		        	runLicenseCheck(false, licenseType);

		        }
            }
            else {
	        	Log.d("SDTBRCS", "== 4");
        		runLicenseCheck(true, licenseType);
            }
        	Log.d("SDTBRCS", "== 5");
        }
        
        return results_count;
        
    }
    
    /**
     * Shows the license dialog at most once per five calls and 20 seconds, and never while
     * licenseType is 2. Example: after a dialog at time T the count is 0; the fifth later call
     * raises it to 5 and shows the dialog only if T + 20000 ms has passed; otherwise each
     * following call tries again while the count keeps rising.
     */
    final void recheckLicenseIfDue() {
    	
    	licenseCheckCount++;
    	
        long time_to_now = System.currentTimeMillis();
        if ((licenseCheckCount >= 5) && (time_to_now - lastLicenseCheckTime >= 20 * 1000) && (licenseType != 2)) {
        	showLicenseDialog(licenseActivated);
        	lastLicenseCheckTime = System.currentTimeMillis();
        	licenseCheckCount = 0;
        }
    	
    }
    
    /**
     * Records whether the caller treats the license as activated, which showLicenseDialog uses to
     * choose its message, then hands the check to the license client with this reader's listener.
     */
    private void runLicenseCheck(boolean activated, int licenseType) {
        
    	boolean startResult = false;
        licenseActivated = activated;

        
    	if (licenseManager != null) {
        	Log.d("SDTBRCS", "== 4.1");
            startResult = licenseManager.connect(new ReaderLicenseListener(this));
    	}

    	Log.d("SDTBRCS", "== 4.2");
    	
    	// When there is no client or connect returns false, the due check runs here directly
    	// instead of from the listener chain.
    	if (!startResult) {
        	Log.d("SDTBRCS", "== 4.3");
    		recheckLicenseIfDue();
    	}
        
    }
    
    public native int getResultsCount();
    public native BarcodeReaderResult getResultAt(int index);    // Returns result with given index.
    
    String dialogTitle = "";
    String dialogMessage = "";
    ProgressDialog licenseDialog = null;
    
    /**
     * Chooses a message from licenseDialogActivated, licenseType and upgradeRequired and stores
     * title and message in fields that ContinueClickListener passes on to LicenseWaitTask. When
     * activated, type 3 gets the version message, any other type except 2 gets the debug message,
     * and type 2 keeps the default. When not activated, upgradeRequired picks the upgrade message,
     * and otherwise the invalid-key message is used.
     */
    private void showLicenseDialog(boolean licenseDialogActivated) {
        
    	dialogTitle = "SD-TOOLKIT(R) Barcode SDK Evaluation";
    	dialogMessage = "Thank you for evaluating SD-TOOLKIT(R) Barcode Reader SDK!";
    	
    	if (licenseDialogActivated == true) {

    		if (licenseType == 3)
    			dialogMessage = "Activated license not compatible with current SDK version. In order to use newer verison of SD-TOOLKIT(R) Barcode Reader SDK you have to upgrade your current Developer License.";
    		else if (licenseType != 2)
    			dialogMessage = "Debug mode. Activate either Individual Developer License or Enterprise Developer License on this device.";
    		
    	}
    	else {
    		
    		if (upgradeRequired) 
    			dialogMessage = "Developer license key upgrade required for this SD-TOOLKIT(R) Barcode Reader SDK BarcodeReader runtime.";
    		else 
    			dialogMessage = "Invalid license key passed to SD-TOOLKIT(R) Barcode Reader SDK BarcodeReader class.";
    		
    	}
    	
        // The dialog is built once per reader, so its title and message stay those of the first
        // call; later calls only change the two string fields.
        if (licenseDialog == null) {
	        licenseDialog = new ProgressDialog(context);
	        licenseDialog.setTitle(dialogTitle);
	        licenseDialog.setMessage(dialogMessage);
	        licenseDialog.setCancelable(false);
	        licenseDialog.setIcon(0);
	        licenseDialog.setProgress(0);
		    // Continue starts LicenseWaitTask, which later dismisses this dialog.
		    licenseDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Purchase", new PurchaseClickListener(this));        
		    licenseDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Continue", new ContinueClickListener(this));        
        }
        
        // Reading stops before the non-cancelable dialog appears and resumes only when
        // LicenseWaitTask dismisses it.
        if (licenseDialog != null && licenseDialog.isShowing() == false) {
        	readingDisabled = true;
        	licenseDialog.show();
        }
	        
    }
    
}
