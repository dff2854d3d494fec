/*
 * Tab of filter buttons that act on a MainActivity taken from the starting intent. onCreate reads
 * that activity from the "activityMain" serializable extra and calls setPhotoOriginal before
 * inflating the layout. It then makes each of the five image buttons call setEfeito with its own
 * MainActivity constant. onResume calls setPhotoOriginal again and shows the view's source bitmap
 * on the imageOriginal button. Back is handled by starting Tab2Activity from the main package and
 * finishing this tab.
 */
package br.com.brinotro.photodistortion.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import br.com.brinotro.photodistortion.R;

public class Tab1Activity extends Activity{
	
	/**
	 * onCreate replaces whatever setMainActivity stored with the instance from the intent extra.
	 */
	protected MainActivity  mainActivity = null;
	protected ImageButton imageOriginal = null;
	
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry extras with "activityMain", or getExtras or the cast
		// fails here.
		this.mainActivity = (MainActivity) getIntent().getExtras().getSerializable("activityMain");
		// Runs before setContentView, so it does not depend on this tab's views.
		mainActivity.setPhotoOriginal();
		setContentView(R.layout.tabfilter);
		imageOriginal = (ImageButton) findViewById(R.id.imageOriginal);
		ImageButton imageSepia = (ImageButton) findViewById(R.id.imageSepia);
		ImageButton imageGrayScale = (ImageButton) findViewById(R.id.imageGrayScale);
		ImageButton imageInvert = (ImageButton) findViewById(R.id.imageInvert);
		ImageButton imageMirro = (ImageButton) findViewById(R.id.imageMirro);
		imageOriginal.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.setEfeito(MainActivity.ORIGINAL);
			}
		});
		imageSepia.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.setEfeito(MainActivity.SEPIA);
			}
		});
		imageGrayScale.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.setEfeito(MainActivity.GRAYSCALE);
			}
		});
		imageInvert.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.setEfeito(MainActivity.INVERT);
			}
		});
		imageMirro.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.setEfeito(MainActivity.MIRRO);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mainActivity.setPhotoOriginal();
		// imageOriginal is only set in onCreate, which always runs before onResume. The button
		// gets the view's own source Bitmap object, the same one the view distorts.
		imageOriginal.setImageBitmap(mainActivity.getPhotoDistortionView().getSourceBitmap());
	}
	
	/**
	 * Left empty so that no result is handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consumed = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The target is the Tab2Activity class in the main package, not the one beside
				// this class.
				Intent intent = new Intent(getApplicationContext(), br.com.brinotro.photodistortion.main.Tab2Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				        Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				consumed = true;
				break;
		}

		// Keys other than back fall to the default Activity handling.
		if (consumed == false) {
				consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;  
	}
	
}
