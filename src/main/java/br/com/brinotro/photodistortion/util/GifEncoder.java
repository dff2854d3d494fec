package br.com.brinotro.photodistortion.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an animated GIF89a that loops forever: start, addFrame for each bitmap, then finish.
 * Each frame keeps its bitmap's size and gets its own 256-colour palette and LZW-compressed
 * pixels.
 */
public class GifEncoder {

	/** Frame delay in hundredths of a second. */
	private static final int DELAY = 20;

	private OutputStream out;
	/**
	 * The screen descriptor and loop extension go out once, sized from the first frame.
	 */
	private boolean firstFrame;

	public void start(OutputStream os) {
		out = os;
		firstFrame = true;
		try {
			// Write errors here and in the other public methods are printed, not passed to the
			// caller.
			out.write("GIF89a".getBytes("US-ASCII"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addFrame(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			if (firstFrame) {
				// Logical screen of the first frame's size, no global palette, then the
				// application extension that makes the animation loop forever.
				writeShort(w);
				writeShort(h);
				// A packed field of 0 means no global palette, followed by background index 0 and
				// aspect byte 0.
				out.write(new byte[] { 0, 0, 0 });
				out.write(new byte[] { 0x21, (byte) 0xff, 11 });
				out.write("NETSCAPE2.0".getBytes("US-ASCII"));
				// A 3-byte sub-block: id 1, loop count 0 (meaning forever), then the block
				// terminator.
				out.write(new byte[] { 3, 1, 0, 0, 0 });
				firstFrame = false;
			}
			// Graphic control extension: 4 data bytes, flags 0 (no transparency), then the delay.
			out.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
			writeShort(DELAY);
			// The extension terminator, then 0x2c opens the image descriptor for a frame placed at
			// (0, 0).
			out.write(new byte[] { 0, 0, 0x2c });
			writeShort(0);
			writeShort(0);
			writeShort(w);
			writeShort(h);
			// A local palette of 2^(7+1) = 256 entries.
			out.write(0x87);
			// quantize writes the palette itself, so it must run after the descriptor and before
			// the code size byte.
			byte[] indexed = quantize(pixels);
			// A minimum code size of 8 fits 256 indices and fixes clear at 256 and end at 257.
			out.write(8);
			writeLzw(indexed);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void finish() {
		try {
			// GIF trailer. The stream is flushed but not closed; the caller owns it.
			out.write(0x3b);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the 256-entry palette and returns each pixel's index into it. The used 15-bit colour
	 * cells are split by median cut: the box of cells with the widest channel is split at its
	 * median pixel, until there are 256 boxes or each holds one cell; a box's colour is the
	 * average of its pixels.
	 */
	private byte[] quantize(int[] pixels) throws IOException {
		int[] count = new int[32768];
		// Per-cell channel totals let each box colour average the real pixels, not the cell
		// corners. Long avoids overflow on large images.
		long[] sum = new long[32768 * 3];
		for (int p : pixels) {
			int cell = cell(p);
			count[cell]++;
			sum[cell * 3] += (p >> 16) & 0xff;
			sum[cell * 3 + 1] += (p >> 8) & 0xff;
			sum[cell * 3 + 2] += p & 0xff;
		}
		int[] cells = new int[32768];
		int used = 0;
		for (int c = 0; c < 32768; c++) {
			if (count[c] > 0) {
				cells[used++] = c;
			}
		}
		List<int[]> boxes = new ArrayList<int[]>();
		// A box is a half-open range [start, end) of the cells array.
		boxes.add(new int[] { 0, used });
		while (boxes.size() < 256) {
			// bestRange starts at 0, so only boxes spanning two or more values on some channel are
			// split. With none left, best stays -1 and the loop ends, leaving the rest of the
			// palette black.
			int best = -1, bestRange = 0, bestShift = 0;
			for (int b = 0; b < boxes.size(); b++) {
				// Shift 0 is blue, 5 is green and 10 is red, matching cell().
				for (int shift = 0; shift < 15; shift += 5) {
					int min = 31, max = 0;
					for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
						min = Math.min(min, (cells[i] >> shift) & 31);
						max = Math.max(max, (cells[i] >> shift) & 31);
					}
					if (max - min > bestRange) {
						bestRange = max - min;
						best = b;
						bestShift = shift;
					}
				}
			}
			if (best < 0) {
				break;
			}
			int[] box = boxes.get(best);
			// Sorts the box's cells by the chosen channel, kept above the cell's own 15 bits.
			long total = 0;
			for (int i = box[0]; i < box[1]; i++) {
				// Puts the channel value above the 15 cell bits as a sort key. The 0x7fff mask
				// gets the cell back.
				cells[i] |= ((cells[i] >> bestShift) & 31) << 15;
				total += count[cells[i] & 0x7fff];
			}
			Arrays.sort(cells, box[0], box[1]);
			int median = box[0];
			// Stops just past the cell where the running count reaches half the box's pixels. With
			// counts 1, 1, 6 it stops at 3, and the clamp below makes that 2.
			for (long half = 0; half * 2 < total; median++) {
				half += count[cells[median] & 0x7fff];
			}
			for (int i = box[0]; i < box[1]; i++) {
				cells[i] &= 0x7fff;
			}
			// A chosen box spans at least two cells, so the clamp leaves both halves non-empty.
			median = Math.max(box[0] + 1, Math.min(box[1] - 1, median));
			boxes.set(best, new int[] { box[0], median });
			boxes.add(new int[] { median, box[1] });
		}
		byte[] table = new byte[768];
		int[] index = new int[32768];
		for (int b = 0; b < boxes.size(); b++) {
			long n = 0;
			long[] channel = new long[3];
			for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
				n += count[cells[i]];
				for (int k = 0; k < 3; k++) {
					channel[k] += sum[cells[i] * 3 + k];
				}
				index[cells[i]] = b;
			}
			// The n check skips the lone empty box that an image with no pixels leaves, avoiding a
			// divide by zero.
			for (int k = 0; k < 3 && n > 0; k++) {
				table[b * 3 + k] = (byte) (channel[k] / n);
			}
		}
		out.write(table);
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			// Indices up to 255 wrap to negative bytes. writeLzw reads them back with & 0xff.
			indexed[i] = (byte) index[cell(pixels[i])];
		}
		return indexed;
	}

	private static int cell(int p) {
		// The top 5 bits of red, green and blue become bits 10-14, 5-9 and 0-4; alpha is dropped.
		// Opaque pure red gives 0x7c00.
		return ((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f);
	}

	// LZW state: codes grow from 9 bits up to 12; the table restarts with a clear code when full.
	private byte[] block = new byte[255];
	private int blockSize;
	private int bitBuffer;
	private int bitCount;

	private void writeLzw(byte[] indexed) throws IOException {
		final int clear = 256, end = 257;
		Map<Integer, Integer> codes = new HashMap<Integer, Integer>();
		int next = end + 1;
		int codeSize = 9;
		blockSize = 0;
		bitBuffer = 0;
		bitCount = 0;
		writeCode(clear, codeSize);
		int prefix = indexed[0] & 0xff;
		for (int i = 1; i < indexed.length; i++) {
			int k = indexed[i] & 0xff;
			// The key is the prefix code (below 4096) shifted above the 8-bit index, so it always
			// fits an int.
			Integer code = codes.get((prefix << 8) | k);
			if (code != null) {
				prefix = code;
				continue;
			}
			writeCode(prefix, codeSize);
			// Code 4095 is the last 12-bit code. At 4096 the table restarts with a clear code and
			// adds nothing.
			if (next == 4096) {
				writeCode(clear, codeSize);
				codes.clear();
				next = end + 1;
				codeSize = 9;
			} else {
				// Example: at 9 bits, adding entry 512 moves to 10 bits, so the codes that follow
				// are written 10 bits wide.
				if (next == (1 << codeSize)) {
					codeSize++;
				}
				codes.put((prefix << 8) | k, next++);
			}
			prefix = k;
		}
		writeCode(prefix, codeSize);
		// Repeats the width check for the one entry the final code would add, capped at 12 bits.
		if (next == (1 << codeSize) && codeSize < 12) {
			codeSize++;
		}
		writeCode(end, codeSize);
		// The last partial byte goes out with its unused high bits as zero.
		if (bitCount > 0) {
			writeByte(bitBuffer & 0xff);
		}
		if (blockSize > 0) {
			out.write(blockSize);
			out.write(block, 0, blockSize);
		}
		// A zero-length sub-block ends the frame's image data.
		out.write(0);
	}

	private void writeCode(int code, int size) throws IOException {
		// Codes are packed from the least significant bit, as GIF reads them. Under 8 leftover
		// bits plus at most 12 new ones fit in the int.
		bitBuffer |= code << bitCount;
		bitCount += size;
		while (bitCount >= 8) {
			writeByte(bitBuffer & 0xff);
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		block[blockSize++] = (byte) b;
		// Each full sub-block is written as a length byte of 255 followed by its data.
		if (blockSize == 255) {
			out.write(255);
			out.write(block, 0, 255);
			blockSize = 0;
		}
	}

	private void writeShort(int value) throws IOException {
		out.write(value & 0xff);
		// GIF stores 16-bit values low byte first: 600 is written as 0x58, 0x02.
		out.write((value >> 8) & 0xff);
	}
}
