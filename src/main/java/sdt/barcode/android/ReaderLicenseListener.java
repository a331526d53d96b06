/*
 * Reacts to license client status changes for one reader. On status 2 it sends a runtime
 * activation request, with its productName set and LicenseResultListener as its callback; if the
 * request cannot be sent, the reader runs its due-license check at once.
 */
package sdt.barcode.android;

import android.util.Log;
import watermark.android.licensing.RuntimeActivationMessage;
import watermark.android.licensing.StatusListener;

class ReaderLicenseListener implements StatusListener {
     final BarcodeReader reader;
    
     ReaderLicenseListener(BarcodeReader reader)
     {
      this.reader = reader;
     } 

     public void onStatusChanged(int status) {
    	 
         if (status == 2) {
             
             RuntimeActivationMessage msg = new RuntimeActivationMessage();
             
             if (msg != null)
                 msg.setCallback(new LicenseResultListener(this));
             
        	 msg.productName = "SDTBRC";
        	 if (!reader.licenseManager.sendRequest(msg)) {
	         	Log.d("SDTBRCS", "== 4.5");
        		 reader.recheckLicenseIfDue();
        	 }
         } 
         
     }
     
};
