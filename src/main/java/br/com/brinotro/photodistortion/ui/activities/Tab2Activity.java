/*
 * Tab of radio buttons that set the distortion type on the MainActivity's PhotoDistortionView. The
 * MainActivity comes from the "activityMain" serializable extra when the tab is created.
 * onRadioButtonClicked maps the grow, shrink and undo buttons to types 0, 1 and 3. Back starts
 * Tab2Activity from the main package and finishes this tab.
 */
package br.com.brinotro.photodistortion.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import br.com.brinotro.photodistortion.R;

public class Tab2Activity extends Activity {
	
	private MainActivity mainActivity = null;
	
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Like Tab1Activity, this needs extras holding "activityMain", and it overwrites any value
		// set through setMainActivity.
		mainActivity = (MainActivity) getIntent().getExtras().getSerializable("activityMain");
		setContentView(R.layout.tabdistortion);
	}
	
	public void onRadioButtonClicked(View view) {
		// A click that leaves its button unchecked changes nothing.
		boolean checked = ((RadioButton) view).isChecked();
		
	    switch(view.getId()) {
	        case R.id.radio_grow:
	            if (checked) {
	            	mainActivity.getPhotoDistortionView().setDistortionType(0);
	            }
	            break;
	        case R.id.radio_shrink:
	            if (checked) {
	            	mainActivity.getPhotoDistortionView().setDistortionType(1);
	            }
	            break;
	        // Undo uses type 3, the value the other screens send for remove.
	        case R.id.radio_undo:
	            if (checked) {
	            	mainActivity.getPhotoDistortionView().setDistortionType(3);
	            }
	            break;
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consumed = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back behaves exactly as in Tab1Activity, opening the main package's
				// Tab2Activity.
				Intent intent = new Intent(getApplicationContext(), br.com.brinotro.photodistortion.main.Tab2Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				        Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				consumed = true;
				break;
		}

		if (consumed == false) {
				consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;  
	}
}
