/*
 * Stand-in for Catalano.Imaging's Grayscale filter (see FastBitmap): each pixel becomes its
 * luminance (0.299 R + 0.587 G + 0.114 B) in all three channels.
 */
package Catalano.Imaging.Filters;

import Catalano.Imaging.FastBitmap;

public class Grayscale {

    public void applyInPlace(FastBitmap fastBitmap) {
        int[] data = fastBitmap.getData();
        for (int i = 0; i < data.length; i++) {
            int r = (data[i] >> 16) & 0xff, g = (data[i] >> 8) & 0xff, b = data[i] & 0xff;
            int l = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            data[i] = (data[i] & 0xff000000) | (l << 16) | (l << 8) | l;
        }
    }
}
