/*
 * Checks, under Robolectric with native graphics, the video export, ImageHelper's decoding,
 * saving, cutting and colour conversion, the warp distortion, the GIF encoder and text drawing.
 * Each test builds its own input, from the shared 800x600 test photo or from bitmaps and pixel
 * arrays made in place. Results are judged by file counts, sizes, dark-pixel counts, or by
 * decoding the output back and comparing pixels.
 */
package br.com.brinotro.photodistortion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import br.com.brinotro.photodistortion.image.WarpDistortion;
import br.com.brinotro.photodistortion.util.CreateVideo;
import br.com.brinotro.photodistortion.util.GifEncoder;
import br.com.brinotro.photodistortion.util.ImageHelper;
import br.com.brinotro.photodistortion.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.jcodec.common.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The frame video, ImageHelper's image calls, and the image logic the editor and the export rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

	@Test
	public void saveVideoWritesMp4AndLastFrame() throws Exception {
		// initProject runs before clearList, and clearList runs before the bitmap is added, so the
		// saved video holds only the one test photo.
		CreateVideo video = CreateVideo.getInstancia();
		video.initProject();
		video.clearList();
		video.adicionaBitmap(BitmapFactory.decodeFile(TestSupport.photo().getPath()));
		video.saveVideo();
		// Expects exactly one file in Photodistortion/Photo once saveVideo returns.
		assertEquals(1, TestSupport.files("Photo").length);
		// Opens the first file in name order under Photodistortion/Video.
		MP4Demuxer mp4 = new MP4Demuxer(NIOUtils.readableFileChannel(TestSupport.files("Video")[0]));
		// The combined first and last frame four times, then the one frame three times.
		assertEquals(7, mp4.getVideoTrack().getFrameCount());
	}

	@Test
	public void imageHelperDecodesBoundedSavesAndCuts() throws Exception {
		String photo = TestSupport.photo().getPath();
		// An 800x600 photo under a 640x480 bound is expected to come back 400 wide, half its
		// width. A bound the photo already fits leaves it at 800.
		Bitmap bounded = ImageHelper.createBitmapFromFilename(photo, new ImageHelper.Size(640, 480));
		assertEquals(400, bounded.getWidth());
		assertEquals(800, ImageHelper.createBitmapFromFilename(photo, new ImageHelper.Size(800, 600)).getWidth());

		File dir = Environment.getExternalStorageDirectory();
		ImageHelper.saveSeq(bounded, dir + "/");
		File rotated = new File(dir, "rotated.jpg");
		// saveJpg gets the raw file bytes and writes a JPEG that decodes 600 wide, so the 800x600
		// input comes back with its sides swapped.
		ImageHelper.saveJpg(Files.readAllBytes(new File(photo).toPath()), 80, rotated);
		assertEquals(600, BitmapFactory.decodeFile(rotated.getPath()).getWidth());
		// The three JPEGs are photo.jpg from TestSupport.photo, the one from saveSeq and
		// rotated.jpg.
		assertEquals(3, dir.listFiles((d, name) -> name.endsWith(".jpg")).length);

		Bitmap big = Bitmap.createBitmap(800, 900, Bitmap.Config.ARGB_8888);
		// A negative origin and a height past the edge are clamped: the 300-wide cut keeps the
		// full 900 rows. The source is recycled afterwards, so big must not be drawn after cut.
		Bitmap cut = ImageHelper.cut(big, -10, -10, 300, 1000);
		assertEquals(300, cut.getWidth());
		assertEquals(900, cut.getHeight());
		assertTrue(big.isRecycled());
	}

	@Test
	public void nv21AndGreyScaleConvertColours() {
		// Two columns: black luma left, white right, with neutral chroma; each row comes out mirrored.
		byte[] nv21 = { 16, (byte) 235, 16, (byte) 235, (byte) 128, (byte) 128 };
		// Six bytes hold four luma values and one chroma pair, the 2*2*3/2 an NV21 frame of this
		// size needs.
		Bitmap rgb = ImageHelper.convertNV21toRGB(nv21, 2, 2);
		TestSupport.assertColor(Color.WHITE, rgb.getPixel(0, 1));
		TestSupport.assertColor(Color.BLACK, rgb.getPixel(1, 1));
		try {
			// The test expects a NullPointerException when the data is shorter than the frame.
			ImageHelper.convertNV21toRGB(new byte[0], 2, 2);
			throw new AssertionError("empty data was accepted");
		} catch (NullPointerException expected) {
		}
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		int grey = ImageHelper.toGrayScale(red).getPixel(2, 2);
		// Grey means all three channels are equal. The exact level is not checked.
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
	}

	/** A 100x100 white square with a black disc of radius 10 at its centre. */
	private static int[] spot() {
		int[] colors = new int[100 * 100];
		for (int i = 0; i < colors.length; i++) {
			// i % 100 is the column and i / 100 the row. For example, i = 5050 is (50,50), which
			// lies inside the disc and is black.
			int dx = i % 100 - 50, dy = i / 100 - 50;
			colors[i] = dx * dx + dy * dy < 100 ? Color.BLACK : Color.WHITE;
		}
		return colors;
	}

	private static int dark(int[] colors) {
		int n = 0;
		for (int c : colors) {
			// Only the lowest byte is tested, which is enough to split black from white and to
			// sort the warp's blended pixels by a threshold.
			n += (c & 0xff) < 128 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void warpGrowsShrinksAndRestoresWithinRadius() {
		WarpDistortion warp = new WarpDistortion();
		int[] original = spot();
		warp.init(original, 100, 100);
		int[] grown = spot();
		// The value 40 is the radius the check below uses. Type 0 is expected to grow the dark
		// disc and type 1, with the other point set, to shrink it.
		warp.distort(grown, 50, 50, -1, -1, 40, 1.0f, 0);
		assertTrue(dark(grown) > dark(original));
		int[] shrunk = spot();
		warp.distort(shrunk, 50, 50, 48, 48, 40, 1.0f, 1);
		assertTrue(dark(shrunk) < dark(original));
		// Only pixels within the radius change.
		for (int i = 0; i < grown.length; i++) {
			int dx = i % 100 - 50, dy = i / 100 - 50;
			if (dx * dx + dy * dy >= 40 * 40) {
				assertEquals(original[i], grown[i]);
			}
		}
		// Types 3 and 2 are each expected to bring the area back exactly to the pixels given to
		// init.
		warp.distort(grown, 50, 50, -1, -1, 40, 1.0f, 3);
		assertArrayEquals(original, grown);
		warp.distort(grown, 50, 50, -1, -1, 40, 1.0f, 2);
		assertArrayEquals(original, grown);
	}

	@Test
	public void warpOutsideOrPastTheEdgesIsHarmless() {
		WarpDistortion warp = new WarpDistortion();
		int[] colors = spot();
		warp.init(colors, 100, 100);
		// A centre far outside the image, with a 150 radius that cannot reach it, must leave every
		// pixel as it was.
		warp.distort(colors, -500, 700, -1, -1, 150, 1.0f, 0);
		assertArrayEquals(spot(), colors);
		// Centres at corners, with a radius past the edges, must not throw. Nothing else is
		// asserted.
		warp.distort(colors, 0, 99, -1, -1, 150, 1.0f, 1);
		warp.distort(colors, 99, 0, -1, -1, 150, 1.0f, 3);
	}

	@Test
	public void gifEncoderWritesEveryFrameReadableBack() throws Exception {
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// Noise over 64 colours fills the LZW table several times; each colour has a cell of its own.
		Random random = new Random(1);
		Bitmap noise = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 300; x++) {
				int i = random.nextInt(64);
				// Each channel is 0, 80, 160 or 240, chosen by a separate base-4 digit of i, which
				// gives 64 distinct colours.
				noise.setPixel(x, y, Color.rgb(i % 4 * 80, i / 4 % 4 * 80, i / 16 * 80));
			}
		}
		// A gradient of 1024 cells, more than a palette holds.
		Bitmap gradient = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 256; x++) {
				gradient.setPixel(x, y, Color.rgb(x, y * 4, 128));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder encoder = new GifEncoder();
		encoder.start(out);
		for (Bitmap frame : new Bitmap[] { red, noise, gradient }) {
			encoder.addFrame(frame);
		}
		// finish ends the stream after the last frame, so the reader below sees complete data.
		encoder.finish();

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
		// getNumImages(true) scans the whole stream to count its frames.
		assertEquals(3, reader.getNumImages(true));
		BufferedImage first = reader.read(0);
		assertEquals(40, first.getWidth());
		// getRGB always reports alpha, so the mask keeps only the colour.
		assertEquals(0xff0000, first.getRGB(5, 5) & 0xffffff);
		BufferedImage second = reader.read(1);
		assertEquals(300, second.getWidth());
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 300; x++) {
				// The 64 colours fit a palette, so every noise pixel must come back exactly.
				assertEquals(noise.getPixel(x, y), second.getRGB(x, y));
			}
		}
		BufferedImage third = reader.read(2);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 256; x++) {
				int c = third.getRGB(x, y);
				// The gradient has more colours than a palette holds, so red and green may each
				// differ by up to 24.
				assertTrue(Math.abs((c >> 16 & 0xff) - x) <= 24 && Math.abs((c >> 8 & 0xff) - y * 4) <= 24);
			}
		}
	}

	@Test
	public void drawTextToBitmapPutsTextAtTopOrBottom() {
		Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		for (boolean top : new boolean[] { true, false }) {
			// The same white bitmap feeds both calls.
			Bitmap drawn = Util.drawTextToBitmap(RuntimeEnvironment.getApplication(), white, "Hello", 11, top, 255, 0, 0);
			int upper = 0, lower = 0;
			for (int y = 0; y < 200; y++) {
				for (int x = 0; x < 200; x++) {
					if (drawn.getPixel(x, y) != Color.WHITE) {
						// Row 100 splits the 200-row image into halves.
						if (y < 100) upper++; else lower++;
					}
				}
			}
			assertTrue(top ? upper > 0 && lower == 0 : lower > 0 && upper == 0);
		}
		// If the first call had drawn on white itself, the second pass would find text in the
		// upper half. This point checks that the source stays white.
		assertEquals(Color.WHITE, white.getPixel(100, 10));
	}
}
