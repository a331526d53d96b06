/*
 * Activation message of type 300002. As a request it carries a product name and a license; the
 * reply adds a result code, message text, license status, type and expiry. writeToBundle adds only
 * the name and license to the base id and type, so extraInfo is not written.
 */
package watermark.android.licensing;

import android.os.Bundle;

public class ActivationMessage extends LicenseMessage
{

	// for request
	public String productName;
	public String license;
	public String extraInfo;

	// for response
	public int activationResult;
	public String activationMessage;
	public int licenseStatus;
	public int licenseType;
	public long expiryTimestamp;

	public ActivationMessage()
	{
		productName = "";
		license = "";
		extraInfo = "";
		// Stays -1 until a reply is read into this object.
		activationResult = (int)-1; 
		activationMessage = "";
		licenseStatus = 0;
		licenseType = 0;
		expiryTimestamp = 0;

		messageType = 300002;

	}

	@Override
	public void writeToBundle(Bundle out)
	{
		super.writeToBundle(out);

		out.putString("m_sInputProductName", productName);
		out.putString("m_sInputLicense", license);

	}

	@Override
	public void readFromBundle(Bundle in)
	{
		super.readFromBundle(in);
		productName = in.getString("m_sInputProductName");
		license = in.getString("m_sInputLicense");
		activationResult = in.getInt("m_iOutputActivationResult");
		activationMessage = in.getString("m_sOutputActivationMessage");
		// Status and type keep their previous values when their keys are absent. The other outputs
		// fall back to Bundle defaults of 0 or null.
		licenseStatus = in.getInt("m_iOutputLicStatus", licenseStatus);
		licenseType = in.getInt("m_iOutputLicType", licenseType);
		expiryTimestamp = in.getLong("m_nOutputExpiryTimestamp");

	}
}
