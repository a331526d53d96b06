/*
 * Custom view that draws a QR code produced by BarcodeGeneratorQR. setLicenseKey creates the
 * generator; setValue then encodes text at level L and requests a redraw, and both setValue and
 * setUpgradeKey do nothing before a generator exists. onDraw fills the clip bounds with white and
 * paints each matrix cell black or white, centred, with cells sized to leave room for one spare
 * cell on each side.
 */
package sdt.barcode.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class QRView extends View {
	
	private Context                 context = null;
	private BarcodeGeneratorQR      generator = null;
	private String                  licenseKey = "";
	private String                  upgradeKey = "";
	private int                     resultCode = 0;
	private static int              marginSize = 1;
	
	private Paint lightPaint = new Paint();
	private Paint darkPaint = new Paint();
	
	public QRView(Context mcontext) {
		super(mcontext);
		context = mcontext;
		initPaints();
	}
	
	public QRView(Context mcontext, AttributeSet attrs) {
		super(mcontext, attrs);
		context = mcontext;
		initPaints();
	}
	
	private void initPaints() {
		lightPaint.setStyle(Paint.Style.FILL);
		lightPaint.setColor(0xFFFFFFFF);
		lightPaint.setAntiAlias(true);
		darkPaint.setStyle(Paint.Style.FILL);
		darkPaint.setColor(0xFF000000);
		darkPaint.setAntiAlias(true);
	}

	public void setLicenseKey(String mLicenseKey) {
		// Each call replaces the generator, whose fields start empty, so the view draws nothing
		// until setValue runs again.
		generator = new BarcodeGeneratorQR(context, mLicenseKey);
	} 

	public void setUpgradeKey(String mUpgradeKey) {
		if (generator != null) {
			generator.setLicenseUpgradeKey(mUpgradeKey);
		}
	} 
	
	public void setValue(String sText, int typeNumber) {
		if (generator != null) {
			// The error-correction level is fixed at L, and the generator's return code is kept in
			// resultCode.
			resultCode = generator.generate(sText, BarcodeGeneratorQR.QRLEVEL_L, typeNumber);
			invalidate();
		}
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		Paint paint = lightPaint;
		Rect frame = canvas.getClipBounds();
		// Clearing to white first means an empty or missing matrix leaves a blank view.
		canvas.drawRect(frame, lightPaint);
		
		if (generator != null) {
			int width = generator.getWidth();
			int height = generator.getHeight();
			byte[] matrix = generator.getMatrix();
			if (matrix == null || width <= 0 || height <= 0) {
				return;
			}
			// Cells stay 4 pixels wide unless both directions allow larger ones; then the smaller fit is used.
			int cellSize = 4;
			// Example: a 300x300 frame and a 21x21 matrix give 300 / 23 = 13 in both directions,
			// so cells are 13 px. An 80 px frame gives 3, so cells stay at 4 px and the drawing is
			// wider than the frame.
			int cellWidth = frame.width() / (width + 2 * marginSize);
			int cellHeight = frame.height() / (height + 2 * marginSize);
			if (cellWidth > cellSize && cellHeight > cellSize) {
				if (cellWidth < cellHeight) {
					cellSize = cellWidth;
				}
				else {
					cellSize = cellHeight;
				}
			}
			// For the example above, the centring offset is (300 - (13*21 + 1)) / 2 = 13 px.
			int vl = (frame.width() - (cellSize * width + marginSize)) / 2;
			int vt = (frame.height() - (cellSize * height + marginSize)) / 2;
			int top = vt;
			for (int y = 0; y < height; y++) {
				// The matrix is row-major with width bytes per row, and any nonzero byte is a dark
				// cell.
				int rowStart = y * width;
				int left = vl;
				for (int x = 0; x < width; x++) {
					if (matrix[rowStart + x] != 0) {
						paint = darkPaint;
					}
					else {
						paint = lightPaint;
					}
					canvas.drawRect(left, top, left + cellSize, top + cellSize, paint);
					left += cellSize;
                }
				top += cellSize;
            }
		}
	}
}
