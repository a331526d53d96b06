/*
 * Stand-in for the native library jsdtbarcode-arm, which is not available here: a Robolectric
 * shadow that implements BarcodeGeneratorQR's native methods and hands the encoding on to ZXing.
 */
package sdt.barcode.stubs;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import sdt.barcode.android.BarcodeGeneratorQR;

@Implements(BarcodeGeneratorQR.class)
public class ShadowBarcodeGeneratorQR {

	@RealObject
	private BarcodeGeneratorQR generator;
	private String licenseKey;
	private String upgradeKey;

	@Implementation
	protected void initInstance(String sLicenseKey) {
		licenseKey = sLicenseKey;
	}

	@Implementation
	protected void destroyInstance() {
	}

	@Implementation
	protected void setLicenseUpgradeKey(String sLicenseUpgradeKey) {
		upgradeKey = sLicenseUpgradeKey;
	}

	/**
	 * QRLEVEL_L to QRLEVEL_H are ZXing's levels in order; typeNumber 0 takes the smallest version
	 * that fits. Returns 1, leaving the matrix as it was, when the text does not fit.
	 */
	@Implementation
	protected int generateFromString(String sText, int QRlevel, int nTypeNumber) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		if (nTypeNumber > 0)
			hints.put(EncodeHintType.QR_VERSION, nTypeNumber);
		ByteMatrix modules;
		try {
			modules = Encoder.encode(sText, ErrorCorrectionLevel.values()[QRlevel], hints).getMatrix();
		} catch (WriterException e) {
			return 1;
		}
		int width = modules.getWidth();
		byte[] matrix = new byte[width * modules.getHeight()];
		for (int y = 0; y < modules.getHeight(); y++)
			System.arraycopy(modules.getArray()[y], 0, matrix, y * width, width);
		ReflectionHelpers.setField(generator, "mMatrix", matrix);
		ReflectionHelpers.setField(generator, "mWidth", width);
		ReflectionHelpers.setField(generator, "mHeight", modules.getHeight());
		return 0;
	}
}
