/*
 * Settings screen with four switches, each saved through Configuration when toggled: show deleted
 * devices, show scene seconds, force dark and force light. onResume loads stored values into the
 * switches. The two theme switches uncheck each other and set the app-wide night mode. A stored
 * dark mode of true, false or null means forced dark, forced light or following the system.
 */
package pl.solrora.ysh2;

import android.os.Bundle;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import pl.solrora.ysh2.base.BaseActivity;

public class OptionsActivity extends BaseActivity {
    private Switch switchShowDeleted;
    private Switch switchShowSceneSeconds;
    private Switch switchForceDarkMode;
    private Switch switchForceLightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        findView();
        setActions();
        setToolbar(R.string.setting_options);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on each resume, so stored changes show when returning to the screen.
        switchShowDeleted.setChecked(Configuration.shouldShowDeleted(this));
        switchShowSceneSeconds.setChecked(Configuration.shouldShowSceneSeconds(this));
        Boolean result = Configuration.getDarkMode(this);
        // Null leaves both theme switches as they are, meaning the system theme is followed.
        if(result != null) {
            if(result == true) {
                switchForceDarkMode.setChecked(true);
            }
            else {
                switchForceLightMode.setChecked(true);
            }
        }
    }

    private void findView() {
        switchShowDeleted = findViewById(R.id.setting_show_deleted_devices);
        switchShowSceneSeconds = findViewById(R.id.setting_show_scene_seconds);
        switchForceDarkMode = findViewById(R.id.setting_force_darkmode);
        switchForceLightMode = findViewById(R.id.setting_force_lightmode);
    }

    private void setActions() {
        switchShowDeleted.setOnCheckedChangeListener((button, isChecked) -> {
            Configuration.setShowDeleted(this, isChecked);
        });
        switchShowSceneSeconds.setOnCheckedChangeListener((button, isChecked) -> {
            Configuration.setShowSceneSeconds(this, isChecked);
        });

            switchForceDarkMode.setOnCheckedChangeListener((button, isChecked) -> {
                if(switchForceLightMode.isChecked()) {
                    switchForceLightMode.setChecked(false);
                }
                // Checked stores true and forces night mode; unchecked stores null and follows the
                // system again.
                Configuration.setDarkMode(this, isChecked ? true : null);
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            });
        switchForceLightMode.setOnCheckedChangeListener((button, isChecked) -> {
            if(switchForceDarkMode.isChecked()) {
                switchForceDarkMode.setChecked(false);
            }
            // Checked stores false and forces day mode; unchecked stores null and follows the
            // system again.
            Configuration.setDarkMode(this, isChecked ? false : null);
            AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        });
    }
}
