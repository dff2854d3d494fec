/*
 * Stand-in for the Catalano.Imaging library, which no registry here serves: a small working
 * replacement holding just what the app calls. It keeps its own ARGB copy of the pixels, so the
 * filters never change the bitmap it was made from.
 */
package Catalano.Imaging;

import android.graphics.Bitmap;

public class FastBitmap {

    private final int width;
    private final int height;
    private final int[] pixels;

    public FastBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Drops the alpha channel: every pixel becomes opaque RGB. */
    public void toRGB() {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] |= 0xff000000;
        }
    }

    /** A new mutable ARGB_8888 bitmap of the current pixels. */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixels as ARGB ints, row by row; filters change them in place. */
    public int[] getData() {
        return pixels;
    }
}
