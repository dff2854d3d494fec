/*
 * Runs MainActivity under Robolectric with native graphics, and starts every test from a reset
 * project and the photo file from TestSupport. Tests switch tabs through the TabHost and reach
 * each tab's Activity through the LocalActivityManager. They press its controls, then check the
 * PhotoDistortionView's source bitmap, the number of frame files in Photo/temp and the intents the
 * editor starts. Export runs until the next started activity appears; the tests poll for it before
 * reading the Gif, Photo and Video folders.
 */
package br.com.brinotro.photodistortion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.brinotro.photodistortion.main.GifViewActivity;
import br.com.brinotro.photodistortion.main.WebViewActivity;
import br.com.brinotro.photodistortion.ui.activities.MainActivity;
import br.com.brinotro.photodistortion.ui.activities.TabProject;
import br.com.brinotro.photodistortion.ui.custom.PhotoDistortionView;
import br.com.brinotro.photodistortion.util.CreateVideo;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.jcodec.common.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The editor with its real tabs, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	private MainActivity editor;
	private PhotoDistortionView view;

	@Before
	public void openEditor() throws Exception {
		// Resets the shared project first, as the home screen does before it opens the editor.
		CreateVideo.getInstancia().initProject();
		CreateVideo.getInstancia().clearList();
		String path = TestSupport.photo().getAbsolutePath();
		// setup() takes the editor through create, start and resume; the "path" extra makes the
		// photo the project's first frame.
		editor = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("path", path)).setup().get();
		view = editor.getPhotoDistortionView();
	}

	/**
	 * setCurrentTab makes the chosen tab current, so the manager's current Activity is that tab's;
	 * indexes 0, 1 and 2 are the distortion, filter and caption tabs.
	 */
	private Activity tab(int index) {
		editor.getTabHost().setCurrentTab(index);
		return editor.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void editorHasThreeTabs() {
		assertEquals(3, editor.getTabHost().getTabWidget().getTabCount());
		// The distortion tab is ui.activities.Tab2Activity, not the home screen of the same simple
		// name in main.
		assertEquals(br.com.brinotro.photodistortion.ui.activities.Tab2Activity.class, tab(0).getClass());
		assertEquals(br.com.brinotro.photodistortion.ui.activities.Tab1Activity.class, tab(1).getClass());
		assertEquals(br.com.brinotro.photodistortion.ui.activities.Tab3Activity.class, tab(2).getClass());
	}

	private int frames() {
		// Each filter click and each finished stroke adds one file here.
		return TestSupport.files("Photo/temp").length;
	}

	/** Clicks, then moves the clock on, so that the next frame gets a file name of its own. */
	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		SystemClock.sleep(1);
	}

	private void touch(int action) {
		// A single-pointer event at the view's centre, with down and event times of zero.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** Holds a finger on the photo's centre until the drawing thread has added a frame. */
	private void stroke() throws Exception {
		int before = frames();
		// The holder callbacks are called by hand so the view runs with a surface of its laid-out
		// size; surfaceDestroyed ends it before the next stroke.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		touch(MotionEvent.ACTION_DOWN);
		// The finger stays down while await polls for a new frame file.
		TestSupport.await(() -> frames() > before);
		touch(MotionEvent.ACTION_UP);
		view.surfaceDestroyed(view.getHolder());
		assertTrue(frames() > before);
	}

	@Test
	public void touchGrowsAndUndoRestores() throws Exception {
		Activity distortion = tab(0);
		// The radio buttons set type 1 for shrink, 0 for grow and 3 for undo, the same codes
		// WarpDistortion takes.
		click(distortion, R.id.radio_shrink);
		assertEquals(1, view.getDistortionType());
		click(distortion, R.id.radio_grow);
		assertEquals(0, view.getDistortionType());
		// A frozen copy of the pixels before any stroke, for both comparisons below.
		Bitmap original = view.getSourceBitmap().copy(Bitmap.Config.ARGB_8888, false);
		stroke();
		assertTrue(!original.sameAs(view.getSourceBitmap()));
		click(distortion, R.id.radio_undo);
		assertEquals(3, view.getDistortionType());
		// An undo stroke at the same centre must put back every changed pixel, so the whole bitmap
		// equals the copy again.
		stroke();
		assertTrue(original.sameAs(view.getSourceBitmap()));
	}

	@Test
	public void filtersEachAddAFrame() {
		Activity filter = tab(1);
		int before = frames();
		// Pixel (10, 10) of the photo is red, (255, 0, 0); inverting each channel gives (0, 255,
		// 255), which is cyan.
		click(filter, R.id.imageInvert);
		TestSupport.assertColor(Color.CYAN, view.getSourceBitmap().getPixel(10, 10));
		click(filter, R.id.imageOriginal);
		TestSupport.assertColor(Color.RED, view.getSourceBitmap().getPixel(10, 10));
		click(filter, R.id.imageMirro);
		TestSupport.assertColor(Color.WHITE, view.getSourceBitmap().getPixel(10, 10));
		click(filter, R.id.imageOriginal);
		click(filter, R.id.imageGrayScale);
		int grey = view.getSourceBitmap().getPixel(10, 10);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
		click(filter, R.id.imageSepia);
		int sepia = view.getSourceBitmap().getPixel(10, 10);
		assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
		// Six clicks, invert, original, mirror, original, greyscale and sepia, each add a frame.
		assertEquals(before + 6, frames());
	}

	@Test
	public void rotateTurnsPhotoClockwise() {
		click(editor, R.id.buttonRotate);
		Bitmap rotated = view.getSourceBitmap();
		// A clockwise turn carries the top-left corner, red in the photo, to the top-right, and
		// the bottom-left corner to the top-left.
		assertEquals(600, rotated.getWidth());
		assertEquals(710, rotated.getHeight());
		TestSupport.assertColor(Color.BLUE, rotated.getPixel(10, 10));
		TestSupport.assertColor(Color.RED, rotated.getPixel(590, 10));
	}

	@Test
	public void captionTabSetsTextAndPlace() {
		Activity caption = tab(2);
		((EditText) caption.findViewById(R.id.editTextCaption)).setText("Hello");
		// Both caption views take the text, whichever position is chosen.
		assertEquals("Hello", editor.getTextViewTop().getText().toString());
		assertEquals("Hello", editor.getTextViewDown().getText().toString());
		click(caption, R.id.radio_bottom);
		assertEquals(View.INVISIBLE, editor.getTextViewTop().getVisibility());
		assertEquals(View.VISIBLE, editor.getTextViewDown().getVisibility());
		click(caption, R.id.radio_top);
		assertEquals(View.VISIBLE, editor.getTextViewTop().getVisibility());
		assertEquals(View.INVISIBLE, editor.getTextViewDown().getVisibility());
	}

	@Test
	public void backInEditorAndTabsGoesHome() {
		// Each of the three tabs, then the editor itself, must start the home screen and finish;
		// getNextStartedActivity consumes each intent, so every pass reads its own.
		for (Activity activity : new Activity[] { tab(0), tab(1), tab(2), editor }) {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(br.com.brinotro.photodistortion.main.Tab2Activity.class.getName(), home.getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	private Intent export() throws Exception {
		// Export finishes on another thread; peek waits without consuming the intent, which
		// getNextStartedActivity then takes.
		click(editor, R.id.buttonVideo);
		TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(editor.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void exportWritesGifPhotosAndMp4ThenShowsMp4() throws Exception {
		click(tab(1), R.id.imageInvert);
		Intent result = export();
		// With the MP4 box left as the editor opens it, the result is the video in a WebView.
		assertEquals(WebViewActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(TestSupport.files("Video")[0].getPath(), result.getStringExtra("path"));
		assertEquals(2, TestSupport.files("Photo").length);
		// Seven intro frames, then the two frames of the project.
		ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
		gif.setInput(ImageIO.createImageInputStream(TestSupport.files("Gif")[0]));
		assertEquals(9, gif.getNumImages(true));
		// The first frame once, then both frames again with the caption.
		MP4Demuxer mp4 = new MP4Demuxer(NIOUtils.readableFileChannel(TestSupport.files("Video")[0]));
		assertEquals(3, mp4.getVideoTrack().getFrameCount());
	}

	@Test
	public void exportWithNoFramesFinishes() throws Exception {
		// Emptying the project after the editor has loaded leaves export no frames; it must still
		// finish the editor and start an activity, but write no GIF.
		CreateVideo.getInstancia().initProject();
		export();
		assertEquals(0, TestSupport.files("Gif").length);
	}

	@Test
	public void exportOfGifAloneShowsGif() throws Exception {
		// Unticking the MP4 box leaves only the GIF, which opens in GifViewActivity.
		click(editor, R.id.checkBoxMp4);
		Intent result = export();
		assertEquals(GifViewActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(TestSupport.files("Gif")[0].getPath(), result.getStringExtra("path"));
		assertEquals(0, TestSupport.files("Video").length);
	}

	@Test
	public void projectScreenShowsFramesAndBackResumesEditor() throws Exception {
		// The invert click makes a second frame, so the project screen lists two.
		click(tab(1), R.id.imageInvert);
		click(editor, R.id.buttonProject);
		assertTrue(editor.isFinishing());
		Intent intent = shadowOf((Activity) editor).getNextStartedActivity();
		TabProject project = Robolectric.buildActivity(TabProject.class, intent).setup().get();
		assertEquals(2, ((ViewGroup) project.findViewById(R.id.layoutFrames)).getChildCount());
		project.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		intent = shadowOf(project).getNextStartedActivity();
		// Back sends no path, so the editor resumes from the last frame, the inverted one, whose
		// corner is cyan.
		assertNull(intent.getStringExtra("path"));
		MainActivity resumed = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestSupport.assertColor(Color.CYAN, resumed.getPhotoDistortionView().getSourceBitmap().getPixel(10, 10));
	}

	@Test
	public void resumingWithNoFramesGoesHome() {
		// With no frames and no path, the resumed editor has nothing to load and sends the user
		// home.
		CreateVideo.getInstancia().initProject();
		Intent intent = new Intent().putExtra("janela", "TabProject");
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(br.com.brinotro.photodistortion.main.Tab2Activity.class.getName(), home.getComponent().getClassName());
	}
}
