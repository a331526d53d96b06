/*
 * Example, not a test: a host activity generates a QR code, opens the full-screen scanner, hands
 * the code to its camera as a frame, and prints what the scanner returned and the evaluation
 * dialog's title and message. Robolectric is the device: run it with the README's command.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sdt.barcode.android.BarcodeGeneratorQR;
import sdt.barcode.android.BarcodeReader;
import sdt.barcode.android.BarcodeScanActivity;
import sdt.barcode.android.Frames;

@RunWith(RobolectricTestRunner.class)
public class ScanExample {

	@Test
	public void scan() throws Exception {
		// The host stays in the foreground. The scanner's intent is only recorded by Robolectric
		// and is started by hand below.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The device has been on for a while: the evaluation dialog shows at most every 20 seconds.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));

		BarcodeGeneratorQR generator = new BarcodeGeneratorQR(host, "EVALUATION");
		// Type number 0 is passed through to the generator, which picks the code's size; frame()
		// scales whatever matrix it gets.
		generator.generate("HELLO-123", BarcodeGeneratorQR.QRLEVEL_M, 0);

		BarcodeScanActivity.showBarcodeScanActivityForResult(host, 1, "EVALUATION", BarcodeReader.SDTBARCODE_QRCODE,
				true, false, (results, image) -> true, null);
		// Robolectric only records the started intent, so the scanner is built from it here rather
		// than launched.
		Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
		BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, scan).setup().get();
		// startCamera offers only 1280x720 previews, so the frame handed over must be a full
		// Frames.nv21 buffer.
		Camera camera = Frames.startCamera(scanner.getWindow().getDecorView());
		shadowOf(camera).invokePreviewCallback(frame(generator));
		// Runs the posted work that returns the result to the host.
		shadowOf(getMainLooper()).idle();

		Intent result = shadowOf(host).getResultIntent();
		// Results are numbered from 1 to the count. A missing count reads as 0 and prints nothing.
		for (int i = 1; i <= result.getIntExtra(BarcodeScanActivity.INTENT_EXTRA_RESULTS_COUNT, 0); i++)
			System.out.println("Scanned " + result.getStringExtra(BarcodeScanActivity.INTENT_EXTRA_RESULT_TYPE_NAME_ + i)
					+ ": " + result.getStringExtra(BarcodeScanActivity.INTENT_EXTRA_RESULT_VALUE_ + i));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
	}

	/** The generated modules, 12 pixels each, dark on white in the luma plane of a 1280x720 NV21 frame. */
	static byte[] frame(BarcodeGeneratorQR generator) throws Exception {
		// Each module becomes a 12x12 block at (500, 200). A 21-module code covers 252 pixels,
		// ending at (752, 452), inside 1280x720.
		byte[] frame = Frames.nv21(null, null, 0, 0);
		for (int y = 0; y < generator.getHeight() * 12; y++)
			for (int x = 0; x < generator.getWidth() * 12; x++)
				if (generator.getMatrix()[y / 12 * generator.getWidth() + x / 12] != 0)
					frame[(200 + y) * Frames.WIDTH + 500 + x] = 0;
		return frame;
	}
}
