package br.com.brinotro.photodistortion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap helpers for the editor and the export. Callers recycle and reuse their inputs, so each
 * method returns a new bitmap.
 */
public class Util {

	/**
	 * Scales the longer side to maxSize and keeps the aspect ratio, as
	 * MainActivity.getResizedBitmap does.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		// Example: 1200x600 with maxSize 800 gives ratio 2, so 800x400. A square image takes the
		// second branch and comes out maxSize by maxSize.
		float bitmapRatio = (float) image.getWidth() / (float) image.getHeight();
		if (bitmapRatio > 1) {
			return getResizedBitmap(image, maxSize, (int) (maxSize / bitmapRatio));
		}
		// Example: 300x600 with maxSize 800 gives 400x800.
		return getResizedBitmap(image, (int) (maxSize * bitmapRatio), maxSize);
	}

	/**
	 * Scales to exactly width x height, whatever the aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int width, int height) {
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Draws the text centred near the top edge when top is true, else near the bottom edge, in
	 * the given colour; textSize is in scaled pixels of the screen.
	 */
	public static Bitmap drawTextToBitmap(Context context, Bitmap bitmap, String text, int textSize,
			boolean top, int red, int green, int blue) {
		// A mutable ARGB_8888 copy, since Canvas needs a mutable bitmap; the input is left
		// unchanged.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(red, green, blue));
		// scaledDensity turns textSize into the same sp size used on screen.
		paint.setTextSize(textSize * context.getResources().getDisplayMetrics().scaledDensity);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Margin is a twentieth of the height: 35 pixels for a height of 710.
		int margin = result.getHeight() / 20;
		// Subtracting bounds.left centres the ink rather than the pen origin.
		int x = (result.getWidth() - bounds.width()) / 2 - bounds.left;
		// bounds.top is negative, so the ink's top lands at the margin. In the bottom case the
		// ink's bottom sits a margin above the edge.
		int y = top ? margin - bounds.top : result.getHeight() - margin - bounds.bottom;
		canvas.drawText(text, x, y, paint);
		return result;
	}

	/**
	 * Places the two bitmaps side by side, first on the left.
	 */
	public static Bitmap combineImages(Bitmap first, Bitmap last) {
		// Height is the taller of the two. Under the shorter one the new bitmap stays transparent.
		Bitmap result = Bitmap.createBitmap(first.getWidth() + last.getWidth(),
				Math.max(first.getHeight(), last.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(first, 0f, 0f, null);
		canvas.drawBitmap(last, first.getWidth(), 0f, null);
		return result;
	}

	public static Bitmap overlayBitmapToCenter(Bitmap base, Bitmap overlay) {
		Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		// An overlay larger than the base gets negative offsets and is cut evenly on both sides.
		canvas.drawBitmap(overlay, (base.getWidth() - overlay.getWidth()) / 2f,
				(base.getHeight() - overlay.getHeight()) / 2f, null);
		return result;
	}
}
