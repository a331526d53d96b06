/*
 * Wraps a native QR code generator bound to a license key: the constructor starts a native
 * instance, generate hands text, error-correction level and type number to native code and returns
 * its integer result, and the getters expose the matrix width, height and bytes, which start as 0,
 * 0 and null.
 */
package sdt.barcode.android;

import android.content.Context;

public class BarcodeGeneratorQR {

	static {
		System.loadLibrary("jsdtbarcode-arm");
	}

	/**
	 * Error-correction levels for the QRlevel argument of generate, in the standard QR order L, M,
	 * Q, H.
	 */
	public static final int QRLEVEL_L = 0;
	public static final int QRLEVEL_M = 1;
	public static final int QRLEVEL_Q = 2;
	public static final int QRLEVEL_H = 3;

	private long m_nRF;

	private byte[] mMatrix = null;
	private int mWidth = 0;
	private int mHeight = 0;

	public BarcodeGeneratorQR(Context context, String sLicenseKey) {
		initInstance(sLicenseKey);
	}

	/**
	 * Releases the native instance when the garbage collector finalizes this object.
	 */
	public void finalize() {
		destroyInstance();
	}

	public int generate(String sText, int QRlevel, int nTypeNumber) {
		return generateFromString(sText, QRlevel, nTypeNumber);
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public byte[] getMatrix() {
		return mMatrix;
	}

	private native void initInstance(String sLicenseKey);
	private native void destroyInstance();
	private native int generateFromString(String sText, int QRlevel, int nTypeNumber);
	public native void setLicenseUpgradeKey(String sLicenseUpgradeKey);
}
