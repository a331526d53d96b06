package sdt.barcode.android;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Purchase opens the license app, when it is installed, then lets reading resume as Continue does.
 */
class PurchaseClickListener implements DialogInterface.OnClickListener  {

    final BarcodeReader reader;
    
	PurchaseClickListener(BarcodeReader reader) {
		this.reader = reader;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent = reader.context.getPackageManager().getLaunchIntentForPackage("sdt.brc.lic");
		// Null when the license app is not installed. The wait still runs, so reading resumes
		// either way.
		if (intent != null)
			reader.context.startActivity(intent);
		(new LicenseWaitTask(reader, reader.dialogTitle, reader.dialogMessage)).execute();
	}

}
