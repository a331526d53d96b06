package sdt.barcode.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the tests: frames holding codes drawn with ZXing's writers, Robolectric's
 * camera, and the clock of the evaluation dialog's rule.
 */
public final class Frames {

	/**
	 * The only preview size startCamera offers, so every frame handed to the camera must have this
	 * size.
	 */
	public static final int WIDTH = 1280, HEIGHT = 720;

	/** A white 1280x720 NV21 frame with grey chroma; text, if any, drawn 400 pixels square at (x, y). */
	public static byte[] nv21(String text, BarcodeFormat format, int x, int y) throws WriterException {
		// NV21 holds a full luma plane followed by chroma at a quarter of the pixels: 1280*720*3/2
		// = 1,382,400 bytes.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 0xFF);
		// 0x80 is neutral chroma, so the frame carries grey levels only.
		Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
		if (text != null)
			draw(frame, WIDTH, text, format, x, y, 400, 400);
		return frame;
	}

	/** Draws a code of the given size, dark modules as 0, into a grey buffer width pixels wide. */
	public static void draw(byte[] grey, int width, String text, BarcodeFormat format, int x, int y, int w, int h)
			throws WriterException {
		// draw checks no bounds. A code past width - w wraps into the next row; one past the last
		// row overruns the buffer.
		BitMatrix code = new MultiFormatWriter().encode(text, format, w, h);
		for (int j = 0; j < code.getHeight(); j++)
			for (int i = 0; i < code.getWidth(); i++)
				if (code.get(i, j))
					grey[(y + j) * width + x + i] = 0;
	}

	/**
	 * Creates and sizes the preview's surface, on a camera that offers only the frames' size, then
	 * lets the camera's autofocus succeed.
	 */
	public static Camera startCamera(View root) {
		CameraPreview preview = find(root);
		SurfaceHolder holder = ((SurfaceView) preview.getChildAt(0)).getHolder();
		// Sizes are set after surfaceCreated and before surfaceChanged, so surfaceChanged can only
		// pick 1280x720.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			ShadowCamera.ShadowParameters sizes = shadowOf(preview.camera.getParameters());
			sizes.initSupportedPreviewSizes();
			sizes.addSupportedPreviewSize(WIDTH, HEIGHT);
			callback.surfaceChanged(holder, ImageFormat.NV21, WIDTH, HEIGHT);
		}
		// Robolectric never calls the autofocus callback on its own.
		shadowOf(preview.camera).invokeAutoFocusCallback(true, preview.camera);
		return preview.camera;
	}

	/**
	 * Depth-first search. Null when the tree holds no CameraPreview.
	 */
	static CameraPreview find(View view) {
		if (view instanceof CameraPreview)
			return (CameraPreview) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CameraPreview found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Makes the evaluation dialog due: clears the rule's counters, then moves the clock past 20 s. */
	public static void licenseDue() {
		// A count of 5 and a last time of 0 meet both thresholds: the next check shows the dialog
		// once the clock passes 20 s. licenseType 2 would never show it.
		ReflectionHelpers.setStaticField(BarcodeReader.class, "licenseCheckCount", 5);
		ReflectionHelpers.setStaticField(BarcodeReader.class, "lastLicenseCheckTime", 0L);
		BarcodeReader.licenseType = 0;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
	}

	/** Runs the main looper until the Continue wait has let the reader read again. */
	static void waitForReading(BarcodeReader reader) throws InterruptedException {
		shadowOf(getMainLooper()).idle();
		// The wait runs off the main thread, so real time must pass. Gives up after 100 rounds of
		// 100 ms (about 10 s) and leaves the caller's assertions to fail.
		for (int i = 0; i < 100 && reader.readingDisabled; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
		}
	}
}
