/*
 * Stand-in for Catalano.Imaging's Invert filter (see FastBitmap): each colour channel becomes
 * 255 minus itself; alpha stays.
 */
package Catalano.Imaging.Filters;

import Catalano.Imaging.FastBitmap;

public class Invert {

    public void applyInPlace(FastBitmap fastBitmap) {
        int[] data = fastBitmap.getData();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= 0x00ffffff;
        }
    }
}
