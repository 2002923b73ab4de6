/*
 * Lets the user enter or clear one contact name and phone number, kept in Setting's static name
 * and number fields and saved through Setting.saveSetting. The set button accepts an entry only if
 * Setting.isPhoneNumberValid approves the number. It then stores the name and number joined by a
 * colon and closes the screen. Reset empties both fields and saves an empty string.
 */
package com.raldaza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class CallSetting extends Activity {
	Button setButton, resetButton;
	ImageView backImageView;
	TextView bestnumberTextView, bestnameTextView;
	
	OnClickListener setListener = new OnClickListener() {
		
		public void onClick(View v) {
			String name = bestnameTextView.getText().toString();
			String number = bestnumberTextView.getText().toString();
			
			// An invalid number leaves the screen open and only shows a toast, so nothing is
			// stored.
			if (Setting.isPhoneNumberValid(number)) {
				Setting.name = name;
				Setting.number = number;
				Setting.saveSetting(name + ":" + number);
				finish();
			} else
				Toast.makeText(
				        CallSetting.this, 
				        getResources().getString(R.string.wrong_number), 
				        Toast.LENGTH_SHORT).show();
		}
	};
	
	OnClickListener resetListener = new OnClickListener() {
		
		public void onClick(View v) {
			Setting.name = "";
			Setting.number = "";
			bestnumberTextView.setText("");
			bestnameTextView.setText("");
			Setting.saveSetting("");
		}
	};
	
	OnClickListener backtohomeListener = new OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	finish();
	    	
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN 
		        , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.call);
		
		bestnumberTextView = (TextView) findViewById(R.id.best_number);
		bestnameTextView = (TextView) findViewById(R.id.best_name);
		
		// Saved values are shown only when a number exists. An empty number, as left by reset,
		// leaves both fields blank.
		if (!Setting.number.equals("")){
			bestnameTextView.setText(Setting.name);
			bestnumberTextView.setText(Setting.number);
		}
		
		setButton = (Button) findViewById(R.id.setcallnumber);
		setButton.setOnClickListener(setListener);
			
		resetButton = (Button) findViewById(R.id.resetcallnumber);
		resetButton.setOnClickListener(resetListener);
		
		backImageView = (ImageView) findViewById(R.id.back_to_home);
		backImageView.setOnClickListener(backtohomeListener);
	}
}
