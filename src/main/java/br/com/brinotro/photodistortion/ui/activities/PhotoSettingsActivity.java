/*
 * Lets the user choose a distortion type with a radio group and hands the choice back to the
 * caller as an activity result. The starting type comes from EXTRA_DISTORTION_TYPE, with 0 as
 * default, and check selects the matching radio button. Because the listener is registered before
 * check runs, even the initial selection sets a result. A caller therefore gets one back when the
 * user changes nothing.
 */
package br.com.brinotro.photodistortion.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import br.com.brinotro.photodistortion.R;

public class PhotoSettingsActivity extends Activity {
	/**
	 * Result code sent with the chosen type in place of RESULT_OK.
	 */
	public static final int RESULT_PHOTO_SETTINGS = 1;
	public static final String EXTRA_DISTORTION_TYPE = "distortionType";
	
	private RadioGroup radioGroup = null;
	private int distortionType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_settings);
		
		radioGroup = (RadioGroup)findViewById(R.id.distortion_type);
		distortionType = getIntent().getIntExtra(EXTRA_DISTORTION_TYPE, 0);
		
		System.out.println("distortionType: " + distortionType);
		
		// Registered before check so that the initial radio selection already produces a result.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setDistortionType(checkedId);
			}
		});
		check();
	}
	
	/**
	 * Only 0, 1 and 3 select a button; any other value leaves the group unchecked.
	 */
	public void check() {
		if (distortionType == 0) {
			radioGroup.check(R.id.grow);
		} else if (distortionType == 1) {
			radioGroup.check(R.id.shrink);
		} else if (distortionType == 3) {
			radioGroup.check(R.id.remove);
		}
	}
	
	/**
	 * An unknown id keeps the previous distortionType, and the result is still set with it.
	 */
	public void setDistortionType(int checkedId) {
		if (checkedId == R.id.grow) { 
			distortionType = 0;
		} else if (checkedId == R.id.shrink) {
			distortionType = 1;
		} else if (checkedId == R.id.remove) {
			distortionType = 3;
		}
		
		Intent data = new Intent();
		
		data.putExtra(EXTRA_DISTORTION_TYPE, distortionType);
		
		setResult(RESULT_PHOTO_SETTINGS, data);
	}
}
