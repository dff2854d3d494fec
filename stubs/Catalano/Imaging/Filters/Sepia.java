/*
 * Stand-in for Catalano.Imaging's Sepia filter (see FastBitmap): the usual sepia tone matrix.
 */
package Catalano.Imaging.Filters;

import Catalano.Imaging.FastBitmap;

public class Sepia {

    public void applyInPlace(FastBitmap fastBitmap) {
        int[] data = fastBitmap.getData();
        for (int i = 0; i < data.length; i++) {
            int r = (data[i] >> 16) & 0xff, g = (data[i] >> 8) & 0xff, b = data[i] & 0xff;
            int nr = Math.min(255, (int) (0.393 * r + 0.769 * g + 0.189 * b));
            int ng = Math.min(255, (int) (0.349 * r + 0.686 * g + 0.168 * b));
            int nb = Math.min(255, (int) (0.272 * r + 0.534 * g + 0.131 * b));
            data[i] = (data[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
    }
}
