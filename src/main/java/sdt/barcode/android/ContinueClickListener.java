/*
 * Handles the license dialog's Continue button by starting LicenseWaitTask with the reader's
 * current dialog title and message.
 */
package sdt.barcode.android;

import android.content.DialogInterface;

class ContinueClickListener implements DialogInterface.OnClickListener  {

    final BarcodeReader reader;
    
	ContinueClickListener(BarcodeReader reader) {
		this.reader = reader;
	}

	public void onClick(DialogInterface dialog, int which) {
		(new LicenseWaitTask(reader, reader.dialogTitle, reader.dialogMessage)).execute();
	}

}
