/*
 * Stand-in for the native library jsdtbarcode-arm, which is not available here: a Robolectric
 * shadow that implements BarcodeReaderUtil's native NV21 decoder (ITU-R BT.601).
 */
package sdt.barcode.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sdt.barcode.android.BarcodeReaderUtil;

@Implements(BarcodeReaderUtil.class)
public class ShadowBarcodeReaderUtil {

	@Implementation
	protected static void decodeYUV(int[] out, byte[] fg, int width, int height) {
		int frameSize = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int luma = 1192 * Math.max(0, (fg[y * width + x] & 0xFF) - 16);
				// NV21: a V,U pair after the luma plane for every 2x2 block.
				int chroma = frameSize + (y >> 1) * width + (x & ~1);
				int v = (fg[chroma] & 0xFF) - 128;
				int u = (fg[chroma + 1] & 0xFF) - 128;
				out[y * width + x] = 0xFF000000 | clamp(luma + 1634 * v) << 16
						| clamp(luma - 833 * v - 400 * u) << 8 | clamp(luma + 2066 * u);
			}
		}
	}

	private static int clamp(int value) {
		return Math.min(255, Math.max(0, (value + 512) >> 10));
	}
}
