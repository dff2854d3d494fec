/*
 * Drives activities under Robolectric. Both viewers must load the path extra as a file URL. The
 * photo screen must start a gallery pick, load only a pick that resolves to a file, and switch
 * distortion type with its toggle buttons. The settings screen must show the type it was given and
 * return the choice.
 */
package br.com.brinotro.photodistortion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import br.com.brinotro.photodistortion.main.GifViewActivity;
import br.com.brinotro.photodistortion.main.WebViewActivity;
import br.com.brinotro.photodistortion.ui.activities.PhotoDistortionActivity;
import br.com.brinotro.photodistortion.ui.activities.PhotoSettingsActivity;
import br.com.brinotro.photodistortion.ui.custom.PhotoDistortionView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The result viewers and the two screens of their own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	@Test
	public void viewersLoadTheFileAtPath() {
		// Both viewers are checked by one loop, since each is expected to load the path into
		// R.id.webView.
		for (Class<? extends Activity> viewer : new Class[] { WebViewActivity.class, GifViewActivity.class }) {
			Activity activity = Robolectric.buildActivity(viewer, new Intent().putExtra("path", "/sdcard/a.gif")).setup().get();
			WebView webView = (WebView) activity.findViewById(R.id.webView);
			assertEquals("file:///sdcard/a.gif", shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void photoDistortionPicksPhotoAndTogglesType() throws Exception {
		Robolectric.setupContentProvider(TestSupport.Gallery.class, "gallery");
		File photo = TestSupport.photo();
		Activity activity = Robolectric.setupActivity(PhotoDistortionActivity.class);
		ShadowActivity shadow = shadowOf(activity);
		// The screen starts its pick during setup, so it is read back from the shadow before any
		// click.
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		PhotoDistortionView view = (PhotoDistortionView) activity.findViewById(R.id.photodistortion_view);
		// A pick whose provider gives no file path loads nothing.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery")));
		assertNull(view.getSourceBitmap());
		shadow.receiveResult(pick, Activity.RESULT_OK, TestSupport.picked(photo));

		// The picked 800x600 photo keeps its full width in the view.
		assertEquals(800, view.getSourceBitmap().getWidth());
		ToggleButton grow = (ToggleButton) activity.findViewById(R.id.grow_button);
		ToggleButton shrink = (ToggleButton) activity.findViewById(R.id.shrink_button);
		shrink.performClick();
		// Shrink is type 1, remove is 3 and grow is 0. Checking a toggle is expected to uncheck
		// the other.
		assertEquals(1, view.getDistortionType());
		assertTrue(shrink.isChecked() && !grow.isChecked());
		activity.findViewById(R.id.remove_button).performClick();
		assertEquals(3, view.getDistortionType());
		grow.performClick();
		assertEquals(0, view.getDistortionType());
	}

	@Test
	public void photoSettingsShowsTypeAndReturnsChoice() {
		Intent intent = new Intent().putExtra(PhotoSettingsActivity.EXTRA_DISTORTION_TYPE, 1);
		Activity activity = Robolectric.buildActivity(PhotoSettingsActivity.class, intent).setup().get();
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.distortion_type);
		// Type 1 from the extra selects the shrink radio button.
		assertEquals(R.id.shrink, group.getCheckedRadioButtonId());
		// A result intent holding the given type exists before any click.
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(PhotoSettingsActivity.EXTRA_DISTORTION_TYPE, -1));
		activity.findViewById(R.id.remove).performClick();
		// A click on remove sets the result code and changes the returned type to 3.
		assertEquals(PhotoSettingsActivity.RESULT_PHOTO_SETTINGS, shadowOf(activity).getResultCode());
		assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra(PhotoSettingsActivity.EXTRA_DISTORTION_TYPE, -1));
	}
}
