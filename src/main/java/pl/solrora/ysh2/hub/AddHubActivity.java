/*
 * Runs a two-step flow that sends Wi-Fi credentials to a hub. With no Device in the "hostbox"
 * extra it pairs a new hub; with one, it changes that hub's network. Step 1 reads the current SSID
 * once location permission is granted and collects a network name and password. Pressing start
 * stores them and switches to step 2, where onResume hands them to id3Sdk once the phone's SSID
 * begins with "Connector". The outcome arrives through didDeviceApConfigResult or
 * didDeviceWifiSetResult; a verified new hub is added, given a default alias and opened in
 * EditHubActivity. PairingHubSingleton.isPairing is raised when step 2 starts and lowered on
 * failure, after a Wi-Fi change, and in onDestroy.
 */
package pl.solrora.ysh2.hub;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.exception.Id3Exception;
import com.solmeno.id3.sdk.service.ApiException;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.PairingHubSingleton;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.PasswordRevealImageView;

public class AddHubActivity extends BaseActivity {

    /**
     * Request code shared by both permission requests; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int PERMISSIONS_REQUEST = 141;

    private EditText wifiNameTextView;
    private EditText passwordEditText;

    /**
     * Null when pairing a new hub; otherwise the hub whose Wi-Fi is being changed, whose MAC is
     * sent with the update.
     */
    private Device hub;
    /**
     * Credentials frozen when start is pressed. They are kept apart from wifiName because every
     * onResume overwrites wifiName with the SSID the phone is currently on.
     */
    private String wifiNameAP;
    private String wifiPasswordAP;

    private String wifiName;
    /**
     * 1 shows the credential form; 2 shows the second layout and makes each onResume try to send
     * the credentials.
     */
    private int step = 1;

    private boolean checkWifiEditText = false;

    private int titleResId = R.string.add_hub;

    /**
     * True when a hub was passed in. It selects updateDeviceWifi over requestAPConfig and stops
     * didDeviceApConfigResult from calling addHub.
     */
    private boolean isWifiNameBeingChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the flag already holds false while the base class's
        // onCreate runs.
        shouldReloadServerDataOnNetworkConnect = false;
        super.onCreate(savedInstanceState);

        // The same key EditHubActivity uses when it opens this screen to change a hub's Wi-Fi.
        hub = (Device) getIntent().getSerializableExtra("hostbox");
        if (hub != null) {
            isWifiNameBeingChanged = true;
            titleResId = R.string.change_hub_wifi_title;
        }

        setContentView(isLayoutLite
                ? R.layout.activity_add_hub_lite : R.layout.activity_add_hub);
        findView();
        setToolbar(titleResId);
    }

    @Override
    protected void onResume() {
        super.onResume();


        getWifiName();
        setViews();

        // In step 2 the SSID just read decides what happens. For example, "Connector-1" starts the
        // SDK call, while a home network only shows the connect-to-connector hint, and the check
        // repeats on the next resume.
        if (step == 2) {
            if (wifiName != null && wifiName.startsWith("Connector")) {
                showLoadingDialog();

                // The loading dialog is closed here only if the SDK throws synchronously;
                // otherwise it is left to the result callbacks and error paths.
                try {
                    if (isWifiNameBeingChanged) {
                        // The constant "02000001" is passed unchanged in both branches; only the
                        // update call also names the target hub by MAC.
                        id3Sdk.updateDeviceWifi(wifiNameAP, wifiPasswordAP,
                                hub.getMac(), "02000001");
                    } else {
                        id3Sdk.requestAPConfig(wifiNameAP, wifiPasswordAP, "02000001");
                    }
                } catch (Id3Exception e) {
                    closeLoadingDialog();
                    new DialogHelper(this,
                            DialogHelper.DialogType.ERROR_SIGLE,
                            getString(titleResId), e.getMessage()).showNoResuleDialog();
                }

            } else {
                new DialogHelper(this,
                        DialogHelper.DialogType.ATTENTION_SIGLE,
                        titleResId, R.string.connect_to_connector_wifi).showNoResuleDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag and stopping AP config here ends pairing on every exit, including the
        // success path that hands over to EditHubActivity.
        PairingHubSingleton.getInstance().isPairing = false;
        id3Sdk.stopAPConfig();
    }

    /**
     * Fills wifiName and the name field from the connected network. If neither location permission
     * is held, both are requested; if only coarse is held, fine is requested. Both branches return
     * early and leave wifiName untouched until the permission callback calls this again.
     */
    private void getWifiName() {

        // Check for the location permission.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Location permission has not been granted yet. Request it directly.
            new DialogHelper(this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    titleResId, R.string.add_hub_grant_location_permission).showNoResuleDialog();

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST);

            return;
        } else if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Location permission has not been granted yet. Request it directly.
            new DialogHelper(this,
                    DialogHelper.DialogType.ATTENTION_SIGLE,
                    titleResId, R.string.add_hub_grant_location_permission).showNoResuleDialog();

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST);
            return;
        }

        // Android reports the SSID only with location permission and location services on, which
        // is why this call sits behind those checks.
        wifiName = id3Sdk.getCurentWifiSSID();

        // "<unknown" matches the placeholder Android returns when the SSID cannot be read. In that
        // case, if network location is off, the user is asked to turn it on.
        if (wifiName == null || wifiName.isEmpty() || wifiName.startsWith("<unknown")) {

            // SSID is not available; check whether the network location provider is enabled
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isNetworkEnabled) {

                DialogHelper dialog = new DialogHelper(this,
                        DialogHelper.DialogType.ATTENTION_YES_OR_NO,
                        titleResId, R.string.add_hub_enable_location_service);
                // Yes opens the system location settings, so the next onResume reads the SSID
                // again; No closes the screen.
                if (dialog.showYesOrNoDialog()) {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settingsIntent);
                } else {
                    finish();
                }
            }

        } else {
            wifiNameTextView.setText(getString(R.string.wifi_name, wifiName));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Only the first result is checked, which is coarse when both were requested.
                // Granting coarse alone therefore passes here, and getWifiName then asks for fine
                // on its own.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getWifiName();
                } else {
                    new DialogHelper(this,
                            DialogHelper.DialogType.ATTENTION_SIGLE,
                            titleResId, R.string.add_hub_grant_location_permission).showNoResuleDialog();
                    // Without location the SSID cannot be read, so a refusal ends the flow.
                    finish();
                }
                return;
        }
    }


    private void setViews() {
        if (step == 1) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.GONE);

            // Uses the same unusable-SSID test as getWifiName; an empty field lets the user type
            // the network name by hand.
            if (wifiName == null || wifiName.isEmpty() || wifiName.startsWith("<unknown")) {
                wifiNameTextView.setText("");
            } else {
                wifiNameTextView.setText(getString(R.string.wifi_name, wifiName));
            }
        } else if (step == 2) {
            findViewById(R.id.add_hub_step1_layout).setVisibility(View.GONE);
            findViewById(R.id.add_hub_step2_layout).setVisibility(View.VISIBLE);
        }
    }

    public void findView() {

        wifiNameTextView = findViewById(R.id.add_hub_wifi_name_textview);
        wifiNameTextView.setOnFocusChangeListener((v, hasFocus) -> {

            // A prefilled "Wi-Fi: ..." label is emptied on focus so that whatever the user types
            // is a bare network name.
            if (hasFocus && wifiNameTextView.getText().toString().startsWith("Wi-Fi: ")) {
                wifiNameTextView.setText("");
            }

            checkWifiEditText = true;

        });

        passwordEditText = findViewById(R.id.add_hub_wifi_password_edittext);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.requestFocus();

        PasswordRevealImageView revealImageView = findViewById(R.id.checkbox_show_pwd);
        revealImageView.setOnRevealListener(passwordEditText);

        findViewById(R.id.add_hub_start_button).setOnClickListener(v -> {
            // The name comes from the text field, not the detected SSID, so a manually typed name
            // is honoured. The 7-character "Wi-Fi: " prefix is stripped, e.g. "Wi-Fi: Home"
            // becomes "Home".
            wifiName = wifiNameTextView.getText().toString().trim();
            if (wifiName.startsWith("Wi-Fi: ")) {
                wifiName = wifiName.substring(7);
            }

            // An empty name keeps the flow in step 1; no credentials are stored.
            if (wifiName.isEmpty()) {
                new DialogHelper(AddHubActivity.this,
                        DialogHelper.DialogType.ATTENTION_SIGLE,
                        R.string.connection_error, R.string.connect_to_wifi).showNoResuleDialog();
            } else {
                step = 2;
                wifiNameAP = wifiName;
                // The password is trimmed like the name, so leading or trailing spaces are never
                // sent.
                wifiPasswordAP = passwordEditText.getText().toString().trim();
                setViews();

                PairingHubSingleton.getInstance().isPairing = true;
            }

        });
    }

    @Override
    public void didDeviceApConfigResult(boolean b, ApiException e, String deviceMAC, String deviceType) {
        super.didDeviceApConfigResult(b, e, deviceMAC, deviceType);

        if (b) {

            if (!deviceMAC.isEmpty()) {

                if (!HubVerifier.isHubVerified(deviceMAC)) {
                    new DialogHelper(AddHubActivity.this,
                            DialogHelper.DialogType.ERROR_SIGLE,
                            R.string.connection_error, R.string.hub_unverified).showNoResuleDialog();
                    PairingHubSingleton.getInstance().isPairing = false;
                    finish();
                    return;
                } else if (!isWifiNameBeingChanged) {
                    // adding new hub, not changing wifi name
                    addObservable(id3Sdk.addHub(deviceMAC, deviceType)
                            .success(device -> {
                                // Once addHub succeeds, the alias is saved two seconds later on
                                // the looper of the thread running this callback.
                                new Handler().postDelayed(() -> saveHubName(deviceMAC), 2000);
                            })
                            .error(error -> {
                                PairingHubSingleton.getInstance().isPairing = false;
                                closeLoadingDialog();
                                Helpers.displayError(this, error);

                            }));
                }
            } else {
                PairingHubSingleton.getInstance().isPairing = false;
                Helpers.displayError(AddHubActivity.this, e);
                finish();
            }

        } else {
            PairingHubSingleton.getInstance().isPairing = false;
            Helpers.displayError(AddHubActivity.this, e);
            finish();
        }

        // Runs on every path, including those that have already called finish.
        setViews();
    }


    @Override
    public void didDeviceWifiSetResult(boolean b, ApiException e, String deviceMAC, String deviceType) {
        super.didDeviceWifiSetResult(b, e, deviceMAC, deviceType);

        if (b) {

            PairingHubSingleton.getInstance().isPairing = false;

            if (!deviceMAC.isEmpty()) {

                // The Wi-Fi change has already been applied at this point; verification only
                // chooses which message is shown before closing.
                if (!HubVerifier.isHubVerified(deviceMAC)) {
                    new DialogHelper(AddHubActivity.this,
                            DialogHelper.DialogType.ERROR_SIGLE,
                            R.string.connection_error, R.string.hub_unverified).showNoResuleDialog();
                } else {
                    new DialogHelper(AddHubActivity.this,
                            DialogHelper.DialogType.ATTENTION_SIGLE,
                            R.string.change_hub_wifi_title, R.string.hub_wifi_has_been_changed).showNoResuleDialog();
                }
                finish();

            } else {
                Helpers.displayError(AddHubActivity.this, e);
                finish();
            }

        } else {
            Helpers.displayError(AddHubActivity.this, e);
            finish();
        }

        setViews();
    }

    @Override
    public void timeOutConnectError() {
        // intentionally empty: the base class timeout handling is skipped here
    }

    /**
     * Builds the default alias from the hub string and the MAC from index 6, upper-cased; e.g. MAC
     * "a0b1c2d3e4f5" gives "<hub>-D3E4F5". A MAC shorter than six characters makes substring
     * throw. The device is read back from id3Sdk, so addHub must already have registered it.
     */
    private void saveHubName(String deviceMAC) {
        Device hub = id3Sdk.getDevice(deviceMAC);
        hub.setDeviceAlias(getString(R.string.hub) + "-" + deviceMAC.substring(6).toUpperCase());
        addObservable(id3Sdk.updateHub(hub)
                .success(device -> {
                    Intent intent = new Intent(this, EditHubActivity.class);
                    // The alias is already set, so EditHubActivity opens this hub in edit mode
                    // rather than add mode.
                    intent.putExtra("hostbox", hub);
                    startActivity(intent);
                    finish();
                }).error(error -> {
                    closeLoadingDialog();
                    Helpers.displayError(this, error);
                    finish();
                }));

    }
}
