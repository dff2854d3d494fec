/*
 * Draws a bitmap fitted and centred on a SurfaceView and warps its pixels while a finger is held
 * down. Surface callbacks start and stop a drawing thread. While touchDown is set and type is not
 * 2, each loop passes the current and previous image points to WarpDistortion.distort on the
 * colors array. It then writes the pixels back into the bitmap, gives a copy to CreateVideo, and
 * draws the bitmap into bounds. Touch handlers on the UI thread turn screen coordinates into image
 * coordinates through bounds. setImageBitmap must be called before init, because init passes the
 * colors it fills to the warp.
 */
package br.com.brinotro.photodistortion.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import br.com.brinotro.photodistortion.image.WarpDistortion;
import br.com.brinotro.photodistortion.util.CreateVideo;
import br.com.brinotro.photodistortion.util.ImageHelper;

public class PhotoDistortionView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
	/**
	 * Must be mutable, since the draw thread calls setPixels on it.
	 */
	private Bitmap sourceBitmap = null;
	private SurfaceHolder holder = null;
	private Thread thread = null;
	// Written by the UI thread and read by the draw thread.
	private volatile boolean running = false;
	private float scale = 1.0f;
	/**
	 * Rectangle in view coordinates that the bitmap is scaled into; getImagePoint also inverts it.
	 */
	private Rect bounds = new Rect(); 
	private WarpDistortion warpDistortion = new WarpDistortion();
	/**
	 * Pixel array that distort edits in place; setPixels reads it with a stride of the bitmap
	 * width.
	 */
	private int[] colors = null;
	private Point pt = new Point();
	/**
	 * Previous touch point in image coordinates; (-1, -1) after a touch down means there is none
	 * yet.
	 */
	private Point lpt = new Point();
	private boolean touchDown = false;
	/**
	 * Set during a distort step; onTouchDown ignores new touches while it is true.
	 */
	private boolean startDistort = false;
	// 2 means no distortion is applied while touching
	private int type = 2;
	private int radius = 150;
	private float amount = 1.0f;
	private Handler handler = null;
	
	public Bitmap getSourceBitmap() {
		return sourceBitmap;
	}

	public PhotoDistortionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		holder = getHolder();
		holder.addCallback(this);
		
		handler = new Handler();
	}

	public PhotoDistortionView(Context context) {
		this(context, null);
	}

	public void setImageBitmap(Bitmap bmp) {
		sourceBitmap = bmp;
		// Before layout, getWidth and getHeight are 0, which gives an empty bounds; surfaceChanged
		// recomputes it with the surface size.
		calculeParams(sourceBitmap.getWidth(), sourceBitmap.getHeight(), getWidth(), getHeight());
		colors = ImageHelper.getBitmapColors(sourceBitmap);
	}
	
	public void init() {
		warpDistortion.init(colors, sourceBitmap.getWidth(), sourceBitmap.getHeight());
	}
	
	public void destroy() {
		warpDistortion.free();
	}
	
	@Override
	public void run() {
		while(running) {
			try {
				if(sourceBitmap != null && holder.getSurface().isValid())
				{
					// The step repeats on every loop while the finger is down, even if it has not
					// moved, with the same pt and lpt.
					if (touchDown && (type != 2)){
						startDistort = true;
						warpDistortion.distort(colors, pt.x, pt.y, lpt.x, lpt.y, radius, amount, type);
						sourceBitmap.setPixels(colors, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
						// Each step passes a mutable copy to CreateVideo and then recycles it.
						Bitmap tmp = sourceBitmap.copy(sourceBitmap.getConfig(), true);
						CreateVideo.getInstancia().adicionaBitmap(tmp);
						tmp.recycle();
						System.gc();
						startDistort = false;
					}
					
					Canvas canvas = holder.lockCanvas();
					onSurfaceDraw(canvas);
					holder.unlockCanvasAndPost(canvas);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			catch(OutOfMemoryError e){
				System.gc();
				Log.i("out", "memory");
			} finally {
				// A step that failed must not leave later touches ignored.
				startDistort = false;
			}
		}
	}
	
	/**
	 * Scales so the longer side equals maxSize and the aspect ratio is kept. For 1600x1200 with
	 * maxSize 800, the ratio is 1.333, giving 800x600. A square image takes the else branch and
	 * becomes maxSize by maxSize.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
	    int width = image.getWidth();
	    int height = image.getHeight();

	    float bitmapRatio = (float)width / (float) height;
	    if (bitmapRatio > 1) {
	        width = maxSize;
	        height = (int) (width / bitmapRatio);
	    } else {
	        height = maxSize;
	        width = (int) (height * bitmapRatio);
	    }
	    return Bitmap.createScaledBitmap(image, width, height, true);
	}
	
	protected void onSurfaceDraw(Canvas canvas) {
		try {
			if (sourceBitmap != null) {
				// A null source rectangle draws the whole bitmap, stretched into bounds.
				canvas.drawBitmap(sourceBitmap, null, bounds, null);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (sourceBitmap != null) {
			calculeParams(sourceBitmap.getWidth(), sourceBitmap.getHeight(), width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// running is set before the thread starts, so its loop does not exit at once.
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// join waits for the current iteration, so no drawing reaches the surface after it is
		// destroyed.
		running = false;
		try {
			thread.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean result = false;

		// With no bitmap there is nothing to map to, so the event is left unconsumed.
		if (sourceBitmap == null) {
			return false; 
		}

		switch(action) {
		case MotionEvent.ACTION_DOWN:
			result = onTouchDown(event);
			break;
		case MotionEvent.ACTION_UP:
			result = onTouchUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			result = onTouchMove(event);
			break;
		default:
			// Other actions, such as cancel, get default handling and do not clear touchDown.
			result = super.onTouchEvent(event);
		}

		return result;
	}
	
	private boolean onTouchDown(MotionEvent event) {
		// While a step is running, the down event is consumed but pt and touchDown stay unchanged.
		if (!startDistort){
			Point pt = new Point((int)event.getX(), (int)event.getY());
			Point ipt = getImagePoint(pt);
			
			// The first step of a touch gets no previous point.
			lpt.set(-1, -1);
			this.pt.set(ipt.x, ipt.y);
			
			touchDown = true;
		}
		return true;
	}
	
	private boolean onTouchMove(MotionEvent event) {
		Point pt = new Point((int)event.getX(), (int)event.getY());
		Point ipt = getImagePoint(pt);
		
		// The old current point becomes the previous point before the new one is stored.
		lpt.set(this.pt.x, this.pt.y);
		this.pt.set(ipt.x, ipt.y);
		
		return true;
	}
	
	private boolean onTouchUp(MotionEvent event) {
		// Stops further distort steps; pt and lpt keep their last values.
		touchDown = false;
		return true;
	}

	public Point getImagePoint(int x, int y) {
		return getImagePoint(new Point(x, y));
	}
	
	/**
	 * Inverts the mapping of calculeParams, with no clamping, so touches in the margins give
	 * coordinates outside the image. Example: an 800x600 bitmap in a 1000x1000 view has bounds
	 * (0,125,1000,875). A touch at (500,500) gives dx 500 and dy 375, which maps to (400,300).
	 */
	public Point getImagePoint(Point pt) {
		float dx = pt.x - bounds.left;
		float dy = pt.y - bounds.top;
		float w = bounds.width();
		float h = bounds.height();
		float iw = sourceBitmap.getWidth();
		float ih = sourceBitmap.getHeight();
		
		float x = (dx / w) * iw;
		float y = (dy / h) * ih;
		
		return new Point(Math.round(x), Math.round(y));
	}
	
	public int getDistortionType() {
		return type;
	}
	
	public void setDistortionType(int type) {
		this.type = type;
	}
	
	/**
	 * Fits the image inside the view with one scale for both axes and centres it. For 800x600 in
	 * 1000x1000, sx is 1.25 and sy is 1.667, so scale is 1.25, w is 1000, h is 750, x is 0 and y
	 * is 125.
	 */
	private void calculeParams(int iw, int ih, int vw, int vh) {
		float sx = (float)vw / (float)iw;
		float sy = (float)vh / (float)ih;
		
		scale = Math.min(sx, sy);
		
		int w = (int)((float)iw * scale);
		int h = (int)((float)ih * scale);
		// Integer division gives any odd leftover pixel to the right or bottom margin.
		int x = (vw - w) / 2;
		int y = (vh - h) / 2;
		
		bounds.set(x, y, x + w, y + h);
		
	}
}
