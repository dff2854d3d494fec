/*
 * Checks the home screen with Robolectric's ShadowActivity: a gallery click records the pick
 * intent, receiveResult hands back a result, and the next started intent shows whether the editor
 * opened. A provider registered under "gallery" answers the path query. The success case then
 * builds MainActivity from the editor intent to check the first frame on disk.
 */
package br.com.brinotro.photodistortion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import br.com.brinotro.photodistortion.main.Tab2Activity;
import br.com.brinotro.photodistortion.ui.activities.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The launcher opens the editor with a picked photo; this also starts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Test
	public void pickedPhotoStartsNewProjectInEditor() throws Exception {
		// Registers TestSupport.Gallery under the authority "gallery", which answers the query for
		// the picked photo.
		Robolectric.setupContentProvider(TestSupport.Gallery.class, "gallery");
		File photo = TestSupport.photo();
		// A leftover frame beside the photo's folder; starting a new project must remove it.
		File stale = new File(photo.getParentFile(), "Photodistortion/Photo/temp/1.jpg");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		Activity home = Robolectric.setupActivity(Tab2Activity.class);
		home.findViewById(R.id.buttonGallery).performClick();

		ShadowActivity shadow = shadowOf(home);
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The data that TestSupport.picked builds carries a URI that the Gallery provider resolves
		// to the photo's path.
		shadow.receiveResult(pick, Activity.RESULT_OK, TestSupport.picked(photo));

		Intent editor = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(photo.getAbsolutePath(), editor.getStringExtra("path"));
		assertTrue(!stale.exists());

		// The editor loads the photo as the project's first frame, a 600x710 JPEG.
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
		File[] frames = TestSupport.files("Photo/temp");
		// Only the picked photo is a frame; the stale file is gone.
		assertEquals(1, frames.length);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads the file's size without decoding its pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(frames[0].getPath(), options);
		assertEquals(600, options.outWidth);
		assertEquals(710, options.outHeight);
		Bitmap shown = opened.getPhotoDistortionView().getSourceBitmap();
		assertEquals(710, shown.getHeight());
		TestSupport.assertColor(Color.RED, shown.getPixel(10, 10));
	}

	@Test
	public void cancelledPickStaysHome() {
		Activity home = Robolectric.setupActivity(Tab2Activity.class);
		home.findViewById(R.id.buttonGallery).performClick();
		ShadowActivity shadow = shadowOf(home);
		// The result code fails first, so the null data is never read.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());
		// So does a pick that no provider answers.
		home.findViewById(R.id.buttonGallery).performClick();
		// No provider serves this authority, so the query gives no cursor and the editor does not
		// start.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
		assertNull(shadow.getNextStartedActivity());
		assertTrue(!home.isFinishing());
	}
}
