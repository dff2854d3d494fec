package br.com.brinotro.photodistortion.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import br.com.brinotro.photodistortion.R;

/**
 * Project tab; sets the caption shown over the photo and whether it sits at the top or the bottom.
 */
public class Tab3Activity extends Activity {

	/**
	 * Set in onCreate. Every listener below writes through it, so it must not be null once the
	 * views can fire.
	 */
	private MainActivity mainActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the same "activityMain" Serializable extra as the other tabs.
		mainActivity = (MainActivity) getIntent().getExtras().getSerializable("activityMain");
		setContentView(R.layout.tabproject);
		EditText editTextCaption = (EditText) findViewById(R.id.editTextCaption);
		editTextCaption.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both views hold the caption; the export reads it from the top one.
				mainActivity.getTextViewTop().setText(s.toString());
				mainActivity.getTextViewDown().setText(s.toString());
			}
		});
		RadioGroup radioGroupPosition = (RadioGroup) findViewById(R.id.radioGroupPosition);
		radioGroupPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// isTop is set first because both visibility lines read it. Exactly one of the two
				// caption views is visible afterwards.
				mainActivity.isTop = checkedId == R.id.radio_top;
				mainActivity.getTextViewTop().setVisibility(mainActivity.isTop ? View.VISIBLE : View.INVISIBLE);
				mainActivity.getTextViewDown().setVisibility(mainActivity.isTop ? View.INVISIBLE : View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes home, as in the other tabs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(), br.com.brinotro.photodistortion.main.Tab2Activity.class);
			// NEW_TASK is needed because the intent starts from the application context.
			// SINGLE_TOP reuses the home screen if it is already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// Finishing keeps this tab from staying under home. Returning true stops the default
			// back handling from also running.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
