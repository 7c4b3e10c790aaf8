/*
 * Splash screen that applies the stored theme and then, after 3000 ms, routes the user. A
 * logged-in user has the token checked and goes to MainActivity on success or to sign-in on error;
 * anyone else goes straight to sign-in. A second 3000 ms timer opens sign-in if the check has not
 * answered, and either check result cancels it. Both runnables are removed before rescheduling and
 * in onDestroy.
 */
package pl.solrora.ysh2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import pl.solrora.ysh2.signInUp.SignInActivity;

public class WelcomeActivity extends Activity {

	/**
	 * Compared in onRequestPermissionsResult: a grant continues to the next page, a denial closes
	 * the screen.
	 */
	protected static int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 20181024;

	private Handler handler = new Handler();
	private Runnable finishTask;
	private Runnable runTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout inflates with the stored theme; null keeps
		// the default.
		Boolean darkMode = Configuration.getDarkMode(this);
		if(darkMode != null) {
			AppCompatDelegate.setDefaultNightMode(darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
		}
		setContentView(R.layout.activity_welcome_lite);
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkPermissions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(finishTask);
		handler.removeCallbacks(runTask);
	}

	private void checkPermissions() {
		gotoNextPage();

	}

	private void gotoSignIn() {
		startActivity(new Intent(WelcomeActivity.this, SignInActivity.class));
		finish();
	}

	private void gotoNextPage() {
		AdapterSDK adapterSDK = AdapterSDK.getInstance();

		// onResume calls this on every return, so pending tasks are removed first to keep only one
		// scheduled run.
		handler.removeCallbacks(runTask);
		handler.removeCallbacks(finishTask);
		finishTask =() -> gotoSignIn();
		runTask = () -> {
			if (true == adapterSDK.isUserLogged()) {

				adapterSDK.requestCheckToken()
						.success(user -> {
							// Results arriving once the activity is finishing are ignored, so a
							// second screen is not opened.
							if (isFinishing()) {
								return;
							}
							// Cancels the time-out so sign-in is not opened as well.
							handler.removeCallbacks(finishTask);
							startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
							finish();
						})
						.error(it -> {
							if (isFinishing()) {
								return;
							}
							handler.removeCallbacks(finishTask);
							gotoSignIn();
						})
						.subscribe();
				//wait 3 seconds for request check token 
				handler.postDelayed(finishTask, 3000);

			} else {
				gotoSignIn();
			}
		};

		handler.postDelayed(runTask, 3000);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				gotoNextPage();
			} else {
				finish();
			}
		}
	}

}
