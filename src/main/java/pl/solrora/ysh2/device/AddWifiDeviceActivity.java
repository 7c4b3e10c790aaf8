/*
 * Connects a Wi-Fi motor to a home network by passing the typed network name and password to the
 * SDK once the phone is on an access point whose SSID starts with Connector. A device extra
 * switches the screen to changing an existing device's Wi-Fi. step drives the screen: 1 asks for
 * the network, 2 waits for the phone to join that access point, 3 runs the countdown while the SDK
 * request is sent, and 4 shows limit setup and starts MotorAddHelper. onResume reads the current
 * SSID and retries startPairing while step is 2, so the user can leave to switch networks and come
 * back. SDK results arrive through didDeviceApConfigResult or didDeviceWifiSetResult.
 */
package pl.solrora.ysh2.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.exception.Id3Exception;
import com.solmeno.id3.sdk.service.ApiException;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.PasswordRevealImageView;

public class AddWifiDeviceActivity extends BaseActivity {

    private static final int COUNTER_MESSAGE = 1;

    private EditText wifiNameTextView;
    private EditText passwordEditText;

    /**
     * Screen stage from 1 to 4, read by setViews and onResume; the start button, startPairing and
     * savePairedDevice advance it.
     */
    private int step = 1;

    /**
     * The phone's current SSID as read by getWifiName; the start button briefly holds the typed
     * name here.
     */
    private String wifiName;
    /**
     * Network password and name, captured when the start button is tapped and sent to the SDK in
     * startPairing.
     */
    private String wifiPasswordAP;
    private String wifiNameAP;

    private boolean checkWifiEditText = false;

    private static final int PERMISSIONS_REQUEST = 141;

    private GeneralDeviceType selectedType;
    private String selectedWifiType;

    private int titleResId = R.string.add_device;


    private MotorAddHelper motorAddHelper;

    /**
     * True when a device extra was passed, which switches startPairing to updateDeviceWifi and the
     * title to the change-Wi-Fi text.
     */
    private boolean isWifiNameBeingChanged = false;

    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class's setup
        // runs.
        shouldReloadServerDataOnNetworkConnect = false;
        super.onCreate(savedInstanceState);
        device = (Device) getIntent().getSerializableExtra("device");
        selectedType = (GeneralDeviceType) getIntent().getSerializableExtra("general_device_type_value");
        if (device != null) {
            isWifiNameBeingChanged = true;
            titleResId = R.string.change_device_wifi_title;
            selectedType = GeneralDeviceType.getForDevice(device);
        }

        // selectedType must be set by now, either from the device or from the
        // general_device_type_value extra; its Wi-Fi type is sent with both kinds of SDK request.
        selectedWifiType = selectedType.getWifiType();

        setContentView(isLayoutLite ? R.layout.activity_add_wifi_device_lite : R.layout.activity_add_wifi_device);
        findView();
        setToolbar(titleResId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the SSID on each resume lets step 2 notice that the user switched to the
        // device network in settings.
        getWifiName();
        setViews();
        if (step == 2) {
            startPairing();
        }
    }

    private void startPairing() {
        // Proceeds only when the phone is on a network whose SSID starts with Connector; otherwise
        // step stays 2 and the next onResume tries again.
        if (wifiName != null && wifiName.startsWith("Connector")) {
            step = 3;
            setViews();
            // The countdown starts before the SDK call, so if the call throws, the error dialog
            // shows and the timer still closes the screen later.
            timerHandler.sendEmptyMessage(COUNTER_MESSAGE);
            showLoadingDialog();
            try {
                if (isWifiNameBeingChanged) {
                    id3Sdk.updateDeviceWifi(wifiNameAP, wifiPasswordAP, device.getMac(), selectedWifiType);
                } else {
                    id3Sdk.requestAPConfig(wifiNameAP, wifiPasswordAP, selectedWifiType, selectedType.getIntValue());
                }
            } catch (Id3Exception e) {
                new DialogHelper(AddWifiDeviceActivity.this,
                        DialogHelper.DialogType.ERROR_SIGLE,
                        getString(titleResId),
                        e.getMessage())
                        .showNoResuleDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the SDK's access point configuration and the countdown so neither outlives the
        // screen.
        id3Sdk.stopAPConfig();
        timerHandler.removeMessages(COUNTER_MESSAGE);
    }

    private void getWifiName() {
        // If both location permissions are missing, both are requested; if only fine is missing,
        // fine alone is requested. Either way the SSID is read later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(AddWifiDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(AddWifiDeviceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new DialogHelper(AddWifiDeviceActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    titleResId,
                    R.string.add_hub_grant_location_permission)
                    .showNoResuleDialog();
            ActivityCompat.requestPermissions(
                    this
                    , new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                    }, PERMISSIONS_REQUEST);
            return;
        } else if (ActivityCompat.checkSelfPermission(AddWifiDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new DialogHelper(AddWifiDeviceActivity.this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    titleResId,
                    R.string.add_hub_grant_location_permission)
                    .showNoResuleDialog();
            ActivityCompat.requestPermissions(
                    this
                    , new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, PERMISSIONS_REQUEST);
            return;
        }
        wifiName = id3Sdk.getCurentWifiSSID();
        // An empty SSID, or one starting with <unknown, is treated as unreadable and the network
        // location provider is checked. If it is off, the user is asked to enable it, and
        // declining closes the screen.
        if (wifiName == null || wifiName.isEmpty() || wifiName.startsWith("<unknown")) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps_enabled) {
                boolean accepted = new DialogHelper(AddWifiDeviceActivity.this,
                        DialogHelper.DialogType.ATTENTION_YES_OR_NO,
                        titleResId,
                        R.string.add_hub_enable_location_service)
                        .showYesOrNoDialog();
                if (accepted) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    finish();
                }
            }
        } else if (step == 1) {
            wifiNameTextView.setText(getString(R.string.wifi_name, wifiName));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            // Only the first grant result is checked; when both permissions were requested, that
            // is the coarse one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getWifiName();
            } else {
                new DialogHelper(AddWifiDeviceActivity.this,
                        DialogHelper.DialogType.ATTENTION_SIGLE,
                        titleResId,
                        R.string.add_hub_grant_location_permission)
                        .showNoResuleDialog();
                finish();
            }
        }
    }

    private void setViews() {
        if (step == 1) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);
            findViewById(R.id.add_device_setting_limit_layout).setVisibility(View.GONE);
            // Step 1 prefills the field with the formatted network name, or leaves it empty when
            // the SSID is unreadable.
            if (wifiName == null || wifiName.isEmpty() || wifiName.startsWith("<unknown")) {
                wifiNameTextView.setText("");
            } else {
                wifiNameTextView.setText(getString(R.string.wifi_name, wifiName));
            }
        } else if (step == 2) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.VISIBLE);
        } else if (step == 3) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);
            // Step 3 shows the connecting layout that holds the countdown text.
            findViewById(R.id.add_device_connecting_layout).setVisibility(View.VISIBLE);
        } else if (step == 4) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);
            findViewById(R.id.add_device_connecting_layout).setVisibility(View.GONE);
            // Step 4 replaces every other layout with the limit setting layout.
            findViewById(R.id.add_device_setting_limit_layout).setVisibility(View.VISIBLE);
        }
    }

    public void findView() {
        wifiNameTextView = findViewById(R.id.add_hub_wifi_name_textview);

        wifiNameTextView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Clearing the prefilled Wi-Fi: text on focus lets the user type a different
                // network name.
                if (wifiNameTextView.getText().toString().startsWith("Wi-Fi: ")) {
                    wifiNameTextView.setText("");
                }
            }
            checkWifiEditText = true;
        });

        passwordEditText = findViewById(R.id.add_hub_wifi_password_edittext);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.requestFocus();
        PasswordRevealImageView checkBoxShowPassword = findViewById(R.id.checkbox_show_pwd);
        checkBoxShowPassword.setOnRevealListener(passwordEditText);

        findViewById(R.id.add_hub_start_button).setOnClickListener((view -> {
            // Accepts either the prefilled text or a typed name; the 7-character Wi-Fi: prefix is
            // cut, so Wi-Fi: Home becomes Home.
            wifiName = wifiNameTextView.getText().toString().trim();

            if (wifiName.startsWith("Wi-Fi: ")) {
                wifiName = wifiName.substring(7);
            }

            if (wifiName.isEmpty()) {
                new DialogHelper(AddWifiDeviceActivity.this,
                        DialogHelper.DialogType.ATTENTION_SIGLE,
                        R.string.connection_error,
                        R.string.connect_to_wifi)
                        .showNoResuleDialog();
            } else {

                step = 2;
                // The typed name and password are kept here before getWifiName replaces wifiName
                // with the phone's current SSID, which startPairing then checks.
                wifiNameAP = wifiName;
                wifiPasswordAP = passwordEditText.getText().toString().trim();
                getWifiName();
                setViews();
                startPairing();
            }
        }));
        timerTv = findViewById(R.id.add_device_connecting_time_textview);
    }

    /**
     * The countdown shows 120 down to 2 and then closes the screen about 119 s after start, unless
     * pairing succeeds first. count is never reset.
     */
    private int count = 120;
    private TextView timerTv;
    /**
     * Started in startPairing; stopped on a successful configuration result with a mac, and in
     * onDestroy.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COUNTER_MESSAGE) {
                if (count > 1) {
                    timerTv.setText(String.valueOf(count));
                    count--;
                    this.sendEmptyMessageDelayed(COUNTER_MESSAGE, 1000);
                } else {
                    this.removeMessages(COUNTER_MESSAGE);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (motorAddHelper != null)
            motorAddHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty so a connection timeout reported through the base class does nothing on this
     * screen; the countdown handles giving up.
     */
    @Override
    public void timeOutConnectError() {
    }

    private boolean showToasts = false;

    @Override
    public void didDeviceApConfigResult(boolean success, ApiException exc, String mac, String deviceType) {
        super.didDeviceApConfigResult(success, exc, mac, deviceType);
        // Success needs a non-empty mac and stops the countdown. In Wi-Fi change mode nothing more
        // happens here. A new device is added to the account, then saved 5000 ms later.
        if (success) {
            if (!mac.isEmpty()) {
                timerHandler.removeMessages(COUNTER_MESSAGE);
                if (showToasts)
                    Toast.makeText(this, "Połączono z napędem", Toast.LENGTH_LONG).show();
                if (!isWifiNameBeingChanged) {
                    // The dialog is closed before the account request and reopened on success, so
                    // it stays up through the 5000 ms wait until savePairedDevice's success or
                    // error path closes it.
                    closeLoadingDialog();
                    addObservable(id3Sdk.addDevice(mac, deviceType).success(s -> {
                        if (showToasts)
                            Toast.makeText(this, "Napęd dodany do konta", Toast.LENGTH_LONG).show();
                        showLoadingDialog();
                        new Handler().postDelayed(() -> {
                            savePairedDevice(mac);
                        }, 5000);
                    }).error(e -> {
                        // A failed add shows the error but keeps the screen open, with the
                        // countdown already stopped.
                        Helpers.displayError(AddWifiDeviceActivity.this, e);
                    }));
                }
            } else {
                Helpers.displayError(this, exc);
                finish();
            }
        } else {
            Helpers.displayError(this, exc);
            finish();
        }
        setViews();
    }

    @Override
    public void didDeviceWifiSetResult(boolean success, ApiException exc, String mac, String deviceType) {
        super.didDeviceWifiSetResult(success, exc, mac, deviceType);
        if (success) {
            // On success with a mac, the change is confirmed and the screen closes; the return
            // skips setViews.
            if (!mac.isEmpty()) {
                new DialogHelper(AddWifiDeviceActivity.this,
                        DialogHelper.DialogType.ATTENTION_SIGLE,
                        R.string.change_device_wifi_title,
                        R.string.hub_device_has_been_changed)
                        .showNoResuleDialog();
                finish();
                return;
            } else {
                Helpers.displayError(this, exc);
                finish();
            }
        } else {
            Helpers.displayError(this, exc);
            finish();
        }
        setViews();
    }

    private void savePairedDevice(String mac) {
        if (showToasts)
            Toast.makeText(this, "Zapisywanie urządzenia", Toast.LENGTH_LONG).show();
        // The device is read from the SDK by mac and given an alias from Helpers.createDeviceName
        // over the full device list before it is saved.
        device = id3Sdk.getDevice(mac, false);
        device.setDeviceAlias(Helpers.createDeviceName(this, id3Sdk.getDeviceList()));
        // The lambda's device parameter shadows the field, so MotorAddHelper receives this.device,
        // the object that was just updated.
        addObservable(id3Sdk.updateDevice(device).success(device -> {
            if (showToasts)
                Toast.makeText(this, "Urządzenie zapisane", Toast.LENGTH_LONG).show();
            // Step 4 shows the limit setting layout before MotorAddHelper starts its checks; later
            // activity results reach it through onActivityResult.
            step = 4;
            setViews();
            motorAddHelper = new MotorAddHelper(this, this.device);
            motorAddHelper.startChecks();
            closeLoadingDialog();
        }).error(e -> showErrorAndQuit(e)));
    }

    private void showErrorAndQuit(ApiException apiException) {
        closeLoadingDialog();
        Helpers.displayError(AddWifiDeviceActivity.this, apiException);
        finish();
    }
}
