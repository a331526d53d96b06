/*
 * Receives the license client's reply to an activation request. A response with message type
 * 300001 sets the shared BarcodeReader.licenseType from its license status; in every case the
 * client is then disconnected and the reader checks whether the license dialog is due.
 */
package sdt.barcode.android;

import android.util.Log;
import watermark.android.licensing.LicenseMessage;
import watermark.android.licensing.ResponseListener;
import watermark.android.licensing.RuntimeActivationMessage;

class LicenseResultListener implements ResponseListener {
    
  	final ReaderLicenseListener readerListener;
    
  	LicenseResultListener(ReaderLicenseListener readerListener)
    {
  		this.readerListener = readerListener;
    } 

	public void onResponse(LicenseMessage response) {
	   	if (response.messageType == 300001) {
    		RuntimeActivationMessage resp = (RuntimeActivationMessage) response;
             
    		BarcodeReader.licenseType = resp.licenseStatus;
	   	}
	   	
 	 	readerListener.reader.licenseManager.disconnect();
	   	
     	Log.d("SDTBRCS", "== 4.6");
     	readerListener.reader.recheckLicenseIfDue();
 	 	
	}

}
