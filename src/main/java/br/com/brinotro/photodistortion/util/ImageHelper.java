/*
 * Static bitmap helpers: decoding from files, resources, streams, byte arrays or URLs with
 * optional down-sampling, plus cropping, grey-scaling, rotating, saving as JPEG or PNG, and NV21
 * to RGB conversion. The size-limited decoders first read only the image bounds, derive a sample
 * size from the limit, then decode again. toGrayScale and both cut methods recycle their input, so
 * the caller's bitmap is unusable after the call.
 */
package br.com.brinotro.photodistortion.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageHelper {
	
	/**
	 * Works on a mutable ARGB_8888 copy because a Canvas needs a mutable bitmap; the copy is
	 * redrawn onto itself through a zero-saturation filter.
	 */
	public static Bitmap toGrayScale(Bitmap bmp) {
		Bitmap source = bmp.copy(Bitmap.Config.ARGB_8888, true);
		bmp.recycle();
		System.gc();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
		Paint p = new Paint();
		p.setColorFilter(cmcf);
		Canvas c = new Canvas(source);
		c.drawBitmap(source, 0, 0, p);
		return source;
	}

	/**
	 * Clamps the crop box to the bitmap.
	 */
	public static Bitmap cut(Bitmap bmp, int x1, int y1, int x2, int y2) throws OutOfMemoryError {
		// For example, a box spanning x 100..700 on a 600-wide bitmap becomes 100..600; a box that
		// starts past the right edge leaves right <= left, which createBitmap rejects.
		int top = y1 < 0 ? 0 : y1;
		int left = x1 < 0 ? 0 : x1;
		int right = x2 > bmp.getWidth() ? bmp.getWidth() : x2;
		int bottom = y2 > bmp.getHeight() ? bmp.getHeight() : y2;
		Rect r = new Rect(left, top, right, bottom);
		return cut(bmp, r);
	}

	/**
	 * Recycles bmp after copying the region, so the source belongs to this call. r must lie inside
	 * the bitmap with positive width and height, otherwise createBitmap throws
	 * IllegalArgumentException.
	 */
	public static Bitmap cut(Bitmap bmp, Rect r) throws OutOfMemoryError {
		System.gc();
		Bitmap tmp = Bitmap.createBitmap(bmp, r.left, r.top, r.right - r.left, r.bottom - r.top);
		bmp.recycle();
		return tmp;
	}

	/**
	 * Copies a rectangle out of a one-byte-per-pixel plane stored row by row with stride width,
	 * and the rectangle must fit inside it. For example, with left 2, top 1 and width 3, i=4 gives
	 * x0=1 and y0=1, read from src[2*width+3].
	 */
	public static byte[] cutByteImage(byte[] src, int width, int height, Rect cutrc) {
		int size = cutrc.height() * cutrc.width();
		int cutw = cutrc.width();
		byte[] dst = new byte[size];
		for (int i = 0; i < size; i++) {
			int x0 = i % cutw;
			int y0 = i / cutw;
			int x1 = x0 + cutrc.left;
			int y1 = y0 + cutrc.top;
			dst[y0 * cutw + x0] = src[y1 * width + x1];
		}
		return dst;
	}

	/**
	 * Written at quality 80 through saveJpg, which also rotates the picture by 90 degrees.
	 */
	public static File saveJpeg(String path, byte[] jpeg) throws IOException {
		File file = new File(path);
		saveJpg(jpeg, 80, file);
		return file;
	}

	
	/**
	 * path must end with a separator, since the file name is appended directly. IOException is
	 * only logged, so callers cannot tell whether the write succeeded.
	 */
	public static void saveSeq(Bitmap bmp, String path) {
		try {
			long timeMillis = System.currentTimeMillis();
			String fileName = path + timeMillis + ".jpg";
			save(bmp, new File(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes bmp as a quality-100 JPEG and leaves it alive for the caller.
	 */
	public static void save(Bitmap bmp, File file) throws IOException, OutOfMemoryError {
		long totalBytes = (bmp.getWidth() * bmp.getHeight() * 4);
		long available = Integer.MAX_VALUE;
		if(available < totalBytes){
			throw new OutOfMemoryError();
		}
		FileOutputStream fout = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
		fout.flush();
		fout.close();
	}
	/**
	 * Decodes the JPEG bytes, rotates them by 90 degrees, re-encodes at the given quality and
	 * frees both bitmaps; a null file does nothing.
	 */
	public static void saveJpg(byte[] data, int quality, File file) throws IOException {
		if (file != null) {
			Matrix m = new Matrix();
			m.setRotate(90);
			Bitmap tmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			Bitmap bmp =Bitmap.createBitmap(tmp, 0, 0,
					tmp.getWidth(), tmp.getHeight(), m, true);
			// Opened only once the bytes have decoded, so bad data leaves no file behind.
			FileOutputStream fout = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, fout);
			tmp.recycle();
			bmp.recycle();
			fout.flush();
			fout.close();
		}
	}

	/**
	 * Unlike cut, leaves the source bitmap alive; with filter true the matrix is applied with
	 * bilinear filtering.
	 */
	public static Bitmap transform(Bitmap bmp, Matrix m) {
		System.gc();
		Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0,
				bmp.getWidth(), bmp.getHeight(), m, true);
		return tmp;
	}


	/**
	 * Expects NV21: width*height luma bytes followed by interleaved V,U pairs, one pair per 2x2
	 * block. Empty data is reported as a NullPointerException, and the packed colours are stored
	 * at RGB_565, so depth drops to 5/6/5 bits.
	 */
	public static Bitmap convertNV21toRGB(byte[] data, int width, int height) throws NullPointerException {
		if (data.length == 0) {
			throw new NullPointerException();
		}
		int frameSize = width * height;
		int[] pixels = new int[frameSize];
		for (int j = 0, yp = 0; j < height; j++) {
			// The chroma row for pixel row j starts at frameSize+(j>>1)*width, so rows 0 and 1
			// share chroma row 0; a new V,U pair is read at each even column.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & ((int) data[yp])) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & data[uvp++]) - 128;
					u = (0xff & data[uvp++]) - 128;
				}
				// Fixed point with 10 fractional bits: each channel is clipped to 18 bits and the
				// shifts below keep its top 8, for example r<<6 moves bits 10..17 to 16..23.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);
				r = clip(r);
				g = clip(g);
				b = clip(b);
				// each row is written mirrored horizontally
				pixels[(width - i - 1) + j * width] = 0xff000000
						| ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00)
						| ((b >> 10) & 0xff);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
		return bitmap;
	}

	/**
	 * 262143 is the largest value with 18 bits, so after dropping the 10 fractional bits the
	 * channel fits in 0..255.
	 */
	private static int clip(int x) {
		if (x > 262143) {
			x = 262143;
		} else if (x < 0) {
			x = 0;
		}
		return x;
	}

	/**
	 * Reads the first width*height bytes as luma, such as the Y plane of an NV21 frame, masking
	 * with 0xff because Java bytes are signed. Writes a lossless PNG, and write errors are only
	 * logged.
	 */
	public static void saveBitmapOnGrayScale(String path, byte[] pixels, int width, int height) {
		int size = width * height;
		int[] colors = new int[size];
		for (int i = 0; i < size; i++) {
			int luma = pixels[i] & 0xff;
			colors[i] = Color.rgb(luma, luma, luma);
		}
		Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(new File(path));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bitmap.recycle();
	}

	/**
	 * Shows bitmap in a full-screen black dialog with no title bar; the bitmap is not copied or
	 * recycled.
	 */
	public static void showImage(Context context, Bitmap bitmap) {
		Dialog dialog = new Dialog(context,android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		RelativeLayout layout = new RelativeLayout(context);
		ImageView imageView = new ImageView(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		imageView.setImageBitmap(bitmap);
		layout.addView(imageView);
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Blocking network read; returns null on a malformed URL, an I/O error or data that does not
	 * decode.
	 */
	public static Bitmap createBitmapFromURL(String source) {
		Bitmap bitmap = null;
		try {
			URLConnection con = new URL(source).openConnection();
			InputStream in = con.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap createBitmapFromByteArray(byte[] array) {
		return BitmapFactory.decodeByteArray(array, 0, array.length);
	}

	/**
	 * Uses the 640x480 limit by default.
	 */
	public static Bitmap createBitmapFromFilename(String source) {
		return createBitmapFromFilename(source, true);
	}

	public static BitmapFactory.Options obtainOptionsFromInputStream(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opt);
		return opt;
	}

	public static BitmapFactory.Options obtainBitmapOptionsFromResource(Resources res, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, opt);
		return opt;
	}

	public static BitmapFactory.Options obtainBitmapOptionsFromByteArray(byte[] array) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(array, 0, array.length, opt);
		return opt;
	}

	public static BitmapFactory.Options obtainBitmapOptionsFromStream(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, new Rect(), opt);
		return opt;
	}


	public static BitmapFactory.Options obtainBitmapOptionsFromFile(String source) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source, opt);
		return opt;

	}

	public static class Size {

		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Ceiling of each side's ratio, and the larger one wins: 2000x900 against 640x480 gives
	 * ceil(3.125)=4 and ceil(1.875)=2, so 4. BitmapFactory rounds values that are not powers of
	 * two down to one.
	 */
	public static int getPreferredSampleSize(Size lim, Size size) {
		int qx = (int) Math.ceil((double) size.width / lim.width);
		int qy = (int) Math.ceil((double) size.height / lim.height);
		return Math.max(qx, qy);
	}

	/**
	 * The bounds pass reads from is, so the second decode needs a stream that can be rewound to
	 * its start.
	 */
	public static Bitmap createBitmapFromInputStream(InputStream is, Size lim) {
		if (lim != null) {
			BitmapFactory.Options opt = obtainOptionsFromInputStream(is);
			System.out.print("outWidth ");
			System.out.print(opt.outWidth);
			System.out.print(" outHeight: ");
			System.out.println(opt.outHeight);
			if (opt.outWidth > lim.width || opt.outHeight > lim.height) {
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = getPreferredSampleSize(lim, new Size(opt.outWidth, opt.outHeight));
				return BitmapFactory.decodeStream(is, null, opt);
			}
		}
		return BitmapFactory.decodeStream(is);
	}


	public static Bitmap createBitmapFromResource(Resources res, int id, Size lim) {
		if (lim != null) {
			BitmapFactory.Options opt = obtainBitmapOptionsFromResource(res, id);
			if (opt.outWidth > lim.width || opt.outHeight > lim.height) {
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = getPreferredSampleSize(lim, new Size(opt.outWidth, opt.outHeight));
				return BitmapFactory.decodeResource(res, id, opt);
			}
		}
		return BitmapFactory.decodeResource(res, id);
	}


	/**
	 * A sampled second decode runs only when a side exceeds lim; a null lim, or an image within
	 * it, decodes at full size.
	 */
	public static Bitmap createBitmapFromFilename(String source, Size lim) {
		if (lim != null) {
			BitmapFactory.Options opt = obtainBitmapOptionsFromFile(source);
			if (opt.outWidth > lim.width || opt.outHeight > lim.height) {
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = getPreferredSampleSize(lim, new Size(opt.outWidth, opt.outHeight));
				return BitmapFactory.decodeFile(source, opt);
			}
		}
		return BitmapFactory.decodeFile(source);
	}


	/**
	 * The limit is checked side by side without rotation, so a 480x640 portrait exceeds it:
	 * ceil(480/640)=1 and ceil(640/480)=2, giving sample 2.
	 */
	public static Bitmap createBitmapFromFilename(String source, boolean limited) {
		return createBitmapFromFilename(source, (limited ? (new Size(640, 480)) : null));
	}

	/**
	 * Packed ARGB ints, row by row with stride width, so pixel (x,y) is at y*width+x.
	 */
	public static int[] getBitmapColors(Bitmap b) {

		int[] data = new int[b.getWidth() * b.getHeight()];

		b.getPixels(data, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return data;

	}

}
