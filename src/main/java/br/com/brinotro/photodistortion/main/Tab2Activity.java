/*
 * Handles the gallery pick's result: it reads the picked image's file path from the provider's
 * DATA column, resets the shared project, and opens MainActivity with that path. The request code
 * ties the result back to the pick.
 */
package br.com.brinotro.photodistortion.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import br.com.brinotro.photodistortion.R;
import br.com.brinotro.photodistortion.ui.activities.MainActivity;
import br.com.brinotro.photodistortion.util.CreateVideo;

/**
 * Home screen: its button picks a photo from the gallery, which starts a new project in the
 * editor.
 */
public class Tab2Activity extends Activity {
	/**
	 * Matched in onActivityResult, so results of other requests are ignored.
	 */
	private static final int REQUEST_SELECT_PHOTO = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, REQUEST_SELECT_PHOTO);
			}
		});
	}

	/**
	 * A cancelled pick, or a provider that gives no file path, leaves the home screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is checked before data is touched, so a cancelled pick with null data
		// returns here.
		if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
			String[] filePathColumn = { MediaStore.MediaColumns.DATA };
			Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
			// A URI that no provider answers gives a null cursor.
			if (cursor == null) {
				return;
			}
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// An empty cursor and a provider without the DATA column (index -1) both give a null
			// path.
			String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			if (picturePath == null) {
				return;
			}

			// The project is reset before the editor opens; HomeTest expects a leftover file in
			// Photo/temp to be gone by then.
			CreateVideo.getInstancia().initProject();
			CreateVideo.getInstancia().clearList();
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("path", picturePath);
			startActivity(intent);
		}
	}
}
