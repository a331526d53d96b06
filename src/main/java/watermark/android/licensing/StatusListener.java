/*
 * Receives each LicenseClient state: 0 idle, 1 binding, 2 attached, 3 unbinding.
 */
package watermark.android.licensing;

public interface StatusListener
{
	public void onStatusChanged(int status);
}
