/*
 * Binding callbacks that update the owning LicenseClient. A connection wraps the binder in the
 * Messenger that sendRequest uses and sets state 2. A loss clears it and sets state 0. The status
 * listener is told of each change.
 */
package watermark.android.licensing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

class LicenseServiceConnection implements ServiceConnection
{
	final LicenseClient owner;

	LicenseServiceConnection(LicenseClient owner)
	{
		this.owner = owner;
	}

	public void onServiceConnected(ComponentName className, IBinder binder)
	{
		owner.serviceMessenger = new Messenger(binder);
		owner.statusText = "Attached.";
		Log.d("SDTBRCLC", "Remote service connected!!!");
		owner.state = 2;
		if (owner.statusListener != null)
			owner.statusListener.onStatusChanged(owner.state);


	}

	public void onServiceDisconnected(ComponentName className)
	{
		// With this null, sendRequest refuses to send until the next connection.
		owner.serviceMessenger = null;
		owner.statusText = "Disconnected.";
		owner.state = 0;
		if (owner.statusListener != null)
			owner.statusListener.onStatusChanged(owner.state);
		Log.d("SDTBRCLC", owner.statusText);
	}

}
