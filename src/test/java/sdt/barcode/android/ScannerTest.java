/*
 * Runs BarcodeScanActivity and BarcodeScanDialog against Robolectric's camera. Frames.startCamera
 * creates the preview surface and completes autofocus. A synthetic NV21 frame is then delivered
 * through the preview callback, and the main looper is idled so the result reaches the host or the
 * listener. Other tests cover how the preview size is chosen, refocusing after frames without a
 * code, NV21-to-bitmap conversion, and saving frames while the preview is touched.
 */
package sdt.barcode.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Filled by the listeners: the first entry is a copy of the results list, and the second,
	 * where the listener adds one, is the frame image.
	 */
	List<Object> heard = new ArrayList<>();

	/**
	 * Starts the scanner from the intent the host last launched for result, so it must run after
	 * showBarcodeScanActivityForResult.
	 */
	BarcodeScanActivity scan(byte[] frame) {
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup().get();
		Camera camera = Frames.startCamera(scanner.getWindow().getDecorView());
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(getMainLooper()).idle();
		return scanner;
	}

	/**
	 * Checks the result extras by their literal keys, which are numbered from 1. It also checks
	 * the listener's copy of the results and its YuvImage, that no scan is left in the static
	 * pending list, and that host and scanner are both finishing.
	 */
	void assertReturned(BarcodeScanActivity scanner, String value, String typeName) {
		Intent result = shadowOf(host).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		assertEquals(1, result.getIntExtra("_results_count", 0));
		assertEquals(value, result.getStringExtra("_result_as_string_1"));
		assertEquals(typeName, result.getStringExtra("_result_type_name_1"));
		assertEquals(value, ((BarcodeReaderResult) ((List<?>) heard.get(0)).get(0)).getValue());
		assertTrue(heard.get(1) instanceof YuvImage);
		assertTrue(((Vector<?>) ReflectionHelpers.getStaticField(BarcodeScanActivity.class, "pendingScans")).isEmpty());
		assertTrue(host.isFinishing() && scanner.isFinishing());
	}

	@Test
	public void scanActivityReturnsTheCodeToItsHostAndLightsTheFlash() throws Exception {
		BarcodeScanActivity.showBarcodeScanActivityForResult(host, 7, "KEY", BarcodeReader.SDTBARCODE_QRCODE, false, true,
				(results, image) -> heard.add(new ArrayList<>(results)) && heard.add(image), null);
		// This QR code is 400 pixels square at (440, 160), near the middle of the 1280x720 frame.
		BarcodeScanActivity scanner = scan(Frames.nv21("SCANNED", BarcodeFormat.QR_CODE, 440, 160));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
				Frames.find(scanner.getWindow().getDecorView()).camera.getParameters().getFlashMode());
		assertReturned(scanner, "SCANNED", "QRCODE");
	}

	@Test
	public void scanActivityTakesTheCallersScanConfig() throws Exception {
		ScanConfig config = new ScanConfig();
		config.setText("KEY");
		config.setReadTypes(BarcodeReader.SDTBARCODE_CODE128);
		config.setListener((results, image) -> heard.add(new ArrayList<>(results)) && heard.add(image));
		BarcodeScanActivity.showBarcodeScanActivityForResult(host, 8, config);
		// The QR code in the corner spans 0 to 400 and is not a configured type. Only the CODE128
		// code drawn from x 600 comes back.
		byte[] frame = Frames.nv21("QR-LEFT-OUT", BarcodeFormat.QR_CODE, 0, 0);
		Frames.draw(frame, Frames.WIDTH, "CONFIGURED", BarcodeFormat.CODE_128, 600, 200, 500, 200);
		assertReturned(scan(frame), "CONFIGURED", "CODE128");
	}

	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh dialog on a fresh
	 * host.
	 */
	BarcodeScanDialog dialog = new BarcodeScanDialog(host, "KEY");

	Camera showDialog() {
		dialog.setRecognitionListener((results, image) -> heard.add(new ArrayList<>(results)));
		dialog.setBarcodeTypes(BarcodeReader.SDTBARCODE_QRCODE);
		dialog.showActiveArea(true);
		dialog.enableFlashlight(true);
		dialog.show();
		return Frames.startCamera(dialog.getWindow().getDecorView());
	}

	@Test
	public void scanDialogHandsTheCodeToItsListener() throws Exception {
		Camera camera = showDialog();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		shadowOf(camera).invokePreviewCallback(Frames.nv21("IN-DIALOG", BarcodeFormat.QR_CODE, 100, 100));
		shadowOf(getMainLooper()).idle();
		assertEquals("IN-DIALOG", ((BarcodeReaderResult) ((List<?>) heard.get(0)).get(0)).getValue());
	}

	@Test
	public void previewTakesTheWidestSizeTheCameraOffersWithinTheDisplay() {
		dialog.show();
		CameraPreview preview = Frames.find(dialog.getWindow().getDecorView());
		// Calls surfaceCreated directly instead of through startCamera, so the camera keeps
		// Robolectric's default preview sizes rather than the single 1280x720 size.
		preview.surfaceCreated(((SurfaceView) preview.getChildAt(0)).getHolder());
		// Of the camera's 320x240 and 640x480, the widest that fits the 320x470 display.
		Camera.Size size = preview.camera.getParameters().getPreviewSize();
		assertEquals("320x240", size.width + "x" + size.height);
	}

	@Test
	public void framesWithoutACodeAskForAnotherUntilTheThirdRefocuses() throws Exception {
		Camera camera = showDialog();
		CameraPreview preview = Frames.find(dialog.getWindow().getDecorView());
		byte[] empty = Frames.nv21(null, null, 0, 0);
		// Each empty frame raises preview.attempts by one, wrapping to 0 on the third (1, 2, 0).
		// Only the third frame asks for autofocus.
		for (int attempt = 1; attempt <= 3; attempt++) {
			assertFalse(shadowOf(camera).hasRequestedAutoFocus());
			shadowOf(camera).invokePreviewCallback(empty);
			camera.setOneShotPreviewCallback(null);
			shadowOf(getMainLooper()).idle();
			assertEquals(attempt % 3, preview.attempts);
		}
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// Once focus succeeds, a frame with a code reaches the listener. The next autofocus
		// request comes only after 500 ms of looper time.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(Frames.nv21("FOUND", BarcodeFormat.QR_CODE, 100, 100));
		shadowOf(getMainLooper()).idle();
		assertEquals(1, heard.size());
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void decodeImageToBitmapGivesTheFramesGreyLevels() {
		// This is a 4x2 NV21 image: eight luma bytes, then one neutral 128 chroma pair for each
		// 2x2 block. Luma 16 gives black and 235 gives white. Luma 128 gives 0x82, since (128 -
		// 16) * 255 / 219 is about 130.
		byte[] nv21 = { 16, (byte) 235, (byte) 128, 16, 16, 16, 16, 16, (byte) 128, (byte) 128, (byte) 128, (byte) 128 };
		Bitmap bitmap = BarcodeReaderUtil.decodeImageToBitmap(new YuvImage(nv21, ImageFormat.NV21, 4, 2, null));
		assertEquals(0xFF000000, bitmap.getPixel(0, 0));
		assertEquals(0xFFFFFFFF, bitmap.getPixel(1, 0));
		assertEquals(0xFF828282, bitmap.getPixel(2, 0));
	}

	@Test
	public void framesAreSavedUnderBrcOnlyWhileThePreviewIsTouched() throws Exception {
		Camera camera = showDialog();
		CameraPreview preview = Frames.find(dialog.getWindow().getDecorView());
		File brc = new File(Environment.getExternalStorageDirectory(), "brc");
		byte[] frame = Frames.nv21(null, null, 0, 0);
		// While a finger is down, each frame is saved under brc on external storage. The raw bytes
		// go into W1280-H720.bin, plus two numbered JPEG files starting P_ and F_.
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(getMainLooper()).idle();
		assertArrayEquals(frame, Files.readAllBytes(new File(brc, "W1280-H720.bin").toPath()));
		// Stripping the digits and .jpg lets the numbered files compare by their prefixes alone.
		assertEquals(Set.of("W1280-H720.bin", "P_", "F_"),
				Arrays.stream(brc.list()).map(name -> name.replaceAll("\\d+\\.jpg", "")).collect(Collectors.toSet()));

		// The folder is emptied first, so the count below shows only what the frame after
		// ACTION_UP wrote.
		for (File file : brc.listFiles())
			file.delete();
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(getMainLooper()).idle();
		assertEquals(0, brc.listFiles().length);
	}
}
