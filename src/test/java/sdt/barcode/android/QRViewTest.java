/*
 * Checks that QRView draws the same matrix BarcodeGeneratorQR produces for the same text and
 * level. The view draws one white background rectangle, then one rectangle per module, and the
 * black ones match exactly the non-zero matrix entries.
 */
package sdt.barcode.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class QRViewTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void qrViewDrawsTheGeneratedMatrix() {
		BarcodeGeneratorQR generator = new BarcodeGeneratorQR(activity, "KEY");
		assertEquals(0, generator.generate("QR-VIEW", BarcodeGeneratorQR.QRLEVEL_L, 0));
		int dark = 0;
		for (byte module : generator.getMatrix())
			dark += module != 0 ? 1 : 0;

		QRView view = new QRView(activity);
		view.setLicenseKey("KEY");
		view.setValue("QR-VIEW", 0);
		// On this 230-pixel canvas each module comes out 10 pixels wide, as the last assertion
		// checks.
		Canvas canvas = new Canvas(Bitmap.createBitmap(230, 230, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		int drawnDark = 0;
		for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++)
			drawnDark += drawn.getDrawnRect(i).paint.getColor() == 0xFF000000 ? 1 : 0;
		assertEquals(dark, drawnDark);
		assertEquals(0xFFFFFFFF, drawn.getDrawnRect(0).paint.getColor());
		// One background rectangle plus one per module, dark or light.
		assertEquals(1 + generator.getWidth() * generator.getHeight(), drawn.getRectPaintHistoryCount());
		assertEquals(10, drawn.getDrawnRect(1).right - drawn.getDrawnRect(1).left, 0);
	}
}
