/*
 * Stand-in for the native library jsdtbarcode-arm, which is not available here: a Robolectric
 * shadow that implements BarcodeReader's native methods and hands the decoding on to ZXing.
 * It knows no valid license key, so the license check stays in force.
 */
package sdt.barcode.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import sdt.barcode.android.BarcodeReader;
import sdt.barcode.android.BarcodeReaderResult;

@Implements(BarcodeReader.class)
public class ShadowBarcodeReader {

	/**
	 * Each readable type: its bit, its name and the ZXing format. EAN5, PLUS2 and PLUS5 are the
	 * UPC/EAN extension, which ZXing reads after an EAN or UPC code.
	 */
	static final Object[][] TYPES = {
		{ BarcodeReader.SDTBARCODE_CODABAR, "CODABAR", BarcodeFormat.CODABAR },
		{ BarcodeReader.SDTBARCODE_CODE128, "CODE128", BarcodeFormat.CODE_128 },
		{ BarcodeReader.SDTBARCODE_CODE39, "CODE39", BarcodeFormat.CODE_39 },
		{ BarcodeReader.SDTBARCODE_CODE93, "CODE93", BarcodeFormat.CODE_93 },
		{ BarcodeReader.SDTBARCODE_EAN13, "EAN13", BarcodeFormat.EAN_13 },
		{ BarcodeReader.SDTBARCODE_EAN8, "EAN8", BarcodeFormat.EAN_8 },
		{ BarcodeReader.SDTBARCODE_I2OF5, "I2OF5", BarcodeFormat.ITF },
		{ BarcodeReader.SDTBARCODE_UPCA, "UPCA", BarcodeFormat.UPC_A },
		{ BarcodeReader.SDTBARCODETYPE_UPCE, "UPCE", BarcodeFormat.UPC_E },
		{ BarcodeReader.SDTBARCODE_DATAMATRIX, "DATAMATRIX", BarcodeFormat.DATA_MATRIX },
		{ BarcodeReader.SDTBARCODE_PDF417, "PDF417", BarcodeFormat.PDF_417 },
		{ BarcodeReader.SDTBARCODE_QRCODE, "QRCODE", BarcodeFormat.QR_CODE },
		{ BarcodeReader.SDTBARCODE_EAN5, "EAN5", null },
		{ BarcodeReader.SDTBARCODE_PLUS2, "PLUS2", null },
		{ BarcodeReader.SDTBARCODE_PLUS5, "PLUS5", null },
	};
	static final int EXTENSIONS = BarcodeReader.SDTBARCODE_EAN5 | BarcodeReader.SDTBARCODE_PLUS2 | BarcodeReader.SDTBARCODE_PLUS5;

	private String licenseKey;
	private String upgradeKey;
	private long types = BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D;
	private long directions = BarcodeReader.SDTREADDIRECTION_ALL;
	private int left = 0, top = 0, right = Integer.MAX_VALUE, bottom = Integer.MAX_VALUE;
	private int expected = 0;
	private final List<BarcodeReaderResult> results = new ArrayList<>();

	@Implementation
	protected void initInstance(String sLicenseKey) {
		licenseKey = sLicenseKey;
	}

	@Implementation
	protected void destroyInstance() {
		results.clear();
	}

	/**
	 * Non-zero "invalid key" for every key (-1 would mean "upgrade required").
	 */
	@Implementation
	protected int verifyLicensePassed() {
		return 1;
	}

	@Implementation
	protected void setLicenseUpgradeKey(String sLicenseUpgradeKey) {
		upgradeKey = sLicenseUpgradeKey;
	}

	@Implementation
	protected void setExpectedBarcodesCount(int barcodes) {
		expected = barcodes;
	}

	@Implementation
	protected void setActiveScanRectangle(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Implementation
	protected void setReadInputTypes(long lTypes) {
		types = lTypes;
	}

	@Implementation
	protected void setReadInputDirections(long lTypes) {
		directions = lTypes;
	}

	/**
	 * 8 bits: one grey byte a pixel (the first plane of an NV21 frame); 24: RGB; 32: RGBA.
	 */
	@Implementation
	protected int readRGBImageBuffer(byte[] lpBuffer, int width, int height, int bits_per_pixel) {
		int step = bits_per_pixel / 8;
		results.clear();
		if (lpBuffer == null || lpBuffer.length < width * height * step)
			return 0;
		byte[] grey = new byte[width * height];
		for (int i = 0; i < grey.length; i++) {
			int p = i * step;
			grey[i] = step == 1 ? lpBuffer[p] : luma(lpBuffer[p], lpBuffer[p + 1], lpBuffer[p + 2]);
		}
		return read(grey, width, height);
	}

	@Implementation
	protected int readRGBImageBufferInt(int[] lpBuffer, int width, int height, int bits_per_pixel) {
		results.clear();
		if (lpBuffer == null || lpBuffer.length < width * height)
			return 0;
		byte[] grey = new byte[width * height];
		for (int i = 0; i < grey.length; i++)
			grey[i] = luma(lpBuffer[i] >> 16, lpBuffer[i] >> 8, lpBuffer[i]);
		return read(grey, width, height);
	}

	@Implementation
	protected int getResultsCount() {
		return results.size();
	}

	@Implementation
	protected BarcodeReaderResult getResultAt(int index) {
		return index >= 0 && index < results.size() ? results.get(index) : null;
	}

	private static byte luma(int r, int g, int b) {
		return (byte) (((r & 0xFF) * 299 + (g & 0xFF) * 587 + (b & 0xFF) * 114) / 1000);
	}

	private int read(byte[] grey, int width, int height) {
		List<BarcodeFormat> formats = new ArrayList<>();
		for (Object[] type : TYPES)
			if ((types & (Integer) type[0]) != 0 && type[2] != null)
				formats.add((BarcodeFormat) type[2]);
		if ((types & EXTENSIONS) != 0)
			formats.addAll(List.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		int l = Math.max(0, left), t = Math.max(0, top);
		int r = Math.min(width, right), b = Math.min(height, bottom);
		if (formats.isEmpty() || r <= l || b <= t)
			return 0;
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		if ((directions & (BarcodeReader.SDTREADDIRECTION_LTR | BarcodeReader.SDTREADDIRECTION_RTL)) != 0)
			find(grey, width, height, l, t, r, b, hints, 0);
		if ((directions & (BarcodeReader.SDTREADDIRECTION_TTB | BarcodeReader.SDTREADDIRECTION_BTT)) != 0) {
			// Turned a quarter clockwise: the turned pixel (x, y) is the pixel (y, height - 1 - x).
			byte[] turned = new byte[grey.length];
			for (int y = 0; y < width; y++)
				for (int x = 0; x < height; x++)
					turned[y * height + x] = grey[(height - 1 - x) * width + y];
			find(turned, height, width, height - b, l, height - t, r, hints, height);
		}
		if (expected > 0 && results.size() > expected)
			results.subList(expected, results.size()).clear();
		return results.size();
	}

	/**
	 * Reads the rectangle (l, t, r, b) of the image; turnedHeight is 0 for the image as it lies,
	 * else the height of the image before it was turned, to map the points back.
	 */
	private void find(byte[] grey, int width, int height, int l, int t, int r, int b,
			Map<DecodeHintType, Object> hints, int turnedHeight) {
		Result[] found;
		try {
			found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(
					new HybridBinarizer(new PlanarYUVLuminanceSource(grey, width, height, l, t, r - l, b - t, false))), hints);
		} catch (NotFoundException e) {
			return;
		}
		for (Result code : found) {
			Map<ResultMetadataType, Object> meta = code.getResultMetadata();
			boolean reversed = meta != null && Integer.valueOf(180).equals(meta.get(ResultMetadataType.ORIENTATION));
			int direction = turnedHeight == 0
					? (reversed ? BarcodeReader.SDTREADDIRECTION_RTL : BarcodeReader.SDTREADDIRECTION_LTR)
					: (reversed ? BarcodeReader.SDTREADDIRECTION_TTB : BarcodeReader.SDTREADDIRECTION_BTT);
			long[] box = { Long.MAX_VALUE, Long.MAX_VALUE, 0, 0 };
			for (ResultPoint point : code.getResultPoints()) {
				if (point == null)
					continue;
				float x = point.getX() + l, y = point.getY() + t;
				if (turnedHeight != 0) {
					float turnedX = x;
					x = y;
					y = turnedHeight - 1 - turnedX;
				}
				box[0] = Math.min(box[0], (long) x);
				box[1] = Math.min(box[1], (long) y);
				box[2] = Math.max(box[2], (long) x);
				box[3] = Math.max(box[3], (long) y);
			}
			Object extension = meta == null ? null : meta.get(ResultMetadataType.UPC_EAN_EXTENSION);
			for (Object[] type : TYPES) {
				int bit = (Integer) type[0];
				boolean match = type[2] == code.getBarcodeFormat();
				if (extension != null && type[2] == null) {
					int wanted = extension.toString().length() == 2 ? BarcodeReader.SDTBARCODE_PLUS2
							: (types & BarcodeReader.SDTBARCODE_PLUS5) != 0 ? BarcodeReader.SDTBARCODE_PLUS5 : BarcodeReader.SDTBARCODE_EAN5;
					match = bit == wanted;
				}
				if (match && (types & bit) != 0)
					add(type, type[2] == null ? extension.toString() : code.getText(), direction, box);
			}
		}
	}

	private void add(Object[] type, String value, int direction, long[] box) {
		for (BarcodeReaderResult known : results)
			if (known.type == (Integer) type[0] && known.getValue().equals(value))
				return;
		BarcodeReaderResult result = new BarcodeReaderResult();
		result.type = (Integer) type[0];
		result.direction = direction;
		result.left = box[0];
		result.top = box[1];
		result.right = box[2];
		result.bottom = box[3];
		ReflectionHelpers.setField(result, "value", value);
		ReflectionHelpers.setField(result, "typeName", type[1]);
		results.add(result);
	}
}
