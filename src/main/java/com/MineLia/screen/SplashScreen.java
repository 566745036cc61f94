/*
 * Shows the splash layout for about three seconds on a background thread, or less if the screen is
 * touched, then finishes and starts the main menu.
 */
package com.MineLia.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;

public class SplashScreen extends Activity {

	// Set the display time, in milliseconds
	protected boolean _active = true;
	protected int _splashTime = 3000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Each 100 ms sleep adds 100, so the 3000 limit is reached after about 3 s.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						// A touch during the sleep adds no time. The loop condition then sees
						// _active as false and exits.
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Runs in finally, so the menu opens after a normal end, a touch or an
					// interrupt alike.
					finish();
						
					Intent intent = new Intent(SplashScreen.this,
                            MainMenu.class);
					startActivity(intent);
				}
			}
		};
		splashTread.start();

	}

	/**
	 * Only ACTION_DOWN clears the flag, and returning true consumes every touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		return true;
	}
}
