/*
 * Shows a non-cancelable progress dialog for about three seconds after Continue is pressed, then
 * closes the reader's license dialog and lets reads resume.
 */
package sdt.barcode.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

class LicenseWaitTask extends AsyncTask {

	 final BarcodeReader reader;

     private String title = "";
	 private String message = "";
	
     private Object lock = new Object();
	 ProgressDialog progressDialog = null;
	 	 
	 public LicenseWaitTask(BarcodeReader reader, String title, String message) {
		this.reader = reader;
	    this.title = title;
	    this.message = message;
	 }
	
	 @Override
     protected Object doInBackground(Object... params) {
	    	
		 synchronized (lock) {
		 
		     try {
	            // Nothing in this class notifies lock, so the wait normally lasts the full 3000 ms
	            // unless the thread is interrupted.
	            lock.wait(3 * 1000);
	         }	  
		     catch (InterruptedException e) {
		    	 e.printStackTrace();
		     }
	        
		 }
	     
		 return null;
	}
    
    @Override
    protected void onPreExecute() {
    	progressDialog = ProgressDialog.show(reader.context, title, message);
    	progressDialog.setIcon(0);
    	progressDialog.setCancelable(false);
    }
    
    @Override
    protected void onPostExecute(Object result) {
    	if (progressDialog != null) {
    		try {
    			progressDialog.dismiss();
    		} catch (Exception ex) {
    		}
    	}
        // The license dialog is dismissed but kept, so showLicenseDialog reuses it; clearing
        // readingDisabled lets read calls decode again.
        if (reader.licenseDialog != null) {
        	reader.licenseDialog.dismiss();
        	reader.readingDisabled = false;
        }
   	 
   }
   
};
