package br.com.brinotro.photodistortion.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.brinotro.photodistortion.R;
import br.com.brinotro.photodistortion.main.ImageItem;
import br.com.brinotro.photodistortion.util.CreateVideo;

/**
 * Project screen; shows every frame of the project. Back returns to the editor, which resumes
 * from the last frame.
 */
public class TabProject extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_frames);
		LinearLayout layoutFrames = (LinearLayout) findViewById(R.id.layoutFrames);
		// One view per frame, in list order, showing the bitmap held in memory rather than the
		// file.
		for (ImageItem item : CreateVideo.getInstancia().getDataImageItem()) {
			ImageView imageView = new ImageView(this);
			// Keeps each frame's aspect ratio in the column.
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(item.getImage());
			layoutFrames.addView(imageView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The extras hold no "path", so MainActivity resumes from the last frame on disk.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
			// The editor reads this extra to resume. With no frames on disk it goes home instead,
			// as EditorTest checks.
			intent.putExtra("janela", "TabProject");
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
