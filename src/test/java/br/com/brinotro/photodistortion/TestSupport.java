package br.com.brinotro.photodistortion;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewGroup;

/** Test shadows, a test gallery and photo files shared by the tests. */
public class TestSupport {

	// Robolectric's own TabHost, TabSpec, TabActivity and ActivityGroup shadows never start the
	// tab activities; these empty ones let the real framework code run.
	@Implements(TabHost.class)
	public static class TabHostS extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecS {}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupS extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class TabActivityS extends ActivityGroupS {}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SdkSandboxAuthorityS {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** A surface holder with a valid surface and a canvas on a bitmap. */
	@Implements(SurfaceView.class)
	public static class TestSurface extends ShadowSurfaceView {
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas() {
				// Every lock gets a new 100x100 bitmap whatever the view's size, so what is drawn
				// is never kept.
				return new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * The host's gallery: answers the DATA column with the path the uri carries; a uri with no path
	 * gets an answer without that column.
	 */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// For an empty path the column is named _id, so a lookup of DATA finds nothing. The
			// row still holds the path.
			MatrixCursor cursor = new MatrixCursor(new String[] { uri.getPath().isEmpty() ? "_id" : MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The gallery's answer to a pick of file. */
	public static Intent picked(File file) {
		// The uri path is the file's absolute path, which Gallery hands back as DATA.
		return new Intent().setData(Uri.parse("content://gallery" + file.getAbsolutePath()));
	}

	/** An 800x600 JPEG: red top left quarter, green top right, blue bottom left, white the rest. */
	public static File photo() throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 800; x++) {
				bitmap.setPixel(x, y, y < 300 ? (x < 400 ? Color.RED : Color.GREEN) : (x < 400 ? Color.BLUE : Color.WHITE));
			}
		}
		// Each call rewrites the same photo.jpg.
		File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// At quality 95 the colours come back only near their values, which is why assertColor
		// allows a margin.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/**
	 * Waits up to a minute for done, running the main looper. Robolectric's clock, which names the
	 * saved files, moves on with real time, so that files saved apart keep apart.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 60000 steps of 1 ms is about a minute. On timeout it returns without failing, so callers
		// must assert afterwards.
		for (int i = 0; i < 60000 && !done.getAsBoolean(); i++) {
			Thread.sleep(1);
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			ShadowLooper.idleMainLooper();
		}
	}

	/** Asserts that each channel of actual is within 48 of expected's, as JPEG leaves it. */
	public static void assertColor(int expected, int actual) {
		// Shifts 0, 8 and 16 check blue, green and red. Alpha is not compared.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 48) {
				throw new AssertionError(String.format("expected %06x, was %06x", expected & 0xffffff, actual & 0xffffff));
			}
		}
	}

	/** The files in a folder under Photodistortion/, in name order. */
	public static File[] files(String folder) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "Photodistortion/" + folder).listFiles(File::isFile);
		// A folder that does not exist gives null, which is turned into no files.
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}
}
