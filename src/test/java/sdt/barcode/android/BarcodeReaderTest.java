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
		assertNull(reader.getResultAt(2));
	}

	@Test
	public void readsAnArgbIntBuffer() throws Exception {
		byte[] grey = twoCodes();
		int[] argb = new int[W * H];
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
		reader.setReadInputTypes(BarcodeReader.SDTBARCODE_QRCODE);
		assertEquals(1, reader.readRGBBufferInt(argb, W, H));
		assertEquals("QR-VALUE", reader.getResultAt(0).getValue());
	}

	@Test
	public void typeMaskRectangleAndCountLeaveCodesOut() throws Exception {
		byte[] grey = twoCodes();
		reader.setReadInputTypes(BarcodeReader.SDTBARCODE_ALL_1D);
		assertEquals(1, reader.readRGBBuffer(grey, W, H, 8));
		assertEquals("CODE128", reader.getResultAt(0).getTypeName());

		reader.setReadInputTypes(BarcodeReader.SDTBARCODE_ALL_1D | BarcodeReader.SDTBARCODE_ALL_2D);
		reader.setActiveScanRectangle(0, 0, 400, H);
		assertEquals(1, reader.readRGBBuffer(grey, W, H, 8));
		assertEquals("QR-VALUE", reader.getResultAt(0).getValue());

		reader.setActiveScanRectangle(0, 0, W, H);
		reader.setExpectedBarcodesCount(1);
		assertEquals(1, reader.readRGBBuffer(grey, W, H, 8));
		reader.setReadInputTypes(0);
		assertEquals(0, reader.readRGBBuffer(grey, W, H, 8));
	}

	@Test
	public void readsACodeTurnedAQuarterOnlyWithVerticalDirections() throws Exception {
		byte[] grey = new byte[H * W];
		byte[] lying = new byte[W * H];
		Arrays.fill(lying, (byte) 0xFF);
		Frames.draw(lying, W, "TURNED", BarcodeFormat.CODE_128, 200, 100, 400, 200);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				grey[x * H + (H - 1 - y)] = lying[y * W + x];
		reader.setReadInputTypes(BarcodeReader.SDTBARCODE_CODE128);
		reader.setReadInputDirections(BarcodeReader.SDTREADDIRECTION_LTR | BarcodeReader.SDTREADDIRECTION_RTL);
		assertEquals(0, reader.readRGBBuffer(grey, H, W, 8));
		reader.setReadInputDirections(BarcodeReader.SDTREADDIRECTION_TTB);
		assertEquals(1, reader.readRGBBuffer(grey, H, W, 8));
		assertEquals("TURNED", reader.getResultAt(0).getValue());
		assertTrue(reader.getResultAt(0).top >= 200 && reader.getResultAt(0).bottom <= 600);
	}

	@Test
	public void readsA720pCameraFrame() throws Exception {
		assertEquals(1, reader.readRGBBuffer(Frames.nv21("HELLO-123", BarcodeFormat.QR_CODE, 440, 160),
				Frames.WIDTH, Frames.HEIGHT, 8));
		assertEquals("HELLO-123", reader.getResultAt(0).getValue());
		assertEquals(0, reader.readRGBBuffer(new byte[100], Frames.WIDTH, Frames.HEIGHT, 8));
	}
}
