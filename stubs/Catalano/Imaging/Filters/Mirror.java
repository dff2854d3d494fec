/*
 * Stand-in for Catalano.Imaging's Mirror filter (see FastBitmap): flips the image left to right
 * when horizontal is set, and top to bottom when vertical is set.
 */
package Catalano.Imaging.Filters;

import Catalano.Imaging.FastBitmap;

public class Mirror {

    private final boolean horizontal;
    private final boolean vertical;

    public Mirror(boolean horizontal, boolean vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public void applyInPlace(FastBitmap fastBitmap) {
        int w = fastBitmap.getWidth(), h = fastBitmap.getHeight();
        int[] data = fastBitmap.getData();
        int[] src = data.clone();
        for (int y = 0; y < h; y++) {
            int sy = vertical ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int sx = horizontal ? w - 1 - x : x;
                data[y * w + x] = src[sy * w + sx];
            }
        }
    }
}
