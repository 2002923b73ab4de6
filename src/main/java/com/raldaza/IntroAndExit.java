/*
 * Shows a screen with two buttons that each close it and report the choice to the starting
 * activity as a result code: 99 to continue, 5 to exit the application.
 */
package com.raldaza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class IntroAndExit extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.introandexit);
		
		Button continueButton = (Button) findViewById(R.id.continue_to_use);
		Button exitApplicationButton = (Button) findViewById(R.id.exit_application);

		continueButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(99);
				finish();
			}
		});
		
		exitApplicationButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(5);
				finish();
			}
		});
	}
	
	/**
	 * Only defers to the default onStop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
