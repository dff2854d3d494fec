/*
 * Shows a photo picked from the gallery in a PhotoDistortionView and lets the user choose how
 * touches distort it. onCreate wires three toggle buttons so that exactly one stays checked, then
 * opens the picker at once. When the picker returns, the file path is read through the content
 * resolver and passed to init. init makes the view's bitmap, resets the distortion type to 0 and
 * prepares the warp. Each toggle click maps the checked button to a type number through
 * updateDistortionType.
 */
package br.com.brinotro.photodistortion.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ToggleButton;

import br.com.brinotro.photodistortion.R;
import br.com.brinotro.photodistortion.ui.custom.PhotoDistortionView;
import br.com.brinotro.photodistortion.util.ImageHelper;

public class PhotoDistortionActivity extends Activity {
	/**
	 * onActivityResult checks for this value to tell the picker's reply from other results.
	 */
	private static final int REQUEST_SELECT_PHOTO = 1001;
	
	/**
	 * The activity owns this bitmap and recycles it before the next picked photo replaces it.
	 */
	private Bitmap photo = null;
	private PhotoDistortionView photoDistortionView = null;
	private ToggleButton growButton = null;
	private ToggleButton shrinkButton = null;
	private ToggleButton removeButton = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_distortion);
        loadComponents();
        showGallery();
    }
	
    private void loadComponents() {
    	growButton = (ToggleButton)findViewById(R.id.grow_button);
    	shrinkButton = (ToggleButton)findViewById(R.id.shrink_button);
    	removeButton = (ToggleButton)findViewById(R.id.remove_button);
    	// Grow starts checked to match the type 0 that init gives the view.
    	growButton.setChecked(true);
    	growButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three states are set explicitly because clicking a toggle that is already
				// checked would otherwise uncheck it.
				growButton.setChecked(true);
				shrinkButton.setChecked(false);
				removeButton.setChecked(false);
				updateDistortionType();
			}
		});
    	shrinkButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				growButton.setChecked(false);
				shrinkButton.setChecked(true);
				removeButton.setChecked(false);
				updateDistortionType();
			}
		});
    	removeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				growButton.setChecked(false);
				shrinkButton.setChecked(false);
				removeButton.setChecked(true);
				updateDistortionType();
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The view is only looked up in init, so this stays null when no photo was ever loaded.
    	if (photoDistortionView != null) {
    		photoDistortionView.destroy();
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick gives a different result code and leaves the current photo as it is, as
		// does a provider that gives no file path.
		if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			
			String[] filePathColumn = { MediaStore.MediaColumns.DATA };
			
			// Asks only for the DATA column, which holds the picked image's file path.
			Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
			if (cursor == null) {
				return;
			}
		    boolean found = cursor.moveToFirst();
		    
		    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    // An empty cursor or a missing column gives a null path, and no image is loaded.
		    String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		    // The cursor is closed before the slow bitmap load starts.
		    cursor.close();
		    
		    if (picturePath != null) {
		        init(picturePath);
		    }
		}
	}
	
	/**
	 * Loads the file at path as the view's new picture, first recycling the previous one.
	 */
	public void init(String path) {
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
		
		// The bitmap is requested through ImageHelper with an 800 by 600 Size.
		Bitmap tmp = ImageHelper.createBitmapFromFilename(path, new ImageHelper.Size(800, 600));
		
		// A mutable ARGB_8888 copy is needed because the view writes distorted pixels back with
		// setPixels.
		photo = tmp.copy(Bitmap.Config.ARGB_8888,  true);
		
		photoDistortionView = (PhotoDistortionView)findViewById(R.id.photodistortion_view);
		photoDistortionView.setImageBitmap(photo);
		// The type is reset to 0 (grow) before init runs.
		photoDistortionView.setDistortionType(0);
		photoDistortionView.init();
		
		// The temporary bitmap can be recycled because photo is a separate copy.
		tmp.recycle();
	}
	
	private void showGallery() {
		// ACTION_PICK on the external images collection returns the chosen image's content Uri in
		// data.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  	    startActivityForResult(i, REQUEST_SELECT_PHOTO);
	}
	
	private void updateDistortionType() {
		if (photoDistortionView != null) {
			// 0 = grow, 1 = shrink, 3 = remove
			int i = growButton.isChecked() ? 0 : shrinkButton.isChecked() ? 1 : 3;
			photoDistortionView.setDistortionType(i);
		}
	}
}
