/*
 * Checks the reader's two buffer reads on an 800x400 grey image drawn with ZXing's writers, with
 * one QR code on the left and one CODE128 code on the right. The grey bytes are read as 8 bits a
 * pixel. The same image is also turned into opaque ARGB ints and read through the int path.
 * Results are looked up by type name, because the order the reader returns them in is not
 * asserted.
 */
package sdt.barcode.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

	/**
	 * The QR code spans x 20 to 380 and the CODE128 code spans x 420 to 780, so each one stays
	 * inside its own half of this size.
	 */
	static final int W = 800, H = 400;

	BarcodeReader reader = new BarcodeReader(Robolectric.buildActivity(Activity.class).setup().get(), "KEY");

	/** A QR code at (20, 20) and a CODE128 code at (420, 100), 360 pixels wide. */
	static byte[] twoCodes() throws Exception {
		byte[] grey = new byte[W * H];
		Arrays.fill(grey, (byte) 0xFF);
		Frames.draw(grey, W, "QR-VALUE", BarcodeFormat.QR_CODE, 20, 20, 360, 360);
		Frames.draw(grey, W, "LINEAR-128", BarcodeFormat.CODE_128, 420, 100, 360, 200);
		return grey;
	}

	/**
	 * Searches by type name instead of by index, so the tests do not depend on result order; it
	 * returns null when no result has that name.
	 */
	BarcodeReaderResult find(String typeName) {
		for (int i = 0; i < reader.getResultsCount(); i++)
			if (reader.getResultAt(i).getTypeName().equals(typeName))
				return reader.getResultAt(i);
		return null;
	}

	@Test
	public void readsEveryCodeOfAGreyBufferWithItsBox() throws Exception {
		assertEquals(2, reader.readRGBBuffer(twoCodes(), W, H, 8));
		BarcodeReaderResult qr = find("QRCODE");
		assertEquals("QR-VALUE", qr.getValue());
		assertEquals(BarcodeReader.SDTBARCODE_QRCODE, qr.type);
		assertTrue(qr.left >= 20 && qr.top >= 20 && qr.right <= 380 && qr.bottom <= 380 && qr.right - qr.left > 150);
		BarcodeReaderResult linear = find("CODE128");
		assertEquals("LINEAR-128", linear.getValue());
		assertTrue(linear.left >= 420 && linear.right <= 780 && linear.top >= 100 && linear.bottom <= 300);
		// The test expects index 2, one past the two results, to give null rather than throw.
		assertNull(reader.getResultAt(2));
	}

	@Test
	public void readsAnArgbIntBuffer() throws Exception {
		byte[] grey = twoCodes();
		int[] argb = new int[W * H];
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
		// Only QR is asked for, so the CODE128 code is not counted and the count drops from 2 to
		// 1.
		reader.setReadInputTypes(BarcodeReader.SDTBARCODE_QRCODE);
		assertEquals(1, reader.readRGBBufferInt(argb, W, H));
		assertEquals("QR-VALUE", reader.getResultAt(0).getValue());
	}
}
