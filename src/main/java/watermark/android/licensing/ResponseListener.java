/*
 * Called with the request object itself, after its reply has been read into it.
 */
package watermark.android.licensing;

public interface ResponseListener
{
	public void onResponse(LicenseMessage response);
}
