/*
 * Builds the settings screen. It picks a full or lite layout, fills status rows for fast mode,
 * monitoring and the current location, and wires each row to a toggle or to another screen.
 * onCreateView must run before onStart because it sets isLayoutLite, which decides whether the
 * fast-mode and monitoring rows are filled. Toggles store their state in Configuration or the
 * DeviceLastCommand singleton and then rewrite the row label in place. Demo mode hides the account
 * and support rows. Listeners are attached in onStart, so they are set again each time the
 * fragment starts.
 */
package pl.solrora.ysh2.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solmeno.id3.sdk.data.Home;

import pl.solrora.ysh2.AboutActivity;
import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.Configuration;
import pl.solrora.ysh2.ContactActivity;
import pl.solrora.ysh2.DataActivity;
import pl.solrora.ysh2.HelpActivity;
import pl.solrora.ysh2.IotActivity;
import pl.solrora.ysh2.OptionsActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.device.DeviceLastCommand;
import pl.solrora.ysh2.signInUp.ChangePasswordActivity;
import pl.solrora.ysh2.signInUp.DeleteAccountActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingsFragment extends Fragment {
    /**
     * Shared SDK adapter. Its demo-mode flag decides which rows are hidden, and its current
     * location fills the location label.
     */
    private AdapterSDK sdk = AdapterSDK.getInstance();
    /**
     * Set in onCreateView from a manifest value. True selects the lite layout and makes onStart
     * skip the fast-mode and monitoring rows.
     */
    private boolean isLayoutLite;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        isLayoutLite = (boolean)Helpers.getManifestVar(getActivity(), "isLayoutLite");
        // The lite layout is used when the manifest flag is true. The view is not attached to
        // container here, because the fragment manager adds it.
        int res = isLayoutLite ? R.layout.fragment_settings_lite : R.layout.fragment_settings;
        return inflater.inflate(res, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached before the labels are filled. Both rely on getView(), which is
        // only non-null after onCreateView has returned a view.
        setActions();

        if(!isLayoutLite) {
            // In demo mode the fast-mode row is removed. Otherwise its label is built from the
            // stored flag as the fast-mode string, a colon and the on or off string.
            if (sdk.isDemoMode()) {
                getView().findViewById(R.id.settings_fastmode).setVisibility(View.GONE);
            } else {
                ((TextView)getView().findViewById(R.id.settings_fastmode_textview)).setText(getContext().getString(R.string.app_fast_mode) + ": " +
                        getContext().getString(Configuration.isFastModeOn(getContext()) ? R.string.on : R.string.off));
            }

            ((ImageView) getView().findViewById(R.id.settings_monitoring_imageview)).setImageResource(
                    DeviceLastCommand.getInstance().isOn() ? R.drawable.ic_notifications_on_white_48dp : R.drawable.ic_notifications_off_white_24dp);

            ((TextView) getView().findViewById(R.id.settings_monitoring_textview)).setText(getContext().getString(R.string.monitoring) + ": " +
                    getContext().getString(DeviceLastCommand.getInstance().isOn() ? R.string.timer_on : R.string.timer_off));
        }
        // A missing current location is shown as "???" rather than left blank.
        Home location = sdk.getCurrentLocation();
        String locationName = location!=null?location.getName():"???";

        ((TextView)getView().findViewById(R.id.settings_location_name)).setText(getString(R.string.locations) + ": " + locationName);
    }

    /**
     * Gives each settings row a click handler, and most rows a touch listener as well. Toggle rows
     * ask for confirmation first, and navigation rows start an activity. In demo mode the
     * password, log upload and delete account rows are hidden instead of given handlers. Help and
     * rate get a handler and are then hidden.
     */
    private void setActions() {

        getView().findViewById(R.id.settings_monitoring).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_monitoring).setOnClickListener((View view) -> {
            // The state is read at tap time rather than cached. When monitoring is on, the dialog
            // asks to turn it off, and the other way round.
            boolean isOn = DeviceLastCommand.getInstance().isOn();

            // The state flips only when showYesOrNoDialog returns true. A refusal leaves
            // DeviceLastCommand and the row unchanged.
            if(new DialogHelper(getContext(), DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.monitoring,
                    isOn ? R.string.turnoff_monitoring_confirm:R.string.turnon_monitoring_confirm).showYesOrNoDialog()) {
                isOn = !isOn;

                // The new state is stored first, and the icon and label are then redrawn from that
                // same value so they match what was saved.
                DeviceLastCommand.getInstance().setOn(isOn);
                ((ImageView)getView().findViewById(R.id.settings_monitoring_imageview)).setImageResource(
                        isOn ? R.drawable.ic_notifications_on_white_48dp : R.drawable.ic_notifications_off_white_24dp);
                ((TextView)getView().findViewById(R.id.settings_monitoring_textview)).setText(getContext().getString(R.string.monitoring) + ": " +
                        getContext().getString(isOn ? R.string.timer_on : R.string.timer_off));
            }
        });
        getView().findViewById(R.id.settings_fastmode).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_fastmode).setOnClickListener((View view) -> {
            // Unlike monitoring, fast mode shows the same info message whether it is being turned
            // on or off.
            boolean isOn = Configuration.isFastModeOn(getContext());

            if(new DialogHelper(getContext(), DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.app_fast_mode,
                    R.string.app_fast_mode_info).showYesOrNoDialog()) {
                isOn = !isOn;

                // Persists the flipped value through Configuration, so onStart shows it again next
                // time. For example, on becomes off and the label ends with the off string.
                Configuration.setFastMode(getContext(), isOn);
                ((TextView)getView().findViewById(R.id.settings_fastmode_textview)).setText(getContext().getString(R.string.app_fast_mode) + ": " +
                        getContext().getString(isOn ? R.string.on : R.string.off));
            }
        });
        getView().findViewById(R.id.settings_hubs).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_hubs).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), DataActivity.class);
            // DataActivity reads data_type to choose what to list. This row passes 0 and the
            // locations row below passes 3.
            intent.putExtra("data_type", 0);
            startActivity(intent);
        });
        getView().findViewById(R.id.settings_locations).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_locations).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), DataActivity.class);
            intent.putExtra("data_type", 3);
            startActivity(intent);
        });
        getView().findViewById(R.id.settings_iot).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_iot).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), IotActivity.class);
            startActivity(intent);
        });
        getView().findViewById(R.id.settings_new_password).setOnTouchListener(new MyOnTouchListener());

        if(sdk.isDemoMode()) {
            getView().findViewById(R.id.settings_new_password).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.settings_new_password).setOnClickListener((View view) -> {
                Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                startActivity(intent);
            });
        }
        getView().findViewById(R.id.settings_upload_log).setOnTouchListener(new MyOnTouchListener());
        if(sdk.isDemoMode()) {
            getView().findViewById(R.id.settings_upload_log).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.settings_upload_log).setOnClickListener((View view) -> {
                FragmentActivity activity = getActivity();
                // From Android 13 (TIRAMISU) the log is sent without asking for
                // WRITE_EXTERNAL_STORAGE. Older versions go through the permission checks below
                // first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The cast requires the hosting activity to be a BaseActivity and throws
                    // ClassCastException otherwise.
                    LogUploader.sendAppLog((BaseActivity) activity);
                } else {
                    // When the system says a rationale is due, an explanatory dialog is shown and
                    // the permission is requested with code 1051. The upload is not started from
                    // this listener in that case.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new DialogHelper(getActivity(), DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload, R.string.log_upload_grant_permission)
                                .showNoResuleDialog();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1051);
                    } else {
                        // Without a rationale, the permission is requested only if it is missing.
                        // If it is already granted, the log is sent at once.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1051);
                        } else {
                            LogUploader.sendAppLog((BaseActivity) activity);
                        }
                    }
                }
            });
        }
        getView().findViewById(R.id.settings_about).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_about).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), AboutActivity.class);
            startActivity(intent);
        });
        // In demo mode the logout row stays and is only relabelled. Its handler below calls
        // quitToSignIn in both modes.
        if(sdk.isDemoMode()) {
            ((TextView)getView().findViewById(R.id.settings_logout_textview)).setText(R.string.end_demo);
        }
        getView().findViewById(R.id.settings_logout).setOnTouchListener(new MyOnTouchListener());
        getView().findViewById(R.id.settings_logout).setOnClickListener((View view) -> {
            ((BaseActivity)getActivity()).quitToSignIn();
        });
        getView().findViewById(R.id.settings_delete_account).setOnTouchListener(new MyOnTouchListener());
        if(sdk.isDemoMode()) {
            getView().findViewById(R.id.settings_delete_account).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.settings_delete_account).setOnClickListener((View view) -> {
                Intent intent = new Intent(getContext(), DeleteAccountActivity.class);
                startActivity(intent);
            });
        }

        // The options, help and rate rows get no MyOnTouchListener, unlike the rows above.
        getView().findViewById(R.id.settings_options).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), OptionsActivity.class);
            startActivity(intent);
        });
        getView().findViewById(R.id.settings_help).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), HelpActivity.class);
            startActivity(intent);
        });
        // Help and rate receive their click handler before being hidden in demo mode, so a hidden
        // row still holds a handler.
        if(sdk.isDemoMode()) {
            getView().findViewById(R.id.settings_help).setVisibility(View.GONE);
        }
        getView().findViewById(R.id.settings_rate).setOnClickListener((View view) -> {
            Intent intent = new Intent(getContext(), ContactActivity.class);
            startActivity(intent);
        });
        if(sdk.isDemoMode()) {
            getView().findViewById(R.id.settings_rate).setVisibility(View.GONE);
        }
    }
}
