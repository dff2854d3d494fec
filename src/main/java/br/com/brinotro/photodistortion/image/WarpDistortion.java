package br.com.brinotro.photodistortion.image;

/**
 * Warps an ARGB pixel array around a touch point. init keeps a copy of the photo, which undo
 * brings back. Types: 0 grows (magnifies the spot), 1 shrinks (pinches the surroundings in),
 * 3 restores the kept pixels; any other type changes nothing.
 */
public class WarpDistortion {

	/** How much one step moves the pixels at the centre, for amount 1. */
	private static final float STRENGTH = 0.3f;

	private int[] original = null;
	private int width;
	private int height;

	public void init(int[] colors, int width, int height) {
		this.original = colors.clone();
		this.width = width;
		this.height = height;
	}

	public void free() {
		original = null;
	}

	/**
	 * Changes colors within radius of (x, y); points and radii that reach past the image are
	 * clipped to it. lastX and lastY are -1 on a touch's first step.
	 */
	public void distort(int[] colors, int x, int y, int lastX, int lastY, int radius, float amount, int type) {
		if (type != 0 && type != 1 && type != 3) {
			return;
		}
		// Types 0 and 1 read from a copy, so pixels already moved in this step never feed later
		// samples. Type 3 reads the pixels kept by init.
		int[] source = type == 3 ? original : colors.clone();
		// Negative k for grow makes s below 1, so each pixel samples nearer the centre and the
		// spot is magnified. At amount 1 the centre gets s = 0.7 for grow and 1.3 for shrink.
		float k = type == 0 ? -STRENGTH * amount : STRENGTH * amount;
		// The square around the point is clipped to the image, so a touch near an edge touches
		// only pixels that exist.
		for (int py = Math.max(0, y - radius); py <= Math.min(height - 1, y + radius); py++) {
			for (int px = Math.max(0, x - radius); px <= Math.min(width - 1, x + radius); px++) {
				float dx = px - x, dy = py - y;
				// r is the distance as a fraction of radius. Pixels at or beyond the radius are
				// left alone, so the change stays inside a disc.
				float r = (float) Math.sqrt(dx * dx + dy * dy) / radius;
				if (r >= 1) {
					continue;
				}
				if (type == 3) {
					colors[py * width + px] = source[py * width + px];
				} else {
					// Samples nearer the centre to grow, farther out to shrink; the edge of
					// the circle stays in place.
					float s = 1 + k * (1 - r) * (1 - r);
					// Example for grow at amount 1 and r = 0.5: s = 1 - 0.3 * 0.25 = 0.925.
					colors[py * width + px] = sample(source, x + dx * s, y + dy * s);
				}
			}
		}
	}

	/** Bilinear sample of the pixels at (fx, fy), clamped to the image. */
	private int sample(int[] source, float fx, float fy) {
		// Clamping first keeps x0, x1, y0 and y1 inside the array even when s pushes the sample
		// point off the image.
		fx = Math.max(0, Math.min(width - 1, fx));
		fy = Math.max(0, Math.min(height - 1, fy));
		int x0 = (int) fx, y0 = (int) fy;
		int x1 = Math.min(width - 1, x0 + 1), y1 = Math.min(height - 1, y0 + 1);
		float ax = fx - x0, ay = fy - y0;
		int c00 = source[y0 * width + x0], c10 = source[y0 * width + x1];
		int c01 = source[y1 * width + x0], c11 = source[y1 * width + x1];
		int result = 0;
		// All four 8-bit channels, alpha included, are blended on their own. The unsigned shift
		// keeps the alpha byte from sign-extending.
		for (int shift = 0; shift < 32; shift += 8) {
			float top = ((c00 >>> shift) & 0xff) * (1 - ax) + ((c10 >>> shift) & 0xff) * ax;
			float bottom = ((c01 >>> shift) & 0xff) * (1 - ax) + ((c11 >>> shift) & 0xff) * ax;
			// Example: with ax = 0.25 and channel values 0 and 200, top is 50. A rounded value is
			// never above 255, so OR-ing it in never spills into the next channel.
			result |= Math.round(top * (1 - ay) + bottom * ay) << shift;
		}
		return result;
	}
}
