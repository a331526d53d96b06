/*
 * Draws a translucent aiming overlay over a camera preview. onDraw picks a drawing size, checks
 * which barcode types the preview reads, then draws gradient arrow pairs, a center crosshair with
 * a framing box, and a text banner. Arrows are vertical in rotations 0 and 180 and horizontal in
 * 90 and 270, and each pair faces inward across the view. setDrawEnabled turns the arrows and
 * crosshair on or off, and setScale swaps their fixed margins for a centered box sized by two
 * fractions of the view. The banner appears only after the debugger-wait thread in LicenseClient
 * has finished.
 */
package sdt.barcode.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import watermark.android.licensing.LicenseClient;

public class WatermarkView extends View
{
	Context context;
	CameraPreview preview;
	/**
	 * Written by setDrawEnabled and read while drawing; volatile, so a write from another thread
	 * is seen by the next draw.
	 */
	private volatile boolean drawEnabled;
	private boolean scaled;
	/**
	 * setScale stores its horizontal argument here and its vertical one in widthScale. In
	 * rotations 0 and 180 this scales the height and widthScale scales the width; in 90 and 270
	 * the two are swapped.
	 */
	private float heightScale;
	private float widthScale;

	public WatermarkView(Context context, CameraPreview preview)
	{
		super(context);

		drawEnabled = false;
		heightScale = 1.0f;
		widthScale = 1.0f;
		scaled = false;
		this.context = context;
		this.preview = preview;
	}


	@Override
	protected void onDraw(Canvas canvas)
	{

		// Size source order: canvas, then preview, then clip bounds; the last one present wins.
		int nWidth;
		int nHeight;
		// One paint starts as an opaque yellow fill and is shared by the crosshair and the banner.
		// drawCenterCrosshair switches it to a stroke in translucent black, so when 2D types are
		// on the banner is drawn that way.
		Paint paint = new Paint();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0XFFFFFF00);
		paint.setAntiAlias(true);

		nWidth = canvas.getWidth();
		nHeight = canvas.getHeight();
		
		if(this.preview != null)
		{
			nWidth = preview.getWidth();
			nHeight = preview.getHeight();
		}

				
		// Clip bounds take precedence over the preview, so the overlay matches the area actually being
		// drawn.
		Rect r = canvas.getClipBounds();		
		if(r != null)
		{
			nWidth = r.width();
			nHeight = r.height();
		}
		
		// preview is dereferenced here without the null check used above, so a null preview fails at
		// this point.
		boolean bOneDOn = (preview.getReadTypes() & BarcodeReader.SDTBARCODE_ALL_1D) != 0;
		boolean bTwoDOn = (preview.getReadTypes() & BarcodeReader.SDTBARCODE_ALL_2D) != 0;
		
		//only draw 2d arrows if 1d is disabled
		//only draw pdf417 if 1d is disabled
		//only draw im if 1d is disabled

		if(bOneDOn)
			this.drawArrows(canvas, paint, nWidth, nHeight);

		// The crosshair and frame are drawn whenever any 2D type is set, whether or not 1D is also
		// on.
		if(bTwoDOn)
		{
			if(!bOneDOn && ((preview.getReadTypes() & BarcodeReader.SDTBARCODE_PDF417) != 0x0 ))
				this.drawArrows(canvas, paint, nWidth, nHeight);
			
			if(!bOneDOn && ((preview.getReadTypes() & BarcodeReader.SDTBARCODE_INTELLIMAIL) != 0x0 ))
				this.drawArrows(canvas, paint, nWidth, nHeight);

			this.drawCenterCrosshair(canvas, paint, nWidth, nHeight);
		}

		// Drawn last, so the banner sits above the arrows and frame.
		this.drawDevModeText(canvas, paint, nWidth, nHeight);

		super.onDraw(canvas);
	}


	/**
	 * Lays a straight baseline 10 px in from the edges. It runs down the left edge for rotation 0,
	 * up it for 180, and across the top left to right for 90 or right to left for 270. For
	 * example, 1080x1920 at rotation 0 gives the path (10,10) to (10,1910).
	 */
	private void drawDevModeText(Canvas canvas, Paint paint, int nWidth, int nHeight)
	{
		WindowManager windowService;
		Display display;
		Path areaPath;

		windowService = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		display = windowService.getDefaultDisplay();

		areaPath = new Path();
		// With no display, no path is built and nothing is drawn.
		if(display != null)
		{
			switch(display.getRotation())
			{
				case Surface.ROTATION_0:
					areaPath.moveTo(10, 10);
					areaPath.lineTo(10, nHeight - 10);
					break;
					
					case Surface.ROTATION_90:
						areaPath.moveTo(10, 10);
						areaPath.lineTo(nWidth - 10, 10);
						break;
						
						case Surface.ROTATION_180:
							areaPath.moveTo(10, nHeight - 10);
							areaPath.lineTo(10, 10);
							break;
							
							case Surface.ROTATION_270:
								areaPath.moveTo(nWidth - 10, 10);
								areaPath.lineTo(10, 10);
								break;
			}
			
			// Stays false until DebuggerWaiter's thread gets past waitForDebugger, so the banner
			// appears only after a debugger has attached.
			if (LicenseClient.isDebuggerReady())
			{
				canvas.drawTextOnPath("{DEVELOPMENT MODE}", areaPath, 0, 0, paint);
			}
		}
	}

	// used for 1d
	private void drawArrows(Canvas canvas, Paint paint, int nWidth, int nHeight)
	{
		int nTransparency;
		WindowManager windowService;
		Display display;

		// Watermark color
		nTransparency = 0x6F;
		// 0x6F moved into the alpha byte with RGB left at zero gives 0x6F000000, black at 111/255
		// opacity. The arrow gradients fade from this to the same color with alpha masked off.
		nTransparency = nTransparency << 24;

		windowService = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		display = windowService.getDefaultDisplay();
		if(display != null)
		{
			switch(display.getRotation())
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					// When drawing is off, the display is still looked up but nothing is drawn.
					if(drawEnabled)
					{
						if(scaled)
						{
							// Centers a box scaled from the view and places the arrows on its top
							// and bottom edges. For example, 1080x1920 with widthScale 0.8 and
							// heightScale 0.5 gives a box of 864x960 at x 108 and y 480. One arrow
							// sits at y 480 pointing down and the other at y 1440 pointing up,
							// each spanning x 108 to 972.
							int nArrowsWidth = (int)(nWidth * widthScale);
							int nArrowsHeight = (int)(nHeight * heightScale);

							int nArrowsExtentX1 = (nWidth  - nArrowsWidth) / 2; 
							int nArrowsExtentY1 = (nHeight - nArrowsHeight) / 2; 
							int nArrowsExtentY2 = nArrowsExtentY1 + nArrowsHeight; 

							this.drawVerticalArrow(canvas, nArrowsExtentX1, nArrowsExtentY1, nArrowsWidth, nTransparency, false);
							this.drawVerticalArrow(canvas, nArrowsExtentX1, nArrowsExtentY2, nArrowsWidth, nTransparency, true);
						}
						else
						{
							// Each arrow is a sixth of the width, offset by a twelfth so it is
							// centered. At width 1080 it spans x 450 to 630, one 10 px from the
							// top and one 10 px from the bottom.
							int nArrowsLength = nWidth / 6;
							int nArrowsOverlapLength = nWidth / 12;
							this.drawVerticalArrow(canvas, (nWidth / 2) - nArrowsOverlapLength, 10, nArrowsLength, nTransparency, false);
							this.drawVerticalArrow(canvas, (nWidth / 2) - nArrowsOverlapLength, nHeight - 10, nArrowsLength, nTransparency, true);
						}
					}
					break;

				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					if(drawEnabled)
					{
						if(scaled)
						{
							// Same as the portrait case with the scales swapped and the arrows on
							// the left and right edges. For example, 1920x1080 with heightScale
							// 0.5 and widthScale 0.8 puts them at x 480 and x 1440, each spanning
							// y 108 to 972.
							int nArrowsWidth = (int)(nWidth * heightScale);
							int nArrowsHeight = (int)(nHeight * widthScale);

							int nArrowsExtentX1 = (nWidth  - nArrowsWidth) / 2; 
							int nArrowsExtentX2 = nArrowsExtentX1 + nArrowsWidth; 
							int nArrowsExtentY1 = (nHeight - nArrowsHeight) / 2; 

							this.drawHorizontalArrow(canvas, nArrowsExtentX1, nArrowsExtentY1, nArrowsHeight, nTransparency, false);
							this.drawHorizontalArrow(canvas, nArrowsExtentX2, nArrowsExtentY1, nArrowsHeight, nTransparency, true);
						}
						else
						{
							// At height 1080 each arrow spans y 450 to 630, one 10 px in from the
							// left edge and one 10 px in from the right.
							int nArrowsLength = nHeight / 6;
							int nArrowsOverlapLength = nHeight / 12;
							this.drawHorizontalArrow(canvas, 10, (nHeight / 2) - nArrowsOverlapLength, nArrowsLength, nTransparency, false);
							this.drawHorizontalArrow(canvas, nWidth - 10, (nHeight / 2) - nArrowsOverlapLength, nArrowsLength, nTransparency, true);
						}
					}
					break;
			}
		}
	}

	// used for 2d
	private void drawCenterCrosshair(Canvas canvas, Paint paint, int nWidth, int nHeight)
	{
		int nTransparency;
		WindowManager windowService;
		Display display;

		// Watermark color
		nTransparency = 0x6F;
		nTransparency = nTransparency << 24;

		windowService = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		display = windowService.getDefaultDisplay();
		if(display != null)
		{
			if(drawEnabled)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(nTransparency);

				// The cross reaches 40 px each way from the center, and the unscaled frame is
				// inset by the same 40 px.
				int nHalf = 40;

				int nCenterX = nWidth / 2;
				int nCenterY = nHeight / 2;
				canvas.drawLine(nCenterX, nCenterY - nHalf, nCenterX, nCenterY + nHalf, paint); // vertical
				canvas.drawLine(nCenterX - nHalf, nCenterY, nCenterX + nHalf, nCenterY, paint); // horizontal


				// Uses the same rotation swap as drawArrows, so the scaled frame matches the box
				// the arrows mark.
				if(scaled)
				{
					int nScaledWidth = nWidth;
					int nScaledHeight = nHeight;

					switch(display.getRotation())
					{
						case Surface.ROTATION_0:
						case Surface.ROTATION_180:
							nScaledWidth = (int)(nWidth * widthScale);
							nScaledHeight = (int)(nHeight * heightScale);
						break;

						case Surface.ROTATION_90:
						case Surface.ROTATION_270:
							nScaledWidth = (int)(nWidth * heightScale);
							nScaledHeight = (int)(nHeight * widthScale);
						break;
					
					}

					int nExtentX1 = (nWidth  - nScaledWidth) / 2; 
					int nExtentX2 = nExtentX1 + nScaledWidth; 
					int nExtentY1 = (nHeight - nScaledHeight) / 2; 
					int nExtentY2 = nExtentY1 + nScaledHeight; 

					canvas.drawRect(nExtentX1, nExtentY1, nExtentX2, nExtentY2, paint);
				}
				else
				{
					canvas.drawRect(nHalf, nHalf, nWidth - nHalf, nHeight - nHalf, paint);
				}
			}
		}
	}

	/**
	 * This does not invalidate the view; the change shows on the next redraw.
	 */
	public void setDrawEnabled(boolean enabled)
	{
		drawEnabled = enabled;
	}

	/**
	 * At (startx, starty) it draws a filled triangle whose base is length wide and which points
	 * down, or up when flip is set. Behind it go a 200 px gradient band as wide as the base and a
	 * 2 px by 400 px gradient stem at its middle, both fading to clear away from starty.
	 */
	private void drawVerticalArrow(Canvas canvas, int startx, int starty, int length, int transparency, boolean flip)
	{
		int i;

		// The apex sits length/2 - 10 from the base, so 80 px for a 180 px base. The fourth point
		// repeats the first to close the triangle.
		float[] pattern1 = {
			startx + 1,
			starty + 1,

			startx + length / 2,
			starty + (length / 2) - 10,

			startx + length,
			starty + 1,

			startx + 1,
			starty + 1,


		};

		float[] pattern2 = {
			startx + 1,
			starty - 1,

			startx + length / 2,
			starty - (length / 2) + 10,

			startx + length,
			starty - 1,

			startx + 1,
			starty - 1,
		};

		// Set up the paint
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(transparency);
		paint.setAntiAlias(true);

		// Create the path
		Path path = new Path();

		i = 0;
		// Four passes over eight floats. Each pass takes an x and then a y, because Java evaluates
		// the two i++ arguments left to right. The first point is a moveTo and the rest are
		// lineTo.
		for(int k=0; k<pattern1.length; k = k+2)
		{

			if(!flip)
			{
				if(i == 0) path.moveTo(pattern1[i++], pattern1[i++]); 
				else path.lineTo(pattern1[i++], pattern1[i++]);

			}
			else
			{
				if(i == 0) path.moveTo(pattern2[i++], pattern2[i++]); 
				else path.lineTo(pattern2[i++], pattern2[i++]);

			}
		}

		// Each gradient runs from the full color at starty to zero alpha at 200 or 400 px, clamped
		// beyond that. When flipped, the bands extend upward instead.
		if(!flip)
		{
			paint.setShader(new LinearGradient(startx + 0, starty + 0, startx + 0, starty + 200, transparency, transparency & 0x00FFFFFF,Shader.TileMode.CLAMP));
			canvas.drawRect(startx + 0, starty + 0, startx + length, starty + 200, paint);
			paint.setShader(new LinearGradient(startx + 0, starty + 0, startx + 0, starty + 400, transparency, transparency & 0x00FFFFFF,Shader.TileMode.CLAMP));
			canvas.drawRect(startx + (length / 2) - 1, starty + 0, startx + (length / 2) + 1, starty + 400, paint);
		}
		else
		{
			paint.setShader(new LinearGradient(startx + 0, starty - 200, startx + 0, starty + 0, transparency & 0x00FFFFFF, transparency,Shader.TileMode.CLAMP));
			canvas.drawRect(startx + 0, starty - 200, startx + length, starty + 0, paint);
			paint.setShader(new LinearGradient(startx + 0, starty - 400, startx + 0, starty + 0, transparency & 0x00FFFFFF, transparency,Shader.TileMode.CLAMP));
			canvas.drawRect(startx + (length / 2) - 1, starty - 400, startx + (length / 2) + 1, starty + 0, paint);
		}

		// The paint still holds the 400 px stem shader, which replaces its plain color, so the
		// triangle is shaded by that gradient.
		canvas.drawPath(path, paint);
	}

	/**
	 * Mirror of drawVerticalArrow along the x axis. The triangle spans y from starty to starty +
	 * length and points right, or left when flip is set. The 200 px band and 400 px stem extend
	 * the same way from startx.
	 */
	private void drawHorizontalArrow(Canvas canvas, int startx, int starty, int length, int transparency, boolean flip)
	{
		int i;

		float[] pattern1 = {
			startx + 1,
			starty + 1,

			startx + (length / 2) - 10,
			starty + (length / 2),

			startx + 1,
			starty + length,

			startx + 1,
			starty + 1,


		};

		float[] pattern2 = {
			startx - 1,
			starty + 1,

			startx - (length / 2) + 10,
			starty + (length / 2),

			startx - 1,
			starty + length,

			startx - 1,
			starty + 1,
		};

		// Set up the paint
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(transparency);
		paint.setAntiAlias(true);

		// Create the path
		Path path = new Path();

		i = 0;
		for(int k=0; k<pattern1.length; k = k+2)
		{

			if(!flip)
			{
				if(i == 0) path.moveTo(pattern1[i++], pattern1[i++]); 
				else path.lineTo(pattern1[i++], pattern1[i++]);

			}
			else
			{
				if(i == 0) path.moveTo(pattern2[i++], pattern2[i++]); 
				else path.lineTo(pattern2[i++], pattern2[i++]);

			}
		}

		if(!flip)
		{
			paint.setShader(new LinearGradient(startx + 0, starty + 0, startx + 200, starty + 0, transparency, transparency & 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(startx + 0, starty + 0, startx + 200, starty + length, paint);
			paint.setShader(new LinearGradient(startx + 0, starty + 0, startx + 400, starty + 0, transparency, transparency & 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(startx + 0, starty + (length / 2) - 1, startx + 400, starty + (length / 2) + 1, paint);
		}
		else
		{
			paint.setShader(new LinearGradient(startx - 200, starty + 0, startx + 0, starty + 0, transparency & 0x00FFFFFF, transparency, Shader.TileMode.CLAMP));
			canvas.drawRect(startx - 200, starty + 0, startx + 0, starty + length, paint);
			paint.setShader(new LinearGradient(startx - 400, starty + 0, startx + 0, starty + 0, transparency & 0x00FFFFFF, transparency, Shader.TileMode.CLAMP));
			canvas.drawRect(startx - 400, starty + (length / 2) - 1, startx + 0, starty + (length / 2) + 1, paint);
		}

		canvas.drawPath(path, paint);
	}

	/**
	 * Like setDrawEnabled, this does not invalidate the view, so it takes effect on the next
	 * redraw.
	 */
	public void setScale(boolean on, float horizontal, float vertical)
	{
		scaled = on;
		heightScale = horizontal;
		widthScale = vertical;
	}
}
