/*
 * Hosts the app's screens as fragments in a single content frame and routes launches, custom URIs
 * and account-chooser results. onCreate registers the activity with Globals, installs a
 * process-wide crash handler, sets up the window and action bar, attaches a back-stack listener
 * and shows the home screen through change. push, change and present all go through switchContent,
 * which replaces the frame's fragment and records one back-stack entry. The listener reacts to the
 * resulting entry count, finishing the activity at zero and toggling the Up arrow otherwise.
 * isActive tracks the span between onResume and onPause.
 */
package com.welsavik.bizphone.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phone.HomeScreenFragment;
import com.welsavik.bizphone.core.firebase.MyFirebaseInstanceIDService;
import com.welsavik.bizphone.core.firebase.MyFirebaseMessagingService;

public class HoiioPhoneActivity extends Activity {
	/**
	 * Request code compared in onActivityResult to recognise the result of the OAuth account
	 * chooser.
	 */
	private final static int REQUEST_CODE_OAUTH = 1;

	/**
	 * True only between onResume and onPause; read through isActive().
	 */
	private boolean isActive;
	/**
	 * Set once any URI has been handed on, so onResume does not re-send the launch intent's URI
	 * every time the activity returns to the foreground.
	 */
	private boolean didHandleOpenUri = false;
	
	/**
	 * Installed as the default handler for every thread in onCreate. It logs the throwable,
	 * schedules one-shot starts of both Firebase services through AlarmManager, then ends the
	 * process with status 2. The two PendingIntents share request code 1001 but target different
	 * service classes, so the second does not replace the first.
	 */
	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Globals.writeLogMsg("uncaughtException: " + ex.toString());

			// restart firebase registration service
			PendingIntent restartIntent = PendingIntent.getService(getApplicationContext(), 1001, 
					new Intent(getApplicationContext(), MyFirebaseInstanceIDService.class), 
					PendingIntent.FLAG_ONE_SHOT);

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, restartIntent);

			// restart firebase messaging service
			restartIntent = PendingIntent.getService(getApplicationContext(), 1001, 
					new Intent(getApplicationContext(), MyFirebaseMessagingService.class), 
					PendingIntent.FLAG_ONE_SHOT);

			alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, restartIntent);

			// exit app
			System.exit (2);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setHoiioPhoneActivity(this);
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

		// enable the indeterminate progress indicator
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.app_name);
		setContentView(R.layout.content_frame);
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						     WindowManager.LayoutParams.FLAG_SECURE);
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.action_bar_home);
		
		// Finishes at zero entries, shows the Up arrow above one and hides it at exactly one. For
		// example, popping from 2 entries to 1 hides Up, and popping from 1 to 0 closes the
		// activity.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int backstackSize = getFragmentManager().getBackStackEntryCount();
				if (backstackSize == 0) {
					finish();
				} else if (backstackSize > 1) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
				} else if (backstackSize == 1) {
					getActionBar().setDisplayHomeAsUpEnabled(false);
				}
			}
		});
		
		// The home screen becomes the first back-stack entry, so the count is 1 on the root
		// screen.
		change(HomeScreenFragment.newInstance());
	}
	
	// On the root screen the native back button is handed to the back-pressed handler instead
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true consumes the key, so the framework does not pop the last entry. That pop
	    // would drop the count to 0 and make the listener finish the activity; the handler
	    // receives message code 1234 instead.
	    if(keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() <= 1) {
	    	if (Globals.backPressedHandler != null)
				Message.obtain(Globals.backPressedHandler, 1234, null).sendToTarget();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;

		setProgressBarIndeterminateVisibility(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// getIntent() keeps returning the launch intent, so the flag stops its URI from being
		// handled on every resume.
		Uri data = getIntent().getData();
		if (data != null && !didHandleOpenUri) {
			handleOpenUri(data);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the SIP service whenever this activity is destroyed, before the framework teardown
		// runs.
		Globals.stopSipService();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// URIs arriving in later intents are handled every time, whatever didHandleOpenUri says.
		Uri data = intent.getData();
		if (data != null)
			handleOpenUri(data);
	}

	protected void handleOpenUri(Uri uri) {
		Globals.writeLogMsg("Custom URI detected: " + uri);
		// Set for both launch and new-intent URIs before the URI is passed on to
		// Globals.onReceiveUri.
		didHandleOpenUri = true;
		Globals.onReceiveUri(uri);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both outcomes finish this activity. On success the returned intent is first started in a
		// new task; if it is null or fails to start, the exception is printed and the finish still
		// happens.
		if (requestCode == REQUEST_CODE_OAUTH) {
			// User cancelled OAuth chooser activity
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (resultCode == RESULT_OK) {
		        // An account was chosen by the user
		        try {
		            data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(data);
		        } catch(Exception e) { 
		        	e.printStackTrace();
		        }
		        finish();
		    }
		}
	}

	public void push(Fragment fragment) {
		if (fragment == null) {
			return;
    	}
		// The tag is the fragment's hash code as a decimal string, which switchContent stores with
		// the fragment.
		switchContent(""+fragment.hashCode(), fragment, true, true);
	}

	public void change(Fragment fragment) {
		if (fragment == null) {
			return;
    	}
		switchContent(""+fragment.hashCode(), fragment, false, false);
	}
	
	public void present(Fragment fragment) {
		if (fragment == null) {
			return;
    	}
		switchContent(""+fragment.hashCode(), fragment, true, false);
	}
	
	private void switchContent(String newFragmentTag, Fragment newFragment, 
			boolean addToBackStack, boolean removePreviousFromBackStack) {
		if (newFragment == null) {
    		return;
    	}
    	FragmentManager fmanager = getFragmentManager();
    	// A fragment already attached to this manager is ignored, so passing the same instance
    	// twice adds nothing.
    	if (newFragment.getFragmentManager() == fmanager) {
    		return;
    	}
    	FragmentTransaction ftrans = fmanager.beginTransaction();
    	
    	// remove previous last fragment from back stack
    	if (fmanager.getBackStackEntryCount() > 0) {
    		FragmentManager.BackStackEntry lastBackStackEntry = fmanager.getBackStackEntryAt(fmanager.getBackStackEntryCount()-1);
    		String previousFragTag = lastBackStackEntry.getName();
    		Fragment previousFragment = fmanager.findFragmentByTag(previousFragTag);
    		if (previousFragment != null) {
    			ftrans.remove(previousFragment);
    		}
    	}
    	
    	// replace leaves the new fragment alone in content_frame. Each call adds one unnamed
    	// back-stack entry, which the back-stack listener then counts.
    	ftrans.replace(R.id.content_frame, newFragment, newFragmentTag);
    	ftrans.addToBackStack(null);
    	ftrans.commit();
	}
	
	public void toggle() {
		// Pops the top entry; popping the last one leads the back-stack listener to finish the
		// activity.
		getFragmentManager().popBackStack();
	}

	public boolean isActive() {
	    return isActive;
    }
}
